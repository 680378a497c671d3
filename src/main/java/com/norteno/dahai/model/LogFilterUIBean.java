/*
 * One row of the log filter list, either a category heading or a choosable value, told apart by
 * uiType. categoryType names which filter the row belongs to, id is the value it stands for, and
 * isSelect says whether it is ticked.
 */
package com.norteno.dahai.model;

public class LogFilterUIBean
{
    /**
     * uiType is compared with these two values; the constructor accepts any int without checking.
     */
    public static final int LOG_UI_TYPE_TITLE = 513;//分类标题
    public static final int LOG_UI_TYPE_CONTENT = 514;//具体内容

    private String          name;
    private int             uiType;
    private boolean         isSelect;
    private LogTypeEnum     categoryType;//类型
    private int             id;

    public int getUiType()
    {
        return uiType;
    }

    public void setUiType(int uiType)
    {
        this.uiType = uiType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public LogTypeEnum getCategoryType()
    {
        return categoryType;
    }

    public void setCategoryType(LogTypeEnum categoryType)
    {
        this.categoryType = categoryType;
    }

    public boolean isSelect()
    {
        return isSelect;
    }

    public void setSelect(boolean select)
    {
        isSelect = select;
    }

    public enum LogTypeEnum{
        defaultId,
        subject, //科目
        classId, //年级
        level, //星级
        rate, //优先级
        time; //时间段
    }

    /**
     * There is no no-argument constructor, so every row is built with all five fields at once.
     */
    public LogFilterUIBean(boolean isSelect , String name , int uiType , LogTypeEnum categoryType , int id)
    {
        this.isSelect = isSelect;
        this.name = name;
        this.uiType = uiType;
        this.categoryType = categoryType;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
