/*
 * Gson-mapped holder for a mission search result, binding the JSON arrays "class" and "mission" to
 * two lists exposed through plain getters and setters.
 */
package com.norteno.dahai.model.search;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.model.MissionBean;

import java.util.List;

public class MissionSearch {
    /**
     * The JSON key "class" is a Java keyword, so the field takes another name; it stays null when
     * the key is absent.
     */
    @SerializedName("class")
    private List<ClassPojo> classList;

    @SerializedName("mission")
    private List<MissionBean> missions;

    public List<ClassPojo> getClassList() {
        return classList;
    }

    public void setClassList(List<ClassPojo> classList) {
        this.classList = classList;
    }

    public List<MissionBean> getMissions() {
        return missions;
    }

    public void setMissions(List<MissionBean> missions) {
        this.missions = missions;
    }
}
