/*
 * Maps UserBean objects to rows of the USER_BEAN SQLite table for greenDAO. Properties fixes each
 * field's ordinal and column name, and createTable lays the columns out in that same order. The
 * two bindValues overloads write a bean into statement slots numbered ordinal + 1, and both
 * readEntity variants read cursor columns at offset + ordinal. These four must stay in step, so
 * adding, removing or reordering a field means editing all of them together. The nullable _id is
 * the key: readKey, getKey and hasKey read it, and updateKeyAfterInsert stores the row id SQLite
 * assigns.
 */
package com.norteno.dahai.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.norteno.dahai.model.db.UserBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/** 
 * DAO for table USER_BEAN.
*/
public class UserBeanDao extends AbstractDao<UserBean, Long> {

    /**
     * Matches the quoted table name written out in createTable and dropTable, so renaming the
     * table means changing all three.
     */
    public static final String TABLENAME = "USER_BEAN";

    /**
     * Properties of entity UserBean.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, whether it is the primary key,
         * and the column name. The ordinal is the column's position in createTable, its bind slot
         * minus one and its cursor offset. Only id is marked as the primary key, and its column is
         * _id rather than an upper-case name.
         */
        public final static Property id = new Property(0, Long.class, "_id", true, "_id");
                /**
                 * Fields typed int.class back NOT NULL INTEGER columns, while String.class fields
                 * back nullable TEXT columns; that split decides how bindValues and readEntity
                 * treat each field.
                 */
                public final static Property uid = new Property(1, int.class, "uid", false, "UID");
                public final static Property name = new Property(2, String.class, "name", false, "NAME");
                public final static Property isActivate = new Property(3, int.class, "isActivate", false, "IS_ACTIVATE");
                public final static Property sex = new Property(4, int.class, "sex", false, "SEX");
                public final static Property email = new Property(5, String.class, "email", false, "EMAIL");
                public final static Property mobile = new Property(6, String.class, "mobile", false, "MOBILE");
                public final static Property schoolId = new Property(7, int.class, "schoolId", false, "SCHOOL_ID");
                public final static Property provinceId = new Property(8, int.class, "provinceId", false, "PROVINCE_ID");
                public final static Property cityId = new Property(9, int.class, "cityId", false, "CITY_ID");
                public final static Property countyId = new Property(10, int.class, "countyId", false, "COUNTY_ID");
                public final static Property grade = new Property(11, int.class, "grade", false, "GRADE");
                public final static Property firstLoginTime = new Property(12, int.class, "firstLoginTime", false, "FIRST_LOGIN_TIME");
                public final static Property registerTime = new Property(13, int.class, "registerTime", false, "REGISTER_TIME");
                public final static Property updatedAt = new Property(14, String.class, "updatedAt", false, "UPDATED_AT");
                public final static Property activateTime = new Property(15, int.class, "activateTime", false, "ACTIVATE_TIME");
                public final static Property lastLoginTime = new Property(16, int.class, "lastLoginTime", false, "LAST_LOGIN_TIME");
                public final static Property lastModifyTime = new Property(17, int.class, "lastModifyTime", false, "LAST_MODIFY_TIME");
                public final static Property visitor = new Property(18, int.class, "visitor", false, "VISITOR");
                public final static Property qqId = new Property(19, String.class, "qqId", false, "QQ_ID");
                public final static Property sinaId = new Property(20, String.class, "sinaId", false, "SINA_ID");
                public final static Property weixinId = new Property(21, String.class, "weixinId", false, "WEIXIN_ID");
                public final static Property wxUnionid = new Property(22, String.class, "wxUnionid", false, "WX_UNIONID");
                public final static Property wxName = new Property(23, String.class, "wxName", false, "WX_NAME");
                public final static Property registerIp = new Property(24, String.class, "registerIp", false, "REGISTER_IP");
                public final static Property picUrl = new Property(25, String.class, "picUrl", false, "PIC_URL");
                public final static Property sourcePort = new Property(26, int.class, "sourcePort", false, "SOURCE_PORT");
                public final static Property registerWay = new Property(27, int.class, "registerWay", false, "REGISTER_WAY");
                public final static Property status = new Property(28, int.class, "status", false, "STATUS");
                public final static Property device = new Property(29, String.class, "device", false, "DEVICE");
                public final static Property remember = new Property(30, int.class, "remember", false, "REMEMBER");
                public final static Property role = new Property(31, int.class, "role", false, "ROLE");
                public final static Property login = new Property(32, int.class, "login", false, "LOGIN");
                public final static Property passportId = new Property(33, int.class, "passportId", false, "PASSPORT_ID");
                public final static Property schoolName = new Property(34, String.class, "schoolName", false, "SCHOOL_NAME");
                public final static Property schoolType = new Property(35, int.class, "schoolType", false, "SCHOOL_TYPE");
                public final static Property gradeName = new Property(36, String.class, "gradeName", false, "GRADE_NAME");
                public final static Property termId = new Property(37, int.class, "termId", false, "TERM_ID");
                public final static Property vipstatus = new Property(38, int.class, "vipstatus", false, "VIPSTATUS");
                /**
                 * The last ordinal is 39, so the table has 40 columns and bind slots run from 1 to
                 * 40.
                 */
                public final static Property dahaiToken = new Property(39, String.class, "dahaiToken", false, "DAHAI_TOKEN");
            }


    /**
     * Both constructors hand their configuration straight to AbstractDao; this one attaches no
     * DaoSession.
     */
    public UserBeanDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public UserBeanDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS and does
        // nothing on an existing table; when it is false, SQLite raises an error if USER_BEAN
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite pick a key when bind slot 1 is left NULL, and it never
        // reuses keys of deleted rows. The NOT NULL columns have no DEFAULT, so every insert must
        // bind them, which bindValues does unconditionally.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UID\" INTEGER NOT NULL ," + // 1: uid
                "\"NAME\" TEXT," + // 2: name
                "\"IS_ACTIVATE\" INTEGER NOT NULL ," + // 3: isActivate
                "\"SEX\" INTEGER NOT NULL ," + // 4: sex
                "\"EMAIL\" TEXT," + // 5: email
                "\"MOBILE\" TEXT," + // 6: mobile
                "\"SCHOOL_ID\" INTEGER NOT NULL ," + // 7: schoolId
                "\"PROVINCE_ID\" INTEGER NOT NULL ," + // 8: provinceId
                "\"CITY_ID\" INTEGER NOT NULL ," + // 9: cityId
                "\"COUNTY_ID\" INTEGER NOT NULL ," + // 10: countyId
                "\"GRADE\" INTEGER NOT NULL ," + // 11: grade
                "\"FIRST_LOGIN_TIME\" INTEGER NOT NULL ," + // 12: firstLoginTime
                "\"REGISTER_TIME\" INTEGER NOT NULL ," + // 13: registerTime
                "\"UPDATED_AT\" TEXT," + // 14: updatedAt
                "\"ACTIVATE_TIME\" INTEGER NOT NULL ," + // 15: activateTime
                "\"LAST_LOGIN_TIME\" INTEGER NOT NULL ," + // 16: lastLoginTime
                "\"LAST_MODIFY_TIME\" INTEGER NOT NULL ," + // 17: lastModifyTime
                "\"VISITOR\" INTEGER NOT NULL ," + // 18: visitor
                "\"QQ_ID\" TEXT," + // 19: qqId
                "\"SINA_ID\" TEXT," + // 20: sinaId
                "\"WEIXIN_ID\" TEXT," + // 21: weixinId
                "\"WX_UNIONID\" TEXT," + // 22: wxUnionid
                "\"WX_NAME\" TEXT," + // 23: wxName
                "\"REGISTER_IP\" TEXT," + // 24: registerIp
                "\"PIC_URL\" TEXT," + // 25: picUrl
                "\"SOURCE_PORT\" INTEGER NOT NULL ," + // 26: sourcePort
                "\"REGISTER_WAY\" INTEGER NOT NULL ," + // 27: registerWay
                "\"STATUS\" INTEGER NOT NULL ," + // 28: status
                "\"DEVICE\" TEXT," + // 29: device
                "\"REMEMBER\" INTEGER NOT NULL ," + // 30: remember
                "\"ROLE\" INTEGER NOT NULL ," + // 31: role
                "\"LOGIN\" INTEGER NOT NULL ," + // 32: login
                "\"PASSPORT_ID\" INTEGER NOT NULL ," + // 33: passportId
                "\"SCHOOL_NAME\" TEXT," + // 34: schoolName
                "\"SCHOOL_TYPE\" INTEGER NOT NULL ," + // 35: schoolType
                "\"GRADE_NAME\" TEXT," + // 36: gradeName
                "\"TERM_ID\" INTEGER NOT NULL ," + // 37: termId
                "\"VIPSTATUS\" INTEGER NOT NULL ," + // 38: vipstatus
                "\"DAHAI_TOKEN\" TEXT);"); // 39: dahaiToken
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // When ifExists is false, SQLite raises an error if the table is absent; dropping it
        // removes every stored row.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_BEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, UserBean entity) {
        // Statements are reused across entities, so bindings are cleared first. A slot skipped
        // below because its field is null then stays NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        // A null _id leaves slot 1 NULL, so on insert SQLite assigns the key, which
        // updateKeyAfterInsert then copies back.
        Long id = entity.get_id();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Slot numbers are ordinal + 1: uid has ordinal 1 and goes to slot 2. Primitive int
        // getters are bound on every call, which satisfies the NOT NULL columns.
        stmt.bindLong(2, entity.getUid());
 
        // String fields are bound only when non-null, so a null name leaves the NAME column NULL.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getIsActivate());
        stmt.bindLong(5, entity.getSex());
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(7, mobile);
        }
        stmt.bindLong(8, entity.getSchoolId());
        stmt.bindLong(9, entity.getProvinceId());
        stmt.bindLong(10, entity.getCityId());
        stmt.bindLong(11, entity.getCountyId());
        stmt.bindLong(12, entity.getGrade());
        // Time fields are held as int and widened to long by bindLong; the column stores the same
        // number.
        stmt.bindLong(13, entity.getFirstLoginTime());
        stmt.bindLong(14, entity.getRegisterTime());
 
        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(15, updatedAt);
        }
        stmt.bindLong(16, entity.getActivateTime());
        stmt.bindLong(17, entity.getLastLoginTime());
        stmt.bindLong(18, entity.getLastModifyTime());
        stmt.bindLong(19, entity.getVisitor());
 
        String qqId = entity.getQqId();
        if (qqId != null) {
            stmt.bindString(20, qqId);
        }
 
        String sinaId = entity.getSinaId();
        if (sinaId != null) {
            stmt.bindString(21, sinaId);
        }
 
        String weixinId = entity.getWeixinId();
        if (weixinId != null) {
            stmt.bindString(22, weixinId);
        }
 
        String wxUnionid = entity.getWxUnionid();
        if (wxUnionid != null) {
            stmt.bindString(23, wxUnionid);
        }
 
        String wxName = entity.getWxName();
        if (wxName != null) {
            stmt.bindString(24, wxName);
        }
 
        String registerIp = entity.getRegisterIp();
        if (registerIp != null) {
            stmt.bindString(25, registerIp);
        }
 
        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(26, picUrl);
        }
        stmt.bindLong(27, entity.getSourcePort());
        stmt.bindLong(28, entity.getRegisterWay());
        stmt.bindLong(29, entity.getStatus());
 
        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(30, device);
        }
        stmt.bindLong(31, entity.getRemember());
        stmt.bindLong(32, entity.getRole());
        stmt.bindLong(33, entity.getLogin());
        stmt.bindLong(34, entity.getPassportId());
 
        String schoolName = entity.getSchoolName();
        if (schoolName != null) {
            stmt.bindString(35, schoolName);
        }
        stmt.bindLong(36, entity.getSchoolType());
 
        String gradeName = entity.getGradeName();
        if (gradeName != null) {
            stmt.bindString(37, gradeName);
        }
        stmt.bindLong(38, entity.getTermId());
        stmt.bindLong(39, entity.getVipstatus());
 
        String dahaiToken = entity.getDahaiToken();
        if (dahaiToken != null) {
            // dahaiToken has ordinal 39 and so goes to slot 40; a new field would take slot 41
            // here and in the other overload.
            stmt.bindString(40, dahaiToken);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UserBean entity) {
        // Performs the same bindings as the overload above, for Android's SQLiteStatement. The
        // slot order and null handling must match it exactly, or the two paths would write
        // different rows for the same bean.
        stmt.clearBindings();
 
        // Left unbound when null, so the insert lets SQLite choose the key.
        Long id = entity.get_id();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUid());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getIsActivate());
        stmt.bindLong(5, entity.getSex());
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(7, mobile);
        }
        stmt.bindLong(8, entity.getSchoolId());
        stmt.bindLong(9, entity.getProvinceId());
        stmt.bindLong(10, entity.getCityId());
        stmt.bindLong(11, entity.getCountyId());
        stmt.bindLong(12, entity.getGrade());
        stmt.bindLong(13, entity.getFirstLoginTime());
        stmt.bindLong(14, entity.getRegisterTime());
 
        String updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindString(15, updatedAt);
        }
        stmt.bindLong(16, entity.getActivateTime());
        stmt.bindLong(17, entity.getLastLoginTime());
        stmt.bindLong(18, entity.getLastModifyTime());
        stmt.bindLong(19, entity.getVisitor());
 
        String qqId = entity.getQqId();
        if (qqId != null) {
            stmt.bindString(20, qqId);
        }
 
        String sinaId = entity.getSinaId();
        if (sinaId != null) {
            stmt.bindString(21, sinaId);
        }
 
        String weixinId = entity.getWeixinId();
        if (weixinId != null) {
            stmt.bindString(22, weixinId);
        }
 
        String wxUnionid = entity.getWxUnionid();
        if (wxUnionid != null) {
            stmt.bindString(23, wxUnionid);
        }
 
        String wxName = entity.getWxName();
        if (wxName != null) {
            stmt.bindString(24, wxName);
        }
 
        String registerIp = entity.getRegisterIp();
        if (registerIp != null) {
            stmt.bindString(25, registerIp);
        }
 
        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(26, picUrl);
        }
        stmt.bindLong(27, entity.getSourcePort());
        stmt.bindLong(28, entity.getRegisterWay());
        stmt.bindLong(29, entity.getStatus());
 
        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(30, device);
        }
        stmt.bindLong(31, entity.getRemember());
        stmt.bindLong(32, entity.getRole());
        stmt.bindLong(33, entity.getLogin());
        stmt.bindLong(34, entity.getPassportId());
 
        String schoolName = entity.getSchoolName();
        if (schoolName != null) {
            stmt.bindString(35, schoolName);
        }
        stmt.bindLong(36, entity.getSchoolType());
 
        String gradeName = entity.getGradeName();
        if (gradeName != null) {
            stmt.bindString(37, gradeName);
        }
        stmt.bindLong(38, entity.getTermId());
        stmt.bindLong(39, entity.getVipstatus());
 
        String dahaiToken = entity.getDahaiToken();
        if (dahaiToken != null) {
            stmt.bindString(40, dahaiToken);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor row, and _id sits at offset +
        // 0. isNull is checked so a NULL key comes back as null rather than as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserBean readEntity(Cursor cursor, int offset) {
        // Builds the bean through its all-fields constructor, whose parameter order must equal the
        // ordinals. Nullable columns go through isNull, so NULL becomes a Java null, while NOT
        // NULL int columns are read directly with getInt. With offset 0, name is read from column
        // 2; with offset 5 it would come from column 7.
        UserBean entity = new UserBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.getInt(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getInt(offset + 3), // isActivate
            cursor.getInt(offset + 4), // sex
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // email
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mobile
            cursor.getInt(offset + 7), // schoolId
            cursor.getInt(offset + 8), // provinceId
            cursor.getInt(offset + 9), // cityId
            cursor.getInt(offset + 10), // countyId
            cursor.getInt(offset + 11), // grade
            cursor.getInt(offset + 12), // firstLoginTime
            cursor.getInt(offset + 13), // registerTime
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // updatedAt
            cursor.getInt(offset + 15), // activateTime
            cursor.getInt(offset + 16), // lastLoginTime
            cursor.getInt(offset + 17), // lastModifyTime
            cursor.getInt(offset + 18), // visitor
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // qqId
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // sinaId
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // weixinId
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // wxUnionid
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // wxName
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // registerIp
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // picUrl
            cursor.getInt(offset + 26), // sourcePort
            cursor.getInt(offset + 27), // registerWay
            cursor.getInt(offset + 28), // status
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // device
            cursor.getInt(offset + 30), // remember
            cursor.getInt(offset + 31), // role
            cursor.getInt(offset + 32), // login
            cursor.getInt(offset + 33), // passportId
            cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34), // schoolName
            cursor.getInt(offset + 35), // schoolType
            cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36), // gradeName
            cursor.getInt(offset + 37), // termId
            cursor.getInt(offset + 38), // vipstatus
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39) // dahaiToken
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserBean entity, int offset) {
        // Refreshes an existing bean in place, using the same column mapping as the constructor
        // path. Every setter runs, so a nullable column that is NULL in the row overwrites the
        // bean's current value with null.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsActivate(cursor.getInt(offset + 3));
        entity.setSex(cursor.getInt(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMobile(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSchoolId(cursor.getInt(offset + 7));
        entity.setProvinceId(cursor.getInt(offset + 8));
        entity.setCityId(cursor.getInt(offset + 9));
        entity.setCountyId(cursor.getInt(offset + 10));
        entity.setGrade(cursor.getInt(offset + 11));
        entity.setFirstLoginTime(cursor.getInt(offset + 12));
        entity.setRegisterTime(cursor.getInt(offset + 13));
        entity.setUpdatedAt(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setActivateTime(cursor.getInt(offset + 15));
        entity.setLastLoginTime(cursor.getInt(offset + 16));
        entity.setLastModifyTime(cursor.getInt(offset + 17));
        entity.setVisitor(cursor.getInt(offset + 18));
        entity.setQqId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setSinaId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setWeixinId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setWxUnionid(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setWxName(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setRegisterIp(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setPicUrl(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setSourcePort(cursor.getInt(offset + 26));
        entity.setRegisterWay(cursor.getInt(offset + 27));
        entity.setStatus(cursor.getInt(offset + 28));
        entity.setDevice(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setRemember(cursor.getInt(offset + 30));
        entity.setRole(cursor.getInt(offset + 31));
        entity.setLogin(cursor.getInt(offset + 32));
        entity.setPassportId(cursor.getInt(offset + 33));
        entity.setSchoolName(cursor.isNull(offset + 34) ? null : cursor.getString(offset + 34));
        entity.setSchoolType(cursor.getInt(offset + 35));
        entity.setGradeName(cursor.isNull(offset + 36) ? null : cursor.getString(offset + 36));
        entity.setTermId(cursor.getInt(offset + 37));
        entity.setVipstatus(cursor.getInt(offset + 38));
        entity.setDahaiToken(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(UserBean entity, long rowId) {
        // rowId is the value SQLite returned for the insert, and because _id is the INTEGER
        // PRIMARY KEY it equals the stored key. For example, if 6 is the highest key ever used,
        // inserting a bean with a null _id gives rowId 7, which is written back so the bean then
        // holds _id 7.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserBean entity) {
        // Accepts a null entity and answers null, unlike hasKey, which dereferences its argument.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(UserBean entity) {
        // Requires a non-null entity. A bean whose _id is still null, such as one not yet
        // inserted, reports false.
        return entity.get_id() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class that existing rows of this entity may be updated.
        return true;
    }
    
}
