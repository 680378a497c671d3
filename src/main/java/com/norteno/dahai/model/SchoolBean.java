/*
 * Holds a school choice together with the grade or term picked for it. Gson fills it, taking
 * termId from the JSON key classId, and it is passed between Android components as a Parcelable.
 * Display text comes from two static tables. getMapTermNameById checks stage first, and for stage
 * 0 it turns termId into a term name through getTermNameByTermId. getTermId fills a zero termId
 * from type on its first read and stores the result, so reading the term before parceling changes
 * what writeToParcel writes. Province, city and county are only stored and parceled.
 */
package com.norteno.dahai.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SchoolBean implements Parcelable {
    private int id;
    private String name;
    /**
     * Defaults to GRADE_TYPE_ALL (2). A bean built by the no-arg constructor, or from JSON lacking
     * this key, therefore falls into the termId 1 branch of getTermId.
     */
    private int type = SchoolBean.GRADE_TYPE_ALL;

    /**
     * Zero means no term was supplied, and getTermId replaces it when it is first read.
     */
    @SerializedName("classId")
    private int termId = 0;

    //0：按 termId 取学期名   1、初中全部  2、高中全部
    private int stage = 0;
    private String province;
    private String city;
    private String county;

    /**
     * 学段 1、初中 2、高中
     */
    public static final int STAGE_TYPE_JUNIOR = 1;
    public static final int STAGE_TYPE_HIGH = 2;

    /**
     * Values for type. getTermId treats 2 and 4 alike and sends every other value, 3 included, to
     * the other branch.
     */
    public static final int GRADE_TYPE_HIGH = 4;
    public static final int GRADE_TYPE_MIDDLE = 3;
    public static final int GRADE_TYPE_ALL = 2;

    private String gradeName;
    private int gradeId;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 如果服务器没有返回 termId，则根据 type 进行判断
     */
    public int getTermId() {
        // The derived value is written back into termId, so later calls, getMapTermNameById and
        // writeToParcel all see 1 or 7 instead of 0; only setTermId(0) brings back the derivation.
        if (termId == 0){
            // Type 2 or 4 gives termId 1, which is termNames[0] "高一上". Any other type, for example 3,
            // gives termId 7, which is termNames[6] "初一上".
            if (type == GRADE_TYPE_ALL || type == GRADE_TYPE_HIGH) {
                termId = 1;
            }else {
                termId = 7; // 初一上
            }
        }
        return termId;
    }
    public void setTermId(int termId) {
        this.termId = termId;
    }
    public int getGradeId() {
        return gradeId;
    }
    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }
    public String getGradeName() {
        return gradeName;
    }
    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Looked up at index id - 1, so term ids 1 to 12 map to entries 0 to 11.
     */
    private static String[] termNames = {"高一上", "高一下", "高二上", "高二下", "高三上", "高三下", "初一上", "初一下", "初二上", "初二下", "初三上", "初三下"};
    private static String[] gradeNames = {"初一", "初二", "初三", "高一", "高二", "高三"};
    /**
     * Returns gradeNames[id - 1] for ids 1 to 6, for example 4 gives gradeNames[3] "高一". An id of
     * 0 or above 6 returns an empty string instead of reaching the array.
     */
    public static String getGradeNameByGradeId(int id) {
        if (id==0) {
            return "";
        }else if (id > gradeNames.length){
            return "";
        }
        return gradeNames[id -1];
    }

    /**
     * Uses the same bounds rule over 12 entries: 12 gives termNames[11], while 0 or 13 gives an
     * empty string.
     */
    public static String getTermNameByTermId(int id) {
        if (id==0) {
            return "";
        }else if (id > termNames.length){
            return "";
        }
        return termNames[id -1];
    }
    public SchoolBean() {
    }

    /**
     * classId is stored as termId and gradeType as stage, so the stage rules of getMapTermNameById
     * apply to gradeType. gradeId, gradeName and the region strings stay unset.
     */
    public SchoolBean(int id, String name, int type, int classId, int gradeType) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.termId = classId;
        this.stage = gradeType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field must be
     * added at the same position in both.
     */
    protected SchoolBean(Parcel in) {
        id = in.readInt();
        name = in.readString();
        type = in.readInt();
        termId = in.readInt();
        stage = in.readInt();
        gradeId = in.readInt();
        gradeName = in.readString();
        province = in.readString();
        city = in.readString();
        county = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's Parcel code looks up this public static CREATOR field to rebuild beans through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<SchoolBean> CREATOR = new Parcelable.Creator<SchoolBean>() {
        @Override
        public SchoolBean createFromParcel(Parcel source) {
            return new SchoolBean(source);
        }

        @Override
        public SchoolBean[] newArray(int size) {
            return new SchoolBean[size];
        }
    };

    /**
     * Writes the termId field directly rather than calling getTermId(), so a 0 is parceled as 0
     * unless getTermId ran earlier.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(termId);
        dest.writeInt(stage);
        dest.writeInt(gradeId);
        dest.writeString(gradeName);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(county);
    }

    /**
     * Stage 1 returns "初中全部", and any stage other than 0 or 1, not only 2, returns "高中全部". For
     * example, stage 0 with termId 8 goes through getTermNameByTermId to termNames[7], "初一下".
     */
    public String getMapTermNameById() {
        if (getStage() == 0){
            return getTermNameByTermId(getTermId());
        } else if (getStage() == 1) {
            return "初中全部";
        }else {
            return "高中全部";
        }
    }
}
