/*
 * Shared integer codes; CODE_SECOND is CODE_FIRST with its lowest bit set.
 */
package com.norteno.dahai.ui.widget;

public class WidgetCodes {
    public static final int CODE_FIRST=1<<12;
    public static final int CODE_SECOND=1<<12|1;
}
