package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in for each test and drives the real screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
        prefs().edit().putString("KEY_url", backend.url()).commit();
        useDevice("test-device-1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("MyPref", 0);
    }

    protected static void useDevice(String deviceId) {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Idles the main looper until the condition holds (Volley answers on its own threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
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
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.input_name, name);
        type(main, R.id.input_password, password);
        main.findViewById(R.id.btn_login).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin)).setText(pin);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the location settings screen, where location is off
        }
        ShadowToast.reset();
        Button yes = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || main.isFinishing()
                || ShadowToast.getLatestToast() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs in and opens the dashboard; answers the session key. */
    protected static String loginKey(String name, String password, String pin) throws Exception {
        return login(name, password, pin).getStringExtra("KEY_userKey");
    }
}
