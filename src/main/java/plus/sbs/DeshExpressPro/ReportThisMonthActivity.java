/*
 * Shows the signed-in reseller's report for the current month on an Android screen. onCreate reads
 * saved login values from shared preferences and sets up two tabs and the toolbar. It builds the
 * table header, then, if a network connection is found, calls loadReport to post an encrypted
 * request through Volley to the server's "/thisMonth" path. The decrypted JSON reply becomes one
 * table row per service, named through a local database lookup, plus summary totals. Other status
 * codes show a message and open FakeActivity. buildTableHeader must run before loadReport, because
 * it assigns reportTable, the table the response handler appends to.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportThisMonthActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Boolean isConnected = false;
    private SbsDatabaseHelper dbHelper;
    private NetworkChecker networkChecker;
    private ProgressDialog progressDialog;
    private String brand, userName, userKey, deviceId, url, serviceName;
    /**
     * The amount fields are filled from the JSON reply. totalCost starts at zero as an int field
     * and is only ever added to while rows are built.
     */
    private int lockStatus, userLevel, transferAmount, returnAmount, balanceAmount;
    private int totalCost, totalReceive, netBalance;
    /**
     * Set in loadReport before the request is queued and read later in getParams. If encryption
     * throws, a toast appears and the field keeps its earlier value.
     */
    private String encryptedData;
    private TextView tvResellerName, totalCostView, balanceView, totalView, totalReceiveView, returnView, netBalanceView;
    private TableLayout reportTable;
    /**
     * Parallel arrays: index i of each one describes the i-th entry of the "report" array in the
     * reply.
     */
    private int[] serviceIds, serviceAmounts, serviceCosts;
    private RequestQueue requestQueue;

    /**
     * Encrypts the user name and level, shows the progress dialog and queues the POST. The
     * listeners fill the table and totals on success or show a toast on failure.
     */
    private void loadReport() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The plain text that gets encrypted is the map's toString form, such as
            // {KEY_USERNAME=..., KEY_USERLEVEL=...}, in HashMap iteration order.
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        // Both listeners dismiss this dialog, and it cannot be cancelled by the user (set in
        // onCreate), so each reply path has to close it.
        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url + "/thisMonth",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            String decResponse;
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // Any failure in decrypting, JSON parsing or the database lookup falls
                            // through to the catch below, which shows the exception text as a
                            // toast.
                            decResponse = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(decResponse);
                            // Status codes: 1 carries report data, 0 does nothing beyond closing
                            // the dialog, and 2, 3 or any other value shows a toast and leaves for
                            // FakeActivity.
                            int success = jsonObject.getInt("success");

                            if (success == 1) {
                                transferAmount = jsonObject.getInt("transfer");
                                returnAmount = jsonObject.getInt("return");
                                balanceAmount = jsonObject.getInt("balance");
                                JSONArray report = jsonObject.getJSONArray("report");
                                if (!report.equals(null)) {
                                    // Arrays are sized to the entry count. An empty report adds no
                                    // rows and leaves totalCost unchanged.
                                    serviceIds = new int[report.length()];
                                    serviceAmounts = new int[report.length()];
                                    serviceCosts = new int[report.length()];
                                    for (int count = 0; count < report.length(); count++) {
                                        JSONObject jObj = report.getJSONObject(count);
                                        serviceIds[count] = jObj.getInt("service_id");
                                        serviceAmounts[count] = jObj.getInt("amount");
                                        serviceCosts[count] = jObj.getInt("cost");
                                        // Running sum of costs. For example, entries costing 40
                                        // and 60 leave totalCost at 100.
                                        totalCost = totalCost + serviceCosts[count];
                                        serviceName = "";
                                        // Looks up the title for this service id, passed as a
                                        // string. The loop keeps the first column of the last
                                        // matching row; with no match the name stays empty.
                                        Cursor cursor = dbHelper.queryTitlesByType(String.valueOf(serviceIds[count]));
                                        if (cursor.getCount() > 0) {
                                            while (cursor.moveToNext()) {
                                                serviceName = cursor.getString(0);
                                            }
                                        }
                                        cursor.close();

                                        TableRow row = new TableRow(ReportThisMonthActivity.this);
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                        row.setLayoutParams(lp);
                                        // Alternates row colours: index 0 is white, index 1 uses
                                        // odd_row_color, and so on. The header sits on the table's
                                        // own odd_row_color background.
                                        if (count % 2 != 0) {
                                            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        } else {
                                            row.setBackgroundColor(Color.WHITE);
                                        }

                                        TextView serviceNameTv = new TextView(ReportThisMonthActivity.this);
                                        serviceNameTv.setText(String.valueOf(serviceName));
                                        serviceNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        serviceNameTv.setPadding(10, 5, 10, 5);
                                        row.addView(serviceNameTv);

                                        TextView amountTv = new TextView(ReportThisMonthActivity.this);
                                        amountTv.setText(String.valueOf(serviceAmounts[count]));
                                        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        amountTv.setPadding(10, 5, 10, 5);
                                        amountTv.setGravity(Gravity.RIGHT);
                                        row.addView(amountTv);

                                        TextView costTv = new TextView(ReportThisMonthActivity.this);
                                        costTv.setText(String.valueOf(serviceCosts[count]));
                                        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                        costTv.setPadding(10, 5, 10, 5);
                                        costTv.setGravity(Gravity.RIGHT);
                                        row.addView(costTv);

                                        // Rows are appended below the header row added by
                                        // buildTableHeader, in the same order as the report array.
                                        reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                }

                                // For example, cost 100 and balance 250 give totalReceive 350,
                                // shown in totalView. Transfer 500 and return 50 give netBalance
                                // 450. totalReceiveView shows the raw transfer amount, not
                                // totalReceive.
                                totalReceive = totalCost + balanceAmount;
                                netBalance = transferAmount - returnAmount;
                                totalCostView.setText(String.valueOf(totalCost));
                                balanceView.setText(String.valueOf(balanceAmount));
                                totalView.setText(String.valueOf(totalReceive));
                                totalReceiveView.setText(String.valueOf(transferAmount));
                                returnView.setText(String.valueOf(returnAmount));
                                netBalanceView.setText(String.valueOf(netBalance));
                            } else {
                                if (success == 0) {
                                } else if (success == 2) {
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ReportThisMonthActivity.this, FakeActivity.class);
                                    // NEW_TASK with CLEAR_TASK drops the existing back stack, so
                                    // Back cannot return to this report.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } else if (success == 3) {
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ReportThisMonthActivity.this, FakeActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } else {
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent i = new Intent(ReportThisMonthActivity.this, FakeActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            }
                        } catch (Exception ex) {
                            // Reached for decryption, parse or lookup errors thrown after the
                            // dialog was already dismissed above.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called by Volley for network failures, including a timeout once the retry policy
                // below is used up.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };

        // The queue is created once and reused. onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Each attempt may wait 120000 ms, which is two minutes, with Volley's default retry count
        // and backoff multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Finds the report table, gives it the odd-row background and adds one bold header row. Its
     * three columns match the name, amount and cost cells that loadReport adds later.
     */
    public void buildTableHeader() {
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        TableRow row = new TableRow(ReportThisMonthActivity.this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);

        TextView serviceNameTv = new TextView(ReportThisMonthActivity.this);
        serviceNameTv.setText("Service Name");
        serviceNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        serviceNameTv.setTypeface(null, Typeface.BOLD);
        serviceNameTv.setPadding(10, 5, 10, 5);
        row.addView(serviceNameTv);

        TextView amountTv = new TextView(ReportThisMonthActivity.this);
        amountTv.setText("Amount");
        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountTv.setTypeface(null, Typeface.BOLD);
        amountTv.setGravity(Gravity.RIGHT);
        amountTv.setPadding(10, 5, 10, 5);
        row.addView(amountTv);

        TextView costTv = new TextView(ReportThisMonthActivity.this);
        costTv.setText("Cost");
        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costTv.setTypeface(null, Typeface.BOLD);
        // The cost header uses a wider left padding, 20 instead of 10, and keeps the default left
        // gravity, while the data cost cells are right-aligned.
        costTv.setPadding(20, 5, 10, 5);
        row.addView(costTv);

        reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_this_month);

        dbHelper = new SbsDatabaseHelper(this);

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        // setup must be called before addTab when the TabHost is not hosted by a TabActivity.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("This Month Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("This Month Report");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // Login values come from the "MyPref" preferences. Missing strings come back as null and
        // missing ints as 0.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        // The user key is not stored in preferences. It arrives as an intent extra and is passed
        // on to SecondActivity and HistoryReportGrid.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView)toolbar.findViewById(R.id.image_view_secure);
        // Only lockStatus 1 shows the secure icon. Any other value, including the default 0, shows
        // no_security.
        if (lockStatus == 1) {
            secure.setImageResource(R.drawable.secure);
        } else {
            secure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home button starts SecondActivity with the same user key and clears the task,
        // instead of finishing this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportThisMonthActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        tvResellerName = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        balanceView = (TextView) findViewById(R.id.tv_cBalance);
        totalView = (TextView) findViewById(R.id.tv_total);
        totalReceiveView = (TextView) findViewById(R.id.tv_totalReceive);
        returnView = (TextView) findViewById(R.id.tv_totalReturn);
        netBalanceView = (TextView) findViewById(R.id.tv_balance);

        tvResellerName.setText("Reseller: " + userName + "(" + userLevel + ")");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, when the activity is created. The report is not retried
        // later.
        isConnected = networkChecker.isOnline();

        // The instance is created with this activity and the user key but not kept in a field.
        new HistoryReportGrid(this, userKey);

        buildTableHeader();

        // When offline, only a toast appears. The table keeps just its header and the summary
        // views keep their layout values.
        if (isConnected) {
            loadReport();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its processing threads when the screen is destroyed. The check
        // covers the case where loadReport never ran because there was no connection.
        if (requestQueue != null) requestQueue.stop();
    }
}
