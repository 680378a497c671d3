/*
 * Gson-filled membership package with a name, a description and the goods sold under it, each good
 * having an id, a name and two prices in yuan.
 */
package com.norteno.dahai.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 会员套餐及其商品
 */
public class Combo {

    private String name;

    private String desc;

    @SerializedName("goods_list")
    private List<Goods> goodsList;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public List<Goods> getGoodsList() {
        return goodsList;
    }

    /**
     * One purchasable item. The JSON key price lands in originPrice and current_price in
     * currentPrice, so the amount charged is currentPrice.
     */
    public static class Goods {

        private int id;

        @SerializedName("goods_name")
        private String goodsName;//商品名称，科目以"+"连接

        @SerializedName("price")
        private float originPrice;//原价(单位：元)

        @SerializedName("current_price")
        private float currentPrice;//现价(单位：元)

        public int getId() {
            return id;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public float getOriginPrice() {
            return originPrice;
        }

        public float getCurrentPrice() {
            return currentPrice;
        }
    }
}
