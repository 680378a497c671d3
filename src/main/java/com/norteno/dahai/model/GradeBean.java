/*
 * Row model for a grade list that mixes headings, full-width buttons and selectable grades, told
 * apart by type. The constructors chain, so every non-empty one sets name, select and type. Fields
 * a constructor does not take stay 0 or null.
 */
package com.norteno.dahai.model;

/**
 * 年级：type 0 标题行，1 整行按钮，2 可选的年级
 */
public class GradeBean {

    private int id;
    private String name;
    private boolean select;
    private int type;
    private int stage;
    private int classId;

    public GradeBean() {
    }

    public GradeBean(String name, boolean select, int type) {
        this.name = name;
        this.select = select;
        this.type = type;
    }

    /**
     * Adds the id, which the other constructors leave at 0.
     */
    public GradeBean(int id, String name, boolean select, int type) {
        this(name, select, type);
        this.id = id;
    }

    /**
     * For rows that also carry a stage and a classId; id stays 0 here.
     */
    public GradeBean(String name, boolean select, int type, int stage, int classId) {
        this(name, select, type);
        this.stage = stage;
        this.classId = classId;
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

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getType() {
        return type;
    }

    public int getStage() {
        return stage;
    }

    public int getClassId() {
        return classId;
    }
}
