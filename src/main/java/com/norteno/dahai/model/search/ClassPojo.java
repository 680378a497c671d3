/*
 * Read-only search hit for a second-level category: its id, its name and the parent_id of the
 * first-level category above it.
 */
package com.norteno.dahai.model.search;

import com.google.gson.annotations.SerializedName;

/**
 * 搜索到的二级分类，parentId 为其一级分类
 */
public class ClassPojo {

    private int id;

    @SerializedName("parent_id")
    private int parentId;

    private String name;

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }
}
