/*
 * Gives each session its own copies of the per-table configs from DaoMaster, each with an identity
 * scope of the chosen type, and builds one DAO per table on them. Because the configs are cloned,
 * entity caches are not shared between sessions. clearIdentityScopes empties this session's caches
 * without touching the database.
 */
package com.norteno.dahai.database;

import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.db.VipInfoBean;
import com.norteno.dahai.model.gson.DownloadVideoBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig downloadVideoBeanDaoConfig;
    private final DaoConfig userBeanDaoConfig;
    private final DaoConfig vipInfoBeanDaoConfig;

    private final DownloadVideoBeanDao downloadVideoBeanDao;
    private final UserBeanDao userBeanDao;
    private final VipInfoBeanDao vipInfoBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
                DaoConfig> daoConfigMap) {
        super(db);

        // clone() leaves the master's map untouched, so another session can set a different
        // identity scope; the scope is set before the DAO below is constructed on this config.
        downloadVideoBeanDaoConfig = daoConfigMap.get(DownloadVideoBeanDao.class).clone();
        downloadVideoBeanDaoConfig.initIdentityScope(type);

        userBeanDaoConfig = daoConfigMap.get(UserBeanDao.class).clone();
        userBeanDaoConfig.initIdentityScope(type);

        vipInfoBeanDaoConfig = daoConfigMap.get(VipInfoBeanDao.class).clone();
        vipInfoBeanDaoConfig.initIdentityScope(type);

        downloadVideoBeanDao = new DownloadVideoBeanDao(downloadVideoBeanDaoConfig, this);
        userBeanDao = new UserBeanDao(userBeanDaoConfig, this);
        vipInfoBeanDao = new VipInfoBeanDao(vipInfoBeanDaoConfig, this);

        // Keyed by entity class, so the session's generic insert and load methods can find the DAO
        // for a given entity.
        registerDao(DownloadVideoBean.class, downloadVideoBeanDao);
        registerDao(UserBean.class, userBeanDao);
        registerDao(VipInfoBean.class, vipInfoBeanDao);
    }
    
    public void clearIdentityScopes() {
        downloadVideoBeanDaoConfig.clearIdentityScope();
        userBeanDaoConfig.clearIdentityScope();
        vipInfoBeanDaoConfig.clearIdentityScope();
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
