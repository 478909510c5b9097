package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each report and the rate list, opened from the dashboard after requests the backend recorded. */
public class ReportsTest extends AppTestBase {

    @Test
    public void profitLossOfTodayShowsEachServiceSoldItsCostAndTheTotals() throws Exception {
        SecondActivity dash = dashboard();
        nagad(sessionKey(dash), "1234", 500);   // Nagad, charge 0.75%: cost 503.75
        post(sessionKey(dash), "/request", "KEY_SERVICE", "2", "KEY_NUMBER", "01812345678", "KEY_TYPE", "1", "KEY_AMOUNT", "100",
                "KEY_PIN", "1234");
        Activity report = openReport(dash, "Profit Loss", Report_ProfitLoss_Activity.class);
        TableLayout table = (TableLayout) report.findViewById(R.id.table_profit_loss);
        // The header row is present before the report loads, so a second row means the data has
        // arrived.
        waitFor(() -> table.getChildCount() > 1);
        // Nagad's 503.75 shows as 504, so its profit is 500 − 504 = −4. The totals are 100 + 500 =
        // 600, 98 + 504 = 602 and 2 − 4 = −2.
        assertEquals(Arrays.asList("Service Name|Amount|Cost|Profit", "Flexiload|100|98|2", "Nagad|500|504|-4",
                "Total|600|602|-2"), rows(table));
    }

    @Test
    public void aDayWithNoSalesShowsAnEmptyTableWithZeroTotals() throws Exception {
        SecondActivity dash = dashboard();   // the seed has no sale today
        Activity report = openReport(dash, "Profit Loss", Report_ProfitLoss_Activity.class);
        TableLayout table = (TableLayout) report.findViewById(R.id.table_profit_loss);
        waitFor(() -> table.getChildCount() > 1);
        // The Total row is added even when no service has a sale.
        assertEquals(Arrays.asList("Service Name|Amount|Cost|Profit", "Total|0|0|0"), rows(table));
    }

    @Test
    public void thisMonthShowsTheRequestSentTodayAndLeavesNoCursorOpen() throws Exception {
        SecondActivity dash = dashboard();
        nagad(sessionKey(dash), "1234", 500);
        String db = context().getDatabasePath("sbs_pro").getPath();
        List<String> leaks = new CopyOnWriteArrayList<>();   // this test's own cursors left open, as they are collected
        // Runnable::run reports each violation on the thread that finds it. Only messages naming
        // this app's database file are kept, so leaks from other code don't fail the test.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, v -> {
            if (String.valueOf(v.getMessage()).contains(db)) leaks.add(v.getMessage());
        }).build());
        try {
            Activity report = openReport(dash, "This Month", ReportThisMonthActivity.class);
            // An empty balance means the report has not loaded yet.
            waitFor(() -> !text(report, R.id.tv_balance).isEmpty());
            assertTrue(rows((TableLayout) report.findViewById(R.id.table_total_report)).contains("Nagad|500|504"));
            assertEquals("4496", text(report, R.id.tv_cBalance));
            // A leaked cursor is reported only when it is finalized, so collect and finalize
            // several times before the policy is lifted.
            for (int i = 0; i < 5; i++) {
                System.gc();
                System.runFinalization();
            }
        } finally {
            // The lax policy is restored even if an assertion fails, so later tests don't inherit
            // the listener.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
        assertFalse(leaks.toString(), leaks.toString().contains("SELECT TITLE FROM services"));
    }

    @Test
    public void thirtyDaysSumsCostsTransfersAndReturns() throws Exception {
        SecondActivity dash = dashboard();
        nagad(sessionKey(dash), "1234", 500);
        post(sessionKey(dash), "/balance_add", "KEY_CARDPIN", "739155201846");   // distributor1's card of 500: a transfer
        Activity report = openReport(dash, "30 Days", ReportThirtyDayActivity.class);
        waitFor(() -> !text(report, R.id.tv_balance).isEmpty());
        assertTrue(rows((TableLayout) report.findViewById(R.id.table_total_report)).contains("Nagad|500|504"));
        // seed of the last 14 days: costs 3382, transfers 13000, return 500
        assertEquals("3886", text(report, R.id.tv_totalCost));
        assertEquals("4996", text(report, R.id.tv_cBalance));
        // Cost is 3382 + 504 = 3886, and the total adds the current balance: 3886 + 4996 = 8882.
        assertEquals("8882", text(report, R.id.tv_total));
        // Receipts are the seeded 13000 plus the card's 500. The balance below is 13500 − 500
        // returned = 13000.
        assertEquals("13500", text(report, R.id.tv_totalReceive));
        assertEquals("500", text(report, R.id.tv_totalReturn));
        assertEquals("13000", text(report, R.id.tv_balance));
    }

    @Test
    public void thirtyDaysLeavesTheNameOfAServiceThePhoneDoesNotKnowBlank() throws Exception {
        // The request is made through a login of its own, so the dashboard's login below happens
        // after Nagad is removed.
        String key = post("", "/login", "KEY_USERNAME", "reseller1", "KEY_PASSWORD", "pass1234", "KEY_USERPIN", "1234")
                .getJSONObject("login").getString("key");
        nagad(key, "1234", 500);
        synchronized (backend.data) {   // Nagad is withdrawn before the next login: the phone keeps no title for it
            for (int i = backend.data.getJSONArray("services").length() - 1; i >= 0; i--) {
                if (backend.data.getJSONArray("services").getJSONObject(i).getInt("id") == 8) backend.data.getJSONArray("services").remove(i);
            }
        }
        SecondActivity dash = dashboard();
        Activity report = openReport(dash, "30 Days", ReportThirtyDayActivity.class);
        waitFor(() -> !text(report, R.id.tv_balance).isEmpty());
        List<String> rows = rows((TableLayout) report.findViewById(R.id.table_total_report));
        // The row of service 8 keeps its amount and cost, with an empty name cell.
        assertTrue(rows.toString(), rows.contains("|500|504"));
    }

    @Test
    public void threeMonthsKeepsARequestOf40DaysAgoAndDropsOneOf100() throws Exception {
        SecondActivity dash = dashboard();
        nagad(sessionKey(dash), "1234", 500);
        nagad(sessionKey(dash), "1234", 300);
        synchronized (backend.data) {
            List<JSONObject> nagad = new ArrayList<>();
            for (int i = 0; i < backend.data.getJSONArray("requests").length(); i++) {
                JSONObject r = backend.data.getJSONArray("requests").getJSONObject(i);
                if (r.getInt("service_id") == 8 && r.getInt("status") == 0) nagad.add(r);
            }
            // Requests are found in the order they were posted: the 500 is moved back 40 days and
            // the 300 back 100 days.
            nagad.get(0).put("time", daysAgo(40));
            nagad.get(1).put("time", daysAgo(100));
        }
        Activity report = openReport(dash, "3 Month", ReportThreeMonthActivity.class);
        waitFor(() -> !text(report, R.id.tv_balance).isEmpty());
        List<String> rows = rows((TableLayout) report.findViewById(R.id.table_total_report));
        // Only 500 counts, not 800, because the 100-day request falls outside the three months.
        assertTrue(rows.toString(), rows.contains("Nagad|500|504"));
    }

    @Test
    public void resellerReportAsksTheNameAndShowsThatResellersTotals() throws Exception {
        String subKey = post("", "/login", "KEY_USERNAME", "subreseller1", "KEY_PASSWORD", "sub12345", "KEY_USERPIN", "5678")
                .getJSONObject("login").getString("key");
        nagad(subKey, "5678", 300);   // his Nagad charge is 1%: cost 303
        SecondActivity dash = dashboard();
        GridView grid = (GridView) dash.findViewById(R.id.gridView_report);
        grid.performItemClick(null, grid.getCount() - 1, 0);   // "Reseller Report"
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("subreseller1");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report starts only after the name is sent and answered, so wait for the start.
        waitFor(() -> shadowOf(dash).peekNextStartedActivity() != null);
        Activity report = start(dash, ReportResellerActivity.class);
        waitFor(() -> !text(report, R.id.tv_balance).isEmpty());
        assertEquals("Reseller: subreseller1(1)", text(report, R.id.tv_rsName));
        assertEquals(Arrays.asList("Service Name|Amount|Cost", "Flexiload|100|98", "bKash|2000|2025", "Nagad|300|303"),
                rows((TableLayout) report.findViewById(R.id.table_total_report)));
        // 98 + 2025 + 303 = 2426.
        assertEquals("2426", text(report, R.id.tv_totalCost));
        assertEquals("897", text(report, R.id.tv_cBalance));
        assertEquals("2200", text(report, R.id.tv_totalReceive));
        // The summary is receipts less cost and current balance: 2200 − (2426 + 897) = −1123.
        assertEquals("-1123", text(report, R.id.tv_balance_summery));
    }

    @Test
    public void bankReportListsTheNewPaymentRequestFirst() throws Exception {
        SecondActivity dash = dashboard();
        post(sessionKey(dash), "/add_bankpment", "KEY_ACCID", "2", "KEY_AMOUNT", "2500", "KEY_DETAILS", "Cash deposit slip 5521");
        Activity report = openReport(dash, "Bank Report", ReportBankPaymentActivity.class);
        RecyclerView list = (RecyclerView) report.findViewById(R.id.recycler_view_bank_pay);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Four entries in all, including the one just posted.
        assertEquals(4, list.getAdapter().getItemCount());
        View first = layOut(list).getChildAt(0);
        assertEquals("IBBL", text(first, R.id.tv_short_name));
        assertEquals("2500.00", text(first, R.id.tv_amount));
        assertEquals("Pending", text(first, R.id.tv_status));
    }

    @Test
    public void rateSyncBringsTheMissingRateAtTheNextLogin() throws Exception {
        synchronized (backend.data) {   // reseller1 lacks his Nagad rate
            for (int i = backend.data.getJSONArray("rates").length() - 1; i >= 0; i--) {
                JSONObject r = backend.data.getJSONArray("rates").getJSONObject(i);
                if (r.getInt("user_id") == 2 && r.getInt("service_id") == 8) backend.data.getJSONArray("rates").remove(i);
            }
        }
        Activity rates = openFromMenu(R.id.action_my_rates, MyRateActivity.class);
        // Before the sync, the phone's table has no Nagad row.
        assertFalse(rows((TableLayout) rates.findViewById(R.id.table_ac_data)).toString().contains("Nagad"));
        shadowOf(rates).clickMenuItem(R.id.action_sync);
        waitForStart(rates, FakeActivity.class);
        // The expected text keeps its trailing space.
        assertEquals("Successfully Sync Your Rate. ", ShadowToast.getTextOfLatestToast());
        // the parent's Nagad rate (charge 0.5) plus the margin of 0.5
        Activity again = openFromMenu(R.id.action_my_rates, MyRateActivity.class);
        assertTrue(rows((TableLayout) again.findViewById(R.id.table_ac_data)).contains("Nagad-All|All|-1|1.00|0.00|1.00"));
    }

    /**
     * Clicks every grid item whose title equals the given one exactly; a title that matches none
     * clicks nothing.
     */
    private static <T extends Activity> T openReport(Activity from, String title, Class<T> screen) {
        GridView grid = (GridView) from.findViewById(R.id.gridView_report);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ReportItem) grid.getItemAtPosition(i)).getTitle().equals(title)) grid.performItemClick(null, i, i);
        }
        return start(from, screen);
    }

    /** A Nagad (mobile banking, Personal) request to a Grameenphone number. */
    private void nagad(String session, String pin, int amount) throws Exception {
        post(session, "/request", "KEY_SERVICE", "8", "KEY_NUMBER", "01712345678", "KEY_TYPE", "1",
                "KEY_AMOUNT", String.valueOf(amount), "KEY_PIN", pin);
    }

    /**
     * Gives local time at the same time of day; Calendar.add carries back into earlier months and
     * years.
     */
    private static String daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
    }

    /** Each table row as its cell texts joined by "|". */
    private static List<String> rows(TableLayout table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            StringBuilder cells = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) cells.append(j == 0 ? "" : "|").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }
}
