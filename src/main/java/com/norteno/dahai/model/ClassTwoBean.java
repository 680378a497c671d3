/*
 * Read-only second-level category filled by Gson, with its id, its name and the missions under it;
 * mission stays null if the key is missing.
 */
package com.norteno.dahai.model;

import java.util.List;

/**
 * 二级分类
 */
public class ClassTwoBean {

    private int id;

    private String name;

    private List<MissionBean> mission;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<MissionBean> getMission() {
        return mission;
    }
}
