package com.norteno.dahai.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * Static wrappers over MobclickAgent so callers never touch the SDK directly.
 */
public class Analytics {

	/**
	 * 统计账号登录
	 * @param userId
	 */
	public static void signIn(String userId){
		MobclickAgent.onProfileSignIn(userId);
	}
	/**
	 * 统计账号登出
	 */
	public static void signOff(){
		MobclickAgent.onProfileSignOff();
	}
	/*
	 * 在activity中  执行  onResume()方法
	 * */
	public static void onPageResume(Context context){
		MobclickAgent.onResume(context);
	}
	/*
	 *在activity中  执行  onPause()方法
	 * */
	public static void onPagePause(Context context){
		MobclickAgent.onPause(context);
	}
	/**
	 * 统计带参数的事件
	 * @param context
	 * @param eventName
	 * @param params
	 */
	public static void recordEventWithParams(Context context, String eventName, Map<String, String> params) {
		MobclickAgent.onEvent(context, eventName, params);
	}
	
	/**
	 * 统计事件
	 * @param context
	 * @param eventName
	 */
	public static void recordEvent(Context context, String eventName) {
		MobclickAgent.onEvent(context, eventName);
	}
}
