package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Profile, password, PIN and access logs, each opened from the dashboard's options menu. */
public class AccountTest extends AppTestBase {

    /**
     * Types the new password into both the new and confirm fields so the screen's match check
     * passes. Toasts are reset just before the click, so any toast read afterwards comes from this
     * change.
     */
    private static void changePassword(PasswordActivity screen, String old, String fresh) {
        type(screen, R.id.input_old_pass, old);
        type(screen, R.id.input_new_pass, fresh);
        type(screen, R.id.input_con_pass, fresh);
        ShadowToast.reset();
        screen.findViewById(R.id.btn_changePass).performClick();
    }

    @Test
    public void profileShowsTheDetailsAndSavesTheEdit() throws Exception {
        final ProfileActivity screen = openFromMenu(R.id.action_profile, ProfileActivity.class);
        final EditText name = (EditText) screen.findViewById(R.id.input_full_name);
        // The fields fill only when the profile answer arrives, not when the screen is set up.
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Rahim Telecom", name.getText().toString());
        assertEquals("rahim@deshexpress.test", ((EditText) screen.findViewById(R.id.input_email)).getText().toString());

        name.setText("Rahim Telecom Ltd");
        screen.findViewById(R.id.btn_submitUpdtaeProfile).performClick();
        // Saving asks for the password in a dialog, and the update is sent only from its positive
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pass)).setText("pass1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForStart(screen, SecondActivity.class);
        assertEquals("Profile updated successfully.", ShadowToast.getTextOfLatestToast());
        // This reads the backend's record, so it checks what was stored rather than what the
        // screen shows.
        assertEquals("Rahim Telecom Ltd", reseller().getString("fullname"));
    }

    @Test
    public void passwordChangeLogsOutAndTheNewPasswordLogsIn() throws Exception {
        PasswordActivity screen = openFromMenu(R.id.action_password, PasswordActivity.class);
        changePassword(screen, "pass1234", "newpass99");

        waitForStart(screen, FakeActivity.class);
        assertEquals("Password changed successfully. Please log in again.", ShadowToast.getTextOfLatestToast());
        // After the change only the backend address is left in the preferences. Any session value
        // still kept would make the count larger than 1.
        assertEquals(backend.url(), prefs().getString("KEY_url", null));
        assertEquals(1, prefs().getAll().size());
        // A null result means the login screen started nothing, so the old password was refused.
        assertNull(login("reseller1", "pass1234", "1234"));
        assertEquals(SecondActivity.class.getName(), login("reseller1", "newpass99", "1234").getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordShowsTheBackendsErrorAndTheOldOneStillLogsIn() throws Exception {
        final PasswordActivity screen = openFromMenu(R.id.action_password, PasswordActivity.class);
        changePassword(screen, "notmypass", "newpass99");

        waitFor(() -> ShadowToast.showedToast("Old password is wrong."));
        // On the error the screen stays put and starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(SecondActivity.class.getName(), login("reseller1", "pass1234", "1234").getComponent().getClassName());
    }

    /** Opens the PIN screen and waits until /options has given the minimum length. */
    private static PinActivity openPin() throws Exception {
        PinActivity screen = openFromMenu(R.id.action_pin, PinActivity.class);
        // The progress dialog is taken at once, while it is still the latest. Waiting for it to
        // close means the minimum length has arrived before any PIN is typed.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return screen;
    }

    private static void typePins(PinActivity screen, String old, String fresh) {
        type(screen, R.id.input_old_pin, old);
        type(screen, R.id.input_new_pin, fresh);
        type(screen, R.id.input_con_pin, fresh);
        screen.findViewById(R.id.btn_submitChangePin).performClick();
    }

    @Test
    public void pinChangeReturnsToTheStartAndTheNewPinLogsIn() throws Exception {
        PinActivity screen = openPin();
        typePins(screen, "1234", "98765");

        waitForStart(screen, FakeActivity.class);
        assertEquals("PIN changed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("98765", reseller().getString("pin"));
        assertEquals(SecondActivity.class.getName(), login("reseller1", "pass1234", "98765").getComponent().getClassName());
    }

    @Test
    public void pinShorterThanTheOptionStopsAtTheScreensCheck() throws Exception {
        // This takes the same lock every other read and write of backend.data takes.
        synchronized (backend.data) {
            // With a minimum of 6, the five-digit "98765" is too short.
            backend.data.getJSONObject("settings").put("pin_len", 6);
        }
        PinActivity screen = openPin();
        typePins(screen, "1234", "98765");

        assertEquals("PIN not less then 6 character.",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.input_layout_new_pin)).getError()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The stored PIN is unchanged, so nothing reached the backend.
        assertEquals("1234", reseller().getString("pin"));
    }

    @Test
    public void accessLogsListTheLoginsAndARowOpensItsDialog() throws Exception {
        AccessLogsActivity screen = openFromMenu(R.id.action_access_logs, AccessLogsActivity.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_logs);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The seed data holds four access log rows.
        assertEquals(4, list.getAdapter().getItemCount());
        // Without a layout the list has no child views, and getChildAt(0) would be null.
        layOut(list);

        assertEquals("Login", text(list.getChildAt(0), R.id.tv_event));
        assertEquals("Logged in from device test-device-1", text(list.getChildAt(0), R.id.tv_logs_activity));
        assertEquals("Login Failed", text(list.getChildAt(2), R.id.tv_event));

        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", text(dialog, R.id.tv_ip_address));
        assertEquals("Logged in from device test-device-1", text(dialog, R.id.tv_activity));
        dialog.findViewById(R.id.btn_logs_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
