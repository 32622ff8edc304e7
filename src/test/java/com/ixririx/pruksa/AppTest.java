package com.ixririx.pruksa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.ixririx.pruksa.activity.LoginActivity;
import com.ixririx.pruksa.activity.NoInternetConnectionActivity;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import server.CommunityServer;

/**
 * Runs the app as its users do: the stand-in server on the port of the app's own base-URL
 * setting, the launcher intent, typing and tapping, and each activity the app starts built from
 * the intent it started it with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PASSWORD = "Secret123";

    protected CommunityServer server;
    protected Activity current;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The server takes a free port, and the app's base-URL setting is pointed at it, so that
        // test runs on one machine don't share a port.
        URL base = new URL(app().getString(R.string.app_base_url));
        server = CommunityServer.start(0);
        String url = base.getProtocol() + "://" + base.getHost() + ":" + server.port();
        for (String setting : new String[] {"testBaseUrl", "liveBaseUrl"}) {
            Field field = CommonUtilities.class.getDeclaredField(setting);
            field.setAccessible(true);
            field.set(null, url);
        }
        CommonUtilities.setTestUrls();
        // FileProvider keeps the roots it read in a static map, which outlives the test; each test
        // has its own storage directories, so the map is emptied.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Requests still on their way are answered and handled here, not in the next test.
        long end = System.currentTimeMillis() + 5000;
        for (int seen = -1; seen != server.requests().size() && System.currentTimeMillis() < end; ) {
            seen = server.requests().size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A dialog left open would outlive its activity and be dismissed by the next test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            try {
                d.dismiss();
            } catch (RuntimeException ignored) {
                // already gone with its window
            }
        }
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity that finished itself
            }
        }
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The dialog the app showed last, while it shows. */
    protected Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for the app to start the service cls, and returns its intent. */
    protected Intent startedService(Class<?> cls) {
        Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(app()).getNextStartedService()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper, lets background work go on, and moves the clock, until cond holds. */
    protected void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; server actions: " + server.actions());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's AsyncTasks queued so far have run, and then for their results on the main looper. */
    protected void waitForTasks(String what) {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(what, done::get);
    }

    /** The app's AsyncTasks started from now on wait (their requests not yet sent) until the returned latch is counted down. */
    protected CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Signs in at the server directly, as another phone would, and returns the session token. */
    protected String serverToken(String email) throws Exception {
        String login = server.url() + "/webService/webservice.php?sAction=Login&sEmail=" + email.replace("@", "%40") + "&sPassword=" + PASSWORD;
        try (InputStream in = new URL(login).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("token");
        }
    }

    /** Starts the app from the manifest's launcher intent. */
    protected Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(intent);
        return start(intent);
    }

    /** Builds and shows the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        current = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        return current;
    }

    /** The user leaves the current screen for another app, then comes back to it. */
    protected void leaveAndReturn() {
        leaveAndReturn(() -> { });
    }

    /** The same, and whileAway runs while the screen is stopped (work that ends meanwhile). */
    protected void leaveAndReturn(Runnable whileAway) {
        ActivityController<?> c = controller();
        c.pause().stop();
        whileAway.run();
        c.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The controller of the current screen, for what the system does to it (destroying it once closed, turning it). */
    protected ActivityController<?> controller() {
        for (ActivityController<?> c : controllers) {
            if (c.get() == current) return c;
        }
        throw new AssertionError("not started here: " + current);
    }

    /** Waits for the app to start an activity of the given class, then starts it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> cls) throws Exception {
        final ShadowApplication shadowApp = shadowOf(app());
        final Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return (T) start(found[0]);
    }

    /** The network drops, and on the no-internet screen that opens the user chooses to go offline. */
    protected void goOffline() throws Exception {
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        follow(NoInternetConnectionActivity.class);
        tap(R.id.btn_go_offline);
    }

    /** Waits for the app to start any activity, then starts it. */
    protected Activity followAny() throws Exception {
        final ShadowApplication shadowApp = shadowOf(app());
        final Intent[] found = new Intent[1];
        waitUntil("an activity start", () -> (found[0] = shadowApp.getNextStartedActivity()) != null);
        return start(found[0]);
    }

    /** Back to an activity once the ones started over it have finished: it pauses and resumes, as on a device. */
    protected Activity backTo(Activity below) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == below) {
                c.pause().resume();
            }
        }
        current = below;
        shadowOf(Looper.getMainLooper()).idle();
        return current;
    }

    protected void type(int id, String text) {
        ((EditText) current.findViewById(id)).setText(text);
    }

    protected void tap(int id) {
        View v = current.findViewById(id);
        assertNotNull("no view " + current.getResources().getResourceEntryName(id), v);
        showing(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a user taps must show: the view and every container it sits in visible, on a window, and
     * the view not 0 wide, nor an image 0 high (an image with no art has no size).
     * Every tap step checks the view here (performClick alone would reach hidden views too); as a
     * user, it waits for a control the screen shows once a reply is in.
     */
    protected <V extends View> V showing(V v) {
        assertNotNull("nothing to tap", v);
        try {
            if (!v.isShown()) waitUntil("", v::isShown);
        } catch (AssertionError hidden) {
            View x = v;
            while (x.getVisibility() == View.VISIBLE && x.getParent() instanceof View) x = (View) x.getParent();
            fail("tapped " + name(v) + ", which the user cannot see: " + (x.getVisibility() != View.VISIBLE
                ? name(x) + " is " + (x.getVisibility() == View.GONE ? "gone" : "invisible")
                : name(x) + " is on no window (a row not laid out, or a screen not showing)"));
        }
        if (v.isLayoutRequested()) shadowOf(Looper.getMainLooper()).idle();
        assertTrue("tapped " + name(v) + ", which measures " + v.getWidth() + " x " + v.getHeight()
            + ": the user cannot see or tap it (an image with no art?)", v.getWidth() > 0 && (v.getHeight() > 0 || !(v instanceof ImageView)));
        return v;
    }

    /** The user swipes the row that holds v open from the right, which uncovers what lies under it (a trash button). */
    protected void swipeOpen(View v) {
        while (!(v instanceof SwipeLayout)) v = (View) v.getParent();
        ((SwipeLayout) showing(v)).open(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String name(View v) {
        try {
            return app().getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException noId) {
            return v.getClass().getSimpleName();
        }
    }

    /** From the launcher to the sign-in screen, then signs in as the given seeded user. */
    protected Activity signIn(String email) throws Exception {
        launch();
        follow(LoginActivity.class);
        type(R.id.txt_email, email);
        type(R.id.txt_password, PASSWORD);
        tap(R.id.btnLogin);
        return current;
    }

    /** The texts that the visible views under v show, in layout order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    protected static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) out.add(((TextView) v).getText().toString().trim());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Which of the views with these ids under root show, by id name: the options a menu offers. */
    protected static List<String> shown(View root, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) if (root.findViewById(id).isShown()) out.add(app().getResources().getResourceEntryName(id));
        return out;
    }

    /** The first visible text view under v that shows exactly the text. */
    protected static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
