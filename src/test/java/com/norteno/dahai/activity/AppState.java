package com.norteno.dahai.activity;

import com.norteno.dahai.tools.AppPreferences;

import java.lang.reflect.Field;

/** Test helper: app statics outlive a test in Robolectric's shared sandbox; this drops the cached preferences. */
public final class AppState {
    private AppState() {
    }

    /** Makes AppPreferences read this test's (empty) preferences, as a fresh install would. */
    public static void freshPreferences() {
        try {
            Field field = AppPreferences.class.getDeclaredField("preferences");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
