/*
 * Mission that a wrong question belongs to, with its id, subject and name. It implements the
 * MissionItem interface of CheckMissionBaseActivity, so it can be used wherever that interface is
 * expected. It is Serializable, so it can be passed in an Intent.
 */
package com.norteno.dahai.model.question;

import com.google.gson.annotations.SerializedName;
import com.norteno.dahai.activity.CheckMissionBaseActivity;

import java.io.Serializable;

/**
 * 错题所在的关卡
 */
public class MissionLastBean implements CheckMissionBaseActivity.MissionItem, Serializable {

    @SerializedName("mission_id")
    private int missionId;

    private int subject;

    private String name;

    public int getMissionId() {
        return missionId;
    }

    public int getSubject() {
        return subject;
    }

    public String getName() {
        return name;
    }
}
