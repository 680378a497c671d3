/*
 * Lets the user edit and submit a new nickname; start opens it for a result with request code 1.
 * initViews fills the field from the intent extra, wires the toolbar's cancel and done items, and
 * schedules the soft keyboard through KeyboardShowHandler. Done posts the name to the server. On
 * success the name is written to the current user in UserDbManager and returned under KEY_NICKNAME
 * before finishing, while failures go to showError. onDestroy cancels the request still held and
 * any pending keyboard message.
 */
package com.norteno.dahai.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norteno.dahai.R;
import com.norteno.dahai.activity.ToolbarActivity;
import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.ErrorCodes;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.tools.KeyboardUtils;
import com.norteno.dahai.ui.widget.CustomClearEditText;

import java.lang.ref.WeakReference;

public class ResetNicknameActivity extends ToolbarActivity {

	public static final String TAG = ResetNicknameActivity.class.getSimpleName();

	/**
	 * Extra key used both for the incoming nickname and for the result returned to the caller.
	 */
	public static final String KEY_NICKNAME = "nickname";

	/**
	 * The keyboard message WHAT_SHOW_KEYBOARD is sent with this delay from initViews.
	 */
	private static final int SHOW_KEYBOARD_DELAY_MS = 300;
	private static final int WHAT_SHOW_KEYBOARD = 0x100;
	private CustomClearEditText nicknameEdit;
	private String nickname;
	/**
	 * Kept so onDestroy can cancel a submit that is still running.
	 */
	private RequestTask nicknameRequest;
	private KeyboardShowHandler keyboardHandler;

	public static void start(final Activity activity, String nickname) {
		final Intent intent = new Intent(activity, ResetNicknameActivity.class);
		intent.putExtra(KEY_NICKNAME, nickname);
		activity.startActivityForResult(intent, 1);
	}

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_nickname_layout);
		initViews();
	}

	private void initViews() {
		nickname = getIntent().getStringExtra(KEY_NICKNAME);
		nicknameEdit = (CustomClearEditText) findViewById(R.id.nickname_layout);
		nicknameEdit.setOnEditTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the edit view still handle the touch after focus is
				// requested.
				nicknameEdit.requestEditFocus();
				return false;
			}
		});
		if (!TextUtils.isEmpty(nickname)) {
			nicknameEdit.setText(nickname);
		}
		setTitle(R.string.reset_nickname);
		// 设置文字颜色
		setTextColors(R.color.colorLabelText);
		// 左侧Item
		setLeftTextResource(R.string.cancel);
		setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(nicknameEdit);
				finish();
			}
		});
		// 右侧Item
		setRightTextResource(R.string.done);
		setRightTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideKeyboard(nicknameEdit);
				submitNickname();
			}
		});
		nicknameEdit.requestEditFocus();
		keyboardHandler = new KeyboardShowHandler(this);
		// Removed in onDestroy if the activity closes before the delay ends.
		keyboardHandler.sendEmptyMessageDelayed(WHAT_SHOW_KEYBOARD, SHOW_KEYBOARD_DELAY_MS);
	}

	private void submitNickname() {
		// Only an empty name is rejected here; a name of only spaces passes TextUtils.isEmpty and
		// is sent.
		final String nickname = nicknameEdit.getText();
		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(this, R.string.nickname_is_not_empty, Toast.LENGTH_SHORT).show();
		} else {
			// 发送HTTP请求给服务器
			ArrayMap<String, Object> params = new ArrayMap<String, Object>();
			params.put("name", nickname);
			nicknameRequest = HttpRequestManager.post(ApiUrls.URL_UPDATE_NAME, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {

				@Override
				public void onSuccess(RequestTask task, @Nullable HttpResult<UserBean> result) {
					// A null body is reported as code 500, which showError treats like any
					// unlisted code: a toast with the network error text.
					if (result == null) {
						showError(500, getString(R.string.network_error));
					} else {
						handleResult(result, nickname);
					}
				}
			});
		}
	}

	/**
	 * Codes -1006 and -9999 show the message under the field; -1004 and every other code show a
	 * toast.
	 */
	private void showError(int errorCode, String errorMessage) {
		if (-1004 == errorCode) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		} else if (-1006 == errorCode) {
			if (nicknameEdit != null) {
				nicknameEdit.setErrorText(errorMessage);
			}
		} else if (-9999 == errorCode) {
			nicknameEdit.setErrorText(errorMessage);
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	private void handleResult(HttpResult<UserBean> httpResult, String nickname) {
		// A failure carries the server's own code and message into showError, and the screen stays
		// open so the user can edit and retry.
		if (httpResult.getStatus() == ErrorCodes.STATUS_FAILURE) {
			showError(httpResult.getErrorCode(), httpResult.getMessage());
		} else {
			UserBean user = UserDbManager.getInstance(this).getCurrentUser();
			// Saves the name that was sent, whatever the field holds at response time.
			user.setName(nickname);
			UserDbManager.getInstance(this).saveUser(user);
			Toast.makeText(this, R.string.reset_success, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra(KEY_NICKNAME, nickname);
			// PersonInfoActivity reads this extra for request code 1 and only updates its label.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Returns whether the input method manager reports that it hid the keyboard.
	 */
	protected boolean hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a submit that has not finished and drops the reference.
		if (nicknameRequest != null) {
			nicknameRequest.cancel();
			nicknameRequest = null;
		}
		if (keyboardHandler != null) {
			keyboardHandler.removeMessages(WHAT_SHOW_KEYBOARD);
		}
	}

	@SuppressLint("HandlerLeak")
	class KeyboardShowHandler extends Handler {
		private final WeakReference<ResetNicknameActivity> activityRef;

		KeyboardShowHandler(ResetNicknameActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			KeyboardUtils.showKeyboard(nicknameEdit.getEditText(), activityRef.get());
		}
	}

}
