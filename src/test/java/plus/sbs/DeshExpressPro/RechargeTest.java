package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flexiload and package requests, from the dashboard tile to the backend's recorded request. */
public class RechargeTest extends AppTestBase {

    @Test
    public void flexiloadFromTheDashboardIsRecordedAndCharged() throws Exception {
        NewRequestFlActivity3 amounts = flexiAmounts();
        pickAmount(amounts, "100", "01712345678");
        assertEquals("97.5 ", text(ShadowDialog.getLatestDialog(), R.id.text_cost));
        confirmWithPin("1234");
        waitForStart(amounts, SecondActivity.class);
        JSONObject r = lastRequest(13);
        assertEquals("01712345678 2 100 97.5 101 0", r.getString("number") + " " + r.getInt("service_id") + " "
                + r.getInt("amount") + " " + r.getDouble("cost") + " " + r.getInt("operator_id") + " " + r.getInt("status"));
        assertEquals(4902.5, balance(), 0.001);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("balance 4902.50."));
        Cursor saved = new SbsDatabaseHelper(context()).queryNumbers();
        assertTrue(saved.moveToFirst());
        assertEquals("01712345678", saved.getString(0));
    }

    @Test
    public void packageFromTheDashboardIsRecordedAndCharged() throws Exception {
        NewRequestForPackActivity_10 operators = openTile("Internet Pack", NewRequestForPackActivity_10.class);
        NewRequestForPackActivity_11 packs = open(operators, loaded(operators, R.id.recycler_view_operator_pack), "Grameenphone",
                R.id.operator_name, NewRequestForPackActivity_11.class);
        tap(loaded(packs, R.id.recycler_view_amount_pack), "3GB, 7 days", R.id.tv_offer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_number)).setText("01712345678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
            backend.data.getJSONArray("users").getJSONObject(1).put("balance", 50);
        }
        NewRequestFlActivity3 amounts = flexiAmounts();
        pickAmount(amounts, "100", "01712345678");
        confirmWithPin("1234");
        waitFor(() -> ShadowToast.showedToast("Insufficient balance. Balance 50.00, cost 97.50."));
        assertNull(shadowOf(amounts).getNextStartedActivity());
        assertEquals(12, lastRequest(12).getInt("id"));
        assertEquals(50, balance(), 0.001);
    }

    @Test
    public void numberShorterThanTheServiceAllowsStopsAtTheScreensCheck() throws Exception {
        NewRequestFlActivity3 amounts = flexiAmounts();
        AlertDialog dialog = pickAmount(amounts, "100", "0171234567");
        assertTrue(dialog.isShowing());
        assertEquals("Minimum 11 digit",
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.input_layout_number)).getError()));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(12, lastRequest(12).getInt("id"));
    }

    // ---- helpers ----

    /** Dashboard tile "Flexiload" -> operators -> Grameenphone -> the amount screen, loaded. */
    private NewRequestFlActivity3 flexiAmounts() throws Exception {
        NewRequestFlActivity2 operators = openTile("Flexiload", NewRequestFlActivity2.class);
        NewRequestFlActivity3 amounts = open(operators, loaded(operators, R.id.recycler_view_operator), "Grameenphone",
                R.id.operator_name, NewRequestFlActivity3.class);
        loaded(amounts, R.id.recycler_view_recharge_amount);
        return amounts;
    }

    /** Taps an amount tile, types the number and presses OK; answers the number dialog. */
    private AlertDialog pickAmount(NewRequestFlActivity3 screen, String amount, String number) {
        tap((RecyclerView) screen.findViewById(R.id.recycler_view_recharge_amount), amount, R.id.amount);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_number)).setText(number);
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
        SecondActivity dashboard = dashboard();
        return open(dashboard, (RecyclerView) dashboard.findViewById(R.id.recycler_view_services), title, R.id.title, screen);
    }

    /** Taps the row showing `label` and starts the screen it opened with the intent it built. */
    private static <T extends Activity> T open(Activity from, RecyclerView list, String label, int labelId, Class<T> screen) {
        tap(list, label, labelId);
        return start(from, screen);
    }

    private static RecyclerView loaded(Activity screen, int id) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static void tap(RecyclerView list, String label, int labelId) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), labelId).equals(label)) {
                tap(list, list.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The newest request of the backend, which must have this id. */
    private JSONObject lastRequest(int id) throws Exception {
        JSONObject r = last("requests");
        assertEquals(id, r.getInt("id"));
        return r;
    }
}
