package com.norteno.dahai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.norteno.stub.server.StubServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared test helper: the replacement server on 127.0.0.1, the app's services, and waiting on the main looper. */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    /**
     * Starts the replacement server once (per test class loader) on a free port and points dahai.api.base and
     * dahai.web.base at it. Call it before anything loads ApiUrls; returns the server for in-process controls.
     */
    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = new StubServer().start("127.0.0.1", 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("dahai.api.base", server.baseUrl());
            System.setProperty("dahai.web.base", server.baseUrl());
        }
        return server;
    }

    /** Idles the main looper until the condition holds or about 10 s pass; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Makes bindService deliver the real binder of every service the manifest declares (Robolectric delivers null). */
    public static void bindServices(Application app) throws Exception {
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        if (services == null) {
            return;
        }
        for (ServiceInfo info : services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    service.onBind(new Intent(app, type)));
        }
    }
}
