/*
 * Rebuilds greenDAO tables for a set of DAO classes while keeping the rows whose columns still
 * exist. migrate first creates any missing tables so each one can be copied. It then copies each
 * table into a temporary table named after it with a _TEMP suffix, and drops and recreates every
 * table through the DAO's static dropTable/createTable methods, found by reflection. Finally it
 * copies back only the columns that the old table and the DAO's current properties share, and
 * drops the temp table. The steps depend on this order, because each one reads tables the previous
 * step made.
 */
package com.norteno.dahai.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.internal.DaoConfig;

public class MigrationHelper {

    public static boolean debug = false;
    private static String TAG = "MigrationHelper";

    private static final String SQLITE_MASTER = "sqlite_master";
    private static final String SQLITE_TEMP_MASTER = "sqlite_temp_master";

    /**
     * Wraps the plain Android handle in greenDAO's StandardDatabase so the same migrate path runs
     * for callers that hold a raw SQLiteDatabase.
     */
    public static void migrateDatabase(SQLiteDatabase sqLiteDatabase,Class<? extends AbstractDao<?, ?>>... daos) {
        StandardDatabase database = new StandardDatabase(sqLiteDatabase);
        migrate(database,daos);
    }

    public static void migrate(StandardDatabase database, Class<? extends AbstractDao<?, ?>>... daos) {
        //生成新表
        createAllTables(database, daos);

        //将原有的表数据添加到临时表
        backupToTempTables(database, daos);

        //生成新表
        dropAllTables(database, true, daos);
        // Passes false, so the generated statements carry no IF NOT EXISTS; dropAllTables has just
        // removed each of these tables, so there is nothing to skip.
        createAllTables(database, false, daos);

        //从临时表重返回数据到新表
        restoreFromTempTables(database,daos);
    }

    /** 生成新表 */
    private static void createAllTables(StandardDatabase database, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // true makes each generated createTable add IF NOT EXISTS, so existing tables are left
        // alone and only new entities get one, which the backup's SELECT needs to find.
        invokeTableMethod(database,"createTable",true,daoClasses);
    }

    /** 将数据临时加入到临时表里 */
    private static void backupToTempTables(StandardDatabase database, Class<? extends AbstractDao<?, ?>>... daos) {
        for(int i = 0; i < daos.length; i++){
            // DaoConfig reads the table name and property list from the DAO class;
            // restoreFromTempTables builds the same config, so both sides derive the same _TEMP
            // name.
            DaoConfig daoConfig = new DaoConfig(database, daos[i]);
            String tableName = daoConfig.tablename;

            String tempTableName = daoConfig.tablename.concat("_TEMP");
            StringBuilder createTableStringBuilder = new StringBuilder();

            // CREATE TEMP TABLE ... AS SELECT copies the rows together with the old column set,
            // e.g. table NOTE becomes NOTE_TEMP; SQLite temp tables exist only on this connection,
            // so the restore must run on the same one.
            createTableStringBuilder.append("CREATE TEMP TABLE ").append(tempTableName);
            createTableStringBuilder.append(" AS SELECT * FROM ").append(tableName).append(";");

            database.execSQL(createTableStringBuilder.toString());
        }
    }

    /** 删除各个表 */
    private static void dropAllTables(StandardDatabase database, boolean ifExists, @NonNull Class<? extends AbstractDao<?, ?>>... daoClasses) {
        invokeTableMethod(database,"dropTable",ifExists,daoClasses);
    }

    /** 生成新表 */
    private static void createAllTables(StandardDatabase database, boolean ifNotExists, @NonNull Class<? extends AbstractDao<?, ?>>... daoClasses) {
        invokeTableMethod(database,"createTable",ifNotExists,daoClasses);
    }

    /**
     *
     * @param database  上下文
     * @param methodName    方法名称
     * @param isExist   是否判断表存在
     * @param daoClasses    传进来的类
     */
    private static void invokeTableMethod(StandardDatabase database, String methodName, boolean isExist, @NonNull Class<? extends AbstractDao<?, ?>>... daoClasses) {
        // An empty DAO list does nothing, so no reflection runs.
        if (daoClasses.length < 1) {
            return;
        }
        // A missing or failing create/drop stops the migration, so no table is left in the old
        // schema while the others are restored.
        try {
            for (int i = 0, size = daoClasses.length; i < size; i++) {
                //将数据库的上下文dataBase  传进去并调用相应的删除和创建方法
                Method method = daoClasses[i].getDeclaredMethod(methodName, Database.class, boolean.class);
                method.invoke(null, database, isExist);
            }
        }catch (NoSuchMethodException e){
            // Every reflection failure, including an SQL error thrown inside the invoked method,
            // is rethrown unchecked with its cause attached.
            throw new IllegalStateException(e);
        }catch (InvocationTargetException e){
            throw new IllegalStateException(e);
        }catch (IllegalAccessException e){
            throw new IllegalStateException(e);
        }
    }

    /** 从临时表重返回数据到新表 */
    private static void restoreFromTempTables(StandardDatabase database, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (int i=0; i < daoClasses.length; i++) {
            //获取对应数据库的实体类
            DaoConfig daoConfig = new DaoConfig(database, daoClasses[i]);
            //获取表名
            String tableName = daoConfig.tablename;

            String tempTableName = daoConfig.tablename.concat("_TEMP");

            //获取新表与已经存在的表共同的数据
            List<String> tempColumns = queryColumnNames(database,tempTableName);
            ArrayList<String> selectColumns = new ArrayList<>(tempColumns.size());
            for (int j=0; j < daoConfig.properties.length; j++){
                String columnName = daoConfig.properties[j].columnName;
                if (tempColumns.contains(columnName)){
                    selectColumns.add(columnName);
                }
            }
            // With no shared column the INSERT is skipped and that table comes back empty.
            if (selectColumns.size() > 0){
                String columns = TextUtils.join(",",selectColumns);
                StringBuilder restoreTableStringBuilder = new StringBuilder();

                restoreTableStringBuilder.append("INSERT INTO ").append(tableName).append(" (");
                restoreTableStringBuilder.append(columns);
                restoreTableStringBuilder.append(") SELECT ");
                restoreTableStringBuilder.append(columns);
                restoreTableStringBuilder.append(" FROM ").append(tempTableName).append(";");

                database.execSQL(restoreTableStringBuilder.toString());
            }

            // The temp table is dropped whether or not rows were restored, so a later migration
            // can create the same _TEMP name again.
            StringBuilder deleteTableStringBuilder = new StringBuilder();
            deleteTableStringBuilder.append("DROP TABLE ").append(tempTableName);
            // 删除备份表
            database.execSQL(deleteTableStringBuilder.toString());
        }
    }

    /**
     * 查询临时表的列名
     */
    private static List<String> queryColumnNames(StandardDatabase database,String tempTableName){
        //只查询表结构，不取数据
        String sql = "SELECT * FROM "+tempTableName+" limit 0";
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getColumnCount() > 0){
                return Arrays.asList(cursor.getColumnNames());
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }

        return new ArrayList<>();
    }
}
