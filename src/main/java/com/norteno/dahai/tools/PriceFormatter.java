/*
 * Formats a price as a space, the yuan sign, a space and Java's float text, so 9.5f gives " ¥ 9.5"
 * and 10f gives " ¥ 10.0".
 */
package com.norteno.dahai.tools;

public class PriceFormatter {

    public static StringBuilder formatPrice(float price) {
        StringBuilder result = new StringBuilder(" ");
        result.append("¥").append(" ");
        result.append(price);
        return result;
    }

}
