/*
 * Keeps the signed-in user and that user's VIP records through a process-wide singleton, and
 * caches the user in a static field. saveUser is the main write path. An unknown uid first clears
 * all users and VIP rows, so only one user is kept. Then each VIP entry is tagged with the uid and
 * upserted by uid and subject. getCurrentUser fills the cache from the first stored row plus its
 * VIP list. The school and grade updaters change the cached user and write it back through
 * saveUser.
 */
package com.norteno.dahai.database;

import android.content.Context;
import android.text.TextUtils;

import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.db.VipInfoBean;

import java.util.List;

/**
 * 用户表操作管理工具类
 */
public class UserDbManager extends DatabaseHelper implements EntityStore {
    private volatile static UserDbManager instance;
    /**
     * Static, so it is shared across instances and outlives close(); only clear() and saveUser
     * reset it.
     */
    private static UserBean currentUser;
    private UserBeanDao userDao;
    private VipInfoBeanDao vipDao;

    private UserDbManager(Context context) {
        super(context);
        userDao = daoSession.getUserBeanDao();
        vipDao = daoSession.getVipInfoBeanDao();
    }

    public static UserDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserDbManager.class) {
                if (instance == null) {
                    instance = new UserDbManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void insert(Object object) {
        insertUser((UserBean) object);
    }

    public void insertUser(UserBean user) {
        if (userDao == null) {
            return;
        }
        if (user == null) {
            return;
        }
        userDao.insertOrReplace(user);
    }

    /**
     * 根据UID删除一行
     *
     * @param uid 用户ID
     */
    @Override
    public void deleteByKey(String uid) {
        if (userDao == null) {
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Deletes in SQL by the uid column, not the primary key; cached entities are not detached.
        userDao.queryBuilder().where(UserBeanDao.Properties.uid.eq(uid))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public boolean contains(String key) {
        return false;
    }

    @Override
    public Object load(String uid) {
        return findByUid(uid);
    }

    public UserBean findByUid(String uid) {
        if (userDao == null) {
            return null;
        }
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        List<UserBean> userBeans = userDao.queryBuilder().where(UserBeanDao.Properties.uid.eq(uid))
                .list();
        if (userBeans.isEmpty()) {
            return null;
        }
        return userBeans.get(0);
    }

    @Override
    public List<UserBean> loadAll() {
        if (userDao == null) {
            return null;
        }
        return userDao.queryBuilder().list();
    }

    @Override
    public long count() {
        if (userDao == null) {
            return 0;
        }
        return userDao.queryBuilder().buildCount().count();
    }

    @Override
    public void clear() {
        if (userDao != null) {
            userDao.deleteAll();
            // VIP rows are cleared together with the users, so no record is left for a removed
            // account.
            clearVips();
        }
        // Runs even when the DAO is missing, so the cached user is dropped in every case.
        currentUser = null;
    }


    public void updateUser(UserBean userBean) {
        if (userDao == null) {
            return;
        }
        // update matches by primary key, which is why saveUser copies the stored _id onto the bean
        // before calling this.
        userDao.update(userBean);
    }

    public void saveUser(UserBean userBean) {
        if (userBean == null) {
            return;
        }
        // The int uid becomes text for findByUid, e.g. 1001 becomes "1001".
        String uid = String.valueOf(userBean.getUid());
        UserBean user = findByUid(uid);
        if (user == null) {
            // A different user is signing in: every user and VIP row is wiped before the insert,
            // and the cached user stays null until the end of this method.
            clear();
            insertUser(userBean);
        } else {
            // Copies the stored row's primary key so update overwrites that row.
            userBean.set_id(user.getId());
            updateUser(userBean);
        }
        List<VipInfoBean> vipinfo = userBean.getVipinfo();
        if (vipinfo != null && !vipinfo.isEmpty()) {
            for (VipInfoBean vipInfoBean : vipinfo) {
                // Tags each VIP entry with its owner's uid, the column that findVips and
                // findVipsByUser filter on.
                vipInfoBean.setUserId(userBean.getUid());
                saveVipInfo(vipInfoBean);
            }
        }
        currentUser = userBean;
    }

    public UserBean getCurrentUser() {
        if (currentUser == null) {
            // With nothing cached, the first stored user is taken; because saveUser clears the
            // table before inserting a new uid, this is normally the only row.
            List<UserBean> allUser = loadAll();
            if (allUser.isEmpty()) {
                return null;
            }
            currentUser = allUser.get(0);
            // The VIP list is reloaded from its own table by uid.
            currentUser.setVipinfo(findVipsByUser(currentUser.getUid()));
        }
        return currentUser;
    }

    public SchoolBean getCurrentSchool() {
        // Reads only the cache, so this returns null until getCurrentUser or saveUser has set it.
        if (currentUser == null) {
            return null;
        }
        // A school id of 0 is treated as no school and yields null.
        if (currentUser.getSchoolId() == 0) {
            return null;
        }
        return new SchoolBean(currentUser.getSchoolId(), currentUser.getSchoolName(),
                currentUser.getSchoolType(), currentUser.getTermId(), 0);
    }

    public void updateSchool(SchoolBean schoolBean) {
        if (schoolBean == null || currentUser == null) {
            return;
        }
        currentUser.setSchoolId(schoolBean.getId());
        currentUser.setSchoolName(schoolBean.getName());
        currentUser.setSchoolType(schoolBean.getType());
        // Writes back through saveUser, which finds the same uid and updates the existing row.
        saveUser(currentUser);
    }

    public void updateGrade(SchoolBean schoolBean) {
        if (schoolBean == null || currentUser == null) {
            return;
        }
        currentUser.setGrade(schoolBean.getGradeId());
        currentUser.setTermId(schoolBean.getTermId());
        currentUser.setGradeName(schoolBean.getGradeName());
        saveUser(currentUser);
    }

    private void saveVipInfo(VipInfoBean vipInfo) {
        if (vipInfo == null) {
            return;
        }
        if (vipDao == null) {
            return;
        }
        int subject = vipInfo.getSubject();
        int userId = vipInfo.getUserId();
        // Keeps one VIP row per user and subject: a match is updated, otherwise a new row is
        // inserted.
        List<VipInfoBean> vips = findVips(userId, subject);
        if (vips == null || vips.isEmpty()) {
            insertVip(vipInfo);
        } else {
            // Takes the first match's primary key so update overwrites that row.
            vipInfo.setId(vips.get(0).getId());
            updateVip(vipInfo);
        }
    }

    private List<VipInfoBean> findVips(int userId, int subject) {
        if (vipDao == null) {
            return null;
        }
        // Because subject 0 returns null here, such entries are always inserted and never matched.
        if (subject == 0) {
            return null;
        }
        return vipDao.queryBuilder().where(VipInfoBeanDao.Properties.Subject.eq(subject),
                VipInfoBeanDao.Properties.UserId.eq(userId))
                .list();
    }

    private List<VipInfoBean> findVipsByUser(int userId) {
        if (vipDao == null) {
            return null;
        }
        return vipDao.queryBuilder().where(VipInfoBeanDao.Properties.UserId.eq(userId))
                .list();
    }

    private void updateVip(VipInfoBean vip) {
        if (vipDao == null) {
            return;
        }
        if (vip == null) {
            return;
        }
        vipDao.update(vip);
    }

    private void insertVip(VipInfoBean vip) {
        if (vipDao == null) {
            return;
        }
        if (vip == null) {
            return;
        }
        vipDao.insertOrReplace(vip);
    }

    public void deleteVip(VipInfoBean vipInfoBean) {
        if (vipDao == null) {
            return;
        }
        vipDao.delete(vipInfoBean);
    }

    public void clearVips() {
        if (vipDao == null) {
            return;
        }
        vipDao.deleteAll();
    }

}
