/*
 * Holds one video download entry. Gson fills it from JSON through the SerializedName keys, the
 * Mission constructor seeds it from a mission, and it travels between Android components as a
 * Parcelable. sync() derives duration, fileSize and bitrate from the nested polyvInfo, so it must
 * run after polyvInfo is set and before those fields are read. writeToParcel and the Parcel
 * constructor move the fields in one fixed order, which keeps the two in step. polyvInfo and
 * select are left out of the parcel.
 */
package com.norteno.dahai.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.model.db.PolyvInfo;
import com.norteno.dahai.model.question.Mission;

import java.util.HashMap;

/**
 * 下载进度管理
 */
public class DownloadVideoBean implements Parcelable {


    /**
     * Boxed and nullable. writeValue and readValue carry a null through a parcel, which writeLong
     * could not. getId and get_id both read and write this same field.
     */
    private Long _id;
    @SerializedName("id")
    private int missionId;

    @SerializedName("name")
    private String missionName;
    private int rate;

    @SerializedName("class_one")
    private String classOneName;

    @SerializedName("class_two")
    private String classTwo;

    @SerializedName("video_id")
    private String videoId;

    @SerializedName("polyv_id")
    private String polyvId;
    private int level;

    private int doing;

    /**
     * Any int is accepted here. The DOWNLOAD_STATE codes are defined alongside it, but nothing in
     * this class limits the field to them, and it starts at 0.
     */
    private int downloadState;

    private int subject;

    private String duration;

    private int bitrate;
    /**
     * Filled by sync from polyvInfo's size map, or set directly through the setter or the full
     * constructor.
     */
    private long fileSize;  //文件大小

    private long percent;

    private long total;

    @SerializedName("polyv_info")
    private PolyvInfo polyvInfo;

    /**
     * Not parcelled and not in the full constructor, so any copy rebuilt from a Parcel has select
     * false.
     */
    private boolean select;


    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getClassOneName() {
        return classOneName;
    }

    public void setClassOneName(String classOneName) {
        this.classOneName = classOneName;
    }

    public String getClassTwo() {
        return classTwo;
    }

    public void setClassTwo(String classTwo) {
        this.classTwo = classTwo;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getPolyvId() {
        return polyvId;
    }

    public void setPolyvId(String polyvId) {
        this.polyvId = polyvId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDoing() {
        return doing;
    }

    public void setDoing(int doing) {
        this.doing = doing;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public int getSubject() {
        return subject;
    }

    public void setSubject(int subject) {
        this.subject = subject;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public long getPercent() {
        return percent;
    }

    public void setPercent(long percent) {
        this.percent = percent;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public PolyvInfo getPolyvInfo() {
        return polyvInfo;
    }

    public void setPolyvInfo(PolyvInfo polyvInfo) {
        this.polyvInfo = polyvInfo;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Takes the entry whose key equals the map's entry count and records that count as bitrate.
     * For sizes {1:100, 2:200, 3:300}, fileSize becomes 300 and bitrate becomes 3. When polyvInfo
     * is non-null, duration is always overwritten from it. If the map is null or empty, fileSize
     * and bitrate keep their old values. Nothing changes while polyvInfo is null.
     */
    public void sync() {
        if (polyvInfo != null) {
            duration = polyvInfo.getDuration();
            HashMap<Integer, Long> sizes = polyvInfo.getFileSize();
            if (sizes != null && !sizes.isEmpty()) {
                fileSize = sizes.get(sizes.size());
                bitrate = sizes.size();
            }
        }
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Copies the mission's video id into polyvId, not videoId, and its frequency into rate. The
     * other fields stay at their defaults, so downloadState is 0, which is none of the
     * DOWNLOAD_STATE codes. A null mission throws NullPointerException.
     */
    public DownloadVideoBean(Mission mission) {
        this.missionId = mission.getId();
        this.missionName = mission.getName();
        this.subject = mission.getSubjectId();
        this.polyvId = mission.getVideoId();
        this.level = mission.getLevel();
        this.doing = mission.getDoing();
        this.rate = mission.getFrequency();
    }

    /**
     * 下载进度.
     */
    public interface DOWNLOAD_STATE {

        /**
         * 正在下载.
         */
        int DOWLOAD_ING = 0x1000;

        /**
         * 下载完成.
         */
        int DOWLOAD_OVER = 0x1001;

        /**
         * 下载暂停.
         */
        int DOWLOAD_PAUSE = 0x1002;

        /**
         * 等待下载.
         */
        int DOWLOAD_WAIT = 0x1003;

        /**
         * 下载失败.
         */
        int DOWLOAD_FAIL = 0X1004;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor field for field. A new
     * field has to go at the same position in both, or every later field is read shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this._id);
        dest.writeInt(this.missionId);
        dest.writeString(this.missionName);
        dest.writeInt(this.rate);
        dest.writeString(this.classOneName);
        dest.writeString(this.classTwo);
        dest.writeString(this.videoId);
        dest.writeString(this.polyvId);
        dest.writeInt(this.level);
        dest.writeInt(this.doing);
        dest.writeInt(this.downloadState);
        dest.writeInt(this.subject);
        dest.writeString(this.duration);
        dest.writeInt(this.bitrate);
        dest.writeLong(this.fileSize);
        dest.writeLong(this.percent);
        dest.writeLong(this.total);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. polyvInfo stays null and select stays false
     * on the rebuilt object.
     */
    protected DownloadVideoBean(Parcel in) {
        this._id = (Long) in.readValue(Long.class.getClassLoader());
        this.missionId = in.readInt();
        this.missionName = in.readString();
        this.rate = in.readInt();
        this.classOneName = in.readString();
        this.classTwo = in.readString();
        this.videoId = in.readString();
        this.polyvId = in.readString();
        this.level = in.readInt();
        this.doing = in.readInt();
        this.downloadState = in.readInt();
        this.subject = in.readInt();
        this.duration = in.readString();
        this.bitrate = in.readInt();
        this.fileSize = in.readLong();
        this.percent = in.readLong();
        this.total = in.readLong();
    }

    /**
     * Android finds this static field by name when it rebuilds instances from a Parcel, so it must
     * keep this name and stay public static final.
     */
    public static final Parcelable.Creator<DownloadVideoBean> CREATOR = new Parcelable.Creator<DownloadVideoBean>() {
        public DownloadVideoBean createFromParcel(Parcel source) {
            return new DownloadVideoBean(source);
        }

        public DownloadVideoBean[] newArray(int size) {
            return new DownloadVideoBean[size];
        }
    };

    /**
     * Leaves every field at its Java default. Gson can use this constructor before it fills fields
     * from JSON.
     */
    public DownloadVideoBean() {
    }

    /**
     * Sets every field except polyvInfo and select, taking the arguments in the same order as the
     * parcel layout.
     */
    public DownloadVideoBean(Long _id, int missionId, String missionName, int rate, String classOneName, String classTwo, String videoId, String polyvId, int level, int doing, int downloadState, int subject, String duration, int bitrate, long fileSize, long percent, long total) {
        this._id = _id;
        this.missionId = missionId;
        this.missionName = missionName;
        this.rate = rate;
        this.classOneName = classOneName;
        this.classTwo = classTwo;
        this.videoId = videoId;
        this.polyvId = polyvId;
        this.level = level;
        this.doing = doing;
        this.downloadState = downloadState;
        this.subject = subject;
        this.duration = duration;
        this.bitrate = bitrate;
        this.fileSize = fileSize;
        this.percent = percent;
        this.total = total;
    }
}
