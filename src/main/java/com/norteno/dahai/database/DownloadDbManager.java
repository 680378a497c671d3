/*
 * Stores download records in the download table through a process-wide singleton built on
 * DatabaseHelper. Methods return early with null, 0 or nothing when the DAO or the argument is
 * missing, so null input raises no exception. Rows are matched by mission id rather than by
 * primary key: saveDownload looks a record up by mission id, then either inserts it or copies the
 * found row's key onto it before updating. The EntityStore methods forward to the typed methods
 * with casts and use the mission id as the string key.
 */
package com.norteno.dahai.database;

import android.content.Context;
import android.text.TextUtils;

import com.norteno.dahai.model.gson.DownloadVideoBean;

import java.util.List;

/**
 * Desc: 下载视频数据库管理工具类
 */
public class DownloadDbManager extends DatabaseHelper implements EntityStore {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private volatile static DownloadDbManager instance;
    private DownloadVideoBeanDao downloadDao;

    private DownloadDbManager(Context context) {
        super(context);
        downloadDao = daoSession.getDownloadVideoBeanDao();
    }

    /**
     * Only the first call's context is used; later calls return the same manager whatever context
     * they pass.
     */
    public static DownloadDbManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDbManager.class) {
                if (instance == null) {
                    instance = new DownloadDbManager(context);
                }
            }
        }
        return instance;
    }

    public void insertDownload(DownloadVideoBean download) {
        if (downloadDao == null) {
            return;
        }
        if (download == null) {
            return;
        }
        // insertOrReplace overwrites a row with the same primary key instead of failing.
        downloadDao.insertOrReplace(download);
    }

    public void updateIterable(Iterable<DownloadVideoBean> downloadIterable) {
        if (downloadDao == null) {
            return;
        }
        if (downloadIterable == null) {
            return;
        }
        // updateInTx writes all given rows in one transaction, matching each by its primary key.
        downloadDao.updateInTx(downloadIterable);
    }

    @Override
    public void insert(Object object) {
        // Throws ClassCastException for anything other than a DownloadVideoBean.
        insertDownload((DownloadVideoBean) object);
    }

    public void insertList(List<DownloadVideoBean> downloadList) {
        if (downloadDao == null) {
            return;
        }
        if (downloadList == null) {
            return;
        }
        downloadDao.insertOrReplaceInTx(downloadList);
    }

    /**
     * 根据视频标识删除一行
     *
     * @param id 视频唯一标识
     */
    @Override
    public void deleteByKey(String id) {
        if (downloadDao == null) {
            return;
        }
        if (id == null) {
            return;
        }
        // Deletes directly in SQL; entities already held in the session cache are not detached and
        // stay there.
        downloadDao.queryBuilder().where(DownloadVideoBeanDao.Properties.MissionId.eq(id))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * 根据视频标识删除一行
     *
     * @param download 视频
     */
    public void deleteByMissionId(DownloadVideoBean download) {
        if (downloadDao == null) {
            return;
        }
        if (download == null) {
            return;
        }
        //视频标识
        int missionId = download.getMissionId();
        // The int mission id is compared with the same MISSION_ID column that deleteByKey matches
        // as a string.
        downloadDao.queryBuilder().where(DownloadVideoBeanDao.Properties.MissionId.eq(missionId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void deleteList(List<DownloadVideoBean> list) {
        if (downloadDao == null) {
            return;
        }
        if (list == null) {
            return;
        }
        // deleteInTx removes rows by each entity's primary key in one transaction.
        downloadDao.deleteInTx(list);
    }

    /**
     * 根据标识查找视频
     *
     * @param missionId 视频唯一标识
     */
    public DownloadVideoBean findByMissionId(String missionId) {
        if (downloadDao == null) {
            return null;
        }
        if (TextUtils.isEmpty(missionId)) {
            return null;
        }
        List<DownloadVideoBean> downloads =
                downloadDao.queryBuilder().where(DownloadVideoBeanDao.Properties.MissionId.eq(missionId))
                        .list();
        if (downloads.isEmpty()) {
            return null;
        }
        // If several rows share the mission id, the first in query order is returned.
        return downloads.get(0);
    }

    public List<DownloadVideoBean> findByType(int type) {
        if (downloadDao == null) {
            return null;
        }
        return downloadDao.queryBuilder().where(DownloadVideoBeanDao.Properties.Type.eq(type))
                .list();
    }

    public List<DownloadVideoBean> findByStatus(int status) {
        if (downloadDao == null) {
            return null;
        }
        return downloadDao.queryBuilder().where(DownloadVideoBeanDao.Properties.Status.eq(status))
                .list();
    }

    /** Downloads whose status is any of 4096, 4099, 4098 or 4100. */
    public List<DownloadVideoBean> findUnfinished() {
        if (downloadDao == null) {
            return null;
        }
        return downloadDao.queryBuilder().whereOr(DownloadVideoBeanDao.Properties.Status.eq(4096),
                DownloadVideoBeanDao.Properties.Status.eq(4099),
                DownloadVideoBeanDao.Properties.Status.eq(4098),
                DownloadVideoBeanDao.Properties.Status.eq(4100))
                .list();
    }

    public List<DownloadVideoBean> findByStatusAndType(int status, int type) {
        if (downloadDao == null) {
            return null;
        }
        // Both conditions passed to where are combined with AND.
        return downloadDao.queryBuilder().where(DownloadVideoBeanDao.Properties.Status.eq(status),
                DownloadVideoBeanDao.Properties.Type.eq(type))
                .list();
    }

    @Override
    public boolean contains(String key) {
        return false;
    }

    public void updateDownload(DownloadVideoBean download) {
        if (downloadDao == null) {
            return;
        }
        if (download == null) {
            return;
        }
        // update matches by primary key, so the bean must carry the row's id; saveDownload copies
        // it in first.
        downloadDao.update(download);
    }

    @Override
    public List<DownloadVideoBean> loadAll() {
        if (downloadDao == null) {
            return null;
        }
        return downloadDao.queryBuilder().list();
    }

    @Override
    public long count() {
        if (downloadDao == null) {
            return 0L;
        }
        // Counts in SQL without loading the rows.
        return downloadDao.queryBuilder().buildCount().count();
    }

    @Override
    public void clear() {
        if (downloadDao != null) {
            downloadDao.deleteAll();
        }
    }

    /**
     * synchronized so that two threads saving the same mission through this method cannot both
     * find no row and insert it twice.
     */
    public synchronized void saveDownload(DownloadVideoBean download) {
        if (download == null) {
            return;
        }
        if (downloadDao == null) {
            return;
        }
        // Turns the int mission id into text for findByMissionId, e.g. 42 becomes "42".
        String missionId = String.valueOf(download.getMissionId());
        DownloadVideoBean downloadVideoBean = findByMissionId(missionId);
        if (downloadVideoBean == null) {
            insertDownload(download);
        } else {
            // Copying the stored key makes update hit the existing row; e.g. if mission 42 is
            // stored under id 7, the bean gets id 7 and row 7 is overwritten.
            download.setId(downloadVideoBean.getId());
            updateDownload(download);
        }
    }

    public void saveList(List<DownloadVideoBean> list) {
        if (list == null) {
            return;
        }
        if (downloadDao == null) {
            return;
        }
        // Unlike saveDownload, this matches by primary key only, so beans without an id become new
        // rows even when their mission id is already stored.
        downloadDao.insertOrReplaceInTx(list);
    }

    @Override
    public Object load(String missionId) {
        return findByMissionId(missionId);
    }

    public long getTotalFileSize() {
        if (downloadDao == null) {
            return 0L;
        }
        long total = 0L;
        downloadDao.queryBuilder().list();
        // File sizes are summed in memory over every row; an empty table gives 0.
        List<DownloadVideoBean> allList = downloadDao.queryBuilder().list();
        if (allList != null && !allList.isEmpty()) {
            for (DownloadVideoBean downloadVideoBean : allList) {
                total += downloadVideoBean.getFileSize();
            }
            return total;
        }
        return total;
    }

}
