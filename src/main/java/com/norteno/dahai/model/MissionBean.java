/*
 * One row of the mission map list, used for both headings and missions. uiType says whether the
 * row shows a first-level category, a second-level category or a single mission, and the class ids
 * and names place it under those headings. It implements CheckMissionBaseActivity.MissionItem, so
 * it can be used wherever that interface is expected, as HistoryBean can. rate, doing and last are
 * plain ints whose values are named by the constants below.
 */
package com.norteno.dahai.model;

import com.norteno.dahai.activity.CheckMissionBaseActivity;

public class MissionBean implements CheckMissionBaseActivity.MissionItem
{
    //关卡优先级：1 低，2 中，3 高
    public static final int MISSION_RATE_TYPE_LOW = 1;
    public static final int MISSION_RATE_TYPE_MID = 2;
    public static final int MISSION_RATE_TYPE_HIGH = 3;
    /**
     * The three uiType values are 1, 2 and 3; setUiType does not check the range, so any other
     * number is stored as it is.
     */
    public static final int MISSION_UI_TYPE_CATRGORY = 0x001;//显示一级分类
    public static final int MISSION_UI_TYPE_TWO_CATRGORY = 0x002;//显示二级分类
    public static final int MISSION_UI_TYPE_MISSION = 0x003;//显示关卡详情

    public static final int MISSION_IS_LAST = 1; //是最后关卡
    public static final int MISSION_NOT_LAST = 0; //不是最后关卡

    /**
     * Here 1 means done, while HistoryBean.doing uses 0 for completed, so the two fields are not
     * interchangeable.
     */
    public static final int MISSION_DONE      = 1; //此关已做完
    public static final int MISSION_DONT_DONE = 0; //此关未做完

    private String mapId;

    private int id;
    private String name;
    private int level;//星级
    private int rate;//优先级类型,1低,2中,3高
    private int doing;//1已经做完,0未做
    private int last;//是否是最后
    /**
     * The fields stay in snake_case while the accessors are getClassOneId and getClassTwoId;
     * renaming a field changes the name that reflection sees.
     */
    private int class_one;//一级分类id
    private int class_two;//二级分类id

    private String classOneName;//一级分类名字
    private String classTwoName;//二级分类名字

    private int uiType;//ui显示状态 对应静态常量

    private int subject;

    /**
     * Stored on each bean, so every mission row carries its own copy set through setMaxId.
     */
    private int maxId;//当前最大的关卡Id

    public String getMapId()
    {
        return mapId;
    }

    public void setMapId(String mapId)
    {
        this.mapId = mapId;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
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

    public int getDoing()
    {
        return doing;
    }

    public void setDoing(int doing)
    {
        this.doing = doing;
    }

    public int getLast()
    {
        return last;
    }

    public void setLast(int last)
    {
        this.last = last;
    }

    public int getClassOneId()
    {
        return class_one;
    }

    public void setClassOneId(int classOneId)
    {
        this.class_one = classOneId;
    }

    public String getClassOneName()
    {
        return classOneName;
    }

    public void setClassOneName(String classOneName)
    {
        this.classOneName = classOneName;
    }

    public int getClassTwoId()
    {
        return class_two;
    }

    public void setClassTwoId(int classTwoId)
    {
        this.class_two = classTwoId;
    }

    public String getClassTwoName()
    {
        return classTwoName;
    }

    public void setClassTwoName(String classTwoName)
    {
        this.classTwoName = classTwoName;
    }

    public int getUiType()
    {
        return uiType;
    }

    public void setUiType(int uiType)
    {
        this.uiType = uiType;
    }

    public int getSubject()
    {
        return subject;
    }

    public void setSubject(int subject)
    {
        this.subject = subject;
    }

    public int getMaxId()
    {
        return maxId;
    }

    public void setMaxId(int maxId)
    {
        this.maxId = maxId;
    }
}
