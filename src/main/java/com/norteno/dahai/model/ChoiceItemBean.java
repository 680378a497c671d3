/*
 * Mutable row model for a picker that walks from province to city to county to school, with fields
 * for all four levels in one type so one list can hold rows of any level. Nothing links level to
 * which fields are filled: ids never set stay 0 and names stay null. It holds values and has no
 * logic of its own.
 */
package com.norteno.dahai.model;

/**
 * 选择学校时的一项：level 0 省，1 市，2 区县，3 学校
 */
public class ChoiceItemBean {

    private int provinceId;
    private int cityId;
    private int countyId;
    private int schoolId;
    /**
     * Chooses which id and name pair describes this row, following the levels listed above; no
     * other value is rejected.
     */
    private int level;
    /**
     * 学校类型
     */
    private int type;
    private String provinceName;
    private String cityName;
    private String countyName;
    private String schoolName;
    /**
     * Selection flag for the list, false until set. Nothing here keeps it exclusive, so clearing
     * other rows is up to the caller.
     */
    private boolean select;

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

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCountyName() {
        return countyName;
    }

    public void setCountyName(String countyName) {
        this.countyName = countyName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
