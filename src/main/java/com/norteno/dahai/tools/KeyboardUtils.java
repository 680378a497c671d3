/*
 * Shows or hides the soft keyboard through InputMethodManager, either for a given EditText or for
 * whichever view has focus in an Activity.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * description: (软件盘相关工具类)
 */

public class KeyboardUtils {
    /**
     * @param editText 目标输入框对象
     * @param context  上下文
     */
    //显示键盘
    public static void showKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput is followed by a forced toggle so the keyboard also opens when the first
        // request is not acted on.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    //隐藏键盘
    public static void hideKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the EditText's window token, so it works only while that view is attached to
        // a window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * 每个Activity 的 OnTouchEvent 都写这个  HideKeyboard 代码太乱 直接一句话搞定   KeyboardUtils.hideKeyboardInActivity(this)
     * 隐藏虚拟键盘
     */
    public static void hideKeyboardInActivity(Activity activity) {
        // Nothing happens when there is no InputMethodManager or no focused view; any exception is
        // printed and not rethrown.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View v = activity.getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
