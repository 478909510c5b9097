package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's other jobs: eCard services and status, contact details, registration, distributors. */
public class BeforeLoginTest extends AppTestBase {

    @Test
    public void eCardTabListsTheServicesAndDownloadsTheirIcons() throws Exception {
        // The icon download reaches the backend only at the app_domain address.
        useAppDomainBackend();
        // StatFs on external storage gets a size and free space, since the icon is written there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        MainActivity main = launch();
        RecyclerView grid = waitForRows(main, R.id.recycler_view_epin, 3);
        assertEquals("GP eCard", text(grid.getChildAt(0), R.id.epin_name));
        assertEquals("Banglalink eCard", text(grid.getChildAt(2), R.id.epin_name));
        assertEquals(View.GONE, main.findViewById(R.id.tv_no_card).getVisibility());
        File icon = new File(Environment.getExternalStorageDirectory(), "Android/data/" + main.getPackageName() + "/images/robiecard.png");
        // The test waits until the icon file has been written with content.
        waitFor(() -> icon.length() > 0);
    }

    @Test
    public void eCardServiceWithAShortNameShowsItsLettersTile() throws Exception {
        synchronized (backend.data) {
            // A title this short gives the tile letters in place of an image.
            backend.data.getJSONArray("ecard_services").getJSONObject(0).put("title", "GP");
        }
        MainActivity main = launch();
        RecyclerView grid = waitForRows(main, R.id.recycler_view_epin, 3);
        assertEquals("GP", text(grid.getChildAt(0), R.id.epin_name));
        ImageView icon = (ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);   // the tile takes the service's id
        assertTrue(icon.getDrawable() instanceof TextDrawable);
    }

    @Test
    public void eCardPinIsRedeemedIntoARechargeOfTheNumber() throws Exception {
        EPinActivity epin = openECard("Robi eCard");
        submitECard(epin, "502345678901", "01812345670");
        // The Robi seed card is worth 50.
        assertEquals("Robi eCard accepted: 50 will be sent to 01812345670.", ShadowToast.getTextOfLatestToast());
        assertEquals(FakeActivity.class.getName(), shadowOf(epin).getNextStartedActivity().getComponent().getClassName());
        synchronized (backend.data) {
            // ecards[2] is the Robi card just redeemed. Its request_id links it to the recharge
            // request made for the number.
            JSONObject card = backend.data.getJSONArray("ecards").getJSONObject(2);
            assertEquals(1, card.getInt("status"));
            JSONObject request = last("requests");
            assertEquals(card.getInt("request_id"), request.getInt("id"));
            assertEquals("01812345670", request.getString("number"));
            assertEquals(50, request.getInt("amount"));
        }
    }

    @Test
    public void usedOrUnknownECardPinShowsTheBackendsError() throws Exception {
        EPinActivity epin = openECard("GP eCard");
        // The first PIN is already used, the second is unknown, and each submit resets toasts
        // first.
        submitECard(epin, "509999000001", "01712345670");
        assertEquals("This eCard PIN is already used.", ShadowToast.getTextOfLatestToast());
        submitECard(epin, "501234567899", "01712345670");
        assertEquals("Invalid eCard PIN.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(epin).getNextStartedActivity());
    }

    @Test
    public void eCardStatusShowsTheRequestThePinMade() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.check_epin_status).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((TextView) ask.findViewById(R.id.et_epin)).setText("509999000001");
        ask.findViewById(R.id.btn_check_epin).performClick();
        // The test waits until the newest dialog is the status dialog, not the ask or progress
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_number) != null);
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals("01798765432", text(status, R.id.tv_number));
        assertEquals("50", text(status, R.id.tv_amount));
        assertEquals("Complete", text(status, R.id.tv_status));
        assertEquals("EC00000007", text(status, R.id.tv_tid));
    }

    @Test
    public void contactTabShowsTheBrandAndOneRowPerAddressPart() throws Exception {
        MainActivity main = launch();
        assertEquals("Desh Express", text(main, R.id.tv_contact_brand_name));
        RecyclerView rows = waitForRows(main, R.id.recycler_view_contacts, 5);
        assertEquals("Motijheel C/A, Dhaka-1000", text(rows.getChildAt(0), R.id.tv_contact_number));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.image_layout).getVisibility());
        // The number is shown with a leading space.
        assertEquals(" 01700000001", text(rows.getChildAt(2), R.id.tv_contact_number));
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.image_layout).getVisibility());
        assertEquals(R.drawable.imo, shadowOf(((android.widget.ImageView) rows.getChildAt(3).findViewById(R.id.image_contact))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contactRowsScrolledIntoViewKeepTheirOwnLook() throws Exception {
        MainActivity main = launch();
        RecyclerView rows = waitForRows(main, R.id.recycler_view_contacts, 5);
        int height = rows.getChildAt(0).getHeight();
        // The list is exactly 1080 wide and one row high, so scrolling rebinds views that have
        // left to new positions.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, height);                 // one row at a time: rows that left are bound again to new ones
        // Five steps of one row height each pass over all five rows.
        for (int step = 0; step < 5; step++, rows.scrollBy(0, height)) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                int position = rows.getChildAdapterPosition(rows.getChildAt(i));   // 2 WhatsApp, 3 IMO
                // A view reused for a row without an app icon must hide the icon layout again.
                assertEquals("row " + position, position == 2 || position == 3 ? View.VISIBLE : View.GONE,
                        rows.getChildAt(i).findViewById(R.id.image_layout).getVisibility());
            }
        }
    }

    @Test
    public void registrationRecordsANewAccountWaitingForApproval() throws Exception {
        RegisterActivity register = openFromLogin("New reseller? Register", RegisterActivity.class);
        assertEquals("Bangladesh", text(register, R.id.tv_country));
        assertEquals("+880", text(register, R.id.tv_dail_code));
        fillRegistration(register, "Rafiq Ahmed");
        register.findViewById(R.id.btn_submit).performClick();
        // Other toasts may come first, so the test waits for the registration's own toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Registration"));
        assertEquals("Registration received. We will call you on +8801755500011 to open your account.", ShadowToast.getTextOfLatestToast());
        // The screen may start more than one activity, and the last one is the one checked.
        assertEquals(FakeActivity.class.getName(), lastStarted(register).getComponent().getClassName());
        synchronized (backend.data) {
            JSONObject r = backend.data.getJSONArray("registrations").getJSONObject(0);
            assertEquals("Rafiq Ahmed", r.getString("fullname"));
            assertEquals("rafiq@example.com", r.getString("email"));
            assertEquals(0, r.getInt("status"));
        }
    }

    @Test
    public void registrationWithAnEmptyNameStopsAtTheScreensCheck() throws Exception {
        RegisterActivity register = openFromLogin("New reseller? Register", RegisterActivity.class);
        // A name of only spaces counts as empty.
        fillRegistration(register, "  ");
        register.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Full Name", String.valueOf(((TextView) register.findViewById(R.id.et_full_name)).getError()));
        // No ProgressDialog shown means no request went out.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("no request sent", shown instanceof android.app.ProgressDialog);
        }
    }

    @Test
    public void findADistributorListsTheDistributorsOfTheChosenCity() throws Exception {
        useAppDomainBackend();
        FindDistributorsActivity_Before_Login find = openFromLogin("Find a distributor", FindDistributorsActivity_Before_Login.class);
        Spinner cities = (Spinner) find.findViewById(R.id.spinner_city);
        waitFor(() -> cities.getAdapter() != null);
        // The city list from the backend fills five spinner entries.
        assertEquals(5, cities.getAdapter().getCount());
        cities.setSelection(1);
        clickText(find, "Search");
        RecyclerView rows = waitForRows(find, R.id.recycler_view_distributor, 1);
        assertEquals("Port City Recharge", text(rows.getChildAt(0), R.id.tv_name));
        assertEquals("01811000300", text(rows.getChildAt(0), R.id.tv_mobile));
    }

    @Test
    public void findADistributorWithNoCityListLeavesTheSearchUndone() throws Exception {
        useAppDomainBackend();
        synchronized (backend.data) {
            backend.data.put("cities", new JSONArray());
        }
        FindDistributorsActivity_Before_Login find = openFromLogin("Find a distributor", FindDistributorsActivity_Before_Login.class);
        waitFor(() -> "No city found.".equals(ShadowToast.getTextOfLatestToast()));
        clickText(find, "Search");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((RecyclerView) find.findViewById(R.id.recycler_view_distributor)).getAdapter().getItemCount());
    }

    // ---- helpers ----

    /** Screens that build their address from R.string.app_domain reach the backend only at that address. */
    private void useAppDomainBackend() throws Exception {
        // The app_domain address points at port 8077, so the backend restarts there. A port still
        // held is retried every 500 ms for up to 60 s.
        backend.stop();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                backend = Backend.start(8077);
                break;
            } catch (BindException e) {
                assertTrue("port 8077 stays busy", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
        // The address has changed, so the stored one is replaced.
        prefs().edit().putString("KEY_url", backend.url()).commit();
    }

    /** Runs the launcher and answers the login screen it opens. */
    private static MainActivity launch() {
        // The launcher starts MainActivity, which is built with that intent so it gets what the
        // launcher passes.
        FakeActivity start = Robolectric.buildActivity(FakeActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static <T extends Activity> T openFromLogin(String link, Class<T> screen) {
        // Android creates the manifest's providers at start (RegisterActivity's Picasso needs its own); Robolectric on demand
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        MainActivity main = launch();
        clickText(main, link);
        return start(main, screen);
    }

    private static EPinActivity openECard(String name) throws Exception {
        MainActivity main = launch();
        RecyclerView grid = waitForRows(main, R.id.recycler_view_epin, 3);
        // The tile stays null if no name matches, and the tap then fails. If names repeat, the
        // last match wins.
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.epin_name).equals(name)) tile = grid.getChildAt(i);
        }
        tap(grid, tile);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The chosen service's name travels in the intent.
        assertEquals(name, next.getStringExtra("strServiceName"));
        EPinActivity epin = Robolectric.buildActivity(EPinActivity.class, next).setup().get();
        assertEquals("eCard request for " + name, text(epin, R.id.epin_name));
        return epin;
    }

    private static void submitECard(EPinActivity epin, String pin, String number) throws Exception {
        type(epin, R.id.et_epin, pin);
        type(epin, R.id.et_number, number);
        ShadowToast.reset();
        epin.findViewById(R.id.btn_epin_submit).performClick();
        // Any toast counts, because the reset above leaves only the toast from this submit.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static Intent lastStarted(Activity activity) {
        Intent last = null;
        // This drains the queue and answers null when nothing was started.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    private static void fillRegistration(RegisterActivity register, String name) {
        type(register, R.id.et_email, "rafiq@example.com");
        type(register, R.id.et_phone, "1755500011");
        type(register, R.id.et_full_name, name);
    }

    private static void clickText(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches the label is clicked. With no match, get(0) fails.
        found.get(0).performClick();
    }
}
