package com.norteno.dahai.database;

import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.db.VipInfoBean;
import com.norteno.dahai.model.gson.DownloadVideoBean;

import java.util.Map;

import org.greenrobot.greendao.a_2;
import org.greenrobot.greendao.c_2;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Holds one DAO per entity, each with its own config; DaoMaster.newSession creates these sessions.
 */
public class DaoSession extends c_2 {

    private final org.greenrobot.greendao.d.a downloadVideoBeanDaoConfig;
    private final org.greenrobot.greendao.d.a userBeanDaoConfig;
    private final org.greenrobot.greendao.d.a vipInfoBeanDaoConfig;

    private final DownloadVideoBeanDao downloadVideoBeanDao;
    private final UserBeanDao userBeanDao;
    private final VipInfoBeanDao vipInfoBeanDao;

    public DaoSession(org.greenrobot.greendao.c.a db, IdentityScopeType type, Map<Class<? extends a_2<?, ?>>,
                org.greenrobot.greendao.d.a> daoConfigMap) {
        super(db);

        // Every lookup must find an entry. A DAO class missing from the map makes get return null,
        // and this constructor throws.
        downloadVideoBeanDaoConfig = daoConfigMap.get(DownloadVideoBeanDao.class).a();
        downloadVideoBeanDaoConfig.a(type);

        userBeanDaoConfig = daoConfigMap.get(UserBeanDao.class).a();
        userBeanDaoConfig.a(type);

        vipInfoBeanDaoConfig = daoConfigMap.get(VipInfoBeanDao.class).a();
        vipInfoBeanDaoConfig.a(type);

        // Configs are prepared before the DAOs that use them are constructed.
        downloadVideoBeanDao = new DownloadVideoBeanDao(downloadVideoBeanDaoConfig, this);
        userBeanDao = new UserBeanDao(userBeanDaoConfig, this);
        vipInfoBeanDao = new VipInfoBeanDao(vipInfoBeanDaoConfig, this);

        a(DownloadVideoBean.class, downloadVideoBeanDao);
        a(UserBean.class, userBeanDao);
        a(VipInfoBean.class, vipInfoBeanDao);
    }
    
    /**
     * Called from DatabaseHelper.close for the session being discarded.
     */
    public void clearIdentityScopes() {
        downloadVideoBeanDaoConfig.c();
        userBeanDaoConfig.c();
        vipInfoBeanDaoConfig.c();
    }

    public DownloadVideoBeanDao getDownloadVideoBeanDao() {
        return downloadVideoBeanDao;
    }

    public UserBeanDao getUserBeanDao() {
        return userBeanDao;
    }

    public VipInfoBeanDao getVipInfoBeanDao() {
        return vipInfoBeanDao;
    }

}
