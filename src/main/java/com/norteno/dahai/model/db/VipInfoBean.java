/*
 * Holds one membership entry of a user: subject, begin time, expire, level and an expiry flag.
 * Gson fills it, and it is carried as a Parcelable inside UserBean's vipinfo list. UserBean.areVip
 * reads only level from these entries.
 */
package com.norteno.dahai.model.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VipInfoBean implements Parcelable { //会员信息
    /**
     * Codes for the level field. UserBean.areVip counts an entry as membership only when its level
     * equals LEVEL_MEMBERSHIP_USER (5).
     */
    public static final int LEVEL_VISITOR_ZERO = 1;
    public static final int LEVEL_VISITOR_FIVE = 2;
    public static final int LEVEL_USER_EIGHT = 3;
    public static final int LEVEL_USER_TEN = 4;
    public static final int LEVEL_MEMBERSHIP_USER = 5;


    public static final int NOT_EXPIRE = 0; //不过期
    public static final int HAS_EXPIRE = 1; // 过期

   /**
    * A Long that stays null unless set through setId or the seven-argument constructor. It is not
    * written to the Parcel, so an unparceled copy has a null id.
    */
   private Long id;
    /**
     * 学科
     */
    private int subject;

    @SerializedName("begin_time")
private int beginTime;

private int expire;

private int level;

private int isexpire;

private int userId;

    public VipInfoBean() {
    }

    public int getSubject() {
        return subject;
    }

    public void setSubject(int subject) {
        this.subject = subject;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getIsexpire() {
        return isexpire;
    }

    public void setIsexpire(int isexpire) {
        this.isexpire = isexpire;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six ints in a fixed order that the Parcel constructor reads back. UserBean's
     * writeTypedList calls this for each entry.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.subject);
        dest.writeInt(this.beginTime);
        dest.writeInt(this.expire);
        dest.writeInt(this.level);
        dest.writeInt(this.isexpire);
        dest.writeInt(this.userId);
    }

    /**
     * Reads the six ints in the order writeToParcel wrote them. All six are ints, so a reordering
     * on one side would swap values silently.
     */
    protected VipInfoBean(Parcel in) {
        this.subject = in.readInt();
        this.beginTime = in.readInt();
        this.expire = in.readInt();
        this.level = in.readInt();
        this.isexpire = in.readInt();
        this.userId = in.readInt();
    }

    public VipInfoBean(Long id, int subject, int beginTime, int expire, int level, int isexpire,
            int userId) {
        this.id = id;
        this.subject = subject;
        this.beginTime = beginTime;
        this.expire = expire;
        this.level = level;
        this.isexpire = isexpire;
        this.userId = userId;
    }

    /**
     * UserBean's Parcel constructor passes this CREATOR to createTypedArrayList to rebuild its
     * vipinfo list.
     */
    public static final Parcelable.Creator<VipInfoBean> CREATOR = new Parcelable.Creator<VipInfoBean>() {
        @Override
        public VipInfoBean createFromParcel(Parcel source) {
            return new VipInfoBean(source);
        }

        @Override
        public VipInfoBean[] newArray(int size) {
            return new VipInfoBean[size];
        }
    };
}
