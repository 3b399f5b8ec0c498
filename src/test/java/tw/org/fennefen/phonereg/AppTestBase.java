/*
 * Gives Robolectric tests a scripted device. @Before resets the app's stored state and the device,
 * steps drive the front screen, and report reads back what changed. Control always passes through
 * idle, which runs the main looper and then updateStack, so starts, finishes and permission
 * requests by the app are handled between any two steps. The shared state is stack, externals,
 * errors, the seen counters and events. push and close change the stack, result reads externals,
 * and report shows events, toasts, notifications and external intents once each. A test opens a
 * screen with open or launchMain, then runs steps or run, and calls report whenever it wants to
 * know what the screen shows.
 */
package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import tw.org.fennefen.phonereg.paymentActive.CertifyPrefs;
import tw.org.fennefen.phonereg.standin.StandInServer;
import tw.org.fennefen.phonereg.util.callback.AppPreferences;

/**
 * The device for tests and the Start harness: starts the stand-in server, gives the app its
 * /data/data directory with fresh database files and the runtime permissions a user grants, and
 * drives the app as a device would. It keeps the stack of the app's activities (an activity the
 * front one starts is launched and becomes front; a finished one is closed and its result goes
 * to the one that asked for it), records intents for other apps, runs the main looper and waits
 * for the app's background threads and server calls ({@link #settle}), and tells what the screen
 * shows ({@link #report}). Steps are the Start harness's lines ({@link #step}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rTW-w360dp-h640dp-hdpi")
public abstract class AppTestBase {
    /**
     * Both the application id and the Java package prefix; used to build activity class names, to
     * look up resource ids, and to tell the app's threads and intents from others.
     */
    protected static final String PKG = "tw.org.fennefen.phonereg";
    /**
     * A path in the file system Robolectric gives the test; setUpDevice creates it and empties its
     * database folder.
     */
    protected static final File APP_DIR = new File("/data/data/" + PKG);
    /**
     * Simple class name of the launcher activity relative to PKG; push also compares it with the
     * started class to decide whether to wait out the splash.
     */
    protected static final String MAIN = "FENNEFENActivity";
    /**
     * Device-clock time given to the splash, run as 100 ms looper steps.
     */
    private static final long SPLASH_MS = 4000;

    /** One of the app's activities on the stack. */
    protected static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        /**
         * requester is the entry that asked for a result, or null; with a requestCode below 0,
         * nothing is delivered when this entry finishes.
         */
        final Entry requester;
        final int requestCode;
        /**
         * Kept so the finished activity's result can be matched to the intent that started it.
         */
        final Intent requestIntent;
        /**
         * True once stop has been called, so pause and stop are not repeated and a return to the
         * front goes through restart.
         */
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry requester, int requestCode, Intent requestIntent) {
            this.controller = controller;
            this.activity = controller.get();
            this.requester = requester;
            this.requestCode = requestCode;
            this.requestIntent = requestIntent;
        }
    }

    /** An intent started for another app (call, map, browser, store, scanner). */
    protected static final class External {
        public final Intent intent;
        public final int requestCode;
        /**
         * The entry that started the intent; result() answers it only while that entry is still on
         * the stack.
         */
        final Entry requester;

        External(Intent intent, int requestCode, Entry requester) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.requester = requester;
        }
    }

    /**
     * Bottom to top: index 0 is the first activity opened, and the last index is the front.
     */
    protected final List<Entry> stack = new ArrayList<Entry>();
    /**
     * Every intent the app sent outside itself, in order; report counts through it with
     * seenExternals so each appears once.
     */
    protected final List<External> externals = new ArrayList<External>();
    /**
     * Failures from steps, lifecycle calls, the main looper and uncaught exceptions on any thread;
     * run puts them in its assertion message.
     */
    protected final List<String> errors = new ArrayList<String>();
    /**
     * Lines waiting for the next report; report empties the list.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Compared by identity, so each posted Notification object is reported once, even when two
     * carry the same text.
     */
    private final Set<Notification> seenNotifications = Collections.newSetFromMap(new java.util.IdentityHashMap<Notification, Boolean>());
    /**
     * How many toasts and external intents report has already shown.
     */
    private int seenToasts;
    private int seenExternals;
    /**
     * Threads alive when setUpDevice finished; busyThreads ignores them, so only threads started
     * after setup count as work.
     */
    private Set<Thread> baseThreads = new HashSet<Thread>();
    /**
     * The last permission request answered; updateStack keeps seeing the same request as the last
     * one and must answer it only once.
     */
    private ShadowActivity.PermissionsRequest answered;

    // ------------------------------------------------------------------ setup

    @Before
    public void setUpDevice() throws ReflectiveOperationException {
        // a new app process on a device as the stand-in's seed left it: the app's singletons are made again
        StandInServer.start();
        StandInServer.reset();
        // Setting the static instance field to null makes the first use in this test build a new
        // object instead of reusing one from an earlier test; a class without that field throws
        // NoSuchFieldException and fails setup.
        for (Class<?> c : new Class<?>[] {AppPreferences.class, CertifyPrefs.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        File db = new File(APP_DIR, "database");
        APP_DIR.mkdirs();
        // listFiles gives null when the folder does not exist yet, as on the first run; only
        // entries directly in the folder are deleted, because delete does not recurse.
        File[] old = db.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // The permissions a user would grant at runtime are granted up front, so
        // checkSelfPermission reports them as granted and updateStack answers requests from that.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        // Location services and both providers are switched on, so location requests from the app
        // get fixes from the location step.
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (!locations.isLocationEnabled()) {
            lm.setLocationEnabled(true);
        }
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locations.isProviderEnabled(p)) {
                lm.setProviderEnabled(p, true);
            }
        }
        // Crashes on background threads are recorded instead of lost, so failing work that a step
        // started shows in errors and in the next report.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            event("crash in thread " + t.getName() + ": " + e);
            errors.add("thread " + t.getName() + ": " + e);
            e.printStackTrace(System.out);
        });
        // Taken last, after whatever setup itself started, so those threads never count as busy.
        baseThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // The server log is drained here, so the first report starts with the test's own calls.
        StandInServer.drainLog();
    }

    @After
    public void tearDownDevice() {
        // Unwound from the top, the way a real stack ends; entries already stopped are only
        // destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                Entry e = stack.get(i);
                if (!e.stopped) {
                    e.controller.pause().stop();
                }
                e.controller.destroy();
            } catch (RuntimeException ignored) {
                // the app's own teardown failing does not concern the next test
            }
        }
        stack.clear();
    }

    // ------------------------------------------------------------------ activities

    /** The activity in front, or null when the app has closed. */
    protected Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Launches the app from the launcher and lets the splash finish. */
    protected Activity launchMain() {
        // An empty extras map carries no noAnimation flag, so push waits out the whole splash.
        return open(MAIN, new LinkedHashMap<String, String>());
    }

    /**
     * Starts an activity of the app (class name relative to the app's package) with string extras
     * (a value "int:5", "long:5" or "bool:true" gives that type), as an explicit intent would.
     */
    protected Activity open(String activity, Map<String, String> extras) {
        Intent intent = new Intent();
        // A name that already starts with PKG is used as given; otherwise it is prefixed, so MAIN
        // becomes PKG + ".FENNEFENActivity".
        intent.setClassName(RuntimeEnvironment.getApplication(), activity.startsWith(PKG) ? activity : PKG + "." + activity);
        putExtras(intent, extras);
        // A requestCode of -1 marks a start that no one waits on for a result.
        push(intent, null, -1);
        // Allows up to 8 s for the first screen's server calls and threads to finish before the
        // front activity is returned.
        settle(8000);
        return front();
    }

    /**
     * Puts one activity of the app on top in the platform's lifecycle order: the old front pauses,
     * the new one is set up and resumed, and only then does the old one stop.
     */
    private void push(Intent intent, Entry requester, int requestCode) {
        Class<? extends Activity> cls;
        try {
            // An unknown class leaves the stack unchanged and logs an event; a class that is not
            // an Activity makes asSubclass throw ClassCastException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            event("no such activity: " + intent.getComponent().getClassName());
            return;
        }
        // With CLEAR_TOP, the lowest entry of the same class and everything above it are closed
        // before a new instance is built, so the new one replaces it. No results are delivered for
        // the entries closed this way.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity.getClass() == cls) {
                    while (stack.size() > i) {
                        close(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        Entry prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Skipped for an entry that is already stopped, so pause is never called on it twice.
        if (prev != null && !prev.stopped) {
            prev.controller.pause();
        }
        // Built with the given intent, so getIntent in the new activity sees the extras the caller
        // set.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        Entry e = new Entry(c, requester, requestCode, intent);
        // Added before setup, so front() already returns the new activity while it starts, for
        // example when it shows a dialog in onCreate.
        stack.add(e);
        try {
            // setup drives the new activity through create, start, postCreate, resume and visible
            // in one call.
            c.setup();
        } catch (RuntimeException ex) {
            // A crash during start-up removes the half-built entry and resumes the old front, so
            // the stack is left as it was before.
            crash("starting " + cls.getSimpleName(), ex);
            stack.remove(e);
            if (prev != null && !prev.stopped) {
                prev.controller.resume();
            }
            return;
        }
        // The old front is stopped only once the new one is up; stopped is set so a later return
        // to the front restarts it.
        if (prev != null && !prev.stopped) {
            prev.controller.stop();
            prev.stopped = true;
        }
        // The main activity shows its splash unless noAnimation is true; 40 steps of 100 ms move
        // the clock the 4000 ms of SPLASH_MS, so the splash's delayed messages run.
        boolean splash = MAIN.equals(cls.getSimpleName()) && !intent.getBooleanExtra("noAnimation", false);
        if (splash) {
            for (long t = 0; t < SPLASH_MS; t += 100) {
                idle(100);
            }
        }
    }

    /**
     * Ends one entry's lifecycle without touching the stack list; a crash in its callbacks is
     * recorded, not thrown.
     */
    private void close(Entry e) {
        try {
            if (!e.stopped) {
                e.controller.pause().stop();
            }
            e.controller.destroy();
        } catch (RuntimeException ex) {
            crash("closing " + e.activity.getClass().getSimpleName(), ex);
        }
    }

    /** Launches what the app started, closes what it finished; true when the stack changed. */
    private boolean updateStack() {
        boolean changed = false;
        Activity top = front();
        if (top != null) {
            ShadowActivity sa = shadowOf(top);
            List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
            ShadowActivity.IntentForResult r;
            // Adding each request at index 0 reverses the order in which the shadow hands them
            // out, and they are pushed in that reversed order.
            while ((r = sa.getNextStartedActivityForResult()) != null) {
                started.add(0, r);
            }
            while (sa.getNextStartedActivity() != null) {
                // the same intents, also logged without request codes
            }
            // The current front is taken as the requester for everything it started this round,
            // even after push has put a new entry above it.
            Entry requester = stack.get(stack.size() - 1);
            for (ShadowActivity.IntentForResult s : started) {
                Intent in = s.intent;
                String cls = in.getComponent() == null ? null : in.getComponent().getClassName();
                // Only an explicit intent naming an Activity class of the app is launched here.
                // Implicit intents, other packages, and the app's non-activity components are all
                // recorded as external.
                if (cls != null && cls.startsWith(PKG + ".") && isActivity(cls)) {
                    push(in, requester, s.requestCode);
                } else {
                    externals.add(new External(in, s.requestCode, requester));
                }
                changed = true;
            }
        }
        if (top != null) {
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            // Comparing with answered stops the same request from being answered again on every
            // idle.
            if (asked != null && asked != answered) {
                // the user allows what the app asks for, as the device's settings already do
                answered = asked;
                int[] grants = new int[asked.requestedPermissions.length];
                for (int i = 0; i < grants.length; i++) {
                    // Each result is what the device already allows: granted for what setUpDevice
                    // granted, denied for anything else.
                    grants[i] = top.checkSelfPermission(asked.requestedPermissions[i]);
                }
                // Delivered straight to the activity, as the system would after the user answered.
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
                changed = true;
            }
        }
        // Walked from the top down, so removing index i leaves the lower indexes valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i >= stack.size()) {
                continue;
            }
            Entry e = stack.get(i);
            // isDestroyed covers an activity the app has already torn down, so close is not run on
            // it a second time.
            if (e.activity.isFinishing() || e.activity.isDestroyed()) {
                boolean wasFront = i == stack.size() - 1;
                stack.remove(i);
                if (!e.activity.isDestroyed()) {
                    close(e);
                }
                // A result goes back only when a request code of 0 or more was given and the
                // requester is still on the stack; the values are whatever the finished activity
                // set.
                if (e.requester != null && e.requestCode >= 0 && stack.contains(e.requester)) {
                    ShadowActivity se = shadowOf(e.activity);
                    deliver(e.requester, e.requestIntent, se.getResultCode(), se.getResultIntent());
                }
                // Only a finished front brings the entry below it back; a finished entry lower
                // down is removed without any lifecycle change above it.
                if (wasFront) {
                    resumeFront();
                }
                changed = true;
            }
        }
        return changed;
    }

    private void resumeFront() {
        if (stack.isEmpty()) {
            event("the app has closed (no activity left)");
            return;
        }
        Entry f = stack.get(stack.size() - 1);
        // A front that was never stopped is still resumed and is left alone.
        if (f.stopped) {
            try {
                // Brought back through restart and resume, then marked as the top resumed
                // activity, as when the activity above it goes away.
                f.controller.restart().resume().topActivityResumed(true);
            } catch (RuntimeException ex) {
                crash("resuming " + f.activity.getClass().getSimpleName(), ex);
            }
            // Cleared even after a crash, so the entry is not restarted again on the next pass.
            f.stopped = false;
        }
    }

    private void deliver(Entry to, Intent request, int resultCode, Intent data) {
        try {
            // The result is matched to the original request intent, so the receiver's
            // onActivityResult gets the request code it used.
            shadowOf(to.activity).receiveResult(request, resultCode, data);
        } catch (RuntimeException ex) {
            crash("result to " + to.activity.getClass().getSimpleName(), ex);
        }
    }

    private static boolean isActivity(String cls) {
        try {
            // Class.forName also runs the class's static initialiser; a name that cannot be loaded
            // counts as not an activity.
            return Activity.class.isAssignableFrom(Class.forName(cls));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ time and threads

    /** Runs what is due on the main looper after advancing the device clock by ms. */
    private void idle(long ms) {
        try {
            if (ms > 0) {
                // idleFor moves the device clock forward and runs every message that falls due, in
                // time order; with ms at 0, only what is due now runs.
                ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
            } else {
                ShadowLooper.shadowMainLooper().idle();
            }
        } catch (RuntimeException ex) {
            // An exception thrown by app code on the main thread is logged and the run goes on,
            // like a crash report rather than a failed test.
            crash("on the main thread", ex);
        }
        // Stack changes are applied after every looper run, so each step sees the activity the app
        // has moved to.
        updateStack();
    }

    /**
     * Waits (up to maxMs) until no server call is being answered and no background thread of the
     * app is working, running the main looper with the device clock following real time.
     */
    protected void settle(long maxMs) {
        // Counts consecutive quiet polls. Five in a row, about 250 ms of real time, end the wait,
        // so work that pauses briefly between two server calls is not taken as finished.
        int quiet = 0;
        // Each pass runs what is due, checks for work, sleeps 50 ms of real time, then moves the
        // device clock the same 50 ms; with maxMs at 8000 there are at most 160 passes.
        for (long waited = 0; waited < maxMs; waited += 50) {
            idle(0);
            if (StandInServer.busy() == 0 && busyThreads().isEmpty()) {
                if (++quiet >= 5) {
                    return;
                }
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early.
                Thread.currentThread().interrupt();
                return;
            }
            idle(50);
        }
        // Not an error: the step still counts as done, and the names of the busy threads go into
        // the report.
        event("still working after " + maxMs / 1000 + " s: " + busyThreads());
    }

    /** Lets the device clock run on by ms (delayed messages, timers), waiting as settle does. */
    protected void advance(long ms) {
        // Rounded up to whole 100 ms steps: 1500 gives 15 steps, 150 gives two (200 ms), and 0
        // gives none and only settles.
        for (long t = 0; t < ms; t += 100) {
            idle(100);
        }
        settle(8000);
    }

    /** The app's threads at work: alive threads other than this one running code of the app. */
    private List<String> busyThreads() {
        List<String> busy = new ArrayList<String>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread th = t.getKey();
            // Threads present at setup, this test thread and dead threads are skipped.
            if (baseThreads.contains(th) || th == Thread.currentThread() || !th.isAlive()) {
                continue;
            }
            // A thread counts as busy when any frame of its stack is app code outside the standin
            // package, so a pool thread parked in library code does not hold up settle.
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                if (c.startsWith(PKG + ".") && !c.startsWith(PKG + ".standin.")) {
                    busy.add(th.getName());
                    break;
                }
            }
        }
        return busy;
    }

    // ------------------------------------------------------------------ steps

    /** Runs one step line of the Start harness and settles; false when it failed. */
    protected boolean step(String line) {
        // Words are split on runs of blanks; the first word is the command and the rest are its
        // arguments, so "item list 3" gives op item, id list and position 3.
        String[] w = line.trim().split("\\s+");
        String op = w[0];
        try {
            switch (op) {
                case "click": {
                    // With a row number, the id is looked up inside that row of a list; otherwise
                    // it is looked up on the screen.
                    View v = w.length > 2 ? inRow(w[1], Integer.parseInt(w[2])) : need(w, 1);
                    // performClick returns false when the view has no listener; the click then
                    // goes to its direct parent and no further.
                    if (!v.performClick() && v.getParent() instanceof View) {
                        ((View) v.getParent()).performClick();
                    }
                    break;
                }
                case "type": {
                    View v = need(w, 1);
                    // The text is everything after the id, minus one separating blank, so inner
                    // spaces survive: "type name  a b" types " a b".
                    String text = line.trim().replaceFirst("^type\\s+\\S+\\s?", "");
                    // Focus comes first, as with a tap, so focus listeners run before the text
                    // changes.
                    v.requestFocus();
                    ((TextView) v).setText(text);
                    break;
                }
                case "item":
                    // Four words mean "item LIST ROW ID" and click the view ID inside that row;
                    // three words click the row itself.
                    if (w.length > 3) {
                        inRow(need(w, 1), Integer.parseInt(w[2]), w[3]).performClick();
                    } else {
                        item(need(w, 1), Integer.parseInt(w[2]));
                    }
                    break;
                case "child": {
                    ExpandableListView lv = (ExpandableListView) need(w, 1);
                    int g = Integer.parseInt(w[2]);
                    int c = Integer.parseInt(w[3]);
                    // Expanded first so the child has a place in the flattened list; for a child
                    // of a collapsed group, getFlatListPosition gives -1.
                    lv.expandGroup(g);
                    ExpandableListAdapter a = lv.getExpandableListAdapter();
                    int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The adapter builds the child view fresh, and it is clicked with its flat
                    // position and id, as a tap on that row would be.
                    lv.performItemClick(a.getChildView(g, c, false, null, lv), flat, a.getChildId(g, c));
                    break;
                }
                case "dialog":
                    dialog(w[1]);
                    break;
                case "pick":
                    pick(w[1]);
                    break;
                case "back":
                    back();
                    break;
                case "result":
                    result(Integer.parseInt(w[1]), w[2], pairs(w, 3));
                    break;
                case "push":
                    push(pairs(w, 1));
                    break;
                case "token":
                    token();
                    break;
                case "location":
                    location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                    break;
                case "alarms":
                    alarms();
                    break;
                case "wait":
                    // Seconds, and fractions are allowed: "wait 1.5" advances 1500 ms, and a bare
                    // "wait" only settles. It returns at once because advance has already settled.
                    advance(w.length > 1 ? (long) (Double.parseDouble(w[1]) * 1000) : 0);
                    return true;
                case "shot":
                    // A picture changes nothing on the device, so no settle follows.
                    shot(w.length > 1 ? w[1] : "shot");
                    return true;
                case "open":
                    // open settles by itself, so the step returns without a second wait.
                    open(w[1], pairs(w, 2));
                    return true;
                default:
                    throw new IllegalArgumentException("unknown step: " + op);
            }
        } catch (Throwable ex) {
            // Any Throwable, from bad arguments in the line to assertion errors, fails only this
            // step; the device still settles, so the next step starts from a quiet state.
            crash("step '" + line.trim() + "'", ex);
            settle(8000);
            return false;
        }
        settle(8000);
        return true;
    }

    /**
     * Records a failure in errors and in the event log, with at most 12 frames and the direct
     * cause; it never rethrows.
     */
    private void crash(String where, Throwable ex) {
        errors.add(where + ": " + ex);
        event("ERROR " + where + ": " + ex);
        StackTraceElement[] st = ex.getStackTrace();
        for (int i = 0; i < Math.min(st.length, 12); i++) {
            event("    at " + st[i]);
        }
        if (ex.getCause() != null && ex.getCause() != ex) {
            event("  caused by " + ex.getCause());
        }
    }

    private void event(String s) {
        events.add(s);
    }

    /**
     * Only words with '=' after at least one character count: "a=b=c" gives a → "b=c", while "=x"
     * and "x" are ignored, and a repeated key keeps its last value.
     */
    private static Map<String, String> pairs(String[] w, int from) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = from; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq > 0) {
                m.put(w[i].substring(0, eq), w[i].substring(eq + 1));
            }
        }
        return m;
    }

    private static void putExtras(Intent intent, Map<String, String> extras) {
        for (Map.Entry<String, String> e : extras.entrySet()) {
            String v = e.getValue();
            // Prefixes are checked in order and stripped: "int:5" gives Integer 5, "bool:yes"
            // gives false because only "true" in any case parses as true, and a value with no
            // known prefix stays a String.
            if (v.startsWith("int:")) {
                intent.putExtra(e.getKey(), Integer.parseInt(v.substring(4)));
            } else if (v.startsWith("long:")) {
                intent.putExtra(e.getKey(), Long.parseLong(v.substring(5)));
            } else if (v.startsWith("bool:")) {
                intent.putExtra(e.getKey(), Boolean.parseBoolean(v.substring(5)));
            } else if (v.startsWith("bitmap:")) { // "bitmap:WxH", e.g. a camera's "data"
                String[] wh = v.substring(7).split("x");
                intent.putExtra(e.getKey(), Bitmap.createBitmap(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), Bitmap.Config.ARGB_8888));
            } else {
                intent.putExtra(e.getKey(), v);
            }
        }
    }

    /**
     * Turns a missing id word, or a view not on the screen, into a step failure with a readable
     * message.
     */
    private View need(String[] w, int i) {
        if (w.length <= i) {
            throw new IllegalArgumentException("the step needs an id");
        }
        View v = view(w[i]);
        if (v == null) {
            throw new IllegalArgumentException("no view " + w[i] + " on the screen");
        }
        return v;
    }

    /** A view by id name ("title", "android:id/button1"): the showing dialog's first, then the activity's. */
    protected View view(String name) {
        String pkg = PKG;
        String n = name;
        // "android:id/button1" searches the platform's ids for button1; a leading "id/" is dropped
        // from either form.
        if (n.startsWith("android:")) {
            pkg = "android";
            n = n.substring(8);
        }
        n = n.replaceFirst("^id/", "");
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(n, "id", pkg);
        // getIdentifier returns 0 for an unknown name; that fails the step rather than matching
        // views that have no id.
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        List<View> roots = new ArrayList<View>();
        // The dialog's window is searched first, so its buttons win over views with the same id
        // behind it.
        Dialog d = dialog();
        if (d != null) {
            roots.add(d.getWindow().getDecorView());
        }
        if (front() != null) {
            roots.add(front().getWindow().getDecorView());
        }
        View any = null;
        for (View root : roots) {
            List<View> found = new ArrayList<View>();
            find(root, id, found);
            for (View v : found) {
                // A shown view is returned at once. Otherwise the first hidden match is kept as a
                // fallback, and null comes back only when nothing has the id.
                if (v.isShown()) {
                    return v;
                }
                if (any == null) {
                    any = v;
                }
            }
        }
        return any;
    }

    private static void find(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        // List rows are not searched, because AdapterView children are recycled rows; inRow and
        // item reach them instead.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                find(g.getChildAt(i), id, out);
            }
        }
    }

    /** The view with this id inside row pos of a list on the screen ("click ID ROW"). */
    private View inRow(String name, int pos) {
        List<View> lists = new ArrayList<View>();
        // Only shown lists of the front activity are searched, never a dialog's.
        collect(front().getWindow().getDecorView(), AdapterView.class, lists);
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", PKG);
        for (View l : lists) {
            AdapterView<?> av = (AdapterView<?>) l;
            // pos is an adapter position; a row out of view is built by the adapter, and a
            // position past the end leaves the row null.
            View row = av.getChildAt(pos - av.getFirstVisiblePosition());
            if (row == null && av.getAdapter() != null && pos < av.getAdapter().getCount()) {
                row = av.getAdapter().getView(pos, null, av);
            }
            View v = row == null ? null : row.findViewById(id);
            // The first list whose row holds the id wins, so with two lists on screen the one
            // earlier in the view tree is used.
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + name + " in row " + pos + " of a list");
    }

    private void item(View v, int pos) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            // A row not laid out yet has no holder; scrolling, then a measure and a layout at the
            // current size, bind it without waiting for a frame.
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
            if (h == null) {
                rv.scrollToPosition(pos);
                rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
                rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
                h = rv.findViewHolderForAdapterPosition(pos);
            }
            if (h == null) {
                throw new IllegalArgumentException("no row " + pos);
            }
            h.itemView.performClick();
        } else if (v instanceof Spinner) {
            ((Spinner) v).setSelection(pos);
        } else if (v instanceof ExpandableListView) {
            // The group is clicked rather than expanded directly, so the list's own click handling
            // toggles it and runs any group listener.
            ExpandableListView lv = (ExpandableListView) v;
            ExpandableListAdapter a = lv.getExpandableListAdapter();
            int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos));
            lv.performItemClick(a.getGroupView(pos, lv.isGroupExpanded(pos), null, lv), flat, a.getGroupId(pos));
        } else if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            Adapter a = av.getAdapter();
            View row = av.getChildAt(pos - av.getFirstVisiblePosition());
            if (row == null) {
                row = a.getView(pos, null, av);
            }
            // A row out of view is built by the adapter just for the click; the listener gets the
            // same position and id a tap would give.
            av.performItemClick(row, pos, a.getItemId(pos));
        } else {
            throw new IllegalArgumentException(v.getClass().getSimpleName() + " has no items");
        }
    }

    /** The view with id name inside row pos of a list (a button of the row, as the adapter binds it). */
    protected View inRow(View list, int pos, String name) {
        // The list must be an AdapterView, or ClassCastException fails the step; unlike the other
        // inRow, this one does not check pos against the adapter's count.
        AdapterView<?> av = (AdapterView<?>) list;
        View row = av.getChildAt(pos - av.getFirstVisiblePosition());
        if (row == null) {
            row = av.getAdapter().getView(pos, null, av);
        }
        View v = row.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", PKG));
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " in row " + pos);
        }
        return v;
    }

    /** The dialog in front (of the front activity or of no activity), or null. */
    protected Dialog dialog() {
        Dialog last = null;
        // Keeps the last dialog still showing that belongs to the front activity or to no
        // activity, so a dialog left behind by a stopped activity is ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                Activity owner = activityOf(d.getContext());
                if (owner == null || owner == front()) {
                    last = d;
                }
            }
        }
        return last;
    }

    private static Activity activityOf(Context c) {
        // Unwraps ContextWrapper layers, such as a dialog's themed context, until an Activity
        // appears; a chain with no Activity gives null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static View button(Dialog d, int which) {
        try {
            // Found by reflection, so any dialog class with a public getButton(int) works; a
            // dialog without that method, or a button that is not shown, gives null.
            Method m = d.getClass().getMethod("getButton", int.class);
            View b = (View) m.invoke(d, which);
            return b != null && b.isShown() ? b : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void dialog(String what) {
        Dialog d = dialog();
        if (d == null) {
            throw new IllegalStateException("no dialog is showing");
        }
        // The platform's button constants are negative, so 0 can mean that the word is not a
        // button name.
        int which = what.equals("ok") ? DialogInterface.BUTTON_POSITIVE : what.equals("cancel")
                ? DialogInterface.BUTTON_NEGATIVE : what.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (which != 0) {
            View b = button(d, which);
            if (b != null) {
                b.performClick();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // With no negative button shown, cancel closes the dialog and runs its cancel
                // listener, as the back key would.
                d.cancel();
            } else {
                throw new IllegalStateException("the dialog has no " + what + " button");
            }
        } else if (what.matches("\\d+")) {
            // A number picks that row of the dialog's first shown list, so "dialog 2" clicks the
            // third item.
            List<View> lists = new ArrayList<View>();
            collect(d.getWindow().getDecorView(), AdapterView.class, lists);
            if (lists.isEmpty()) {
                throw new IllegalStateException("the dialog has no list");
            }
            item(lists.get(0), Integer.parseInt(what));
        } else {
            // Any other word is taken as an id, and view() searches the dialog first.
            View v = view(what);
            if (v == null) {
                throw new IllegalArgumentException("no view " + what + " in the dialog");
            }
            v.performClick();
        }
    }

    /**
     * Like find, but it matches by class, keeps only shown views, and also skips list rows.
     */
    private static void collect(View v, Class<?> cls, List<View> out) {
        if (cls.isInstance(v) && v.isShown()) {
            out.add(v);
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    private void pick(String value) {
        Dialog d = dialog();
        List<View> dates = new ArrayList<View>();
        List<View> times = new ArrayList<View>();
        if (d != null) {
            collect(d.getWindow().getDecorView(), DatePicker.class, dates);
            collect(d.getWindow().getDecorView(), TimePicker.class, times);
        }
        if (dates.isEmpty()) {
            throw new IllegalStateException("no date picker is showing");
        }
        // The value is Y/M/D with an optional /h/m; the month is one-based in the step and made
        // zero-based for DatePicker, so month 12 becomes 11.
        String[] p = value.split("/");
        ((DatePicker) dates.get(0)).updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        // The time is set only when both hour and minute are given and the dialog also holds a
        // time picker.
        if (p.length >= 5 && !times.isEmpty()) {
            TimePicker t = (TimePicker) times.get(0);
            t.setHour(Integer.parseInt(p[3]));
            t.setMinute(Integer.parseInt(p[4]));
        }
        // Confirmed through the positive button, so the dialog's own set listener runs.
        View ok = button(d, DialogInterface.BUTTON_POSITIVE);
        if (ok == null) {
            throw new IllegalStateException("the picker has no OK button");
        }
        ok.performClick();
    }

    private void back() {
        // A showing dialog takes the back key first, as on a device.
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
            return;
        }
        Activity a = front();
        if (a == null) {
            throw new IllegalStateException("no activity");
        }
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Both key events are sent; if neither is handled and the activity is not already
        // finishing, onBackPressed is called directly.
        boolean handled = a.dispatchKeyEvent(down);
        handled |= a.dispatchKeyEvent(up);
        if (!handled && !a.isFinishing()) {
            a.onBackPressed();
        }
    }

    private void result(int requestCode, String code, Map<String, String> extras) {
        Intent data = new Intent();
        putExtras(data, extras);
        // "ok" and "cancel" map to RESULT_OK and RESULT_CANCELED; any other word must be an
        // integer code.
        int rc = code.equals("ok") ? Activity.RESULT_OK : code.equals("cancel") ? Activity.RESULT_CANCELED
                : Integer.parseInt(code);
        // Searched newest first, so when several requests share this code, the latest one still
        // waiting is answered.
        for (int i = externals.size() - 1; i >= 0; i--) {
            External x = externals.get(i);
            if (x.requestCode == requestCode && stack.contains(x.requester)) {
                // For the scan action, the reply intent also carries that action.
                if ("com.google.zxing.client.android.SCAN".equals(x.intent.getAction())) {
                    data.setAction(x.intent.getAction()); // the scanner answers with its own action
                }
                deliver(x.requester, x.intent, rc, data);
                return;
            }
        }
        throw new IllegalStateException("no request " + requestCode + " is waiting for a result");
    }

    /** Delivers a push message: starts the app's messaging service with the message's extras. */
    protected void push(Map<String, String> extras) throws ClassNotFoundException {
        // The service is built, created and sent one start command with start id 1 on this thread;
        // whatever it posts to the main looper runs at the next settle.
        Class<? extends Service> cls = Class.forName(PKG + ".M21.Push.MyFirebaseMessagingService").asSubclass(Service.class);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), cls);
        putExtras(in, extras);
        Robolectric.buildService(cls, in).create().startCommand(0, 1);
    }

    /** The device's push token is made or changed: the system tells the instance-id and messaging services. */
    protected void token() throws ClassNotFoundException {
        // Each of the two services gets its own token action, in this order.
        for (String name : new String[] {"MyFirebaseInstanceIDService", "MyFirebaseMessagingService"}) {
            Class<? extends Service> cls = Class.forName(PKG + ".M21.Push." + name).asSubclass(Service.class);
            Intent in = new Intent(RuntimeEnvironment.getApplication(), cls);
            in.setAction(name.contains("Messaging") ? "com.google.firebase.messaging.NEW_TOKEN" : "com.google.firebase.INSTANCE_ID_EVENT");
            Robolectric.buildService(cls, in).create().startCommand(0, 1);
        }
    }

    /** The device finds itself at lat, lon (GPS and network). */
    protected void location(double lat, double lon) {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(p);
            l.setLatitude(lat);
            l.setLongitude(lon);
            // An accuracy of 10 m and the current wall-clock time make each fix recent and precise
            // as the app reads it.
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            lm.simulateLocation(l);
        }
    }

    /** Fires every scheduled alarm, as if its time had come. */
    protected void alarms() {
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // Copied first, so alarms the app sets while these fire wait for the next call.
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(am.getScheduledAlarms());
        if (due.isEmpty()) {
            event("no alarm is set");
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        for (ShadowAlarmManager.ScheduledAlarm a : due) {
            event("alarm set for " + f.format(new Date(a.triggerAtTime)) + " fires: "
                    + (a.operation == null ? "" : describe(shadowOf(a.operation).getSavedIntent())));
            am.fireAlarm(a);
        }
    }

    /** Saves a picture of the screen (the activity and a showing dialog) as target/screens/NAME.png. */
    protected File shot(String name) throws Exception {
        Activity a = front();
        if (a == null) {
            throw new IllegalStateException("no activity");
        }
        View root = a.getWindow().getDecorView();
        // At least 1 by 1, so a screen that has not been laid out still gives a file.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is drawn centred over a half-transparent black layer (alpha 0x80 of
            // 0xFF); a 540 px wide screen and a 480 px dialog give a 30 px left offset.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            canvas.translate(Math.max(0, (bmp.getWidth() - dv.getWidth()) / 2f), Math.max(0, (bmp.getHeight() - dv.getHeight()) / 2f));
            dv.draw(canvas);
            canvas.restore();
        }
        // Placed under the basedir property when it is set, otherwise under the working directory.
        File dir = new File(System.getProperty("basedir", System.getProperty("user.dir")), "target/screens");
        dir.mkdirs();
        File png = new File(dir, name.endsWith(".png") ? name : name + ".png");
        // Closed in finally, so a failed compress does not leave the file open.
        FileOutputStream out = new FileOutputStream(png);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        event("shot: " + png);
        return png;
    }

    // ------------------------------------------------------------------ what the screen shows

    /**
     * What a user sees now: the front activity, its visible texts with their id names, a showing
     * dialog, and what happened since the last report (notifications, toasts, intents for other
     * apps, server calls, errors).
     */
    protected String report() {
        StringBuilder sb = new StringBuilder();
        Activity a = front();
        List<String> names = new ArrayList<String>();
        for (Entry e : stack) {
            names.add(e.activity.getClass().getSimpleName());
        }
        // Class names lose the PKG prefix, and the stack is listed from bottom to top.
        sb.append("front: ").append(a == null ? "(none)" : a.getClass().getName().replace(PKG + ".", ""))
                .append("   stack: ").append(String.join(" > ", names)).append('\n');
        if (a != null) {
            dump(a.getWindow().getDecorView(), "  ", sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("dialog: ").append(d.getClass().getSimpleName()).append('\n');
            dump(d.getWindow().getDecorView(), "  ", sb);
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // add returns false for a notification already reported, so each appears once.
            if (seenNotifications.add(n)) {
                Bundle x = n.extras;
                sb.append("notification: ").append(x.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                        .append(x.getCharSequence(Notification.EXTRA_TEXT));
                if (x.getCharSequence(Notification.EXTRA_BIG_TEXT) != null) {
                    sb.append(" | ").append(x.getCharSequence(Notification.EXTRA_BIG_TEXT));
                }
                if (n.contentIntent != null) {
                    sb.append("  (tap opens ").append(describe(shadowOf(n.contentIntent).getSavedIntent())).append(')');
                }
                sb.append('\n');
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // seenToasts carries over between reports, so only toasts shown since the last report are
        // listed.
        for (; seenToasts < toasts.size(); seenToasts++) {
            sb.append("toast: ").append(oneLine(toastText(toasts.get(seenToasts)))).append('\n');
        }
        for (; seenExternals < externals.size(); seenExternals++) {
            External x = externals.get(seenExternals);
            sb.append("intent for another app: ").append(describe(x.intent));
            // A request code below 0 means the app is not waiting for an answer.
            if (x.requestCode >= 0) {
                sb.append("  (waits for result ").append(x.requestCode).append(')');
            }
            sb.append('\n');
        }
        for (String s : StandInServer.drainLog()) {
            sb.append("server: ").append(s).append('\n');
        }
        // The events are the crashes, closings and settle timeouts logged since the last report;
        // the list is cleared after it is read.
        for (String s : events) {
            sb.append(s).append('\n');
        }
        events.clear();
        return sb.toString();
    }

    private static String toastText(Toast t) {
        try {
            // The text is read from the shadow's private field by reflection; if that field cannot
            // be read, "?" is shown instead.
            Object shadow = Shadow.extract(t);
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(shadow));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    /** An intent in one line: action, data, component, extras. */
    protected static String describe(Intent in) {
        if (in == null) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder();
        if (in.getAction() != null) {
            sb.append(in.getAction()).append(' ');
        }
        if (in.getData() != null) {
            sb.append(in.getData()).append(' ');
        }
        if (in.getComponent() != null) {
            sb.append(in.getComponent().getClassName().replace(PKG + ".", "")).append(' ');
        }
        Bundle x = in.getExtras();
        if (x != null && !x.isEmpty()) {
            List<String> kv = new ArrayList<String>();
            for (String k : x.keySet()) {
                Object v = x.get(k);
                // Arrays of objects are printed element by element; other values use their own
                // toString.
                kv.add(k + "=" + (v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v));
            }
            sb.append(kv);
        }
        return sb.toString().trim();
    }

    private static String oneLine(CharSequence s) {
        // Line breaks become a literal backslash-n, so each entry stays on one report line.
        return s == null ? "" : s.toString().replace("\r", "").replace("\n", "\\n");
    }

    private static String idName(View v) {
        // No id gives an empty name; platform ids get an "android:" prefix, matching what view()
        // accepts, and an id the resources cannot name is shown in hex after '#'.
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return "";
        }
        try {
            String pkg = v.getResources().getResourcePackageName(v.getId());
            String n = v.getResources().getResourceEntryName(v.getId());
            return "android".equals(pkg) ? "android:" + n : n;
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    private void dump(View v, String indent, StringBuilder sb) {
        // Anything not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        String kind = v.getClass().getSimpleName();
        // A spinner shows only its selection and its item count, never its dropdown rows.
        if (v instanceof Spinner) {
            Spinner sp = (Spinner) v;
            Object sel = sp.getSelectedItem();
            sb.append(indent).append(id).append(" [Spinner] ").append(oneLine(sel == null ? "" : sel.toString()))
                    .append("  (").append(sp.getCount()).append(" items)\n");
            return;
        }
        if (v instanceof ExpandableListView) {
            ExpandableListView lv = (ExpandableListView) v;
            ExpandableListAdapter a = lv.getExpandableListAdapter();
            sb.append(indent).append(id).append(" [").append(kind).append("] ").append(a == null ? 0 : a.getGroupCount()).append(" groups\n");
            // At most 60 groups, and 60 children per expanded group, are listed; the adapter
            // builds each view fresh, so the text is what it binds, whether or not the row is on
            // screen.
            for (int g = 0; a != null && g < a.getGroupCount() && g < 60; g++) {
                sb.append(indent).append("  ").append(g).append(": ")
                        .append(texts(a.getGroupView(g, lv.isGroupExpanded(g), null, lv))).append('\n');
                if (lv.isGroupExpanded(g)) {
                    for (int c = 0; c < a.getChildrenCount(g) && c < 60; c++) {
                        sb.append(indent).append("    ").append(g).append('.').append(c).append(": ")
                                .append(texts(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, lv))).append('\n');
                    }
                }
            }
            return;
        }
        if (v instanceof AbsListView) {
            AdapterView<?> lv = (AdapterView<?>) v;
            Adapter a = lv.getAdapter();
            int n = a == null ? 0 : a.getCount();
            sb.append(indent).append(id).append(" [").append(kind).append("] ").append(n).append(" rows\n");
            for (int i = 0; i < n && i < 60; i++) {
                View row;
                try {
                    // Every row up to 60 is built by the adapter; if that throws, the laid-out
                    // child is used, and a row off screen then shows "?".
                    row = a.getView(i, null, (ViewGroup) lv);
                } catch (RuntimeException e) {
                    row = lv.getChildAt(i - lv.getFirstVisiblePosition());
                }
                sb.append(indent).append("  ").append(i).append(": ").append(row == null ? "?" : texts(row)).append('\n');
            }
            return;
        }
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            sb.append(indent).append(id).append(" [RecyclerView] ");
            // Laid-out rows are listed with their adapter positions; only when nothing is laid out
            // are holders created and bound, for up to 60 rows.
            if (rv.getChildCount() > 0) {
                sb.append(rv.getChildCount()).append(" rows shown\n");
                for (int i = 0; i < rv.getChildCount(); i++) {
                    sb.append(indent).append("  ").append(rv.getChildAdapterPosition(rv.getChildAt(i))).append(": ")
                            .append(texts(rv.getChildAt(i))).append('\n');
                }
            } else {
                RecyclerView.Adapter<RecyclerView.ViewHolder> a = adapterOf(rv);
                int n = a == null ? 0 : a.getItemCount();
                sb.append(n).append(" rows\n");
                for (int i = 0; i < n && i < 60; i++) {
                    RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
                    a.bindViewHolder(h, i);
                    sb.append(indent).append("  ").append(i).append(": ").append(texts(h.itemView)).append('\n');
                }
            }
            return;
        }
        if (v instanceof WebView) {
            ShadowWebView w = shadowOf((WebView) v);
            // Data loaded with a base URL is preferred over plain loaded data, and at most 300
            // characters are shown.
            String data = w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().data
                    : w.getLastLoadData() != null ? w.getLastLoadData().data : null;
            sb.append(indent).append(id).append(" [WebView] url=").append(w.getLastLoadedUrl());
            if (data != null) {
                sb.append(" data=").append(oneLine(data.length() > 300 ? data.substring(0, 300) + "..." : data));
            }
            sb.append('\n');
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = oneLine(t.getText());
            String extra = "";
            if (v instanceof CompoundButton) {
                extra = ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
            if (v instanceof EditText) {
                text = "\"" + text + "\"";
                if (t.getText().length() == 0 && t.getHint() != null) {
                    extra += " (hint: " + oneLine(t.getHint()) + ")";
                }
            }
            // A TextView with neither an id nor text is left out, so empty decorative labels do
            // not clutter the report.
            if (!id.isEmpty() || t.getText().length() > 0) {
                sb.append(indent).append(id.isEmpty() ? "-" : id).append(" [").append(kind).append("]").append(extra)
                        .append(' ').append(text).append('\n');
            }
            return;
        }
        // A clickable leaf with an id, such as an image button, is listed so a step can name it.
        if (!id.isEmpty() && v.isClickable() && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
            sb.append(indent).append(id).append(" [").append(kind).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A clickable group with an id is listed as a heading, and its children are indented
            // two spaces under it.
            boolean labelled = !id.isEmpty() && v.isClickable() && g.getChildCount() > 0;
            if (labelled) {
                sb.append(indent).append(id).append(" [").append(kind).append("]\n");
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), labelled ? indent + "  " : indent, sb);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> adapterOf(RecyclerView rv) {
        // The unchecked cast lets createViewHolder and bindViewHolder be called with the holder
        // type the adapter itself returns.
        return (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
    }

    /** Runs steps that must each succeed. */
    protected void run(String... lines) {
        for (String line : lines) {
            // The first failing step stops the test, and the message carries every error recorded
            // so far.
            assertTrue(line + ": " + errors, step(line));
        }
    }

    /** Extras for {@link #open}: key, value, key, value... */
    protected static Map<String, String> extras(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // With an odd count, the last key is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** One of the app's shared preferences files. */
    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The text of a TextView of the front screen. */
    protected String text(String id) {
        // Throws if the id names no view or a view that is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    /** The number of rows of a list. */
    protected int rows(String id) {
        // The adapter's full count, not only the rows on screen.
        return ((AdapterView<?>) view(id)).getAdapter().getCount();
    }

    /** The texts of row POS of a list (or of a recycler view's laid-out row), " | " between them. */
    protected String rowText(String id, int pos) {
        View v = view(id);
        if (v instanceof RecyclerView) {
            // For a recycler view, pos counts laid-out children from the top, not adapter
            // positions; an AdapterView row is built fresh by its adapter.
            return joined(((RecyclerView) v).getChildAt(pos));
        }
        AdapterView<?> av = (AdapterView<?>) v;
        return joined(av.getAdapter().getView(pos, null, av));
    }

    /** The non-empty visible texts inside a view, joined by " | ". */
    protected static String joined(View v) {
        List<String> texts = new ArrayList<String>();
        collectPlain(v, texts);
        return String.join(" | ", texts);
    }

    private static void collectPlain(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is kept as it is, line breaks included, and check boxes get no mark, unlike the
        // texts that report uses.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectPlain(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** The visible texts inside a row, joined by " | ". */
    private static String texts(View v) {
        List<String> out = new ArrayList<String>();
        collectTexts(v, out);
        return String.join(" | ", out);
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            String s = oneLine(t);
            // Check boxes and switches are prefixed with [x] or [ ], so a report shows their
            // state.
            if (v instanceof CompoundButton) {
                s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
            }
            if (!s.isEmpty()) {
                out.add(s);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
