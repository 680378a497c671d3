/*
 * Base for the table managers: it opens the shared database file through DevOpenHelper and keeps
 * one DaoSession, which subclasses read in their constructors.
 */
package com.norteno.dahai.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {
    private static final String DB_NAME = "dahaiwangxiao";
    private Context appContext;
    private DaoMaster.DevOpenHelper openHelper;
    DaoSession daoSession;

    DatabaseHelper(Context context) {
        appContext = context.getApplicationContext();
        openHelper = new DaoMaster.DevOpenHelper(appContext, DB_NAME, null);
        // The writable database is opened at construction, so creating a manager may create or
        // upgrade the file.
        daoSession = new DaoMaster(openWritableDb(openHelper)).newSession();
    }


    /**
     * A null helper is replaced by a fresh DevOpenHelper on the same file; the constructor always
     * passes a non-null one.
     */
    private SQLiteDatabase openWritableDb(DaoMaster.DevOpenHelper helper) {
        if (helper == null) {
            helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME, null);
        }
        return helper.getWritableDatabase();
    }

    public void close() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
        if (daoSession != null) {
            daoSession.clearIdentityScopes();
            daoSession = null;
        }
    }


}
