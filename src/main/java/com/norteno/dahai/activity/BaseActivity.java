/*
 * Base for the app's activities, handling status bar styling, an exit driven by a broadcast, a
 * push agent start call and analytics page tracking. Each subclass instance registers its own
 * ExitReceiver in onCreate and removes it in onDestroy. One ACTION_EXIT broadcast therefore
 * finishes every such activity still alive. Subclasses must call through to these super methods to
 * keep the receiver and analytics calls paired.
 */
package com.norteno.dahai.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.analytics.Analytics;
import com.norteno.dahai.tools.StatusBarConfig;
import com.norteno.dahai.tools.StatusBarHelper;
import com.umeng.message.PushAgent;

public class BaseActivity extends AppCompatActivity {
	/**
	 * Intent action the receiver listens for; sending it closes all open subclass activities at
	 * once.
	 */
	public static final String ACTION_EXIT = "action.exit";
	private static final String TAG = BaseActivity.class.getSimpleName();
	private ExitReceiver exitReceiver = new ExitReceiver();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initStatusBar();
		registerExitReceiver();
		PushAgent.getInstance(this).onAppStart();
	}

	private void registerExitReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_EXIT);
		registerReceiver(exitReceiver, intentFilter);
	}

	/**
	 * 作用：用于装载状态栏
	 */
	private void initStatusBar() {
		StatusBarHelper.setupStatusBar(this);
		// On M and later nothing beyond setupStatusBar is done, on 5.x the dark primary color is
		// set directly, and on 4.4 the bar is made translucent with a colored config.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Logger.log(TAG, ">= M");

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Logger.log(TAG, ">= LOLLIPOP");

			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Logger.log(TAG, ">= KITKAT");

			StatusBarHelper.setTranslucentFlag(this);
			StatusBarConfig statusBarConfig = new StatusBarConfig(this);
			statusBarConfig.setTranslucent(true);
			statusBarConfig.setStatusBarColor(R.color.colorPrimaryDark);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page resume and pause are reported in pairs for each activity.
		Analytics.onPageResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.onPagePause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(exitReceiver);
	}

	class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.finish();
		}
	}
}
