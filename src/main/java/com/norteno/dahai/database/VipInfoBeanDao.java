/*
 * Maps VipInfoBean objects to rows of the VIP_INFO_BEAN table for greenDAO. Column positions are
 * fixed by the Properties ordinals 0 to 6. The CREATE TABLE statement, the 1-based statement
 * bindings and the 0-based cursor reads all follow that order, so adding or moving a column means
 * changing all of them together. The id is the only nullable column. A null id is left unbound so
 * SQLite assigns one, and updateKeyAfterInsert writes that row id back onto the bean.
 */
package com.norteno.dahai.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.norteno.dahai.model.db.VipInfoBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/** 
 * DAO for table "VIP_INFO_BEAN".
 */
public class VipInfoBeanDao extends AbstractDao<VipInfoBean, Long> {

    public static final String TABLENAME = "VIP_INFO_BEAN";

    /**
     * Properties of entity VipInfoBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark this as the primary key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Subject = new Property(1, int.class, "subject", false, "SUBJECT");
        public final static Property BeginTime = new Property(2, int.class, "beginTime", false, "BEGIN_TIME");
        public final static Property Expire = new Property(3, int.class, "expire", false, "EXPIRE");
        public final static Property Level = new Property(4, int.class, "level", false, "LEVEL");
        public final static Property Isexpire = new Property(5, int.class, "isexpire", false, "ISEXPIRE");
        /**
         * Holds the owning user's uid, the value UserDbManager filters VIP rows by.
         */
        public final static Property UserId = new Property(6, int.class, "userId", false, "USER_ID");
    }

    public VipInfoBeanDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public VipInfoBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists the statement reads CREATE TABLE IF NOT EXISTS, so an existing table is
        // left as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VIP_INFO_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SUBJECT\" INTEGER NOT NULL ," + // 1: subject
                "\"BEGIN_TIME\" INTEGER NOT NULL ," + // 2: beginTime
                "\"EXPIRE\" INTEGER NOT NULL ," + // 3: expire
                "\"LEVEL\" INTEGER NOT NULL ," + // 4: level
                "\"ISEXPIRE\" INTEGER NOT NULL ," + // 5: isexpire
                "\"USER_ID\" INTEGER NOT NULL );"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIP_INFO_BEAN\"";
        db.execSQL(sql);
    }

    /** Binds the entity's values to the statement. */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, VipInfoBean entity) {
        // Earlier bindings are cleared first because the statement is reused; otherwise a null id
        // would keep the previous entity's key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Binding positions are the column ordinals plus one, e.g. ordinal 0 (id) binds at 1
            // and ordinal 6 (userId) at 7.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSubject());
        stmt.bindLong(3, entity.getBeginTime());
        stmt.bindLong(4, entity.getExpire());
        stmt.bindLong(5, entity.getLevel());
        stmt.bindLong(6, entity.getIsexpire());
        stmt.bindLong(7, entity.getUserId());
    }

    /** Binds the entity's values to the statement. */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VipInfoBean entity) {
        // Same bindings as the method above, for the plain Android SQLiteStatement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getSubject());
        stmt.bindLong(3, entity.getBeginTime());
        stmt.bindLong(4, entity.getExpire());
        stmt.bindLong(5, entity.getLevel());
        stmt.bindLong(6, entity.getIsexpire());
        stmt.bindLong(7, entity.getUserId());
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which is non-zero when
        // columns of several tables share one row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public VipInfoBean readEntity(Cursor cursor, int offset) {
        // The argument order must match the constructor's parameters; the int columns are NOT
        // NULL, so they are read without null checks.
        VipInfoBean entity = new VipInfoBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // subject
            cursor.getInt(offset + 2), // beginTime
            cursor.getInt(offset + 3), // expire
            cursor.getInt(offset + 4), // level
            cursor.getInt(offset + 5), // isexpire
            cursor.getInt(offset + 6) // userId
        );
        return entity;
    }

     
    /** Fills the given entity from the cursor row. */
    @Override
    public void readEntity(Cursor cursor, VipInfoBean entity, int offset) {
        // Refills an existing bean in place instead of creating a new one, so references held
        // elsewhere see the new values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSubject(cursor.getInt(offset + 1));
        entity.setBeginTime(cursor.getInt(offset + 2));
        entity.setExpire(cursor.getInt(offset + 3));
        entity.setLevel(cursor.getInt(offset + 4));
        entity.setIsexpire(cursor.getInt(offset + 5));
        entity.setUserId(cursor.getInt(offset + 6));
     }
    
    /** Stores the generated row id as the entity's key. */
    @Override
    protected final Long updateKeyAfterInsert(VipInfoBean entity, long rowId) {
        // rowId is SQLite's generated row id, which for an INTEGER PRIMARY KEY column equals the
        // _id value.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(VipInfoBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    public boolean hasKey(VipInfoBean entity) {
        // A new bean without an id gives false; a null entity throws here, whereas getKey returns
        // null for it.
        return entity.getId() != null;
    }

    /** Entities of this table can be updated. */
    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO issue UPDATE statements for these entities, which UserDbManager's
        // updateVip relies on.
        return true;
    }
    
}
