/*
 * Maps DownloadVideoBean objects to rows of the DOWNLOAD_VIDEO_BEAN table for greenDAO, which
 * calls its hooks. bindValues fills insert and update statements, readKey and the two readEntity
 * methods build or refill objects from a cursor, and updateKeyAfterInsert writes the new row id
 * back. Every hook relies on one fixed column order, which the Properties ordinals record: ordinal
 * n is cursor column offset+n and statement parameter n+1. Adding, removing or reordering a column
 * means changing createTable, Properties, both bindValues and both readEntity methods together.
 */
package com.norteno.dahai.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.norteno.dahai.model.gson.DownloadVideoBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/** 
 * DAO for table DOWNLOAD_VIDEO_BEAN.
*/
public class DownloadVideoBeanDao extends AbstractDao<DownloadVideoBean, Long> {

    /**
     * Unquoted table name; createTable and dropTable write it in SQL with double quotes.
     */
    public static final String TABLENAME = "DOWNLOAD_VIDEO_BEAN";

    /**
     * Properties of entity DownloadVideoBean. Status is the downloadState column and Type the
     * subject column.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, entity property name, primary-key flag and column
         * name. The ordinal is the position the bind and read code use, and _id is the only key.
         */
        public final static Property Id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property MissionId = new Property(1, int.class, "missionId", false, "MISSION_ID");
        public final static Property MissionName = new Property(2, String.class, "missionName", false, "MISSION_NAME");
        public final static Property Rate = new Property(3, int.class, "rate", false, "RATE");
        public final static Property ClassOneName = new Property(4, String.class, "classOneName", false, "CLASS_ONE_NAME");
        public final static Property ClassTwo = new Property(5, String.class, "classTwo", false, "CLASS_TWO");
        public final static Property VideoId = new Property(6, String.class, "videoId", false, "VIDEO_ID");
        public final static Property PolyvId = new Property(7, String.class, "polyvId", false, "POLYV_ID");
        public final static Property Level = new Property(8, int.class, "level", false, "LEVEL");
        public final static Property Doing = new Property(9, int.class, "doing", false, "DOING");
        /**
         * Named Status in queries but bound to the downloadState property and DOWNLOAD_STATE
         * column, so conditions on download state go through Status.
         */
        public final static Property Status = new Property(10, int.class, "downloadState", false, "DOWNLOAD_STATE");
        /**
         * Likewise, Type refers to the subject property and the SUBJECT column.
         */
        public final static Property Type = new Property(11, int.class, "subject", false, "SUBJECT");
        public final static Property Duration = new Property(12, String.class, "duration", false, "DURATION");
        public final static Property Bitrate = new Property(13, int.class, "bitrate", false, "BITRATE");
        /**
         * The last three properties are long and read with getLong, so values past the int range
         * survive; the other numeric columns go through getInt.
         */
        public final static Property FileSize = new Property(14, long.class, "fileSize", false, "FILE_SIZE");
        public final static Property Percent = new Property(15, long.class, "percent", false, "PERCENT");
        public final static Property Total = new Property(16, long.class, "total", false, "TOTAL");
    }


    public DownloadVideoBeanDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the config-only constructor, but also links the DAO to a DaoSession.
     */
    public DownloadVideoBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists set, creating the table when it already exists does nothing instead of
        // raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every primitive field gets NOT NULL, while the String columns and the autoincrement Long
        // key stay nullable. This matches which values bindValues may leave unbound and which
        // columns readEntity checks with isNull.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_VIDEO_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: _id
                "\"MISSION_ID\" INTEGER NOT NULL ," + // 1: missionId
                "\"MISSION_NAME\" TEXT," + // 2: missionName
                "\"RATE\" INTEGER NOT NULL ," + // 3: rate
                "\"CLASS_ONE_NAME\" TEXT," + // 4: classOneName
                "\"CLASS_TWO\" TEXT," + // 5: classTwo
                "\"VIDEO_ID\" TEXT," + // 6: videoId
                "\"POLYV_ID\" TEXT," + // 7: polyvId
                "\"LEVEL\" INTEGER NOT NULL ," + // 8: level
                "\"DOING\" INTEGER NOT NULL ," + // 9: doing
                "\"DOWNLOAD_STATE\" INTEGER NOT NULL ," + // 10: downloadState
                "\"SUBJECT\" INTEGER NOT NULL ," + // 11: subject
                "\"DURATION\" TEXT," + // 12: duration
                "\"BITRATE\" INTEGER NOT NULL ," + // 13: bitrate
                "\"FILE_SIZE\" INTEGER NOT NULL ," + // 14: fileSize
                "\"PERCENT\" INTEGER NOT NULL ," + // 15: percent
                "\"TOTAL\" INTEGER NOT NULL );"); // 16: total
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_VIDEO_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, DownloadVideoBean entity) {
        // Statements are reused between entities, so clearing first resets every parameter to
        // NULL; without it, a null field would keep the previous entity's bound value.
        stmt.clearBindings();
 
        Long id = entity.get_id();
        // A null _id leaves parameter 1 NULL, so AUTOINCREMENT chooses the id on insert;
        // updateKeyAfterInsert then copies it back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Primitive getters are bound unconditionally; only the Long id and the String fields can
        // be left NULL.
        stmt.bindLong(2, entity.getMissionId());
 
        String missionName = entity.getMissionName();
        if (missionName != null) {
            stmt.bindString(3, missionName);
        }
        stmt.bindLong(4, entity.getRate());
 
        String classOneName = entity.getClassOneName();
        if (classOneName != null) {
            stmt.bindString(5, classOneName);
        }
 
        String classTwo = entity.getClassTwo();
        if (classTwo != null) {
            stmt.bindString(6, classTwo);
        }
 
        String videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindString(7, videoId);
        }
 
        String polyvId = entity.getPolyvId();
        if (polyvId != null) {
            stmt.bindString(8, polyvId);
        }
        stmt.bindLong(9, entity.getLevel());
        stmt.bindLong(10, entity.getDoing());
        // Parameter 11 is the DOWNLOAD_STATE column: the Status ordinal 10 plus one.
        stmt.bindLong(11, entity.getDownloadState());
        stmt.bindLong(12, entity.getSubject());
 
        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(13, duration);
        }
        stmt.bindLong(14, entity.getBitrate());
        stmt.bindLong(15, entity.getFileSize());
        stmt.bindLong(16, entity.getPercent());
        stmt.bindLong(17, entity.getTotal());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadVideoBean entity) {
        // Same bindings as the overload above, but for the raw Android statement. The two must
        // stay identical, or rows written through one path would differ from rows written through
        // the other.
        stmt.clearBindings();
 
        Long id = entity.get_id();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMissionId());
 
        String missionName = entity.getMissionName();
        if (missionName != null) {
            stmt.bindString(3, missionName);
        }
        stmt.bindLong(4, entity.getRate());
 
        String classOneName = entity.getClassOneName();
        if (classOneName != null) {
            stmt.bindString(5, classOneName);
        }
 
        String classTwo = entity.getClassTwo();
        if (classTwo != null) {
            stmt.bindString(6, classTwo);
        }
 
        String videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindString(7, videoId);
        }
 
        String polyvId = entity.getPolyvId();
        if (polyvId != null) {
            stmt.bindString(8, polyvId);
        }
        stmt.bindLong(9, entity.getLevel());
        stmt.bindLong(10, entity.getDoing());
        stmt.bindLong(11, entity.getDownloadState());
        stmt.bindLong(12, entity.getSubject());
 
        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(13, duration);
        }
        stmt.bindLong(14, entity.getBitrate());
        stmt.bindLong(15, entity.getFileSize());
        stmt.bindLong(16, entity.getPercent());
        stmt.bindLong(17, entity.getTotal());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, so the key can be found when the entity's columns
        // start partway into a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DownloadVideoBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor, whose argument order must match
        // the column order. Nullable columns are checked with isNull so NULL maps to null rather
        // than to whatever getLong or getString yields for it.
        DownloadVideoBean entity = new DownloadVideoBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getInt(offset + 1), // missionId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // missionName
            cursor.getInt(offset + 3), // rate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // classOneName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // classTwo
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // videoId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // polyvId
            cursor.getInt(offset + 8), // level
            cursor.getInt(offset + 9), // doing
            cursor.getInt(offset + 10), // downloadState
            cursor.getInt(offset + 11), // subject
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // duration
            cursor.getInt(offset + 13), // bitrate
            cursor.getLong(offset + 14), // fileSize
            cursor.getLong(offset + 15), // percent
            cursor.getLong(offset + 16) // total
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DownloadVideoBean entity, int offset) {
        // Refills an existing object in place, column for column as in the constructor call above,
        // for when greenDAO refreshes an entity it already holds.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMissionId(cursor.getInt(offset + 1));
        entity.setMissionName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRate(cursor.getInt(offset + 3));
        entity.setClassOneName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setClassTwo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVideoId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPolyvId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLevel(cursor.getInt(offset + 8));
        entity.setDoing(cursor.getInt(offset + 9));
        entity.setDownloadState(cursor.getInt(offset + 10));
        entity.setSubject(cursor.getInt(offset + 11));
        entity.setDuration(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setBitrate(cursor.getInt(offset + 13));
        entity.setFileSize(cursor.getLong(offset + 14));
        entity.setPercent(cursor.getLong(offset + 15));
        entity.setTotal(cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DownloadVideoBean entity, long rowId) {
        // The SQLite rowid of an INTEGER PRIMARY KEY table is the _id itself, so after this the
        // inserted object carries its key.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DownloadVideoBean entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(DownloadVideoBean entity) {
        // A new object whose _id was never set gives false.
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update rows of this table and call updateKeyAfterInsert
        // after an insert.
        return true;
    }
    
}
