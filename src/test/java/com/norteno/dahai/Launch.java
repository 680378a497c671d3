/*
 * Drives the app under Robolectric from the command line. It starts the test server, gives the
 * data partition real disk stats, and opens the launch activity or the named one. It then performs
 * each step from the steps property, and finally an optional push tap, printing the window tree
 * after each. Robolectric only queues activity starts, so this class keeps its own back stack of
 * Screen records and moves activities on and off it in update, calling lifecycle methods in order.
 * Time passes only through follow and advance, which step the paused clock and run due main-looper
 * tasks.
 */
package com.norteno.dahai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inspector.WindowInspector;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.bumptech.glide.request.SingleRequest;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The start: runs the app as a user would, against the replacement server, under Robolectric as its host.
 * mvn -q test -Dtest=Launch [-Dactivity=MainActivity] [-Dsteps=click:id,tap:text,type:id=text,ime:id,row:id=2,pull:id,
 * wait:ms,back] [-Dadvance=3000] [-Dpush=URL]   (type:id=@code:PHONE types the SMS code the server last sent to PHONE)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    /** A started activity on the back stack: who started it, with which intent and request code. */
    private static class Screen {
        /**
         * Drives this activity's lifecycle; activity is the instance it built.
         */
        ActivityController<Activity> controller;
        Activity activity;
        /**
         * The screen that was on top when this one started; finishFinished delivers this screen's
         * result only to it.
         */
        Screen caller;
        /**
         * Holds the request code; the first screen gets -1, so its result goes nowhere.
         */
        ShadowActivity.IntentForResult start;
    }

    /**
     * Bottom first; top() is the last element, and the stack is empty once the app's last activity
     * has finished.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * The activity most recently created; update reads the queue of started activities through its
     * shadow.
     */
    private Activity last;
    /**
     * How many of the app's shown toasts are already printed, so each toast is printed once.
     */
    private int toasts;
    /**
     * The permission request already answered, so grantPermissions answers each request once.
     */
    private Object grantedRequest;
    /**
     * Screen-sized bitmap that draw paints every window into, through frame.
     */
    private Bitmap pixels;
    private Canvas frame;

    @Test
    public void launch() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TestServer.bindServices(app);
        // the host reports this machine's disk for the data partition (Robolectric reports none, so no download has room)
        File disk = new File(".").getAbsoluteFile();
        // registerStats takes block counts, so each byte total from the host disk is divided by
        // BLOCK_SIZE and cast to int.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        pixels = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        frame = new Canvas(pixels);
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, name);
            // A short name is matched by suffix against the manifest's activities, so MainActivity
            // finds its full class name; with no match the name is used as given.
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + name)) {
                    intent.setClassName(app, info.name);
                }
            }
        }
        // Request code -1: nothing waits for the first screen's result.
        start(new ShadowActivity.IntentForResult(intent, -1));
        // The advance property, 3000 ms by default, is how long the app runs after each action.
        follow(Long.getLong("advance", 3000));
        dump();
        String steps = System.getProperty("steps", System.getProperty("click", ""));
        for (String step : steps.split(",")) {
            // Empty parts from doubled commas are skipped, and once the app has closed the
            // remaining steps are ignored.
            if (step.isEmpty() || stack.isEmpty()) {
                continue;
            }
            // A bare word is taken as an id to click.
            if (!step.contains(":") && !step.equals("back")) {
                step = "click:" + step;
            }
            System.out.println("--- " + step);
            // A step that can't be done ends the list; the push and the screenshot still follow.
            if (!step(step)) {
                break;
            }
            // A wait step has already moved the clock inside step, so follow(0) only lets the app
            // settle and handles starts and finishes.
            follow(step.startsWith("wait:") ? 0 : Long.getLong("advance", 3000));
            dump();
        }
        String push = System.getProperty("push");
        if (push != null && !stack.isEmpty()) {
            // A value starting with a slash is made absolute with the server's base URL.
            push = push.startsWith("/") ? TestServer.start().baseUrl() + push : push; // a path of the replacement server
            System.out.println("--- push " + push);
            UMessage message = new UMessage(); // the notification the push service shows; the user taps it
            message.extra.put("url", push);
            // The app's own click handler gets the message with its url extra, as when the user
            // taps the notification.
            PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, message);
            follow(Long.getLong("advance", 3000));
            dump();
        }
        // Draws the final frame and writes it; any failure, in drawing or in writing, is printed
        // rather than failing the run.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) { // the last screen
            draw();
            pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("screenshot: target/launch.png");
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }

    /** Does one step on the screen on top; false when it could not be done. */
    private boolean step(String step) throws Exception {
        // Splits kind:key=value; e.g. row:list=2 gives kind row, key list and value 2. A step with
        // no colon, such as back, leaves the whole step as arg.
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(step.indexOf(':') + 1);
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
        // The text after @code: is the phone number whose last sent code the server returns.
        if (value != null && value.startsWith("@code:")) {
            value = TestServer.start().lastCode(value.substring(6)); // the SMS the server printed
        }
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        if (kind.equals("back")) {
            // windows() lists the topmost first, so the first focusable window gets the key.
            for (View root : windows()) { // the back key goes to the topmost window that takes keys
                if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags
                        & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    long now = SystemClock.uptimeMillis();
                    // Down then up with the same time, as a single key press that the window
                    // dispatches into its view tree.
                    root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
                    root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                    break;
                }
            }
            return true;
        }
        if (kind.equals("wait")) {
            follow(Long.parseLong(arg));
            return true;
        }
        if (kind.equals("tap")) {
            // Matches content description, an image source in full or as its last path segment, or
            // a text view's exact text; e.g. tap:logo finds an image loaded from a URL ending in
            // /logo.
            View view = find(v -> arg.equals(String.valueOf(v.getContentDescription())) || arg.equals(src(v))
                    || String.valueOf(src(v)).endsWith("/" + arg) || v instanceof TextView && arg.contentEquals(((TextView) v).getText()));
            if (view == null) {
                System.out.println("no view shows \"" + arg + "\"");
                return false;
            }
            click(view);
            return true;
        }
        // The key is looked up as an id resource name of the app; 0 means no such id, handled like
        // an id with no view on screen.
        int id = app().getResources().getIdentifier(key, "id", app().getPackageName());
        View view = id == 0 ? null : find(v -> v.getId() == id);
        if (view == null) {
            System.out.println("no view @id/" + key + " on screen");
            return false;
        }
        if (kind.equals("type") || kind.equals("ime")) {
            // The view itself is tested first, so the id may name the field or a layout holding
            // it.
            EditText edit = (EditText) first(view, v -> v instanceof EditText, false);
            if (kind.equals("type")) {
                edit.setText(value);
            } else {
                // Sends the action the field declares in its IME options, as the keyboard's action
                // key would.
                edit.onEditorAction(edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
            }
        } else if (kind.equals("row")) {
            // The named view itself, or the first list-like view under it, searched on screen
            // only.
            View list = first(view, v -> v instanceof RecyclerView || v instanceof AdapterView
                    || v instanceof TabLayout || v instanceof BottomNavigationBar, true);
            if (list == null) {
                System.out.println("no list under @id/" + key + " on screen");
                return false;
            }
            return row(list, Integer.parseInt(value));
        } else if (kind.equals("pull")) {
            // Starts 10 px below the view's top and drags 400 px down.
            touch(view, 10, 400); // from its top edge, as a finger pulls a list down to refresh it
        } else {
            click(view);
        }
        return true;
    }

    /** A tap on the view: the nearest clickable view from it up takes it (or the list it is a row of), else a touch. */
    private void click(View view) {
        // Walks up from the view through its parents until one can take the tap.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // A row of an AdapterView is clicked through the list, as AdapterView item clicks go
            // through performItemClick and not the row's own click handling.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                // A disabled clickable view ends the walk, so its parents get nothing either.
                if (v.isEnabled()) {
                    v.performClick();
                } else {
                    System.out.println("disabled, nothing happens: " + describe(v));
                }
                return;
            }
        }
        // Middle of the view with no movement: a plain down and up.
        touch(view, view.getHeight() / 2f, 0); // no clickable view: the finger goes to whatever takes touches there
    }

    /** Picks row N of a list or a tab, scrolling on until it is laid out (a list that loads by pages grows on the way). */
    private boolean row(View list, int position) {
        // Bottom-bar tabs are chosen directly by index, with no scrolling.
        if (list instanceof BottomNavigationBar) {
            ((BottomNavigationBar) list).selectTab(position);
            return true;
        }
        View row = null;
        int count = 0;
        // Up to ten tries, each scrolling toward the row; when the row isn't there, 100 ms of real
        // time let a paged list load and grow before the next try.
        for (int i = 0; i < 10 && row == null; i++) {
            if (list instanceof TabLayout) {
                count = ((TabLayout) list).getTabCount();
                // The TabLayout's first child is the strip holding one view per tab.
                row = position < count ? ((ViewGroup) ((TabLayout) list).getChildAt(0)).getChildAt(position) : null;
            } else if (list instanceof RecyclerView) {
                count = ((RecyclerView) list).getAdapter().getItemCount();
                ((RecyclerView) list).scrollToPosition(Math.min(position, count - 1));
                advance(20); // a frame lays it out
                RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
                row = holder == null ? null : holder.itemView;
            } else {
                AdapterView<?> adapterView = (AdapterView<?>) list;
                count = adapterView.getCount();
                adapterView.setSelection(Math.min(position, count - 1));
                advance(20);
                // getChildAt counts only laid-out children, so the first visible position is
                // subtracted; e.g. row 12 with row 9 first on screen is child 3.
                row = position < count ? adapterView.getChildAt(position - adapterView.getFirstVisiblePosition()) : null;
            }
            settle(row == null ? 100 : 0); // the next page may be on its way
        }
        if (row == null) {
            System.out.println("no row " + position + " (" + count + " rows)");
        } else if (list instanceof AdapterView) {
            ((AdapterView<?>) list).performItemClick(row, position, ((AdapterView<?>) list).getItemIdAtPosition(position));
        } else if (first(row, View::isClickable, false) != null) {
            click(first(row, View::isClickable, false));
        } else {
            System.out.println("row " + position + " takes no tap");
        }
        return row != null;
    }

    /** A finger on the view's window: down at its middle, y from its top, moved down by dy in ten steps, lifted. */
    private void touch(View view, float y, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // With no movement the loop sends only the down and the up.
        int moves = dy == 0 ? 0 : 10;
        // Events go from i = 0 down to moves + 1 up; e.g. dy 400 sends moves 40, 80 and so on to
        // 400 px below y, then the up at 400.
        for (int i = 0; i <= moves + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f,
                    at[1] + y + dy * Math.min(i, moves) / Math.max(moves, 1), 0);
            // Sent to the root so the window's own dispatch decides which view gets it; 16 ms
            // apart, like one event per frame.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            advance(16);
        }
    }

    /** The first view of the windows on top (topmost first) that matches: on screen if one is, else merely shown. */
    private View find(Predicate<View> match) {
        // Two passes: first only views really on screen, then any shown view, so a visible match
        // in a lower window beats an off-screen one above it.
        for (boolean onScreen : new boolean[]{true, false}) {
            for (View root : windows()) {
                View found = first(root, match, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View first(View view, Predicate<View> match, boolean onScreen) {
        // Hidden views and their subtrees are skipped; a view with no parent is still searched.
        if (view == null || !view.isShown() && view.getParent() != null) {
            return null;
        }
        // Depth first, each view before its children.
        if (match.test(view) && (!onScreen || view.getGlobalVisibleRect(new Rect()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match, onScreen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The windows showing for the activity on top, topmost first: popups and dialogs, then its own. */
    private List<View> windows() {
        Activity top = top().activity;
        List<View> shown = new ArrayList<>();
        // Each kept root is put at index 0, so the result is in the reverse of the order
        // WindowInspector lists them.
        for (View root : WindowInspector.getGlobalWindowViews()) {
            Context owner = root.getContext();
            // Unwraps context wrappers to reach the activity that owns the window, e.g. a dialog
            // built on a themed context.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            boolean activityWindow = ((WindowManager.LayoutParams) root.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            // Keeps the top activity's own decor view and any non-activity window owned by it; the
            // windows of activities below are left out.
            if (root.getVisibility() == View.VISIBLE
                    && (root == top.getWindow().getDecorView() || !activityWindow && owner == top)) {
                shown.add(0, root);
            }
        }
        return shown;
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's part: moves the clock by millis in small steps and carries out what the app asks for on the way. */
    private void follow(long millis) throws Exception {
        // 500 ms of real time first, then 100 ms clock steps, each with a drawn frame and a short
        // update, then 500 ms more; e.g. 3000 ms is 30 steps. The loop stops early once the app
        // has closed.
        update(500);
        for (long moved = 0; moved < millis && !stack.isEmpty(); moved += 100) {
            advance(Math.min(100, millis - moved));
            draw(); // a frame drawn, so scrollers and animations move on
            update(10);
        }
        update(500);
    }

    /** Lets the app run for a little real time, then grants permissions, prints toasts, starts and finishes activities. */
    private void update(long settleMillis) throws Exception {
        // Repeats while the last round started or finished an activity, since a new screen may
        // start another or finish right away.
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            settle(settleMillis);
            grantPermissions();
            List<Toast> shown = shadowOf((Application) app()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                Toast toast = shown.get(toasts);
                System.out.println("toast: " + (toast.getView() != null ? texts(toast.getView())
                        : ReflectionHelpers.getField(shadowOf(toast), "text")));
            }
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(last).getNextStartedActivityForResult()) != null; ) {
                // Reversed into the order the starts were made.
                started.add(0, next); // the host queue hands out the latest first
            }
            for (ShadowActivity.IntentForResult next : started) {
                changed |= start(next);
            }
            // null: no new intent, only removal of finished activities.
            changed |= finishFinished(null);
        }
    }

    /** Starts an activity over the top one (which pauses and stops), or brings a singleTask one already there up. */
    @SuppressWarnings("unchecked")
    private boolean start(ShadowActivity.IntentForResult next) throws Exception {
        Intent intent = next.intent;
        // Implicit intents and intents for other packages are not started; a permission-request
        // intent is dropped without a message since grantPermissions answers it.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("not an activity of this app: " + intent);
            }
            return false;
        }
        ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // A singleTask activity already on the stack is reused: everything above it finishes, and
        // finishFinished brings it to the top with the intent as a new intent.
        for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
            if (stack.get(i).activity.getClass().getName().equals(info.name)) {
                for (Screen above : stack.subList(i + 1, stack.size())) {
                    above.activity.finish();
                }
                finishFinished(intent);
                return true;
            }
        }
        Screen under = stack.isEmpty() ? null : top();
        if (under != null) {
            // The old top pauses before the new one is created, and stops only after the new one
            // has come up, in the order the platform uses.
            under.controller.pause();
        }
        Screen screen = new Screen();
        screen.caller = under;
        screen.start = next;
        screen.controller = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name), intent);
        screen.activity = screen.controller.get();
        last = screen.activity;
        stack.add(screen);
        // Robolectric's setup runs create, start, post-create, resume and makes the window
        // visible.
        screen.controller.setup();
        System.out.println("=== " + info.name.substring(info.name.lastIndexOf('.') + 1)
                + "  title=\"" + screen.activity.getTitle() + "\"");
        if (under != null) {
            under.controller.stop();
        }
        return true;
    }

    /**
     * Takes the finished activities off the stack. When the top one went, the one now on top restarts, gets the
     * results of those it started, the new intent if any, and resumes; then the finished ones stop and are destroyed.
     */
    private boolean finishFinished(Intent newIntent) {
        Screen oldTop = top();
        List<Screen> gone = new ArrayList<>();
        for (Screen screen : stack) {
            if (screen.activity.isFinishing()) {
                gone.add(screen);
            }
        }
        // Nothing finished and no intent: nothing changes, and update sees false.
        if (gone.isEmpty() && newIntent == null) {
            return false;
        }
        stack.removeAll(gone);
        if (stack.isEmpty()) {
            // The last activity went: it is only paused here and is stopped and destroyed below.
            oldTop.controller.pause();
        } else if (gone.contains(oldTop) || newIntent != null) {
            Screen top = top();
            oldTop.controller.pause();
            // In the singleTask case with nothing removed, the top is unchanged and isn't
            // restarted.
            if (top != oldTop) {
                top.controller.restart();
            }
            for (Screen screen : gone) {
                // A result reaches the new top only from a screen it started with a request code
                // of 0 or more; e.g. one started with code 3 that set RESULT_OK gives
                // onActivityResult(3, RESULT_OK, data).
                if (screen.caller == top && screen.start.requestCode >= 0) {
                    shadowOf(top.activity).callOnActivityResult(screen.start.requestCode,
                            shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
                }
            }
            if (newIntent != null) {
                top.controller.newIntent(newIntent);
            }
            top.controller.resume();
            System.out.println("=== " + top.activity.getClass().getSimpleName() + (newIntent != null ? " (new intent)" : ""));
        }
        // Reversed so the topmost finished screens are destroyed first.
        Collections.reverse(gone);
        for (Screen screen : gone) {
            // Only the old top was still started; the screens under it were stopped when covered,
            // so they are only destroyed.
            if (screen == oldTop) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
        if (stack.isEmpty()) {
            System.out.println("=== the app closed (its last activity finished)");
        }
        return true;
    }

    private void grantPermissions() {
        Activity top = top().activity;
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // The same request object seen again is skipped, so each request is answered once.
        if (request == null || request == grantedRequest) {
            return;
        }
        grantedRequest = request;
        shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
        // Zero-filled, and 0 is PackageManager.PERMISSION_GRANTED, so every permission is reported
        // granted.
        int[] results = new int[request.requestedPermissions.length];
        System.out.println("allow: " + String.join(", ", request.requestedPermissions));
        // Called on the activity directly with the request's own code, where the system would call
        // it after its dialog.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Gives the app time to act on the granted permissions.
        settle(500);
    }

    private void settle(long millis) {
        // Real time passes while the clock stands still, so background threads such as network
        // calls can finish and post to the main looper, which is drained every 10 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runDue();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        runDue();
    }

    /** Runs the main looper's due tasks, at most 100: a task that posts itself again would run forever on a stopped clock. */
    private void runDue() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !main.isIdle(); i++) {
            main.runOneTask();
        }
    }

    /** Moves the clock by millis a millisecond at a time, as time passes on a phone while the app runs. */
    private void advance(long millis) {
        // One millisecond at a time so each delayed task runs at its own due time and in order;
        // e.g. 16 ms is 16 steps.
        for (long i = 0; i < millis; i++) {
            runDue();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        runDue();
    }

    /** Prints the screen: the activity on top and the dialogs and popups over it. */
    private void dump() {
        List<View> windows = stack.isEmpty() ? new ArrayList<>() : windows();
        // From the bottom window up; every window above the first is printed under "over it:" and
        // indented.
        for (int i = windows.size() - 1; i >= 0; i--) {
            System.out.print(i < windows.size() - 1 ? "over it:\n" : "");
            dump(windows.get(i), i < windows.size() - 1 ? "  " : "");
        }
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view with a size but no visible rect is marked off screen and its children are not
        // listed; views of zero size are listed as usual.
        boolean offScreen = view.getWidth() > 0 && view.getHeight() > 0 && !view.getGlobalVisibleRect(new Rect());
        System.out.println(indent + describe(view) + (offScreen ? " off screen" : ""));
        for (int i = 0; !offScreen && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            dump(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static String describe(View view) {
        StringBuilder line = new StringBuilder(view.getClass().getSimpleName());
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
        if (view instanceof WebView) {
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (src(view) != null) {
            line.append(" src=").append(src(view));
        }
        if (view instanceof RatingBar) {
            line.append(" stars=").append(((RatingBar) view).getRating());
        }
        if (view instanceof Checkable && ((Checkable) view).isChecked()) {
            line.append(" checked");
        }
        if (view.isSelected()) {
            line.append(" selected");
        }
        if (!view.isEnabled()) {
            line.append(" disabled");
        }
        // Size in pixels, as laid out.
        return line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']').toString();
    }

    /** What an image shows: the drawable resource it was made from, or the URL Glide loads into it. */
    private static String src(View view) {
        // Glide keeps its request in the view's tag; the model field holds what was loaded, read
        // by reflection.
        if (view.getTag() instanceof SingleRequest) {
            return String.valueOf((Object) ReflectionHelpers.getField(view.getTag(), "model"));
        }
        // Robolectric records which resource each drawable was made from; 0 means none.
        int res = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : 0;
        return res > 0 ? view.getResources().getResourceEntryName(res) : null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // Joins the texts found under the view with single spaces, leaving out empty ones.
            all.append(all.length() > 0 && !text.isEmpty() ? " " : "").append(text);
        }
        return all.toString();
    }

    /** Draws the screen: the windows one over the other where they show (dialogs dim what is under them). */
    private void draw() {
        pixels.eraseColor(Color.BLACK);
        if (stack.isEmpty()) {
            return;
        }
        List<View> windows = windows();
        // Bottom window first, so higher windows paint over lower ones.
        Collections.reverse(windows);
        for (View root : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // A dim-behind window first darkens everything drawn so far by its dimAmount; e.g.
                // 0.6 gives alpha 153.
                frame.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            // Each window is offset to its place on screen; save and restore keep one window's
            // offset from adding to the next.
            frame.save();
            frame.translate(at[0], at[1]);
            root.draw(frame);
            frame.restore();
        }
    }
}
