/*
 * Gson model of a goods listing: the response splits goods into two Info wrappers, one under
 * single and one under group, and each wrapper carries its goods as a list of Half items under the
 * key half. A Half describes one priced good with an id, an expiry value, a subject, a display
 * name and two prices in yuan. Gson fills the fields by reflection, using the JSON keys given in
 * SerializedName or else the field name.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GoodsList
{
    private Info single;
    private Info group;

    public Info getSingle()
    {
        return single;
    }

    public void setSingle(Info single)
    {
        this.single = single;
    }

    public Info getGroup()
    {
        return group;
    }

    public void setGroup(Info group)
    {
        this.group = group;
    }

    public class Info
    {
        /**
         * Gson leaves this null, not empty, when the JSON has no half key.
         */
        List<Half> half;

        public List<Half> getHalf()
        {
            return half;
        }

        public void setHalf(List<Half> half)
        {
            this.half = half;
        }
    }

    public class Half implements Serializable
    {
        private int    id;
        private int    expire;//过期时间
        /**
         * Filled from the JSON key subject and kept as text, not parsed into a number.
         */
        @SerializedName("subject")
        private String subjectId;
        @SerializedName("goods_name")
        private String goodsName;//商品名称
        /**
         * Both prices are float, so an amount such as 19.9 yuan is held only approximately;
         * compare with a small tolerance rather than ==.
         */
        @SerializedName("price")
        private float  originPrice;//原价(单位：元)
        @SerializedName("current_price")
        private float  currentPrice;//现价(单位：元)

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public int getExpire()
        {
            return expire;
        }

        public void setExpire(int expire)
        {
            this.expire = expire;
        }

        public String getSubjectId()
        {
            return subjectId;
        }

        public void setSubjectId(String subjectId)
        {
            this.subjectId = subjectId;
        }

        public String getGoodsName()
        {
            return goodsName;
        }

        public void setGoodsName(String goodsName)
        {
            this.goodsName = goodsName;
        }

        public float getOriginPrice()
        {
            return originPrice;
        }

        public void setOriginPrice(float originPrice)
        {
            this.originPrice = originPrice;
        }

        public float getCurrentPrice()
        {
            return currentPrice;
        }

        public void setCurrentPrice(float currentPrice)
        {
            this.currentPrice = currentPrice;
        }
    }
}
