/*
 * Holds a list of SchoolBean entries behind a getter and setter.
 */
package com.norteno.dahai.model;

import java.util.List;

public class SchoolListBean {

    private List<SchoolBean> list;

    public List<SchoolBean> getList() {
        return list;
    }

    public void setList(List<SchoolBean> list) {
        this.list = list;
    }
}
