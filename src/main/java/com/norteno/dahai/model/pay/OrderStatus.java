/*
 * Payment status reply whose content is a nested desc object holding the title, price and
 * membership days of the order.
 */
package com.norteno.dahai.model.pay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 订单支付状态
 */
public class OrderStatus implements Serializable {

    private Desc desc;

    public Desc getDesc() {
        return desc;
    }

    public static class Desc implements Serializable {

        private String title;

        /**
         * A string here, unlike the float current_price in Order, so it has to be parsed before
         * any arithmetic.
         */
        @SerializedName("current_price")
        private String currentPrice;

        /**
         * 会员天数
         */
        private int expire;

        public String getTitle() {
            return title;
        }

        public String getCurrentPrice() {
            return currentPrice;
        }

        public int getExpire() {
            return expire;
        }
    }
}
