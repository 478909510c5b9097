package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void loginReachesTheDashboardWithTheUsersServices() throws Exception {
        Intent next = login("reseller1", "pass1234", "1234");
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());

        SecondActivity dashboard = Robolectric.buildActivity(SecondActivity.class, next).setup().get();
        RecyclerView tiles = layOut((RecyclerView) dashboard.findViewById(R.id.recycler_view_services));
        assertEquals(10, tiles.getAdapter().getItemCount());
        assertEquals("SMS", text(tiles.getChildAt(0), R.id.title));

        // the menu grid hands a row it drew before back for another tile
        GridView menu = (GridView) dashboard.findViewById(R.id.gridView_menu);
        View first = menu.getAdapter().getView(0, null, menu);
        menu.getAdapter().getView(1, null, menu);
        assertEquals("Find Distributor", text(menu.getAdapter().getView(2, first, menu), R.id.text1));
    }

    /** Logs in on this login screen as AppTestBase.login does; answers the intent it started next. */
    private static Intent loginOn(MainActivity main, String password) throws Exception {
        type(main, R.id.input_name, "reseller1");
        type(main, R.id.input_password, password);
        main.findViewById(R.id.btn_login).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pin)).setText("1234");
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the location settings screen, where location is off
        }
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void wrongPasswordShowsTheBackendsErrorAndStaysOnLoginWithThePasswordHidden() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(loginOn(main, "wrong-password"));
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("KEY_userName", null));
        assertTrue(((EditText) main.findViewById(R.id.input_password)).getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void pinDialogRefusesAnEmptyPin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.input_name, "reseller1");
        type(main, R.id.input_password, "pass1234");
        main.findViewById(R.id.btn_login).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter you pin", String.valueOf(((android.support.design.widget.TextInputLayout)
                dialog.findViewById(R.id.input_layout_pin)).getError()));
    }

    @Test
    public void blockedDeviceIsAnswered3AndReturnsToTheStart() throws Exception {
        useDevice("blocked-device-001");
        Intent next = login("reseller1", "pass1234", "1234");
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(" Ops! Your IP was blocked! ", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("KEY_userName"));
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static <T extends Activity> ActivityController<T> open(SecondActivity dashboard, int item, Class<T> screen) {
        shadowOf(dashboard).clickMenuItem(item);
        return open(dashboard, screen);
    }

    @Test
    public void closedScreensLeaveNoRequestThreadsBehind() throws Exception {
        // counted with the login screen up, as its e-PIN tab asks for its cards at once
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        long before = volleyThreads();
        loginOn(main.get(), "wrong-password");
        Intent next = loginOn(main.get(), "pass1234");
        main.destroy();
        SecondActivity dashboard = Robolectric.buildActivity(SecondActivity.class, next).setup().get();

        final ActivityController<ProfileActivity> profile = open(dashboard, R.id.action_profile, ProfileActivity.class);
        waitFor(() -> text(profile.get(), R.id.input_full_name).length() > 0);
        profile.destroy();

        ActivityController<PasswordActivity> password = open(dashboard, R.id.action_password, PasswordActivity.class);
        for (int i = 0; i < 2; i++) {
            type(password.get(), R.id.input_old_pass, "notmypass");
            type(password.get(), R.id.input_new_pass, "newpass99");
            type(password.get(), R.id.input_con_pass, "newpass99");
            ShadowToast.reset();
            password.get().findViewById(R.id.btn_changePass).performClick();
            waitFor(() -> ShadowToast.showedToast("Old password is wrong."));
        }
        password.destroy();

        ActivityController<PinActivity> pin = open(dashboard, R.id.action_pin, PinActivity.class);
        type(pin.get(), R.id.input_old_pin, "9999");
        type(pin.get(), R.id.input_new_pin, "98765");
        type(pin.get(), R.id.input_con_pin, "98765");
        pin.get().findViewById(R.id.btn_submitChangePin).performClick();
        waitFor(() -> ShadowToast.showedToast("Old PIN is wrong."));
        pin.destroy();

        ActivityController<AccessLogsActivity> logs = open(dashboard, R.id.action_access_logs, AccessLogsActivity.class);
        final RecyclerView logRows = (RecyclerView) logs.get().findViewById(R.id.recycler_view_logs);
        waitFor(() -> logRows.getAdapter().getItemCount() > 0);
        logs.destroy();

        ActivityController<AccountInfoActivity> accounts = open(dashboard, R.id.action_payment_request, AccountInfoActivity.class);
        final RecyclerView accountRows = (RecyclerView) accounts.get().findViewById(R.id.recycler_view_acc);
        waitFor(() -> accountRows.getAdapter().getItemCount() > 0);
        accounts.destroy();

        ActivityController<ComplainActivity> complains = open(dashboard, R.id.action_complains, ComplainActivity.class);
        final RecyclerView complainRows = (RecyclerView) complains.get().findViewById(R.id.recycler_view_complain);
        waitFor(() -> complainRows.getAdapter().getItemCount() >= 2);
        layOut(complainRows).getChildAt(1).performClick();
        ActivityController<ChatActivity> chat = open(complains.get(), ChatActivity.class);
        type(chat.get(), R.id.messageEdit, "One more question.");
        chat.get().findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> ShadowToast.showedToast("This complaint is closed."));
        chat.destroy();
        complains.get().findViewById(R.id.btn_add_complain).performClick();
        final ActivityController<ComplainNewActivity> form = open(complains.get(), ComplainNewActivity.class);
        type(form.get(), R.id.input_subject, "Late recharge");
        type(form.get(), R.id.input_complain, "My recharge is late.");
        form.get().findViewById(R.id.btn_sendCoplain).performClick();
        waitFor(() -> shadowOf(form.get()).peekNextStartedActivity() != null);
        form.destroy();
        complains.destroy();

        // a phone creates Picasso's provider at start; Robolectric on first use
        context().getContentResolver().acquireContentProviderClient("plus.sbs.DeshExpressPro.com.squareup.picasso").close();
        ActivityController<OffersViewActivity> offers = open(dashboard, R.id.action_offers, OffersViewActivity.class);
        waitForRows(offers.get(), R.id.recycler_view_offers, 5);
        offers.destroy();

        waitFor(() -> volleyThreads() <= before);
    }
}
