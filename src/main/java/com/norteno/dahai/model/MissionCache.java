/*
 * Parcelable bundle of mission progress, eight ints including school, class, subject, stage and
 * position, so it can travel in an Intent or Bundle between Android components. writeToParcel and
 * the Parcel constructor have to handle the fields in exactly the same order, and the framework
 * rebuilds an instance through CREATOR.
 */
package com.norteno.dahai.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MissionCache implements Parcelable
{
    private int missionId;
    private int schoolId;
    private int classId;
    private int subject;
    private int stage;
    private int maxPosition;
    private int lastMissionId;
    private int position;                       //当前为第几关

    public int getSchoolId()
    {
        return schoolId;
    }

    public void setSchoolId(int schoolId)
    {
        this.schoolId = schoolId;
    }

    public int getClassId()
    {
        return classId;
    }

    public void setClassId(int classId)
    {
        this.classId = classId;
    }

    public int getSubject()
    {
        return subject;
    }

    public void setSubject(int subject)
    {
        this.subject = subject;
    }

    public int getStage()
    {
        return stage;
    }

    public void setStage(int stage)
    {
        this.stage = stage;
    }

    public int getMaxPosition()
    {
        return maxPosition;
    }

    public void setMaxPosition(int maxPosition)
    {
        this.maxPosition = maxPosition;
    }

    public int getLastMissionId()
    {
        return lastMissionId;
    }

    public void setLastMissionId(int lastMissionId)
    {
        this.lastMissionId = lastMissionId;
    }

    public int getMissionId()
    {
        return missionId;
    }

    public void setMissionId(int missionId)
    {
        this.missionId = missionId;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /**
     * No file descriptors are written, so 0 is the flag.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // All eight fields are ints, so writing them in an order other than the one the Parcel
        // constructor reads gives no error; the values just land in the wrong fields, for example
        // schoolId read back as missionId.
        dest.writeInt(this.missionId);
        dest.writeInt(this.schoolId);
        dest.writeInt(this.classId);
        dest.writeInt(this.subject);
        dest.writeInt(this.stage);
        dest.writeInt(this.maxPosition);
        dest.writeInt(this.lastMissionId);
        dest.writeInt(this.position);
    }

    public MissionCache()
    {
    }

    protected MissionCache(Parcel in)
    {
        this.missionId = in.readInt();
        this.schoolId = in.readInt();
        this.classId = in.readInt();
        this.subject = in.readInt();
        this.stage = in.readInt();
        this.maxPosition = in.readInt();
        this.lastMissionId = in.readInt();
        this.position = in.readInt();
    }

    /**
     * Parcelable requires a public static field named CREATOR; the framework calls
     * createFromParcel to rebuild the object on the receiving side.
     */
    public static final Creator<MissionCache> CREATOR = new Creator<MissionCache>()
    {
        @Override
        public MissionCache createFromParcel(Parcel source)
        {
            return new MissionCache(source);
        }

        @Override
        public MissionCache[] newArray(int size)
        {
            // Returns an array of size slots, all null.
            return new MissionCache[size];
        }
    };
}
