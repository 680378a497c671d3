/*
 * Shows the about screen: a fixed title, a back arrow that acts like the system back key, and the
 * app's version name from ScreenUtils.
 */
package com.norteno.dahai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.tools.ScreenUtils;

public class AboutUsActivity extends BaseActivity {

	/**
	 * Lets callers open this screen without building the intent themselves.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, AboutUsActivity.class));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		// Views are looked up only after setContentView, because findViewById needs the inflated
		// layout.
		initViews();
	}

	private void initViews() {
		TextView titleTxv = (TextView) findViewById(R.id.tv_top_title);
		ImageView backImv = (ImageView) findViewById(R.id.iv_back);
		TextView versionView = (TextView) findViewById(R.id.tv_app_version);

		titleTxv.setText("关于我们");
		backImv.setImageResource(R.drawable.icon_back);
		backImv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		String versionName = ScreenUtils.getVersionName(this);
		versionView.setText(versionName);
	}
}
