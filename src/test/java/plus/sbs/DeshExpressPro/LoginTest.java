package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    @Test
    public void loginReachesTheDashboardWithTheUsersServices() throws Exception {
        // `login` answers the intent the login screen starts next.
        Intent next = login("reseller1", "pass1234", "1234");
        assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());

        SecondActivity dashboard = Robolectric.buildActivity(SecondActivity.class, next).setup().get();
        RecyclerView tiles = layOut((RecyclerView) dashboard.findViewById(R.id.recycler_view_services));
        // reseller1 has 10 services, one tile each, with SMS first.
        assertEquals(10, tiles.getAdapter().getItemCount());
        assertEquals("SMS", text(tiles.getChildAt(0), R.id.title));

        // the menu grid hands a row it drew before back for another tile
        GridView menu = (GridView) dashboard.findViewById(R.id.gridView_menu);
        // Row 0's view is passed back as the recycled view for position 2. It must show position
        // 2's label, not keep row 0's.
        View first = menu.getAdapter().getView(0, null, menu);
        menu.getAdapter().getView(1, null, menu);
        assertEquals("Find Distributor", text(menu.getAdapter().getView(2, first, menu), R.id.text1));
    }

    @Test
    public void wrongPasswordShowsTheBackendsErrorAndStaysOnLoginWithThePasswordHidden() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null means no next screen was started.
        assertNull(login(main, "reseller1", "wrong-password", "1234"));
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // A failed login stores no user name.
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
        // With the PIN left empty, the positive button must keep the dialog open and show the
        // error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter you pin", String.valueOf(((android.support.design.widget.TextInputLayout)
                dialog.findViewById(R.id.input_layout_pin)).getError()));
    }

    @Test
    public void blockedDeviceIsAnswered3AndReturnsToTheStart() throws Exception {
        // The backend blocks this device id. Login then goes to FakeActivity instead of the
        // dashboard and stores nothing.
        useDevice("blocked-device-001");
        Intent next = login("reseller1", "pass1234", "1234");
        assertEquals(FakeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(" Ops! Your IP was blocked! ", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("KEY_userName"));
    }
}
