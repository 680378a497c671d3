/*
 * Static helpers for the mission tests. post sends a request through the app's own
 * HttpRequestManager and waits until its callback has stored the reply. network replaces the
 * active network that ConnectivityManager reports. play advances the paused main looper. The
 * helpers keep no state between calls.
 */
package com.norteno.dahai.mission;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.norteno.dahai.TestServer;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Helpers of the mission tests: raw requests through the app's HTTP layer, the network type, the paused clock. */
final class Missions {
    private Missions() {
    }

    /** Posts through HttpRequestManager (signed as the current user) and returns the reply's JSON. */
    static JSONObject post(String url, Object... keyValues) throws Exception {
        // Keys and values alternate. A key that isn't a String throws ClassCastException, and an
        // odd count throws ArrayIndexOutOfBoundsException.
        ArrayMap<String, Object> params = new ArrayMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // A one-element array lets the callback hand the body back to this method.
        final String[] body = new String[1];
        HttpRequestManager.post(url, params, new FinalTypeCaptureCallback<String>() {
            @Override
            public void onSuccess(RequestTask task, String response) {
                body[0] = response;
            }
        });
        // Only onSuccess is overridden, so a failed request never sets the body, and the wait sees
        // no reply.
        TestServer.waitFor(() -> body[0] != null);
        // Throws JSONException when the reply is not a JSON object.
        return new JSONObject(body[0]);
    }

    /** Connected on Wi-Fi, on mobile data, or (null) not connected. */
    static void network(Context context, Integer type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null removes the active network entirely; any other type is reported as connected.
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Moves the paused clock second by second, so that the player and the once-a-second point check run as in real time. */
    static void play(int seconds) {
        // Advancing one second at a time, rather than all seconds at once, makes each
        // once-a-second callback run at its own time.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
