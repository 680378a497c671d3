/*
 * Gson model of one mission map: its map id, its subject, its nested first-level categories and a
 * maxid value.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MissionListBean
{
    /**
     * 地图ID
     */
    @SerializedName("map_id")
    private String mapId;

    /**
     * 此地图的科目
     */
    private int subject;

    /**
     * 结构类
     * 一级类
     */
    private List<ClassOneBean> class_one;
    /**
     * Neither maxid nor class_one has a SerializedName, so the JSON keys have to match these field
     * names exactly; after a rename the field stays null or 0.
     */
    private int                maxid;

    public List<ClassOneBean> getClassOne()
    {
        return class_one;
    }

    public void setClassOne(List<ClassOneBean> classOne)
    {
        this.class_one = classOne;
    }

    public int getMaxid()
    {
        return maxid;
    }

    public void setMaxid(int maxid)
    {
        this.maxid = maxid;
    }

    public String getMapId()
    {
        return mapId;
    }

    public void setMapId(String mapId)
    {
        this.mapId = mapId;
    }

    public int getSubject()
    {
        return subject;
    }

    public void setSubject(int subject)
    {
        this.subject = subject;
    }
}
