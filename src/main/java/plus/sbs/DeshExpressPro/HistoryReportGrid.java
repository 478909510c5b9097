/*
 * Fills two grids on an Activity's current layout, one of history tiles and one of report tiles,
 * and wires their clicks. Which tiles appear depends on the user type and parent id stored in the
 * private "MyPref" preferences. A history click launches the matching history activity with the
 * user key, while a report click opens the profit and loss screen only for the first tile. The
 * Activity must already have set a layout containing gridView_history and gridView_report before
 * this constructor runs.
 */
package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryReportGrid {

    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private Boolean isOnline = false;
    public Activity activity;

    private String[] historyLabels;
    private ArrayList<HistoryTabItem> historyItems = new ArrayList<>();

    private String[] reportLabels;
    private ArrayList<ReportItem> reportItems = new ArrayList<>();

    /**
     * Read once from preferences; 0 is used for either one when its key is absent.
     */
    private int userType,parentId;


    /**
     * All work happens in the constructor. userKey is captured by both click listeners and passed
     * to each launched activity.
     */
    public HistoryReportGrid(final Activity activity, final String userKey) {
        this.activity = activity;

        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        sharedPreferences.getString("KEY_userName", "");
        sharedPreferences.getString("KEY_deviceId", "");
        sharedPreferences.getString("KEY_url", "");
        userType = sharedPreferences.getInt("KEY_type", 0);
        parentId = sharedPreferences.getInt("KEY_Parent", 0);

        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(this.activity);
        isOnline = networkChecker.isOnline();


        // Traced: userType 2 with parentId 5 gives seven tiles, including Payment and Balance
        // Card. userType 1 with parentId -2 gives five tiles, without either. A missing parent id
        // reads as 0, so Balance Card is then shown.
        if(userType > 1) {
            if(parentId != -2) {
                historyLabels = new String[]{"History", "SMS", "Prepaid", "BillPay", "Receive", "Payment", "Balance Card"};
            }else{
                historyLabels = new String[]{"History", "SMS", "Prepaid", "BillPay", "Receive", "Payment"};
            }
        }else{
            if(parentId != -2) {
                historyLabels = new String[]{"History", "SMS", "Prepaid", "BillPay", "Receive", "Balance Card"};
            }else{
                historyLabels = new String[]{"History", "SMS", "Prepaid", "BillPay", "Receive"};
            }
        }

        // Each label becomes one grid item in the same order, so a click position indexes straight
        // back into historyLabels.
        for (int i = 0; i < historyLabels.length; i++) {
            historyItems.add(new HistoryTabItem(historyLabels[i]));
        }

        GridView historyGridView = (GridView) this.activity.findViewById(R.id.gridView_history);
        HistoryGridAdapter historyGridAdapter = new HistoryGridAdapter(activity, R.layout.item_grid_history, historyItems);
        historyGridView.setAdapter(historyGridAdapter);

        historyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)  {
                // Connectivity is checked on each click, so a connection lost after construction
                // still yields the toast. In the label sets above no label contains another's
                // text, so the contains checks start exactly one activity per click.
                if(networkChecker.isOnline()) {

                    if (historyLabels[position].contains("History")) {

                        // The history screen also gets empty strings for the number, from, to and
                        // service extras.
                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistoryFlexiActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_number", "");
                        intent.putExtra("KEY_from", "");
                        intent.putExtra("KEY_to", "");
                        intent.putExtra("KEY_service", "");
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                    if (historyLabels[position].contains("SMS")) {

                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistorySMSActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                    if (historyLabels[position].contains("Prepaid")) {
                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistoryCardActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                    if (historyLabels[position].contains("BillPay")) {
                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistoryBillActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                    if (historyLabels[position].contains("Receive")) {
                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistoryReceiveActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        // Receive and Payment screens both get payment type "1".
                        intent.putExtra("KEY_payment_type", "1");
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                    if (historyLabels[position].contains("Payment")) {

                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistoryPaymentActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_payment_type", "1");
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                    if (historyLabels[position].contains("Balance Card")) {
                        Intent intent = new Intent(HistoryReportGrid.this.activity, HistoryBalanceCardActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }

                }else{
                    Toast.makeText(HistoryReportGrid.this.activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Users with a type above 1 get a ninth tile, Reseller Report.
        if(userType > 1) {
             reportLabels = new String[]{"Profit Loss", "Daily Report", "30 Days", "This Month", "Last Month", "3 Month", "Total Report", "Bank Report", "Reseller Report"};
        }else{
             reportLabels = new String[]{"Profit Loss", "Daily Report", "30 Days", "This Month", "Last Month", "3 Month", "Total Report", "Bank Report"};
        }

        // Report items follow reportLabels order, so position 0 is Profit Loss in both label sets.
        for (int i = 0; i < reportLabels.length; i++) {
            reportItems.add(new ReportItem(reportLabels[i]));
        }


        GridView reportGridView = (GridView) this.activity.findViewById(R.id.gridView_report);
        ReportMenuAdapter reportMenuAdapter = new ReportMenuAdapter( activity, R.layout.item_grid_report, reportItems);
        reportGridView.setAdapter(reportMenuAdapter);

        reportGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)  {
                if(networkChecker.isOnline()) {

                    // Only the first tile opens a screen; every other position shows a Not
                    // Available toast.
                    if(position == 0){
                        // Today's date as a four-digit year, month and day joined by dashes, in
                        // the device's default time zone and locale.
                        String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        Intent intent = new Intent(HistoryReportGrid.this.activity, Report_ProfitLoss_Activity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.putExtra("KEY_date", formattedDate);
                        HistoryReportGrid.this.activity.startActivity(intent);
                    }else{
                        Toast.makeText(HistoryReportGrid.this.activity, "Not Available", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(HistoryReportGrid.this.activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
