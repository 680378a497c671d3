/*
 * Stores and reads the app's small persistent settings in the default SharedPreferences: launch
 * and first-use counters, yes/no flags, the chosen school, mission caches, log filters, the
 * current order id and a located school list. Objects are saved as Gson JSON strings and parsed
 * back on read. Every method first calls ensurePreferences, which fills one static
 * SharedPreferences handle, so any method may be the first one called. Most writers use commit and
 * return whether the write reached storage; setHasShowVideoGuide and saveCurrentOrderId use apply
 * and return nothing.
 */
package com.norteno.dahai.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norteno.dahai.model.LogFilter;
import com.norteno.dahai.model.MissionCache;
import com.norteno.dahai.model.SchoolBean;
import com.norteno.dahai.model.SchoolListBean;

public class AppPreferences {

    private static final String KEY_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_OPEN_MOBILE_NET_TIP = "open_mobeil_net_tip";
    private static final String KEY_SCHOOL_JSON = "school_json";
    private static final String KEY_MISSION_LOG_FILTER = "mission_log_filter";
    private static final String KEY_MISSION_LOG_WRONG = "mission_log_wrong";
    private static final String KEY_HAS_SHOW_VIDEO_GUIDE = "HasShowVideoGuide";
    private static final String KEY_CURRENT_ORDER_ID = "CurrentOrderId";
    private static final String KEY_LOCATE_SCHOOL_LIST = "locate_school_list";
    private static final String KEY_MISSION_HISTORY_GREEN_HAND = "mission_history_green_hand";
    private static final String KEY_VIDEO_GREEN_HAND = "video_green_hand";

    /**
     * Shared by all methods and filled once from the application context, so later calls ignore
     * whichever Context they are passed.
     */
    private static SharedPreferences preferences = null;

    public static final String MISSION_CACHE = "mission_cache";

    private static void ensurePreferences(Context context) {
        if (null == preferences) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        ensurePreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        ensurePreferences(context);
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Reads the current count, with 0 when unset, and writes back that count plus one in the same
     * editor; it returns commit's success flag.
     */
    public static boolean incrementFirstLaunchCount(Context context) {
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_FIRST_LAUNCH, preferences.getInt(KEY_FIRST_LAUNCH, 0) + 1);
        return editor.commit();
    }

    public static int getFirstLaunchCount(Context context) {
        ensurePreferences(context);
        return preferences.getInt(KEY_FIRST_LAUNCH, 0);
    }

    /**
     * True while the counter is 0 or 1. For example, after one increment the count is 1 and this
     * still returns true; after a second increment it is 2 and this returns false.
     */
    public static boolean isFirstLaunch(Context context) {
        ensurePreferences(context);
        return preferences.getInt(KEY_FIRST_LAUNCH, 0) < 2;
    }

    static public void setHasShowVideoGuide(Context context, boolean isShow) {
        ensurePreferences(context);
        preferences.edit().putBoolean(KEY_HAS_SHOW_VIDEO_GUIDE, isShow).apply();
    }

    static public boolean hasShowVideoGuide(Context context) {
        ensurePreferences(context);
        return preferences.getBoolean(KEY_HAS_SHOW_VIDEO_GUIDE, false);
    }

    public static boolean setOpenMobileNetTip(Context context, boolean open) {
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_OPEN_MOBILE_NET_TIP, open);
        return editor.commit();
    }

    /**
     * Defaults to true, so the tip counts as on until setOpenMobileNetTip(false) has been
     * committed.
     */
    public static boolean isOpenMobileNetTip(Context context) {
        ensurePreferences(context);
        return preferences.getBoolean(KEY_OPEN_MOBILE_NET_TIP, true);
    }

    /**
     * When nothing is stored the string is null and Gson's fromJson returns null, so callers must
     * handle a missing school.
     */
    public static SchoolBean getSchoolBean(Context context) {
        ensurePreferences(context);

        String schoolJson = preferences.getString(KEY_SCHOOL_JSON, null);

        return new Gson().fromJson(schoolJson, SchoolBean.class);
    }

    public static boolean saveSchoolBean(Context context, SchoolBean bean) {
        // A null bean is refused before any write and returns false; it does not clear a stored
        // school.
        if (bean == null) return false;

        ensurePreferences(context);
        String schoolJson = new Gson().toJson(bean);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SCHOOL_JSON, schoolJson);
        return editor.commit();
    }

    public static boolean clearSchoolBean(Context context) {
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_SCHOOL_JSON);
        return editor.commit();
    }

    /**
     * Each school, class, stage and subject combination gets its own entry in the same default
     * preferences, keyed by the four ints joined with commas.
     */
    public static MissionCache getMissionCache(Context context, int schoolId, int classId, int stage, int subject) {
        ensurePreferences(context);

        // For example, schoolId 12, classId 3, stage 1 and subject 5 give the key "12,3,1,5";
        // saveMissionCache must build the identical string from the cache's own getters, or reads
        // miss.
        String key = schoolId + "," + classId + "," + stage + "," + subject;

        String missionJson = preferences.getString(key, null);

        return new Gson().fromJson(missionJson, MissionCache.class);
    }

    public static boolean saveMissionCache(Context context, MissionCache missionCache) {
        if (missionCache == null) return false;

        ensurePreferences(context);
        // The key comes from the cache's fields, so saving one cache replaces only the entry for
        // that school, class, stage and subject.
        String key = missionCache.getSchoolId() + "," + missionCache.getClassId() + "," + missionCache.getStage() + "," + missionCache.getSubject();
        String cacheJson = new Gson().toJson(missionCache);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, cacheJson);
        return editor.commit();
    }

    public static LogFilter getLogFilter(Context context, ConstantHelper.MissionLogEnum type) {
        ensurePreferences(context);
        LogFilter logFilter;
        // Only LOG_TYPE_MISSION reads the mission filter; every other value, null included, reads
        // the wrong-log filter.
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == type) {
            String filterJson = preferences.getString(KEY_MISSION_LOG_FILTER, null);
            logFilter = new Gson().fromJson(filterJson, LogFilter.class);
        } else {
            String filterJson = preferences.getString(KEY_MISSION_LOG_WRONG, null);
            logFilter = new Gson().fromJson(filterJson, LogFilter.class);
        }
        return logFilter;
    }

    /**
     * Uses the same type split as getLogFilter so a filter saved for one type is read back for
     * that type; a null filter returns false and writes nothing.
     */
    public static boolean saveLogFilter(Context context, LogFilter logFilter, ConstantHelper.MissionLogEnum type) {
        if (logFilter == null) return false;
        ensurePreferences(context);
        String cacheJson = new Gson().toJson(logFilter);
        SharedPreferences.Editor editor = preferences.edit();
        if (ConstantHelper.MissionLogEnum.LOG_TYPE_MISSION == type) {
            editor.putString(KEY_MISSION_LOG_FILTER, cacheJson);
        } else {
            editor.putString(KEY_MISSION_LOG_WRONG, cacheJson);
        }
        return editor.commit();
    }

    /**
     * Both filter keys are removed in one commit, so they are cleared together or not at all.
     */
    public static boolean clearLogFilters(Context context) {
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_MISSION_LOG_FILTER);
        editor.remove(KEY_MISSION_LOG_WRONG);
        return editor.commit();
    }

    public static void saveCurrentOrderId(Context context, String current) {
        // Null or empty ids are ignored and the earlier id stays stored; getCurrentOrderId returns
        // "" only when no id was ever saved.
        if (TextUtils.isEmpty(current)) return;
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CURRENT_ORDER_ID, current);
        editor.apply();
    }

    public static String getCurrentOrderId(Context context) {
        ensurePreferences(context);
        return preferences.getString(KEY_CURRENT_ORDER_ID, "");
    }

    public static boolean saveLocateSchoolList(Context context, SchoolListBean schoolListBean) {
        ensurePreferences(context);
        String schoolJson = new Gson().toJson(schoolListBean);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LOCATE_SCHOOL_LIST, schoolJson);
        return editor.commit();
    }

    public static SchoolListBean getLocateSchoolList(Context context) {
        ensurePreferences(context);

        String schoolListJson = preferences.getString(KEY_LOCATE_SCHOOL_LIST, null);

        return new Gson().fromJson(schoolListJson, SchoolListBean.class);
    }

    /**
     * Same read-plus-one write as the launch counter; isMissionGreenHand turns false after the
     * first increment.
     */
    public static boolean incrementMissionGreenHand(Context context) {
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_MISSION_HISTORY_GREEN_HAND, preferences.getInt(KEY_MISSION_HISTORY_GREEN_HAND, 0) + 1);
        return editor.commit();
    }

    public static boolean isMissionGreenHand(Context context) {
        ensurePreferences(context);
        return preferences.getInt(KEY_MISSION_HISTORY_GREEN_HAND, 0) < 1;
    }

    public static boolean incrementVideoGreenHand(Context context) {
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_VIDEO_GREEN_HAND, preferences.getInt(KEY_VIDEO_GREEN_HAND, 0) + 1);
        return editor.commit();
    }

    /**
     * True only while the video counter is still 0, that is, before incrementVideoGreenHand has
     * been called once.
     */
    public static boolean isVideoGreenHand(Context context) {
        ensurePreferences(context);
        return preferences.getInt(KEY_VIDEO_GREEN_HAND, 0) < 1;
    }
}
