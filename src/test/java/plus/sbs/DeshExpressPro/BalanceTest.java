package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        waitForStart(screen, SecondActivity.class);
        // Reseller1 starts at 5000 and the free card is worth 500, so 5000 + 500 = 5500.
        assertEquals("500.00 added to your balance. New balance 5500.00.", ShadowToast.getTextOfLatestToast());
        assertEquals(5500, balance(), 0.001);
        synchronized (backend.data) {
            // The first seed card is FREE_CARD. 2 is reseller1's user id, the same id as the
            // user_id checked below.
            assertEquals(2, backend.data.getJSONArray("balance_cards").getJSONObject(0).getInt("used_by"));
        }
    }

    @Test
    public void usedCardPinShowsTheBackendsErrorAndKeepsTheBalance() throws Exception {
        final AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        type(screen, R.id.input_card_pin, USED_CARD);
        // The reset ensures showedToast can match only this request's toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_balance_add).performClick();
        waitFor(() -> ShadowToast.showedToast("This card is already used."));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The balance stays at the seed's 5000.
        assertEquals(5000, balance(), 0.001);
    }

    @Test
    public void emptyCardPinStopsAtTheScreensCheck() throws Exception {
        AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        // If the latest dialog is still this one after the click, no progress dialog opened.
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
        // The purchase goes out only after the PIN is entered in this confirm dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("01712345678", text(confirm, R.id.text_number));
        ((EditText) confirm.findViewById(R.id.et_pin_code)).setText("1234");
        confirm.findViewById(R.id.btn_confirm).performClick();
        waitForStart(screen, SecondActivity.class);
        JSONObject card = last("balance_cards");
        assertEquals("01712345678", card.getString("number"));
        assertEquals(300, card.getInt("amount"));
        assertEquals(2, card.getInt("user_id"));
        // The card's 300 comes out of the balance: 5000 - 300 = 4700.
        assertEquals(5000 - 300, balance(), 0.001);

        // A new screen built with the same intent offers the number just used as its first
        // suggestion.
        BalanceCardActivity again = Robolectric.buildActivity(BalanceCardActivity.class, screen.getIntent()).setup().get();
        AutoCompleteTextView number = (AutoCompleteTextView) again.findViewById(R.id.input_balance_number);
        assertEquals("01712345678", number.getAdapter().getItem(0));
    }

    @Test
    public void paymentRequestToACompanyAccountIsRecorded() throws Exception {
        final AccountInfoActivity accounts = openFromMenu(R.id.action_payment_request, AccountInfoActivity.class);
        final RecyclerView list = (RecyclerView) accounts.findViewById(R.id.recycler_view_acc);
        // The backend lists three company accounts. Position 1, the second one, is recorded as
        // account_id 2.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        tap(list, 1);
        PaymentReqActivity screen = start(accounts, PaymentReqActivity.class);
        assertEquals("Islami Bank Bangladesh Ltd", text(screen, R.id.tv_bank_name));
        type(screen, R.id.et_amount, "2500");
        type(screen, R.id.et_details, "Cash deposit slip 5521");
        screen.findViewById(R.id.btn_submit).performClick();
        waitForStart(screen, SecondActivity.class);
        JSONObject payment = last("bank_payments");
        assertEquals(2, payment.getInt("account_id"));
        assertEquals(2500, payment.getInt("amount"));
        assertEquals("Cash deposit slip 5521", payment.getString("details"));
        // A new payment request is recorded with status 0.
        assertEquals(0, payment.getInt("status"));
    }

    @Test
    public void distributorsOfTheChosenCityAreListedAndANoMatchSearchEmptiesTheList() throws Exception {
        final FindDistributorsActivity_Afer_Login screen = openMenuTile("Find Distributor", FindDistributorsActivity_Afer_Login.class);
        final Spinner cities = (Spinner) screen.findViewById(R.id.spinner_city);
        waitFor(() -> cities.getAdapter() != null);
        cities.setSelection(1);                          // Chattogram
        ((ViewGroup) cities.getParent()).getChildAt(1).performClick();   // Search
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_distributor);
        waitFor(() -> list.getChildCount() > 0);         // the next frame shows the rows
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Port City Recharge", text(list.getChildAt(0), R.id.tv_name));

        cities.setSelection(3);                          // Rajshahi: no distributor there
        ((ViewGroup) cities.getParent()).getChildAt(1).performClick();
        waitFor(() -> "No distributor found in Rajshahi.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // its frames
        // The old row must be gone from the view, not only from the adapter's count.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void distributorSearchWithNoCityListLeavesTheSearchUndone() throws Exception {
        synchronized (backend.data) {
            // An empty city list leaves the spinner with nothing to search.
            backend.data.put("cities", new JSONArray());
        }
        final FindDistributorsActivity_Afer_Login screen = openMenuTile("Find Distributor", FindDistributorsActivity_Afer_Login.class);
        waitFor(() -> "No city found.".equals(ShadowToast.getTextOfLatestToast()));
        ((ViewGroup) screen.findViewById(R.id.spinner_city).getParent()).getChildAt(1).performClick();   // Search
        // The latest dialog is the one from loading cities, now closed. A search request would
        // have shown a new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void addBalanceScreenOpensTheDistributorSearch() throws Exception {
        AddBalanceActivity screen = openMenuTile("Add Balance", AddBalanceActivity.class);
        screen.findViewById(R.id.btn_find_distributor).performClick();
        start(screen, FindDistributorsActivity_Afer_Login.class);
    }

    // ---- helpers ----

    /** Logs in as reseller1, taps the dashboard menu tile titled `title` and starts the screen it opens. */
    private <T extends Activity> T openMenuTile(String title, Class<T> screen) throws Exception {
        SecondActivity dashboard = dashboard();
        GridView menu = (GridView) dashboard.findViewById(R.id.gridView_menu);
        // Every tile with the title is clicked. If none matches, nothing starts and start() fails.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((TextValue) menu.getItemAtPosition(i)).getValue().equals(title)) {
                // The tile's position serves as both the position and the id.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        return start(dashboard, screen);
    }
}
