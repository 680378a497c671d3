/*
 * Resets state between tests by clearing the stored user and nulling the static preferences field
 * of AppPreferences through reflection.
 */
package com.norteno.dahai.activity;

import android.content.Context;

import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.tools.AppPreferences;

import java.lang.reflect.Field;

/**
 * Test helper: app statics outlive a test in Robolectric's shared sandbox; this signs the stored user out and drops
 * the cached preferences, so a test starts (and leaves the next one) as a fresh install.
 */
public final class AppState {
    private AppState() {
    }

    public static void fresh(Context context) {
        UserDbManager.getInstance(context).clear();
        try {
            Field field = AppPreferences.class.getDeclaredField("preferences");
            field.setAccessible(true);
            // The field is static, so it is set with a null target.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If reflection fails, the error is rethrown unchecked, so the calling test fails at
            // once.
            throw new IllegalStateException(e);
        }
    }
}
