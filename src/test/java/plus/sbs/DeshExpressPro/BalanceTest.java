package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Add balance, balance card, payment request and distributor search, each from the dashboard to the backend. */
public class BalanceTest extends AppTestBase {
    // seed balance cards: distributor1's unused 500, and a used one
    private static final String FREE_CARD = "739155201846", USED_CARD = "953377423068";

    @Test
    public void addBalanceWithACardPinRaisesTheBalanceAndUsesTheCard() throws Exception {
        AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        type(screen, R.id.input_card_pin, FREE_CARD);
        screen.findViewById(R.id.btn_balance_add).performClick();
        waitForStart(screen);
        assertEquals("500.00 added to your balance. New balance 5500.00.", ShadowToast.getTextOfLatestToast());
        assertEquals(5500, balance(), 0.001);
        synchronized (backend.data) {
            assertEquals(2, backend.data.getJSONArray("balance_cards").getJSONObject(0).getInt("used_by"));
        }
    }

    @Test
    public void usedCardPinShowsTheBackendsErrorAndKeepsTheBalance() throws Exception {
        final AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        type(screen, R.id.input_card_pin, USED_CARD);
        ShadowToast.reset();
        screen.findViewById(R.id.btn_balance_add).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This card is already used.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(5000, balance(), 0.001);
    }

    @Test
    public void emptyCardPinStopsAtTheScreensCheck() throws Exception {
        AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_balance_add).performClick();
        assertEquals("Enter Card PIN",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.input_layout_balance_amount)).getError()));
        assertEquals(before, ShadowDialog.getLatestDialog());   // no progress dialog: nothing was sent
    }

    @Test
    public void balanceCardIsIssuedFromTheBalanceAndItsNumberOfferedNextTime() throws Exception {
        BalanceCardActivity screen = openMenuTile("Balance Card", BalanceCardActivity.class);
        type(screen, R.id.input_balance_number, "01712345678");
        type(screen, R.id.input_balance_amount, "300");
        screen.findViewById(R.id.btn_balance_buy).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("01712345678", ((TextView) confirm.findViewById(R.id.text_number)).getText().toString());
        ((EditText) confirm.findViewById(R.id.et_pin_code)).setText("1234");
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitForStart(screen);
        JSONObject card = last("balance_cards");
        assertEquals("01712345678", card.getString("number"));
        assertEquals(300, card.getInt("amount"));
        assertEquals(2, card.getInt("user_id"));
        assertEquals(5000 - 300, balance(), 0.001);

        BalanceCardActivity again = Robolectric.buildActivity(BalanceCardActivity.class, screen.getIntent()).setup().get();
        AutoCompleteTextView number = (AutoCompleteTextView) again.findViewById(R.id.input_balance_number);
        assertEquals("01712345678", number.getAdapter().getItem(0));
    }

    @Test
    public void paymentRequestToACompanyAccountIsRecorded() throws Exception {
        SecondActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_payment_request);
        final AccountInfoActivity accounts = start(dashboard, AccountInfoActivity.class);
        final RecyclerView list = (RecyclerView) accounts.findViewById(R.id.recycler_view_acc);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        tap(list, 1);
        PaymentReqActivity screen = start(accounts, PaymentReqActivity.class);
        assertEquals("Islami Bank Bangladesh Ltd", ((TextView) screen.findViewById(R.id.tv_bank_name)).getText().toString());
        type(screen, R.id.et_amount, "2500");
        type(screen, R.id.et_details, "Cash deposit slip 5521");
        screen.findViewById(R.id.btn_submit).performClick();
        waitForStart(screen);
        JSONObject payment = last("bank_payments");
        assertEquals(2, payment.getInt("account_id"));
        assertEquals(2500, payment.getInt("amount"));
        assertEquals("Cash deposit slip 5521", payment.getString("details"));
        assertEquals(0, payment.getInt("status"));
    }

    @Test
    public void distributorsOfTheChosenCityAreListed() throws Exception {
        final FindDistributorsActivity_Afer_Login screen = openMenuTile("Find Distributor", FindDistributorsActivity_Afer_Login.class);
        final Spinner cities = (Spinner) screen.findViewById(R.id.spinner_city);
        waitFor(() -> cities.getAdapter() != null);
        cities.setSelection(1);                          // Chattogram
        ((ViewGroup) cities.getParent()).getChildAt(1).performClick();   // Search
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_distributor);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Port City Recharge", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void addBalanceScreenOpensTheDistributorSearch() throws Exception {
        AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        screen.findViewById(R.id.btn_find_distributor).performClick();
        start(screen, FindDistributorsActivity_Afer_Login.class);
    }

    // ---- helpers ----

    private SecondActivity dashboard() throws Exception {
        return Robolectric.buildActivity(SecondActivity.class, login("reseller1", "pass1234", "1234")).setup().get();
    }

    /** Logs in as reseller1, taps the dashboard menu tile titled `title` and starts the screen it opens. */
    private <T extends Activity> T openMenuTile(String title, Class<T> screen) throws Exception {
        SecondActivity dashboard = dashboard();
        GridView menu = (GridView) dashboard.findViewById(R.id.gridView_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((TextValue) menu.getItemAtPosition(i)).getValue().equals(title)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        return start(dashboard, screen);
    }

    private static <T extends Activity> T start(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void tap(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits until the screen went back to the dashboard (its answer was success 1). */
    private static void waitForStart(final Activity screen) throws Exception {
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SecondActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private JSONObject last(String kind) throws Exception {
        synchronized (backend.data) {
            JSONArray all = backend.data.getJSONArray(kind);
            return all.getJSONObject(all.length() - 1);
        }
    }

    private double balance() throws Exception {
        synchronized (backend.data) {
            return backend.data.getJSONArray("users").getJSONObject(1).getDouble("balance");
        }
    }
}
