/*
 * Holds only static string constants used as analytics event names, grouped by prefix into video,
 * other, login, tab and pay.
 */
package com.norteno.dahai.analytics;

/** 友盟统计事件id */
public class AnalyticsEvents {
	/**
	 * Each constant's numeric suffix matches the digits in its value, for example VIDEO_EVENT_0087
	 * holds dhvideo0087; keep the name and value in step when adding one.
	 */
	public static final String VIDEO_EVENT_0087 = "dhvideo0087";
	public static final String VIDEO_EVENT_0088 = "dhvideo0088";
	public static final String VIDEO_EVENT_0089 = "dhvideo0089";
	public static final String VIDEO_EVENT_0090 = "dhvideo0090";
	public static final String OTHER_EVENT_0121 = "dhother0121";
	/**
	 * Login ids skip 0005, and the constants are not in numeric order, so look them up by value
	 * rather than by position.
	 */
	public static final String LOGIN_EVENT_0001 = "dhlogin0001";
	public static final String LOGIN_EVENT_0002 = "dhlogin0002";
	public static final String LOGIN_EVENT_0003 = "dhlogin0003";
	public static final String LOGIN_EVENT_0004 = "dhlogin0004";
	public static final String LOGIN_EVENT_0006 = "dhlogin0006";
	public static final String LOGIN_EVENT_0007 = "dhlogin0007";
	public static final String LOGIN_EVENT_0008 = "dhlogin0008";
	public static final String VIDEO_EVENT_0081 = "dhvideo0081";
	public static final String VIDEO_EVENT_0082 = "dhvideo0082";
	public static final String VIDEO_EVENT_0083 = "dhvideo0083";
	public static final String VIDEO_EVENT_0084 = "dhvideo0084";
	public static final String VIDEO_EVENT_0085 = "dhvideo0085";
	public static final String VIDEO_EVENT_0086 = "dhvideo0086";
	public static final String VIDEO_EVENT_0091 = "dhvideo0091";
	public static final String VIDEO_EVENT_0092 = "dhvideo0092";
	public static final String VIDEO_EVENT_0093 = "dhvideo0093";
	public static final String VIDEO_EVENT_0094 = "dhvideo0094";
	public static final String TAB_EVENT_0141 = "dhtab0141";
	public static final String TAB_EVENT_0142 = "dhtab0142";
	public static final String TAB_EVENT_0143 = "dhtab0143";
	/**
	 * Pay ids 0023 to 0025 come before 0021, and there is no 0022.
	 */
	public static final String PAY_EVENT_0023 = "dhpay0023";
	public static final String PAY_EVENT_0024 = "dhpay0024";
	public static final String PAY_EVENT_0025 = "dhpay0025";
	public static final String PAY_EVENT_0021 = "dhpay0021";
	public static final String PAY_EVENT_0026 = "dhpay0026";
	public static final String PAY_EVENT_0027 = "dhpay0027";
	public static final String PAY_EVENT_0028 = "dhpay0028";
}
