/*
 * Prepay parameters read from the server reply: app id, partner id, prepay id, nonce, timestamp
 * and signature, with getters only.
 */
package com.norteno.dahai.model.pay;

import com.google.gson.annotations.SerializedName;

/**
 * 微信支付的预支付订单
 */
public class TradeOrder {

    @SerializedName("appid")
    private String appId;

    @SerializedName("partnerid")
    private String partnerId;

    @SerializedName("prepayid")
    private String prepayId;

    @SerializedName("noncestr")
    private String nonceStr;

    /**
     * Kept as a string, like every field here, so it is handed on exactly as received.
     */
    @SerializedName("timestamp")
    private String timeStamp;

    private String sign;

    public String getAppId() {
        return appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSign() {
        return sign;
    }
}
