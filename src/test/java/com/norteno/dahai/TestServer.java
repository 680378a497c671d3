/*
 * Gives the Robolectric tests one local replacement server and the means to drive the app against
 * it. start creates the server at most once and publishes its base URL through two system
 * properties, so it must run before ApiUrls is loaded; every other helper reaches the server
 * through start(). waitFor and settle pump the main looper between short real sleeps so that
 * answers from the app's HTTP layer get delivered. signIn and signOut go through the private post,
 * which blocks on that loop until an answer arrives.
 */
package com.norteno.dahai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.norteno.dahai.database.UserDbManager;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.httprequest.HttpRequestManager;
import com.norteno.dahai.httprequest.RequestTask;
import com.norteno.dahai.httprequest.callback.FinalTypeCaptureCallback;
import com.norteno.dahai.model.HttpResult;
import com.norteno.dahai.model.db.UserBean;
import com.norteno.stub.server.StubServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared test helper: the replacement server on 127.0.0.1, the app's services, and waiting on the main looper. */
public final class TestServer {
    /**
     * Shared by every test in the class loader; null until the first start() and never cleared
     * afterwards.
     */
    private static StubServer server;

    private TestServer() {
    }

    /**
     * Starts the replacement server once (per test class loader) on a free port and points dahai.api.base and
     * dahai.web.base at it. Call it before anything loads ApiUrls; returns the server for in-process controls.
     */
    public static synchronized StubServer start() {
        // The synchronized method and this null check make sure only one server is ever created;
        // later calls just return it, so the properties keep the first base URL.
        if (server == null) {
            try {
                server = new StubServer().start("127.0.0.1", 0);
            } catch (IOException e) {
                // Wraps the checked IOException so callers need no throws clause, and a failed
                // start fails the test at once.
                throw new IllegalStateException(e);
            }
            // Set only after the server is up, so the URL carries the port it actually got.
            System.setProperty("dahai.api.base", server.baseUrl());
            System.setProperty("dahai.web.base", server.baseUrl());
        }
        return server;
    }

    /** Idles the main looper until the condition holds or about 10 s pass; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is 10000 ms of wall-clock time. The condition is tested before any idling,
        // so one that already holds returns at once without running queued main-thread work.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reported as false just like a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
            // Runs the main-thread work queued so far, such as answers handed to the main thread;
            // the sleep before it gives background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Idles the main looper for half a second of real time, so that local HTTP answers arrive and are handled. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        // The condition only turns true once 500 ms have passed, so the loop idles the looper
        // about 50 times, once per 10 ms sleep. The boolean is ignored because false here can only
        // mean an interrupt.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Makes bindService deliver the real binder of every service the manifest declares (Robolectric delivers null). */
    public static void bindServices(Application app) throws Exception {
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // When the manifest declares no services, the array is null rather than empty.
        if (services == null) {
            return;
        }
        for (ServiceInfo info : services) {
            // A manifest class that is not a Service fails here with ClassCastException; a missing
            // class throws ClassNotFoundException out of the method.
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            // create() runs onCreate before onBind is asked for the binder, in the same order as a
            // real bind.
            Service service = Robolectric.buildService(type).create().get();
            // From now on, binding to this exact ComponentName hands back the binder from onBind.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
    }

    /** Registers a new account (the SMS code read in-process) through the app's HTTP layer and stores it as signed in. */
    public static UserBean signIn(Context context, String mobile, String password) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("mobile", mobile);
        params.put("register", 1);
        // The first request asks for a registration code. Its answer is discarded, but post still
        // throws if its status is not 1.
        post(ApiUrls.URL_MOBILE_CODE, params);
        params = new ArrayMap<>();
        params.put("mobile", mobile);
        // The code is read from the server object in this same process, not from any message;
        // start() only returns the running server.
        params.put("code", start().lastCode(mobile));
        // The display name appends the mobile's characters from index 7: 13830000001 gives 0001. A
        // number shorter than 7 characters throws StringIndexOutOfBoundsException.
        params.put("name", "学生" + mobile.substring(7));
        params.put("password", password);
        params.put("device", "test-device");
        UserBean user = post(ApiUrls.URL_REGISTER, params).getResult();
        // Storing the user locally makes later requests and screens treat it as signed in.
        UserDbManager.getInstance(context).saveUser(user);
        return user;
    }

    /** Ends the stored user's session on the server through the app's logout request, as logging out elsewhere does. */
    public static void signOut() {
        post(ApiUrls.URL_LOGOUT, new ArrayMap<String, Object>());
    }

    private static HttpResult<UserBean> post(String url, ArrayMap<String, Object> params) {
        // A one-element array lets the anonymous callback hand the answer out of its scope.
        final Object[] answer = new Object[1];
        // Only onSuccess is overridden, so the wait ends either on a success answer or after
        // waitFor's 10 s.
        HttpRequestManager.post(url, params, new FinalTypeCaptureCallback<HttpResult<UserBean>>() {
            @Override
            public void onSuccess(RequestTask task, HttpResult<UserBean> result) {
                answer[0] = result;
            }
        });
        waitFor(() -> answer[0] != null);
        @SuppressWarnings("unchecked")
        HttpResult<UserBean> result = (HttpResult<UserBean>) answer[0];
        // Any status other than 1 counts as a refusal and fails the calling test with the URL and
        // the server's message.
        if (result.getStatus() != 1) {
            throw new IllegalStateException(url + ": " + result.getMessage());
        }
        return result;
    }
}
