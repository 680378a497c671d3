/*
 * Holds one user's account record. Gson fills the server fields through their @SerializedName
 * keys, and a local Long _id is kept beside the server uid. The whole record, including its list
 * of VipInfoBean entries, travels between Android components as a Parcelable. getUserLevel derives
 * a level code from visitor, and for visitor 0 it also asks areVip, which scans vipinfo for a
 * membership-level entry. The Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.norteno.dahai.model.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

public class UserBean implements Parcelable {
    /**
     * getUserLevel compares visitor with these values, and its fallback branch returns
     * LOGIN_TYPE_USER (0) as a level code.
     */
    public static final int LOGIN_TYPE_USER = 0;
    public static final int LOGIN_TYPE_VISITOR = 1;

    /**
     * Level codes returned by getUserLevel.
     */
    public static final int VIP_TYPE_NORMAL = 1;
    public static final int VIP_TYPE_MEMBER = 2;
    public static final int VIP_TYPE_EXPIRE = 3;

    /**
    *   用户本地Id
    */
   private Long _id;

   /**
    * 服务器给的id
    */
   @SerializedName("id")
private int uid;

   private String name;
private int isActivate;
private int sex;
private String email;
private String mobile;
   /**
    * 学校id
    */
   @SerializedName("school_id")
private int schoolId;
   /**
    * 省ID
    */
   @SerializedName("province_id")
private int provinceId;
   /**
    * 城市id
    */
   @SerializedName("city_id")
private int cityId;
   /**
    * 区县Id
    */
   @SerializedName("county_id")
private int countyId;

   /**
    * 年级
    */
private int grade;

   /**
    * 第一次登入时间
    */
   @SerializedName("first_login_time")
private int firstLoginTime;
   /**
    * 注册时间
    */
   @SerializedName("register_time")
private int registerTime;
   /**
    * updatedAt is kept as a String while the other time fields are ints, so it is parceled with
    * writeString.
    */
   @SerializedName("updated_at")
private String updatedAt;
   /**
    * 激活时间
    */
   @SerializedName("activate_time")
private int activateTime;
   /**
    * 上一次登陆时间
    */
   @SerializedName("last_login_time")
private int lastLoginTime;
   /**
    * 上一次修改时间
    */
   @SerializedName("last_modify_time")
private int lastModifyTime;
   /**
    * 用户类型
    * 0：LOGIN_TYPE_USER
    * 1：LOGIN_TYPE_VISITOR
    */
private int visitor;
   /**
    * QQ的id
    */
   @SerializedName("qq_id")
private String qqId;
   /**
    * 新浪的授权id
    */
   @SerializedName("sina_id")
private String sinaId;
   /**
    * 微信的授权id
    */
   @SerializedName("weixin_id")
private String weixinId;
   /**
    * 微信unionId
    */
   @SerializedName("wx_unionid")
private String wxUnionid;
   /**
    * 微信注册名
    */
   @SerializedName("wx_name")
private String wxName;
   /**
    * 注册Ip地址
    */
   @SerializedName("register_ip")
private String registerIp;
   /**
    * 头像url
    */
   @SerializedName("pic_url")
private String picUrl;
   /**
    * sourcePort, registerWay and status are plain ints passed through Gson and the Parcel with no
    * logic attached.
    */
   @SerializedName("source_port")
private int sourcePort;
   /**
    * 注册方式
    */
   @SerializedName("register_way")
private int registerWay;
   /**
    * 用户状态
    */
private int status;
   /**
    * 设备
    */
private String device;

private int remember;
   /**
    * 角色
    */
private int role;
   /**
    * 登录状态
    */
private int login;

   /**
    * passportId
    */
   @SerializedName("passport_id")
private int passportId;
   /**
    * 学校名称
    */
   @SerializedName("school_name")
private String schoolName;
   /**
    * 学校类型
    */
   @SerializedName("school_type")
private int schoolType;
   /**
    * 年级名称
    */
   @SerializedName("grade_name")
private String gradeName;
   /**
    * 学期的id
    */
   @SerializedName("grade_real")
private int termId;
   /**
    * VIP 状态
    */
    private int vipstatus;

private String dahaiToken;

    /**
     * Membership entries read by areVip, where null and empty both count as not a member. This is
     * not a parameter of the long constructor, so it stays null there until setVipinfo is called.
     */
    private List<VipInfoBean> vipinfo;


/**
 * Returns true as soon as any entry has level LEVEL_MEMBERSHIP_USER (5) and never looks at
 * isexpire or any other field. For example, levels [3, 5] stop at the second entry and return
 * true, while [1, 4] run to the end and return false. It reads the list through getVipinfo.
 */
private boolean areVip() {
    List<VipInfoBean> vipinfo = getVipinfo();
    if (vipinfo==null || vipinfo.isEmpty()){
        return false;
    }
    Iterator<VipInfoBean> iterator = vipinfo.iterator();
    while (iterator.hasNext()) {
        if (VipInfoBean.LEVEL_MEMBERSHIP_USER == iterator.next().getLevel()){
            return true;
        }
    }
    return false;
}

    public void setVipinfo(List<VipInfoBean> vipinfo) {
        this.vipinfo = vipinfo;
    }

    public List<VipInfoBean> getVipinfo() {
        return vipinfo;
    }

    /**
     * Holds whatever the server or the Parcel supplied. getUserLevel derives its own code and
     * never reads this value.
     */
    public int getVipstatus() {
        return vipstatus;
    }

    public void setVipstatus(int vipstatus) {
        this.vipstatus = vipstatus;
    }

    public UserBean() {
    }

    /**
     * Visitor 1 returns 1; the test uses VIP_TYPE_NORMAL, whose value equals LOGIN_TYPE_VISITOR.
     * Visitor 0 returns 3 when areVip finds a level-5 entry and 2 otherwise. Any other visitor
     * value reaches the last branch and returns 0. For example, visitor 0 with vipinfo levels [2,
     * 5] returns 3, and visitor 0 with null vipinfo returns 2.
     */
    public int getUserLevel() {
       if (VIP_TYPE_NORMAL == getVisitor()) {  //1
           return VIP_TYPE_NORMAL;
       }else if (getVisitor() == LOGIN_TYPE_USER) { // 0
           if (areVip()) {
               return VIP_TYPE_EXPIRE;  // 3
           }
           return VIP_TYPE_MEMBER; // 2
       }else {
           return LOGIN_TYPE_USER; //0
       }
    }

    /**
     * uid is the server id filled from the JSON key id, kept apart from the local _id that getId
     * returns.
     */
    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsActivate() {
        return isActivate;
    }

    public void setIsActivate(int isActivate) {
        this.isActivate = isActivate;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getFirstLoginTime() {
        return firstLoginTime;
    }

    public void setFirstLoginTime(int firstLoginTime) {
        this.firstLoginTime = firstLoginTime;
    }

    public int getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(int lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public int getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(int registerTime) {
        this.registerTime = registerTime;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getActivateTime() {
        return activateTime;
    }

    public void setActivateTime(int activateTime) {
        this.activateTime = activateTime;
    }

    public int getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(int lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public String getQqId() {
        return qqId;
    }

    public void setQqId(String qqId) {
        this.qqId = qqId;
    }

    public String getSinaId() {
        return sinaId;
    }

    public void setSinaId(String sinaId) {
        this.sinaId = sinaId;
    }

    public String getWeixinId() {
        return weixinId;
    }

    public void setWeixinId(String weixinId) {
        this.weixinId = weixinId;
    }

    public String getWxUnionid() {
        return wxUnionid;
    }

    public void setWxUnionid(String wxUnionid) {
        this.wxUnionid = wxUnionid;
    }

    public String getWxName() {
        return wxName;
    }

    public void setWxName(String wxName) {
        this.wxName = wxName;
    }

    public String getRegisterIp() {
        return registerIp;
    }

    public void setRegisterIp(String registerIp) {
        this.registerIp = registerIp;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(int sourcePort) {
        this.sourcePort = sourcePort;
    }

    public int getRegisterWay() {
        return registerWay;
    }

    public void setRegisterWay(int registerWay) {
        this.registerWay = registerWay;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRemember() {
        return remember;
    }

    public void setRemember(int remember) {
        this.remember = remember;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getVisitor() {
        return visitor;
    }

    public void setVisitor(int visitor) {
        this.visitor = visitor;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getCountyId() {
        return countyId;
    }

    public void setCountyId(int countyId) {
        this.countyId = countyId;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public int getPassportId() {
        return passportId;
    }

    public void setPassportId(int passportId) {
        this.passportId = passportId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    /**
     * Returns the stored value with no fallback. Unlike SchoolBean.getTermId, a 0 left by a
     * missing grade_real key stays 0.
     */
    public int getTermId() {
        return termId;
    }

    public void setTermId(int termId) {
        this.termId = termId;
    }

    /**
     * getId/setId and get_id/set_id read and write the same _id field, a Long that may be null.
     */
    public Long getId() {
        return this._id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public int getSchoolType() {
        return schoolType;
    }

    public void setSchoolType(int schoolType) {
        this.schoolType = schoolType;
    }

    public Long get_id() {
        return this._id;
    }

    public String getDahaiToken() {
        return dahaiToken;
    }

    public void setDahaiToken(String dahaiToken) {
        this.dahaiToken = dahaiToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * _id is written with writeValue so that a null Long survives the round trip, which writeLong
     * could not carry. This sequence is the wire format: the Parcel constructor reads the same
     * order, and a new field must go at the same position in both. Most fields are ints, so a
     * reordering on one side would silently shift values instead of failing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this._id);
        dest.writeInt(this.uid);
        dest.writeString(this.name);
        dest.writeInt(this.isActivate);
        dest.writeInt(this.sex);
        dest.writeString(this.email);
        dest.writeString(this.mobile);
        dest.writeInt(this.schoolId);
        dest.writeInt(this.provinceId);
        dest.writeInt(this.cityId);
        dest.writeInt(this.countyId);
        dest.writeInt(this.grade);
        dest.writeInt(this.firstLoginTime);
        dest.writeInt(this.registerTime);
        dest.writeString(this.updatedAt);
        dest.writeInt(this.activateTime);
        dest.writeInt(this.lastLoginTime);
        dest.writeInt(this.lastModifyTime);
        dest.writeInt(this.visitor);
        dest.writeString(this.qqId);
        dest.writeString(this.sinaId);
        dest.writeString(this.weixinId);
        dest.writeString(this.wxUnionid);
        dest.writeString(this.wxName);
        dest.writeString(this.registerIp);
        dest.writeString(this.picUrl);
        dest.writeInt(this.sourcePort);
        dest.writeInt(this.registerWay);
        dest.writeInt(this.status);
        dest.writeString(this.device);
        dest.writeInt(this.remember);
        dest.writeInt(this.role);
        dest.writeInt(this.login);
        dest.writeInt(this.passportId);
        dest.writeString(this.schoolName);
        dest.writeInt(this.schoolType);
        dest.writeString(this.gradeName);
        dest.writeInt(this.termId);
        dest.writeInt(this.vipstatus);
        dest.writeString(this.dahaiToken);
        // Writes each VipInfoBean through its own writeToParcel. A null list is written as a -1
        // count, which createTypedArrayList reads back as null.
        dest.writeTypedList(this.vipinfo);
    }

    protected UserBean(Parcel in) {
        // readValue returns Object, so the result is cast. It yields the boxed Long, or null when
        // writeValue wrote null.
        this._id = (Long) in.readValue(Long.class.getClassLoader());
        this.uid = in.readInt();
        this.name = in.readString();
        this.isActivate = in.readInt();
        this.sex = in.readInt();
        this.email = in.readString();
        this.mobile = in.readString();
        this.schoolId = in.readInt();
        this.provinceId = in.readInt();
        this.cityId = in.readInt();
        this.countyId = in.readInt();
        this.grade = in.readInt();
        this.firstLoginTime = in.readInt();
        this.registerTime = in.readInt();
        this.updatedAt = in.readString();
        this.activateTime = in.readInt();
        this.lastLoginTime = in.readInt();
        this.lastModifyTime = in.readInt();
        this.visitor = in.readInt();
        this.qqId = in.readString();
        this.sinaId = in.readString();
        this.weixinId = in.readString();
        this.wxUnionid = in.readString();
        this.wxName = in.readString();
        this.registerIp = in.readString();
        this.picUrl = in.readString();
        this.sourcePort = in.readInt();
        this.registerWay = in.readInt();
        this.status = in.readInt();
        this.device = in.readString();
        this.remember = in.readInt();
        this.role = in.readInt();
        this.login = in.readInt();
        this.passportId = in.readInt();
        this.schoolName = in.readString();
        this.schoolType = in.readInt();
        this.gradeName = in.readString();
        this.termId = in.readInt();
        this.vipstatus = in.readInt();
        this.dahaiToken = in.readString();
        // Rebuilds each entry through VipInfoBean.CREATOR into an ArrayList, so the list read back
        // here is always an ArrayList.
        this.vipinfo = in.createTypedArrayList(VipInfoBean.CREATOR);
    }

    /**
     * Sets every scalar field from the argument of the same name, in declaration order, and leaves
     * vipinfo null.
     */
    public UserBean(Long _id, int uid, String name, int isActivate, int sex,
            String email, String mobile, int schoolId, int provinceId, int cityId,
            int countyId, int grade, int firstLoginTime, int registerTime,
            String updatedAt, int activateTime, int lastLoginTime,
            int lastModifyTime, int visitor, String qqId, String sinaId,
            String weixinId, String wxUnionid, String wxName, String registerIp,
            String picUrl, int sourcePort, int registerWay, int status,
            String device, int remember, int role, int login, int passportId,
            String schoolName, int schoolType, String gradeName, int termId,
            int vipstatus, String dahaiToken) {
        this._id = _id;
        this.uid = uid;
        this.name = name;
        this.isActivate = isActivate;
        this.sex = sex;
        this.email = email;
        this.mobile = mobile;
        this.schoolId = schoolId;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.countyId = countyId;
        this.grade = grade;
        this.firstLoginTime = firstLoginTime;
        this.registerTime = registerTime;
        this.updatedAt = updatedAt;
        this.activateTime = activateTime;
        this.lastLoginTime = lastLoginTime;
        this.lastModifyTime = lastModifyTime;
        this.visitor = visitor;
        this.qqId = qqId;
        this.sinaId = sinaId;
        this.weixinId = weixinId;
        this.wxUnionid = wxUnionid;
        this.wxName = wxName;
        this.registerIp = registerIp;
        this.picUrl = picUrl;
        this.sourcePort = sourcePort;
        this.registerWay = registerWay;
        this.status = status;
        this.device = device;
        this.remember = remember;
        this.role = role;
        this.login = login;
        this.passportId = passportId;
        this.schoolName = schoolName;
        this.schoolType = schoolType;
        this.gradeName = gradeName;
        this.termId = termId;
        this.vipstatus = vipstatus;
        this.dahaiToken = dahaiToken;
    }

    /**
     * Android looks up this public static CREATOR to unparcel a UserBean, and newArray backs typed
     * array creation.
     */
    public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel source) {
            return new UserBean(source);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };
}
