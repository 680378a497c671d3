package com.norteno.dahai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app as a user would, against the replacement server, under Robolectric as its host.
 * mvn -q test -Dtest=Launch [-Dactivity=MainActivity] [-Dsteps=click:id,type:id=text,row:id=2,back] [-Dadvance=3000]
 * (type:id=@code:PHONE types the SMS code the server last sent to PHONE)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    private int shots;
    private String lastToast;
    private Activity current;

    @Test
    public void launch() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TestServer.bindServices(app);
        // the host reports this machine's disk for the data partition (Robolectric reports none, so no download has room)
        File disk = new File(".").getAbsoluteFile();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, name);
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + name)) {
                    intent.setClassName(app, info.name);
                }
            }
        }
        show(intent);
        follow();
        String steps = System.getProperty("steps", System.getProperty("click", ""));
        for (String step : steps.split(",")) {
            if (step.isEmpty()) {
                continue;
            }
            if (!step.contains(":") && !step.equals("back")) {
                step = "click:" + step;
            }
            String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.substring(step.indexOf(':') + 1);
            String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
            if (value != null && value.startsWith("@code:")) {
                value = TestServer.start().lastCode(value.substring(6)); // the SMS the server printed
            }
            String idName = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            System.out.println("--- " + step);
            if (kind.equals("back")) {
                current.onBackPressed();
                settle();
                follow();
                continue;
            }
            View view = findView(idName);
            if (view == null) {
                System.out.println("no view @id/" + idName);
                break;
            }
            if (kind.equals("type")) {
                firstEditText(view).setText(value);
            } else if (kind.equals("row")) {
                int position = Integer.parseInt(value);
                if (view instanceof TabLayout) {
                    ((TabLayout) view).getTabAt(position).select();
                } else if (view instanceof BottomNavigationBar) {
                    ((BottomNavigationBar) view).selectTab(position);
                } else if (view instanceof RecyclerView) {
                    RecyclerView list = (RecyclerView) view;
                    list.scrollToPosition(position);
                    settle();
                    list.findViewHolderForAdapterPosition(position).itemView.performClick();
                } else {
                    AdapterView<?> list = (AdapterView<?>) view;
                    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
                }
            } else {
                view.performClick();
            }
            settle();
            showDialog();
            follow();
        }
        dump(current.getWindow().getDecorView(), "");
    }

    private View findView(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = null;
        if (dialog != null && dialog.isShowing()) {
            found = findShown(dialog.getWindow().getDecorView(), id);
        }
        return found != null || id == 0 ? found : findShown(current.getWindow().getDecorView(), id);
    }

    /** The first view with the id that is on screen (pages and tabs may hold hidden views with the same id). */
    private View findShown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        current = activity;
        settle();
        System.out.println("=== " + cls.getSimpleName() + "  title=\"" + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView(), "");
        screenshot(activity.getWindow().getDecorView());
        showDialog();
    }

    /** Grants what the screen asked for, prints toasts, follows started activities and moves the clock. */
    private void follow() throws Exception {
        for (int hop = 0; hop < 8; hop++) {
            grantPermissions();
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                lastToast = toast;
                System.out.println("toast: " + toast);
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("advance", 3000)));
                settle();
                grantPermissions();
                showDialog();
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next == null) {
                return;
            }
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(current.getPackageName())) {
                System.out.println("not an activity of this app: " + next);
                continue;
            }
            show(next);
        }
    }

    private void grantPermissions() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(current).getLastRequestedPermission();
        if (request == null || request == grantedRequest) {
            return;
        }
        grantedRequest = request;
        shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        System.out.println("allow: " + String.join(", ", request.requestedPermissions));
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    private void showDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("dialog:");
            dump(dialog.getWindow().getDecorView(), "  ");
            screenshot(dialog.getWindow().getDecorView());
        }
    }

    private Dialog shownDialog;
    private Object grantedRequest;

    private void settle() {
        long end = System.currentTimeMillis() + Long.getLong("settleMillis", 500);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" @id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // ids from generateViewId() have no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" desc=\"").append(view.getContentDescription()).append('"');
        }
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private void screenshot(View root) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/launch-" + (++shots) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getPath());
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }
}
