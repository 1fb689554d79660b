/*
 * Gives the Robolectric tests their shared steps. These put the app's process-wide state back to a
 * fresh start, run the main looper until asynchronous HTTP answers have been handled, create users
 * on the server directly, and simulate a user's taps, drags and dialog clicks. Tests call resetApp
 * first and then usually startImageActivity, which logs a new user in through stored credentials.
 * The find-based helpers then read what the UI shows.
 */
package oea.fragcamintent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import oea.fragcamintent.util.IabHelper;

/** Shared steps of the tests, which run the app against the server stand-in from stubs/server. */
class AppTestSupport {

    /**
     * The server address can be set with the cutpic.base_url system property; endpoint paths are
     * appended to it, so it must end in a slash.
     */
    static final String BASE_URL = System.getProperty("cutpic.base_url", "http://127.0.0.1:8765/cutpic/");

    /** The app keeps singletons and statics for the life of the process; each test starts anew. */
    static void resetApp() throws Exception {
        // Reflection reaches these fields by name, so renaming any of them in the app makes every
        // test fail at setup with NoSuchFieldException.
        setStatic(SharedPrefsManager.class, "ref", null);
        setStatic(CutPicRestClient.class, "clientInstance", null);
        setStatic(CutPicRestClientUsage.class, "apiUsageInstance", null);
        setStatic(SubscriptionManager.class, "ref", null);
        setStatic(SubscriptionManager.class, "trialUses", 3);
        ImageActivity.topX = ImageActivity.topY = ImageActivity.bottomX = ImageActivity.bottomY = 0;
        ImageActivity.bmSampled = null;
        IabHelper.setTestPurchase(null);
        // A new LocalBroadcastManager has no receivers, so activities left from an earlier test
        // get no broadcasts.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField sees only fields the class itself declares, and set with a null target
        // works for static fields only.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getField(Object target, String name) throws Exception {
        // The field is looked up on the object's runtime class only, so a field declared in a
        // superclass can't be read this way.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Runs the main looper, where the HTTP answers arrive, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of real time. Each round advances the main looper by 50 ms and
        // checks the condition, then sleeps 20 ms of real time so the HTTP threads can deliver.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String newEmail() {
        return "user-" + UUID.randomUUID() + "@example.com";
    }

    /** Calls the server directly, as the test's own setup. */
    static JSONObject call(String method, String endpoint, String token, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + endpoint).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Token " + token);
        }
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                // The form is sent exactly as written, so callers must encode any special
                // characters themselves.
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Codes of 400 and above are read from the error stream, so an error answer is parsed and
        // returned instead of throwing.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The \A delimiter makes next return the whole body as one token; an empty body makes next
        // throw NoSuchElementException.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    /** Creates a user on the server and stores its credentials as a log in does; returns the token. */
    static String logInNewUser(Context context, String email) throws Exception {
        // Both requests use the same fixed password, which ImageFlowTest reuses for a second log
        // in. The create_user answer is not checked.
        call("POST", "create_user/", null, "email=" + email + "&password=secret1");
        String token = call("POST", "get_auth_token/", null, "email=" + email + "&password=secret1").getString("token");
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(context.getApplicationContext());
        prefs.setAuthToken(token);
        prefs.setUserEmail(email);
        return token;
    }

    /** A user logged in, as MainActivity leaves them, on the image screen. */
    static ImageActivity startImageActivity(String email) throws Exception {
        logInNewUser(RuntimeEnvironment.getApplication(), email);
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class).setup().get();
        idle();
        return activity;
    }

    static Fragment currentFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.main);
    }

    static void clickDrawerItem(ImageActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.navList);
        // The item view passed is built fresh from the adapter. In the tests, positions 0 to 4 are
        // Get Image, Select Area, Touch Up, Subscribe and Log out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A latest dialog that has been dismissed counts as none, so after a button click this
        // returns null.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static void clickAlertButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Drags a finger across the view, in view coordinates. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // DOWN, a MOVE halfway, a MOVE at the end and UP at the end: SelectAreaFragment takes the
        // start on DOWN, draws on MOVE and records the area on UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** Taps the action of the snackbar showing in the activity. */
    static void clickSnackbarAction(Activity activity) {
        find(activity.getWindow().getDecorView(), R.id.snackbar_action).performClick();
        idle();
    }

    /** The text of the snackbar showing in the activity, or null. */
    static String snackbarText(Activity activity) {
        View text = find(activity.getWindow().getDecorView(), R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    static View find(View view, int id) {
        // Only shown views match, so a hidden snackbar left in the hierarchy is skipped.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so the most recently added view, the
            // topmost, is found first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
