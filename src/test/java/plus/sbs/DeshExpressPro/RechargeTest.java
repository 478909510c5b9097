package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flexiload, package, bill pay, mobile banking, SMS and prepaid card requests, from the dashboard tile to the backend. */
public class RechargeTest extends AppTestBase {

    @Test
    public void flexiloadFromTheDashboardIsRecordedAndCharged() throws Exception {
        NewRequestFlActivity3 amounts = flexiAmounts();
        pickAmount(amounts, "100", "01712345678");
        // The trailing space is part of the cost text as shown.
        assertEquals("97.5 ", text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        confirmWithPin("1234");
        waitForStart(amounts, SecondActivity.class);
        JSONObject r = lastRequest(13);
        // 100 on Grameenphone costs 97.5, and the request is stored with status 0.
        assertEquals("01712345678 2 100 97.5 101 0", r.getString("number") + " " + r.getInt("service_id") + " "
                + r.getInt("amount") + " " + r.getDouble("cost") + " " + r.getInt("operator_id") + " " + r.getInt("status"));
        // 5000 - 97.5 = 4902.5; the toast shows it with two decimals.
        assertEquals(4902.5, balance(), 0.001);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("balance 4902.50."));
        Cursor saved = new SbsDatabaseHelper(context()).queryNumbers();
        // The only saved number, so it is both first and last.
        assertTrue(saved.moveToFirst());
        assertEquals("01712345678", saved.getString(0));
    }

    @Test
    public void packageFromTheDashboardIsRecordedAndCharged() throws Exception {
        NewRequestForPackActivity_10 operators = openTile("Internet Pack", NewRequestForPackActivity_10.class);
        NewRequestForPackActivity_11 packs = open(operators, loaded(operators, R.id.recycler_view_operator_pack), "Grameenphone",
                R.id.operator_name, NewRequestForPackActivity_11.class);
        packFor(packs, "01712345678");
        // The 99 pack costs 97.02, leaving 5000 - 97.02 = 4902.98.
        assertEquals("97.02", text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        confirmWithPin("1234");
        waitForStart(packs, SecondActivity.class);
        JSONObject r = lastRequest(13);
        assertEquals("01712345678 4 99 97.02 3GB, 7 days", r.getString("number") + " " + r.getInt("service_id") + " "
                + r.getInt("amount") + " " + r.getDouble("cost") + " " + r.getString("description"));
        assertEquals(4902.98, balance(), 0.001);
    }

    @Test
    public void backendRefusalForALowBalanceIsShownAndNothingIsRecorded() throws Exception {
        synchronized (backend.data) {
            // reseller1's balance of 50 is below the 97.5 cost, so the backend refuses the
            // request.
            backend.data.getJSONArray("users").getJSONObject(1).put("balance", 50);
        }
        NewRequestFlActivity3 amounts = flexiAmounts();
        pickAmount(amounts, "100", "01712345678");
        confirmWithPin("1234");
        waitFor(() -> ShadowToast.showedToast("Insufficient balance. Balance 50.00, cost 97.50."));
        assertNull(shadowOf(amounts).getNextStartedActivity());
        // The newest request id is still 12, so nothing new was recorded.
        assertEquals(12, lastRequest(12).getInt("id"));
        assertEquals(50, balance(), 0.001);
    }

    @Test
    public void numberShorterThanTheServiceAllowsStopsAtTheScreensCheck() throws Exception {
        NewRequestFlActivity3 amounts = flexiAmounts();
        // Ten digits, one short of the 11 the check demands.
        AlertDialog dialog = pickAmount(amounts, "100", "0171234567");
        assertTrue(dialog.isShowing());
        assertEquals("Minimum 11 digit",
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.input_layout_number)).getError()));
        // No confirm dialog followed the failed check.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(12, lastRequest(12).getInt("id"));
    }

    @Test
    public void aServiceWithoutModeOneStartsOnItsFirstModeAndOneWithoutModesGoesWithoutOne() throws Exception {
        // Each call must come before `dashboard()`, because the modes reach the app only at login.
        modes(2, 2, "Postpaid", 3, "Corporate");          // Flexiload
        modes(5, 2, "Scratch Card", 3, "E-Card");          // GP Card
        modes(6);                                          // Teletalk Card
        modes(7, 2, "Agent", 3, "Merchant");               // bKash
        modes(8);                                          // Nagad
        SecondActivity dashboard = dashboard();
        pickAmount(flexiAmounts(dashboard), "100", "01712345678");
        assertEquals("Postpaid", text(ShadowDialog.getLatestDialog(), R.id.text_type));
        assertEquals("Scratch Card", text(buyCard(dashboard, "GP Card"), R.id.text_type));
        // A card with no modes is still sold.
        assertEquals("TT50-0001", text(buyCard(dashboard, "Teletalk Card"), R.id.text_serial));
        assertEquals("Agent 502.5", mobileBanking(tile(dashboard, "bKash", NewRequestMBankingActivity0.class), "01712000999"));
        // The leading space is the empty type name of a service without modes; 500 by Nagad costs
        // 503.75.
        assertEquals(" 503.75", mobileBanking(tile(dashboard, "Nagad", NewRequestMBankingActivity0.class), "01712000999"));
    }

    @Test
    public void aNumberOfNoKnownOperatorAfterAKnownOneHasNoRate() throws Exception {
        SecondActivity dashboard = dashboard();
        NewRequestForPackActivity_10 operators = tile(dashboard, "Internet Pack", NewRequestForPackActivity_10.class);
        NewRequestForPackActivity_11 packs = open(operators, loaded(operators, R.id.recycler_view_operator_pack), "Grameenphone",
                R.id.operator_name, NewRequestForPackActivity_11.class);
        packFor(packs, "01712345678");
        assertEquals("97.02", text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // The unknown number comes right after a priced one on the same screen. It must get no
        // rate rather than reuse the Grameenphone rate.
        packFor(packs, "01112345678");
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());

        NewRequestMBankingActivity0 bkash = tile(dashboard, "bKash", NewRequestMBankingActivity0.class);
        assertEquals("Personal 505.0", mobileBanking(bkash, "01712000999"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        mobileBanking(bkash, "01112000999");
        assertEquals("Rate Not Available.", ShadowToast.getTextOfLatestToast());
        // No confirm dialog was opened for the unknown operator.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anOperatorWithAShortNameAndNoLogoShowsItsName() throws Exception {
        synchronized (backend.data) {
            // "GP" replaces the first operator's name, and no logo is shown for it.
            backend.data.getJSONArray("operators").getJSONObject(0).put("name", "GP");
        }
        NewRequestForPackActivity_10 operators = openTile("Internet Pack", NewRequestForPackActivity_10.class);
        RecyclerView list = layOut(loaded(operators, R.id.recycler_view_operator_pack));
        assertEquals("GP", text(list.getChildAt(0), R.id.operator_name));
    }

    @Test
    public void screensOpenedOfflineSendOnceTheConnectionIsBack() throws Exception {
        SecondActivity dashboard = dashboard();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Both screens open with no active network; the network is restored before anything is
        // sent.
        network.setActiveNetworkInfo(null);
        NewRequestSmsActivity sms = tile(dashboard, "SMS", NewRequestSmsActivity.class);
        NewRequestMBankingActivity0 bkash = tile(dashboard, "bKash", NewRequestMBankingActivity0.class);
        network.setActiveNetworkInfo(online);
        sendSms(sms);
        assertEquals("Your bill is paid.", last("sms").getString("sms"));
        assertEquals("Personal 505.0", mobileBanking(bkash, "01712000999"));
    }

    @Test
    public void billPaymentWithNoProviderLoadedSaysSoAtPay() throws Exception {
        synchronized (backend.data) {
            // An empty provider list means nothing can load for the bill screen.
            backend.data.put("bill_providers", new JSONArray());
        }
        NewRequestBillPayActivity0 bill = openTile("DESCO Prepaid", NewRequestBillPayActivity0.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog closes even when no provider arrives.
        waitFor(() -> !loading.isShowing());
        type(bill, R.id.input_acc_no, "01234567");
        type(bill, R.id.input_amount, "1000");
        bill.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("No Provider.", ShadowToast.getTextOfLatestToast());
        // Pay opened no new dialog, so the loading dialog is still the latest.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Dashboard tile "Flexiload" -> operators -> Grameenphone -> the amount screen, loaded. */
    private NewRequestFlActivity3 flexiAmounts() throws Exception {
        return flexiAmounts(dashboard());
    }

    private NewRequestFlActivity3 flexiAmounts(SecondActivity dashboard) throws Exception {
        NewRequestFlActivity2 operators = tile(dashboard, "Flexiload", NewRequestFlActivity2.class);
        NewRequestFlActivity3 amounts = open(operators, loaded(operators, R.id.recycler_view_operator), "Grameenphone",
                R.id.operator_name, NewRequestFlActivity3.class);
        // The amount tiles load in the background, so the test waits until there is at least one.
        loaded(amounts, R.id.recycler_view_recharge_amount);
        return amounts;
    }

    /** Taps an amount tile, types the number and presses OK; answers the number dialog. */
    private AlertDialog pickAmount(NewRequestFlActivity3 screen, String amount, String number) {
        tap((RecyclerView) screen.findViewById(R.id.recycler_view_recharge_amount), amount, R.id.amount);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_number)).setText(number);
        // OK runs the screen's number check; the dialog stays open if the check fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Presses "Next" on the confirm dialog, then gives the PIN and confirms. */
    private static void confirmWithPin(String pin) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.et_pinRequired)).setText(pin);
        pinDialog.findViewById(R.id.btn_confirm).performClick();
    }

    private <T extends Activity> T openTile(String title, Class<T> screen) throws Exception {
        return tile(dashboard(), title, screen);
    }

    private static <T extends Activity> T tile(SecondActivity dashboard, String title, Class<T> screen) {
        return open(dashboard, (RecyclerView) dashboard.findViewById(R.id.recycler_view_services), title, R.id.title, screen);
    }

    /** Opens a card tile, buys its first amount with the PIN; answers the dialog showing the card. */
    private static Dialog buyCard(SecondActivity dashboard, String title) throws Exception {
        NewRequestCardActivity3 screen = tile(dashboard, title, NewRequestCardActivity3.class);
        tap(loaded(screen, R.id.recycler_view_card_amount), 0);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pin)).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_serial) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Sends 500 to the number; answers the type and cost of the confirm dialog. */
    private static String mobileBanking(NewRequestMBankingActivity0 screen, String number) {
        type(screen, R.id.input_number, number);
        type(screen, R.id.input_amount, "500");
        screen.findViewById(R.id.btn_flexi).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        return text(confirm, R.id.text_type) + " " + text(confirm, R.id.text_cost);
    }

    /** Taps the "3GB, 7 days" pack, types the number and presses OK. */
    private static void packFor(NewRequestForPackActivity_11 packs, String number) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the double-tap time: a tap of its own
        tap(loaded(packs, R.id.recycler_view_amount_pack), "3GB, 7 days", R.id.tv_offer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_number)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void sendSms(NewRequestSmsActivity sms) throws Exception {
        type(sms, R.id.input_sender_name, "RahimTel");
        type(sms, R.id.input_sender_number, "01812345678");
        type(sms, R.id.input_sms, "Your bill is paid.");
        sms.findViewById(R.id.btn_submitSms).performClick();
        waitForStart(sms, SecondActivity.class);
    }

    /** Gives the service these modes (id, name, ...) at the backend, which the login hands to the app. */
    private void modes(int service, Object... idsAndNames) throws Exception {
        synchronized (backend.data) {
            // Keeps every other service's modes and drops this service's, so calling again
            // replaces rather than adds.
            JSONArray all = backend.data.getJSONArray("service_modes"), kept = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("service_id") != service) kept.put(all.getJSONObject(i));
            }
            // Arguments come in (id, name) pairs. An odd count runs past the end of the array.
            for (int i = 0; i < idsAndNames.length; i += 2) {
                // For example, modes(7, 2, "Agent", 3, "Merchant") adds two entries for service 7.
                // modes(6) leaves service 6 with none.
                kept.put(new JSONObject().put("service_id", service).put("mode_id", idsAndNames[i]).put("mode_name", idsAndNames[i + 1]));
            }
            backend.data.put("service_modes", kept);
        }
    }

    /** Taps the row showing `label` and starts the screen it opened with the intent it built. */
    private static <T extends Activity> T open(Activity from, RecyclerView list, String label, int labelId, Class<T> screen) {
        tap(list, label, labelId);
        return start(from, screen);
    }

    private static RecyclerView loaded(Activity screen, int id) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(id);
        // The adapter can be missing or empty while its data loads, so the test waits for both.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static void tap(RecyclerView list, String label, int labelId) {
        // Only rows laid out on screen exist as children, so a label further down the list is not
        // found.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), labelId).equals(label)) {
                tap(list, list.getChildAt(i));
                return;
            }
        }
        // The failure names the label that was not found.
        throw new AssertionError("no row " + label);
    }

    /** The newest request of the backend, which must have this id. */
    private JSONObject lastRequest(int id) throws Exception {
        JSONObject r = last("requests");
        // The seed holds 12 requests, so id 13 means exactly one was added and 12 means none.
        assertEquals(id, r.getInt("id"));
        return r;
    }
}
