/*
 * Ties the three entity tables (downloads, users, VIP records) together under schema version 3.
 * The constructors register each DAO class so the base class builds one config per table, and
 * newSession hands that config map to a DaoSession. OpenHelper creates all tables when the
 * database is first made. DevOpenHelper answers any version change by dropping every table and
 * recreating it, so stored rows do not survive an upgrade. newDevSession runs the whole chain in
 * one call: helper, writable database, master, then session.
 */
package com.norteno.dahai.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the database version; raising it sends an existing database
     * through onUpgrade, which in DevOpenHelper wipes all rows.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DownloadVideoBeanDao.createTable(db, ifNotExists);
        UserBeanDao.createTable(db, ifNotExists);
        VipInfoBeanDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DownloadVideoBeanDao.dropTable(db, ifExists);
        UserBeanDao.dropTable(db, ifExists);
        VipInfoBeanDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }
        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is used because onCreate only runs for a database that has no tables yet, so a
            // plain CREATE TABLE is enough there.
            DaoMaster.createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS keeps a table that is absent from the old schema from aborting the
            // upgrade; onCreate then rebuilds every table at the current version, empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Every DAO class that DaoSession looks up must be registered here, otherwise
        // daoConfigMap.get returns null there and the clone() call throws.
        registerDaoClass(DownloadVideoBeanDao.class);
        registerDaoClass(UserBeanDao.class);
        registerDaoClass(VipInfoBeanDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope caches entities by key, so loading the same row twice in one session
        // returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    public static DaoSession newDevSession(Context context, String name) {
        OpenHelper helper = new DevOpenHelper(context, name);
        Database db = helper.getWritableDb();
        return new DaoMaster(db).newSession();
    }
}
