/*
 * Gates every write to android.util.Log behind one static flag, so all callers share one on/off
 * switch and nothing is logged while it is false. The vararg methods join their pieces with no
 * separator. The one-argument forms use the fixed default tag. json pretty-prints JSON text, or
 * logs it raw when parsing fails.
 */
package com.logging.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one logger over android.util.Log; nothing is printed once setLogEnabled(false).
 */
public class Logger {
    private static final String DEFAULT_TAG = "dahai";
    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void debug(String tag, Object... msgs) {
        if (logEnabled) {
            Log.d(tag, join(msgs));
        }
    }

    public static void log(String tag, Object... msgs) {
        if (logEnabled) {
            Log.i(tag, join(msgs));
        }
    }

    public static void log(Object msg) {
        log(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (logEnabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    /** Logs where it was called from. */
    public static void e() {
        // A fresh Throwable captures the current stack, so the log shows the chain of calls that
        // reached this method.
        e(DEFAULT_TAG, Log.getStackTraceString(new Throwable()));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void json(String json) {
        if (!logEnabled) {
            return;
        }
        try {
            String text = json.trim();
            // A leading "[" picks JSONArray and anything else is parsed as an object, so "  [1,2]"
            // trims to "[1,2]" and prints with two-space indentation.
            Log.d(DEFAULT_TAG, text.startsWith("[") ? new JSONArray(text).toString(2) : new JSONObject(text).toString(2));
        } catch (JSONException | NullPointerException e) {
            // Reached for malformed JSON and for a null argument, where trim throws; in that case
            // the text "null" is logged.
            Log.d(DEFAULT_TAG, String.valueOf(json));
        }
    }

    /**
     * Concatenates with no separator, so join("id=", 5) gives "id=5" and a null piece appears as
     * "null".
     */
    private static String join(Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : msgs) {
            builder.append(msg);
        }
        return builder.toString();
    }
}
