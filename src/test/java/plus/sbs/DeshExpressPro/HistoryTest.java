package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.Iterator;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each history, opened from the dashboard, shows what the backend recorded; the recharge row actions act on it. */
public class HistoryTest extends AppTestBase {

    @Test
    public void rechargeHistoryFromTheDashboardTileShowsANewRequest() throws Exception {
        SecondActivity dashboard = dashboard();
        recharge(dashboard, "01711999888", "20");
        ((GridView) dashboard.findViewById(R.id.gridView_menu)).performItemClick(null, 0, 0);
        String row = row(start(dashboard, HistoryFlexiActivity.class), R.id.recycler_view_flexi_history, 0);
        assertTrue(row, row.contains("01711999888") && row.contains("PENDING"));
    }

    @Test
    public void cancelOnAPendingRechargeRefundsItAndTheRowShowsCancel() throws Exception {
        SecondActivity dashboard = dashboard();
        recharge(dashboard, "01711999888", "20");
        Activity history = open(dashboard, "History", HistoryFlexiActivity.class);
        assertTrue(row(history, R.id.recycler_view_flexi_history, 0).contains("PENDING"));
        action(history, "Cancel");
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        // 5000 is the balance with the 20 of the cancelled request given back.
        assertEquals(5000, balance(), 0.001);
        String row = row(start(history, HistoryFlexiActivity.class), R.id.recycler_view_flexi_history, 0);
        assertTrue(row, row.contains("01711999888") && row.contains("Cancel"));
    }

    @Test
    public void sendAgainSendsTheNumberAndAmountTypedInTheRowsDialog() throws Exception {
        SecondActivity dashboard = dashboard();
        recharge(dashboard, "01711999888", "20");
        Activity history = open(dashboard, "History", HistoryFlexiActivity.class);
        row(history, R.id.recycler_view_flexi_history, 0);
        // Send leads through three dialogs: number and amount, a confirmation, then the PIN.
        action(history, "Send");
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.input_number)).setText("01811999777");
        ((EditText) input.findViewById(R.id.input_amount)).setText("30");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pinRequired)).setText("1234");
        pin.findViewById(R.id.btn_confirm).performClick();
        // A completed send returns to the dashboard.
        waitForStart(history, SecondActivity.class);
        synchronized (backend.data) {
            // The resend is expected at index 13, right after the request made by recharge above.
            JSONObject sent = backend.data.getJSONArray("requests").getJSONObject(13);
            assertEquals("01811999777", sent.getString("number"));
            assertEquals(30, sent.getInt("amount"));
        }
    }

    @Test
    public void aSecondPageLoadsWhenTheListIsScrolled() throws Exception {
        SecondActivity dashboard = dashboard();
        // 12 more requests push the total past the first page of 20; i % 10 keeps each number at
        // 11 digits.
        for (int i = 0; i < 12; i++) recharge(dashboard, "0171100000" + (i % 10), "10");
        RecyclerView list = open(dashboard, "History", HistoryFlexiActivity.class).findViewById(R.id.recycler_view_flexi_history);
        waitFor(() -> list.getAdapter().getItemCount() >= 20);
        // A RecyclerView that was never measured and laid out will not scroll, so it gets a size
        // first.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 800);
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> list.getAdapter().getItemCount() >= 22);
        list.scrollToPosition(21);
        // Laid out again so that position 21 gets a view to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 800);
        String oldest = texts(list.getLayoutManager().findViewByPosition(21));
        // 01812000222 is an older request that only appears on the second page.
        assertTrue(oldest, oldest.contains("01812000222"));
    }

    @Test
    public void smsHistoryShowsASentSms() throws Exception {
        SecondActivity dashboard = dashboard();
        post(sessionKey(dashboard), "/sendmessege", "KEY_SERVICE", "1", "KEY_SENDER", "RahimTel", "KEY_NUMBER", "01711999888",
                "KEY_SMS", "Hello");
        String row = row(open(dashboard, "SMS", HistorySMSActivity.class), R.id.recycler_view_sms_history, 0);
        assertTrue(row, row.contains("01711999888") && row.contains("Hello"));
    }

    @Test
    public void billHistoryShowsAPaidBill() throws Exception {
        SecondActivity dashboard = dashboard();
        post(sessionKey(dashboard), "/billPayReq", "KEY_SERVICE", "9", "KEY_PROVIDER", "1201", "KEY_RECEIVER", "11223344",
                "KEY_AMOUNT", "700", "KEY_AC_TITLE", "Abdul Karim", "KEY_PIN", "1234");
        String row = row(open(dashboard, "BillPay", HistoryBillActivity.class), R.id.recycler_view_bill_history, 0);
        assertTrue(row, row.contains("DESCO Prepaid") && row.contains("700") && row.contains("PENDING"));
    }

    @Test
    public void prepaidCardHistoryShowsABoughtCard() throws Exception {
        SecondActivity dashboard = dashboard();
        post(sessionKey(dashboard), "/buyCard", "KEY_SERVICE", "6", "KEY_AMOUNT", "4", "KEY_TYPE", "1", "KEY_PIN", "1234");
        String row = row(open(dashboard, "Prepaid", HistoryCardActivity.class), R.id.recycler_view_card_history, 0);
        assertTrue(row, row.contains("TT50-0001"));
    }

    @Test
    public void balanceCardHistoryShowsAnIssuedCard() throws Exception {
        SecondActivity dashboard = dashboard();
        post(sessionKey(dashboard), "/balanceCard_add", "KEY_NUMBER", "01711999888", "KEY_AMOUNT", "150", "KEY_USERPIN", "1234");
        String row = row(open(dashboard, "Balance Card", HistoryBalanceCardActivity.class), R.id.recycler_view_balance_card_history, 0);
        assertTrue(row, row.contains("BC000005") && row.contains("150"));
    }

    @Test
    public void paymentHistoryShowsABalanceCardRedeemedByAnother() throws Exception {
        String other = loginKey("subreseller1", "sub12345", "5678");
        SecondActivity dashboard = dashboard();
        post(other, "/balance_add", "KEY_CARDPIN", "164488534179");
        String row = row(open(dashboard, "Payment", HistoryPaymentActivity.class), R.id.recycler_view_payment_history, 0);
        assertTrue(row, row.contains("subreseller1") && row.contains("Balance card BC000004"));
    }

    @Test
    public void receivedHistoryShowsARedeemedCardAndFiltersReturns() throws Exception {
        SecondActivity dashboard = dashboard();
        post(sessionKey(dashboard), "/balance_add", "KEY_CARDPIN", "739155201846");
        Activity received = open(dashboard, "Receive", HistoryReceiveActivity.class);
        String row = row(received, R.id.recycler_view_receive_history, 0);
        assertTrue(row, row.contains("distributor1") && row.contains("Balance card BC000001"));
        received.findViewById(R.id.fab_returned).performClick();
        row = row(start(received, HistoryReceiveActivity.class), R.id.recycler_view_receive_history, 0);
        assertTrue(row, row.contains("Adjustment"));
    }

    @Test
    public void billHistoryKeepsItsAnswerOutOfTheLog() throws Exception {
        SecondActivity dashboard = dashboard();
        PrintStream out = System.out;
        // Autoflush sends every println straight into the buffer.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            row(open(dashboard, "BillPay", HistoryBillActivity.class), R.id.recycler_view_bill_history, 0);
        } finally {
            // Restored in finally, so a failing wait does not leave stdout captured for later
            // tests.
            System.setOut(out);
        }
        // ac_title is the account title field of a bill; it must never reach stdout.
        assertFalse(log.toString(), log.toString().contains("ac_title"));
    }

    @Test
    public void aScrolledHistoryGridShowsEachTilesOwnTitle() throws Exception {
        // a grid shorter than its rows (a large font) scrolls and hands its cells back
        GridView grid = dashboard().findViewById(R.id.gridView_history);
        // At only 80 px tall the grid is shorter than its rows, so it has to scroll.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 80);
        // 6 × 50 px = 300 px of scrolling, which makes the grid hand cells back and rebind them.
        for (int i = 0; i < 6; i++) grid.scrollListBy(50);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Visible child i shows position first + i, so each cell must carry the title of that
            // tile and not the one it showed before.
            HistoryTabItem tile = (HistoryTabItem) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
            assertEquals(tile.getTitle(), text(grid.getChildAt(i), R.id.text1));
        }
    }

    @Test
    public void aLaterPageLostToTheNetworkTakesItsSpinnerOffAndIsAskedAgain() throws Exception {
        SecondActivity dashboard = dashboard();
        String[] tiles = {"SMS", "Prepaid", "BillPay", "Receive", "Balance Card"};
        Class<?>[] screens = {HistorySMSActivity.class, HistoryCardActivity.class, HistoryBillActivity.class,
                HistoryReceiveActivity.class, HistoryBalanceCardActivity.class};
        int[] ids = {R.id.recycler_view_sms_history, R.id.recycler_view_card_history, R.id.recycler_view_bill_history,
                R.id.recycler_view_receive_history, R.id.recycler_view_balance_card_history};
        RecyclerView[] lists = new RecyclerView[ids.length];
        int[] rows = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            RecyclerView list = lists[i] = open(dashboard, tiles[i], screens[i].asSubclass(Activity.class)).findViewById(ids[i]);
            waitFor(() -> list.getAdapter().getItemCount() > 0);
            rows[i] = layOut(list).getAdapter().getItemCount() - 1; // the whole first page is on screen: the next is asked for, under a spinner row
        }
        // The port is kept so the restarted backend answers at the same URL the app uses.
        int port = new URL(backend.url()).getPort();
        backend.stop();
        // Cleared so only the toasts for the lost pages are counted, one per list.
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> ShadowToast.shownToastCount() >= ids.length);
        // the network comes back; each list asks again, hears there is no more, and its spinner goes
        Backend back = Backend.start(port);
        // Every kind of record is copied over, so the new backend serves what the stopped one
        // held.
        for (Iterator<String> kinds = backend.data.keys(); kinds.hasNext(); ) {
            String kind = kinds.next();
            back.data.put(kind, backend.data.get(kind));
        }
        // Later steps in this test then use the new backend.
        backend = back;
        // Laying out again puts each list's end back on screen, which asks for the page again.
        for (RecyclerView list : lists) layOut(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < ids.length; i++) {
            RecyclerView list = lists[i];
            int count = rows[i];
            // Back to the first page's count: the spinner row is gone and nothing was added.
            waitFor(() -> list.getAdapter().getItemCount() == count);
        }
    }

    @Test
    public void historiesDrawTheLettersOfAServiceNameShorterThanThree() throws Exception {
        SecondActivity dashboard = dashboard();
        recharge(dashboard, "01711999888", "20");
        post(sessionKey(dashboard), "/sendmessege", "KEY_SERVICE", "1", "KEY_SENDER", "RahimTel", "KEY_NUMBER", "01711999777",
                "KEY_SMS", "Hello");
        post(sessionKey(dashboard), "/billPayReq", "KEY_SERVICE", "9", "KEY_PROVIDER", "1201", "KEY_RECEIVER", "11223344",
                "KEY_AMOUNT", "700", "KEY_AC_TITLE", "Abdul Karim", "KEY_PIN", "1234");
        // GP, TT and "D P" all have fewer than three letters; each history must still draw them as
        // a TextDrawable.
        rename(2, "GP");
        rename(1, "TT");
        rename(9, "D P");
        Activity flexi = open(dashboard, "History", HistoryFlexiActivity.class);
        assertTrue(row(flexi, R.id.recycler_view_flexi_history, 0).contains("01711999888"));
        assertTrue(image(flexi, R.id.recycler_view_flexi_history, R.id.image_history) instanceof TextDrawable);
        Activity sms = open(dashboard, "SMS", HistorySMSActivity.class);
        assertTrue(row(sms, R.id.recycler_view_sms_history, 0).contains("01711999777"));
        assertTrue(image(sms, R.id.recycler_view_sms_history, R.id.image_sms_history) instanceof TextDrawable);
        Activity bill = open(dashboard, "BillPay", HistoryBillActivity.class);
        assertTrue(row(bill, R.id.recycler_view_bill_history, 0).contains("700"));
        assertTrue(image(bill, R.id.recycler_view_bill_history, R.id.image_bill_history) instanceof TextDrawable);
    }

    @Test
    public void aBillRowReusedForABillWithNoServiceDropsTheLettersItShowed() throws Exception {
        SecondActivity dashboard = dashboard();
        post(sessionKey(dashboard), "/billPayReq", "KEY_SERVICE", "9", "KEY_PROVIDER", "1201", "KEY_RECEIVER", "11223344",
                "KEY_AMOUNT", "700", "KEY_AC_TITLE", "Abdul Karim", "KEY_PIN", "1234");
        post(sessionKey(dashboard), "/billPayReq", "KEY_SERVICE", "10", "KEY_PROVIDER", "1301", "KEY_RECEIVER", "556677",
                "KEY_AMOUNT", "300", "KEY_AC_TITLE", "Abdul Karim", "KEY_AC_AREA", "Mirpur", "KEY_PIN", "1234");
        // An empty title leaves service 10 with no letters to draw.
        rename(10, "");
        Activity bills = open(dashboard, "BillPay", HistoryBillActivity.class);
        // Row 1 is the older bill, of service 9, which does show letters.
        assertTrue(row(bills, R.id.recycler_view_bill_history, 1).contains("DESCO Prepaid"));
        RecyclerView list = bills.findViewById(R.id.recycler_view_bill_history);
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(1);
        assertTrue(((ImageView) reused.itemView.findViewById(R.id.image_bill_history)).getDrawable() instanceof TextDrawable);
        // Binding position 0, the untitled bill, into the same holder is what scrolling does.
        list.getAdapter().bindViewHolder(reused, 0); // as scrolling hands the row to the other bill
        assertTrue(texts(reused.itemView).contains("Dhaka WASA"));
        // Both the image and the background are cleared, otherwise the previous bill's letters
        // would stay.
        assertNull(((ImageView) reused.itemView.findViewById(R.id.image_bill_history)).getDrawable());
        assertNull(reused.itemView.findViewById(R.id.image_layout).getBackground());
    }

    @Test
    public void sendAgainAsksForATypeWhenTheRowsTypeIsNoLongerOffered() throws Exception {
        SecondActivity dashboard = dashboard();
        recharge(dashboard, "01711999888", "20");
        synchronized (backend.data) {
            // A type name that the send dialog does not offer.
            last("requests").put("type_name", "Skitto");
        }
        Activity history = open(dashboard, "History", HistoryFlexiActivity.class);
        row(history, R.id.recycler_view_flexi_history, 0);
        action(history, "Send");
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // OK with no type picked shows the toast and keeps the dialog open.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Select Type.", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
    }

    // ---- helpers ----

    /** Gives service `id` another title at the backend, as the histories name it. */
    private void rename(int id, String title) throws Exception {
        synchronized (backend.data) {
            JSONArray services = backend.data.getJSONArray("services");
            for (int i = 0; i < services.length(); i++) {
                // Every entry with that id is renamed, not just the first.
                if (services.getJSONObject(i).getInt("id") == id) services.getJSONObject(i).put("title", title);
            }
        }
    }

    /** The image the first row of the list shows. */
    private static Drawable image(Activity screen, int listId, int imageId) {
        // Child 0 is the first row only while the list sits at its top.
        return ((ImageView) ((RecyclerView) screen.findViewById(listId)).getChildAt(0).findViewById(imageId)).getDrawable();
    }

    /** Records a Flexiload request of the dashboard's user through the backend's own /request. */
    private void recharge(SecondActivity dashboard, String number, String amount) throws Exception {
        // Service 2, type 1, with PIN 1234, as the other histories' posts use.
        post(sessionKey(dashboard), "/request", "KEY_SERVICE", "2", "KEY_NUMBER", number, "KEY_AMOUNT", amount, "KEY_TYPE", "1",
                "KEY_PIN", "1234");
    }

    /** Clicks the Reports tab's history tile and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, String tile, Class<T> screen) {
        GridView grid = from.findViewById(R.id.gridView_history);
        for (int i = 0; i < grid.getCount(); i++) {
            // Every tile with that title is clicked; start then takes the screen that was opened.
            if (((HistoryTabItem) grid.getItemAtPosition(i)).getTitle().equals(tile)) grid.performItemClick(null, i, i);
        }
        return start(from, screen);
    }

    /** Waits for the list's rows and answers the texts of row `index`. */
    private static String row(Activity screen, int listId, int index) throws Exception {
        RecyclerView list = screen.findViewById(listId);
        waitFor(() -> list.getAdapter().getItemCount() > index);
        // Child `index` equals adapter position `index` only while the list is scrolled to its
        // top.
        return texts(layOut(list).getChildAt(index));
    }

    private static String texts(View view) {
        // The trailing space keeps texts from neighbouring views from running together in contains
        // checks.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Taps the first row and picks an action from its dialog. */
    private static void action(Activity history, String label) {
        ((RecyclerView) history.findViewById(R.id.recycler_view_flexi_history)).getChildAt(0).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < actions.getListView().getCount(); i++) {
            // Every item with that label is clicked, not just the first.
            if (actions.getListView().getItemAtPosition(i).equals(label)) shadowOf(actions).clickOnItem(i);
        }
    }
}
