package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bill payment, mobile banking, SMS and prepaid card, each from its dashboard tile to the backend. */
public class PaymentRequestsTest extends AppTestBase {
    // dashboard tiles in the seed's service order
    private static final int SMS = 0, GP_CARD = 4, BKASH = 6, DESCO = 8;

    @Test
    public void billPaymentIsRecordedAndCharged() throws Exception {
        final NewRequestBillPayActivity0 screen = openTile(DESCO, NewRequestBillPayActivity0.class);
        // The provider loads after the screen opens, so the test waits for its name before typing.
        waitFor(() -> text(screen, R.id.tv_provider).contains("DESCO"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.input_layout_acc_name).getVisibility());
        type(screen, R.id.input_acc_no, "01234567");
        type(screen, R.id.input_acc_name, "Abdul Hamid");
        type(screen, R.id.input_amount, "1000");
        screen.findViewById(R.id.btn_bill_pay).performClick();
        confirm();                                        // confirm_bill_dialog1
        typeIn(R.id.et_pinRequired, "1234");
        confirm();                                        // confirm_dialog2
        waitForStart(screen, SecondActivity.class);
        JSONObject bill = last("bill_payments");
        assertEquals("01234567", bill.getString("receiver"));
        assertEquals(1000, bill.getInt("amount"));
        // A 1000 bill is charged 1005, leaving 5000 - 1005 = 3995.
        assertEquals(5000 - 1005, balance(), 0.001);
    }

    @Test
    public void billAmountAboveTheProvidersMaximumStopsAtTheScreen() throws Exception {
        final NewRequestBillPayActivity0 screen = openTile(DESCO, NewRequestBillPayActivity0.class);
        waitFor(() -> text(screen, R.id.tv_provider).contains("DESCO"));
        type(screen, R.id.input_acc_no, "01234567");
        type(screen, R.id.input_acc_name, "Abdul Hamid");
        // 60000 is above the provider's 50000 maximum.
        type(screen, R.id.input_amount, "60000");
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_bill_pay).performClick();
        assertEquals("Maximum Amount 50000",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.input_layout_amount)).getError()));
        // No confirm dialog was opened, so the latest dialog is still the one from before the
        // click.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mobileBankingRequestIsRecordedAndCharged() throws Exception {
        NewRequestMBankingActivity0 screen = openTile(BKASH, NewRequestMBankingActivity0.class);
        type(screen, R.id.input_number, "01712000999");
        type(screen, R.id.input_amount, "500");
        screen.findViewById(R.id.btn_flexi).performClick();
        // Sending 500 is shown as costing 505.0.
        assertEquals("505.0", text(R.id.text_cost));
        confirm();                                        // confirm_dialog1
        typeIn(R.id.et_pinRequired, "1234");
        confirm();                                        // confirm_dialog2
        waitForStart(screen, SecondActivity.class);
        JSONObject r = last("requests");
        assertEquals("01712000999", r.getString("number"));
        assertEquals(7, r.getInt("service_id"));
        assertEquals(500, r.getInt("amount"));
        assertEquals(5000 - 505, balance(), 0.001);
        android.database.Cursor saved = new SbsDatabaseHelper(context()).queryNumbers();
        // The number just used is saved locally as the newest entry.
        assertTrue(saved.moveToLast() && saved.getString(0).equals("01712000999"));   // offered next time
    }

    @Test
    public void smsIsRecordedAndCharged() throws Exception {
        NewRequestSmsActivity screen = openTile(SMS, NewRequestSmsActivity.class);
        type(screen, R.id.input_sender_name, "RahimTel");
        type(screen, R.id.input_sender_number, "01812345678");
        type(screen, R.id.input_sms, "Your bill is paid.");
        screen.findViewById(R.id.btn_submitSms).performClick();
        waitForStart(screen, SecondActivity.class);
        JSONObject sms = last("sms");
        assertEquals("01812345678", sms.getString("receiver"));
        assertEquals("Your bill is paid.", sms.getString("sms"));
        // An SMS is charged 0.4, leaving 4999.6.
        assertEquals(5000 - 0.4, balance(), 0.001);
    }

    @Test
    public void prepaidCardIsHandedOutAndShown() throws Exception {
        NewRequestCardActivity3 screen = buyCard(0);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_serial) != null);
        assertEquals("GP50-0002", text(R.id.text_serial));
        assertEquals("5012345678905678", text(R.id.text_pin));
        // The backend data is read under its own lock, as every access to it in these tests is.
        synchronized (backend.data) {
            // The card at index 1 is now tied to user 2, so the first card of this amount was not
            // the one given out.
            assertEquals(2, backend.data.getJSONArray("prepaid_cards").getJSONObject(1).getInt("user_id"));
        }
        // A card of 50 is charged 49.25.
        assertEquals(5000 - 49.25, balance(), 0.001);
    }

    @Test
    public void cardOfAnAmountOutOfStockShowsTheBackendsError() throws Exception {
        buyCard(2);
        waitFor(() -> ShadowToast.showedToast("Out of stock: no Grameenphone card of 300 left."));
        // A refused card leaves the balance untouched.
        assertEquals(5000, balance(), 0.001);
    }

    // ---- helpers ----

    /** Opens the GP card tile, taps the amount tile at `position` and confirms with the PIN. */
    private NewRequestCardActivity3 buyCard(int position) throws Exception {
        final NewRequestCardActivity3 screen = openTile(GP_CARD, NewRequestCardActivity3.class);
        final RecyclerView amounts = (RecyclerView) screen.findViewById(R.id.recycler_view_card_amount);
        // The amount list loads in the background; the three tiles are the positions `buyCard`
        // accepts.
        waitFor(() -> amounts.getAdapter() != null && amounts.getAdapter().getItemCount() == 3);
        tap(amounts, position);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_pin)).setText("1234");
        // Cleared so that later toast checks see only what this purchase showed.
        ShadowToast.reset();
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    /** Logs in as reseller1, taps the dashboard tile and starts the screen it opens. */
    private <T extends Activity> T openTile(int position, Class<T> screen) throws Exception {
        SecondActivity dashboard = dashboard();
        tap((RecyclerView) dashboard.findViewById(R.id.recycler_view_services), position);
        return start(dashboard, screen);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    private static void typeIn(int id, String value) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(value);
    }

    private static String text(int id) {
        return text(ShadowDialog.getLatestDialog(), id);
    }
}
