/*
 * Holds the five filter choices for the mission log, each as an int id. Static lookups turn those
 * ids into Chinese display labels, and any id a lookup does not know, including the default 0,
 * gives an empty string rather than null.
 */
package com.norteno.dahai.model;

public class LogFilter
{
    private int subject;
    private int classId;
    private int level;
    private int rate;
    private int time;

    public int getSubject()
    {
        return subject;
    }

    public void setSubject(int subject)
    {
        this.subject = subject;
    }

    public int getClassId()
    {
        return classId;
    }

    public void setClassId(int classId)
    {
        this.classId = classId;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getRate()
    {
        return rate;
    }

    public void setRate(int rate)
    {
        this.rate = rate;
    }

    public int getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    /**
     * Every field stays 0, which none of the lookups map, so each label comes back empty.
     */
    public LogFilter()
    {
    }

    /**
     * level, rate and time stay 0.
     */
    public LogFilter(int subject , int classId)
    {
        this.subject = subject;
        this.classId = classId;
    }

    public LogFilter(int subject , int classId , int level , int rate , int time)
    {
        this.subject = subject;
        this.classId = classId;
        this.level = level;
        this.rate = rate;
        this.time = time;
    }

    /**
     * Leaves out rate and time, so two filters that differ only there print the same text.
     */
    @Override
    public String toString()
    {
        return "subject :" + this.subject +
               " \n classId:" + this.classId +
               " \n level:" + this.level;
    }

    public static String getSubjectNameById(int id)
    {
        String res = "";
        if(id == 1)
        {
            res = "英语";
        }
        else if(id == 2)
        {
            res = "语文";
        }
        else if(id == 3)
        {
            res = "数学";
        }
        return res;
    }

    /**
     * Ids 1 to 6 walk the three senior-high years in order, each split into first and second term;
     * for example 4 gives 高二下.
     */
    public static String getClassNameById(int id)
    {
        String res = "";
        if(id == 1)
        {
            res = "高一上";
        }
        else if(id == 2)
        {
            res = "高一下";
        }
        else if(id == 3)
        {
            res = "高二上";
        }
        else if(id == 4)
        {
            res = "高二下";
        }
        else if(id == 5)
        {
            res = "高三上";
        }
        else if(id == 6)
        {
            res = "高三下";
        }
        return res;
    }

    /**
     * Only 1 to 3 are mapped; 1 also covers one star and below, yet level 0 still gives an empty
     * label here.
     */
    public static String getLevelNameById(int id)
    {
        String res = "";
        if(id == 1)
        {
            res = " 1 星及以下";
        }
        else if(id == 2)
        {
            res = " 2 星";
        }
        else if(id == 3)
        {
            res = " 3 星";
        }
        return res;
    }

    /**
     * Ids 1 and 2 share the label 普通, so the text cannot tell them apart; 3 gives 重要 and anything
     * else is empty.
     */
    public static String getRateNameById(int id)
    {
        String res = "";
        if(id == 1 || id == 2)
        {
            res = "普通";
        }
        else if(id == 3)
        {
            res = "重要";
        }
        return res;
    }

    public static String getTimeNameById(int id)
    {
        String res = "";
        if(id == 1)
        {
            res = "最近 7 天";
        }
        else if(id == 2)
        {
            res = "最近一个月";
        }
        else if(id == 3)
        {
            res = "最近半年";
        }
        else if(id == 4)
        {
            res = "半年以前";
        }
        return res;
    }

}
