/*
 * Order returned when one is created: its id, title, current and original prices in yuan, and the
 * parent_pay_url link. It is Serializable, so it can travel in an Intent or Bundle.
 */
package com.norteno.dahai.model.pay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 创建的订单
 */
public class Order implements Serializable {

    @SerializedName("order_id")
    private String orderId;

    private String title;

    @SerializedName("current_price")
    private float currentPrice;//现价(单位：元)

    /**
     * The JSON key price is the original price; the amount to pay is current_price.
     */
    @SerializedName("price")
    private float originPrice;//原价(单位：元)

    @SerializedName("parent_pay_url")
    private String parentPayUrl;

    public String getOrderId() {
        return orderId;
    }

    public String getTitle() {
        return title;
    }

    public float getCurrentPrice() {
        return currentPrice;
    }

    public float getOriginPrice() {
        return originPrice;
    }

    public String getParentPayUrl() {
        return parentPayUrl;
    }
}
