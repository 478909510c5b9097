package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in for each test and drives the real screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, and url() carries the chosen one.
        backend = Backend.start(0);
        // commit() writes synchronously, so the address is stored before any screen reads it.
        prefs().edit().putString("KEY_url", backend.url()).commit();
        // The app reads ANDROID_ID as its device. post() and the access log expect this same id.
        useDevice("test-device-1");
    }

    @After
    public void stopBackend() throws Exception {
        // answers still on their way belong to this test: let them arrive before the next test starts
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    protected static void useDevice(String deviceId) {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Idles the main looper until the condition holds (Volley answers on its own threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition that never holds fails after 15 s instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs callbacks that were posted from other threads before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the login screen and its PIN dialog; answers the intent MainActivity started next. */
    protected static Intent login(String name, String password, String pin) throws Exception {
        return login(Robolectric.buildActivity(MainActivity.class).setup().get(), name, password, pin);
    }

    /** Logs in on this login screen; answers the intent it started next. */
    protected static Intent login(final MainActivity main, String name, String password, String pin) throws Exception {
        type(main, R.id.input_name, name);
        type(main, R.id.input_password, password);
        main.findViewById(R.id.btn_login).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin)).setText(pin);
        // This empties the started-activity queue, so the intent returned below is the one the
        // login itself starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the location settings screen, where location is off
        }
        // Toasts read after this call come from the login onward.
        ShadowToast.reset();
        Button yes = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        // the login's own progress dialog closes when its answer arrived
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // This is null when the login failed and no screen was started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs in and opens the dashboard; answers the session key. */
    protected static String loginKey(String name, String password, String pin) throws Exception {
        return login(name, password, pin).getStringExtra("KEY_userKey");
    }

    /** Logs in as reseller1 and builds the dashboard with the intent MainActivity started. */
    protected static SecondActivity dashboard() throws Exception {
        // The dashboard is built with the login's intent, so it carries the KEY_userKey session
        // extra.
        return Robolectric.buildActivity(SecondActivity.class, login("reseller1", "pass1234", "1234")).setup().get();
    }

    /** The session key the screen was started with. */
    protected static String sessionKey(Activity screen) {
        return screen.getIntent().getStringExtra("KEY_userKey");
    }

    /** Logs in, picks the dashboard's options menu item and starts the screen it opens. */
    protected static <T extends Activity> T openFromMenu(int item, Class<T> screen) throws Exception {
        SecondActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(item);
        return start(dashboard, screen);
    }

    /** Starts the screen `from` started last, which must be `screen`, with the intent it built. */
    protected static <T extends Activity> T start(Activity from, Class<T> screen) {
        // This consumes the head of the queue. A null intent here fails with a
        // NullPointerException on getComponent().
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits until the screen starts the next one, which must be `next`; answers its intent. */
    protected static Intent waitForStart(final Activity screen, Class<? extends Activity> next) throws Exception {
        // peek leaves the intent in the queue for the getNextStartedActivity call below.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Lays the list out on a 1080 x 4000 screen, so its rows are children. */
    protected static RecyclerView layOut(RecyclerView list) {
        // measure(0, 0) passes an UNSPECIFIED spec. The layout then places as many rows as fit in
        // 4000 px.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Waits until the list holds `count` rows and lays them out. */
    protected static RecyclerView waitForRows(Activity screen, int id, int count) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return layOut(list);
    }

    /** Taps the row at `position` by touch events, as a finger does. */
    protected static void tap(RecyclerView list, int position) {
        // findViewByPosition is null for a row that is not laid out, so the list is laid out
        // first.
        tap(list, layOut(list).getLayoutManager().findViewByPosition(position));
    }

    protected static void tap(RecyclerView list, View row) {
        // The tap lands at the row's centre in list coordinates. For example, left 0 and width
        // 1080 give x = 540.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point, well under the long-press timeout, so
        // they read as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The newest record of `kind` the backend holds. */
    protected JSONObject last(String kind) throws Exception {
        synchronized (backend.data) {
            JSONArray all = backend.data.getJSONArray(kind);
            // An empty array fails here, because index -1 does not exist.
            return all.getJSONObject(all.length() - 1);
        }
    }

    /** A copy of reseller1's record at the backend. */
    protected JSONObject reseller() throws Exception {
        synchronized (backend.data) {
            // Users[1] is reseller1. The record is copied through toString so that edits to the
            // result never reach the backend's data.
            return new JSONObject(backend.data.getJSONArray("users").getJSONObject(1).toString());
        }
    }

    protected double balance() throws Exception {
        return reseller().getDouble("balance");
    }

    /** POSTs as the app does (session key, device, KEY_DATA = the encrypted map) and checks the answer is success 1. */
    protected JSONObject post(String session, String path, String... pairs) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        // Pairs are read as key then value, and an odd count fails on the last key. LinkedHashMap
        // keeps the given order in map.toString(), e.g. "{a=1, b=2}".
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        HttpURLConnection http = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        // setDoOutput makes the connection send a body, so the request goes as a POST.
        http.setDoOutput(true);
        http.getOutputStream().write(("KEY_USERKEY=" + session + "&KEY_DEVICE=test-device-1&KEY_DATA="
                + CryptoHelper.encode(new CryptoHelper().encrypt(map.toString()))).getBytes("UTF-8"));
        // The "\A" delimiter reads the whole answer as a single token.
        String answer = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The answer body is encrypted and must be decrypted before it can be parsed.
        JSONObject json = new JSONObject(new String(new CryptoHelper().decrypt(answer), "UTF-8"));
        // The whole answer is the message, so a failure shows the backend's error.
        assertEquals(json.toString(), 1, json.getInt("success"));
        return json;
    }
}
