/*
 * One page of mission history: total counts every matching record across all pages, while history
 * holds only this page.
 */
package com.norteno.dahai.model;

import java.util.List;

/**
 * 关卡记录：符合筛选条件的总数和当前页的记录
 */
public class MissionHistoryBean {

    private int total;

    private List<HistoryBean> history;

    public int getTotal() {
        return total;
    }

    public List<HistoryBean> getHistory() {
        return history;
    }
}
