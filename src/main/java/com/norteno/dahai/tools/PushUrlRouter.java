/*
 * route sends web links straight to WebActivity and passes every other link to handleUrl, ignoring
 * its answer. handleUrl can also be called on its own to decide whether a link is the app's own.
 * Ids come from query parameters and fall back to 0.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.net.Uri;

import com.norteno.dahai.activity.OpenMembershipActivity;
import com.norteno.dahai.activity.VideoActivity;
import com.norteno.dahai.activity.WebActivity;

/**
 * Opens the screen a pushed or tapped link names. Links of the app's own scheme name a mission
 * (dahai://mission?mission_id=12&subject_id=3) or the membership page
 * (dahai://membership?subject_id=3); other links are web pages.
 */
public class PushUrlRouter {
    private static final String SCHEME = "dahai";

    /**
     * A pushed web link opens in WebActivity.
     */
    public static void route(Activity activity, Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            WebActivity.start(activity, uri.toString());
        } else {
            // Links of any other scheme open nothing here, because handleUrl returns false without
            // acting.
            handleUrl(activity, uri);
        }
    }

    /**
     * Returns true when the link is the app's own and has been handled; web links return false and
     * load in the page.
     */
    public static boolean handleUrl(Activity activity, Uri uri) {
        if (activity == null || uri == null || !SCHEME.equals(uri.getScheme())) {
            return false;
        }
        int subjectId = parseId(uri.getQueryParameter("subject_id"));
        if ("mission".equals(uri.getHost())) {
            VideoActivity.startMission(activity, parseId(uri.getQueryParameter("mission_id")), subjectId);
        } else if ("membership".equals(uri.getHost())) {
            OpenMembershipActivity.startWithSubject(activity, subjectId);
        }
        // Any dahai link counts as handled, even one with an unknown host that opens nothing.
        return true;
    }

    private static int parseId(String value) {
        try {
            // A missing parameter arrives as null, which parseInt rejects with
            // NumberFormatException, so null, "abc" and out-of-range values such as "99999999999"
            // all give 0, while "12" gives 12.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
