/*
 * Read-only category filled by Gson, holding its id, its name and the second-level categories
 * parsed from the class_two array; the list is null when that key is absent.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 一级分类
 */
public class ClassOneBean {

    private int id;

    private String name;

    @SerializedName("class_two")
    private List<ClassTwoBean> classTwo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ClassTwoBean> getClassTwo() {
        return classTwo;
    }
}
