/*
 * Shows a two-tab report screen: the first tab lists the user's last 30 days of service totals and
 * balance figures, and the second is handed to a separate grid object. onCreate reads the login
 * data from shared preferences and the launching intent, builds the toolbar and tabs, adds the
 * table header, and then calls requestLast30DayReport if the device was online at that moment. The
 * request encrypts the username and level, posts them with the user key and device id, and
 * decrypts the reply into JSON. A reply with success 1 adds one table row per service and fills
 * the summary text views. Other codes show a message or switch to another activity. addHeaderRow
 * must run before any reply arrives, because it is what assigns reportTable.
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportThirtyDayActivity extends AppCompatActivity {

    private SbsDatabaseHelper dbHelper;
    private String brand;
    private String userKey;
    private String userName;
    private String deviceId;
    private String baseUrl;
    /**
     * Set just before each request is queued, but read later, when Volley calls getParams while
     * sending the request.
     */
    private String encryptedParams;
    /**
     * Reset to an empty string for each report row, then overwritten by every title the cursor
     * returns, so the last matching title wins.
     */
    private String lastServiceName;
    private int userType;
    /**
     * totalCost is the sum of the row costs, grandTotal is totalCost plus balance, and netTransfer
     * is totalTransfer minus totalReturn.
     */
    private int totalTransfer,totalReturn,balance,totalCost,grandTotal,netTransfer;
    /**
     * Parallel arrays indexed by report row and sized to the reply's report array on each
     * successful response.
     */
    private int[] serviceIds, amounts, costs;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    /**
     * Sampled only once, in onCreate; it is not rechecked before the request.
     */
    private Boolean isConnected = false;
    private NetworkChecker networkChecker;
    /**
     * A value of 1 selects the secure toolbar icon; any other value, including the default 0,
     * selects the no-security icon.
     */
    private int lockStatus;
    /**
     * Assigned in addHeaderRow, not in onCreate directly, and later used to append the data rows.
     */
    private TableLayout reportTable;
    private TextView tvResellerName,tvTotalCost,tvCurrentBalance,tvTotal,tvTotalReceive,tvTotalReturn,tvBalance;
    /**
     * Created lazily on the first request and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    // Requests the last 30 days report and fills the table and totals
    private void requestLast30DayReport() {
        // Inner payload: Map.toString turns it into text such as {KEY_USERNAME=...,
        // KEY_USERLEVEL=...}, which is then encrypted and encoded into KEY_DATA.
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));

        try{
            // If encryption throws, a toast shows the exception, and the request still goes out
            // with whatever encryptedParams held before, which is null on the first call.
            encryptedParams = CryptoHelper.encode(new CryptoHelper().encrypt(params.toString()));
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog cannot be cancelled, so each listener path below dismisses it itself.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/last30day", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                int success;
                try{
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The whole response body is decrypted, then turned into text with the
                    // platform default charset before it is parsed as JSON.
                    byte[] decrypted = cryptoHelper.decrypt(response);
                    String decResponse = new String(decrypted);
                    JSONObject obj = new JSONObject(decResponse);
                    success = obj.getInt("success");
                    // Code 1 fills the report, 0 does nothing, 3 reports a blocked IP, and 2 and
                    // any other value show "Time Out". Codes 2, 3 and the rest all move to
                    // FakeActivity.
                    if (success == 1) {
                        totalTransfer = obj.getInt("transfer");
                        totalReturn = obj.getInt("return");
                        balance = obj.getInt("balance");

                        // getJSONArray throws if "report" is missing or is not an array, which
                        // sends control to the catch block below.
                        JSONArray jsonArray = obj.getJSONArray("report");
                        if(!jsonArray.equals(null)){
                            serviceIds = new int[jsonArray.length()];
                            amounts = new int[jsonArray.length()];
                            costs = new int[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                serviceIds[i] = jsonObject.getInt("service_id");
                                amounts[i] = jsonObject.getInt("amount");
                                costs[i] = jsonObject.getInt("cost");
                                totalCost += costs[i];
                                lastServiceName = "";
                                // Looks up display titles for this service id in the local
                                // database. If nothing matches, the first column shows an empty
                                // string.
                                Cursor cursor = dbHelper.queryTitlesByType(String.valueOf(serviceIds[i]));
                                if (cursor.getCount() > 0) {
                                    while (cursor.moveToNext()) {
                                        lastServiceName = cursor.getString(0);
                                    }
                                }
                                // Closed on every pass of the loop, so there is one cursor per
                                // report row.
                                cursor.close();
                                TableRow newRow = new TableRow(ReportThirtyDayActivity.this);
                                newRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                                // Alternating shading: rows at odd indexes (1, 3, 5…) get the
                                // odd-row colour, and even indexes get white.
                                if(i%2 != 0) newRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                else newRow.setBackgroundColor(Color.WHITE);

                                //First Column
                                TextView tv = new TextView(ReportThirtyDayActivity.this);
                                tv.setText(String.valueOf(lastServiceName));
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                                tv.setPadding(10, 5, 10, 5);
                                newRow.addView(tv);

                                //Second Column
                                tv = new TextView(ReportThirtyDayActivity.this);
                                tv.setText(String.valueOf(amounts[i]));
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                                tv.setPadding(10, 5, 10, 5);
                                tv.setGravity(Gravity.RIGHT);
                                newRow.addView(tv);

                                //Third Column
                                tv = new TextView(ReportThirtyDayActivity.this);
                                tv.setText(String.valueOf(costs[i]));
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                                tv.setPadding(10, 5, 10, 5);
                                tv.setGravity(Gravity.RIGHT);
                                newRow.addView(tv);

                                // Appended after the header row, so data rows keep the reply's
                                // order.
                                reportTable.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                        // Example: costs 30 and 20 with balance 1000 give totalCost 50 and
                        // grandTotal 1050; transfer 5000 and return 200 give netTransfer 4800.
                        grandTotal = totalCost + balance;
                        netTransfer = totalTransfer - totalReturn;
                        tvTotalCost.setText(String.valueOf(totalCost));
                        tvCurrentBalance.setText(String.valueOf(balance));
                        tvTotal.setText(String.valueOf(grandTotal));
                        tvTotalReceive.setText(String.valueOf(totalTransfer));
                        tvTotalReturn.setText(String.valueOf(totalReturn));
                        tvBalance.setText(String.valueOf(netTransfer));

                    } else if (success == 0) {
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportThirtyDayActivity.this, FakeActivity.class);
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so Back does
                        // not return to this report.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportThirtyDayActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ReportThirtyDayActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    // Reached for decryption or JSON errors. Calling dismiss again after
                    // onResponse already did has no effect.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called by Volley for connection errors, timeouts after all retries, and error
                // HTTP statuses.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Outer form fields: the user key and device id go as plain form values, and only
                // the username and level are inside the encrypted KEY_DATA.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedParams);
                return params;
            }

        };

        // Reuses one queue across calls instead of creating a new one each time.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000; // 120 seconds
        // Each attempt waits up to 120000 ms; the retry count and backoff multiplier are Volley's
        // defaults.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }


    /**
     * Binds reportTable and adds the bold column titles. It must run before
     * requestLast30DayReport's reply is handled, or reportTable is still null when rows are added.
     */
    public void addHeaderRow(){
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        // The header row sets no background of its own, so it shows this table colour.
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

        TableRow newRow = new TableRow(this);
        newRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        //First Column
        TextView tv = new TextView(this);
        tv.setText("Service Name");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(10, 5, 10, 5);
        newRow.addView(tv);

        //Second Column
        tv = new TextView(this);
        tv.setText("Amount");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(10, 5, 10, 5);
        newRow.addView(tv);

        //Third Column
        tv = new TextView(this);
        tv.setText("Cost");
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        tv.setTypeface(null, Typeface.BOLD);
        // Unlike the Amount header, this title is not right-aligned and gets 20 px of left padding
        // instead of 10.
        tv.setPadding(20, 5, 10, 5);
        newRow.addView(tv);

        reportTable.addView(newRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_thirty_day);
        // Used by the response handler to turn service ids into titles.
        dbHelper = new SbsDatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        //Network Checker
        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked once here; the result decides below whether the report request is sent.
        isConnected = networkChecker.isOnline();

        //Tab
        TabHost host = (TabHost)findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is taken from the layout by id.
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Last 30 Days Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Last 30 Days Report");
        host.addTab(spec);
        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        //Get preference roles
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        // String values default to null and the integer values default to 0 when the keys are
        // missing.
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        // The user key comes from the launching intent, not from preferences, and is passed on
        // again when navigating home.
        userKey = getIntent().getStringExtra("KEY_userKey");

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageButton = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if(lockStatus==1){
            imageButton.setImageResource(R.drawable.secure);
        }else{
            imageButton.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home icon starts SecondActivity with the user key and clears the current task,
        // instead of going back through the stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportThirtyDayActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //Define Objects
        tvResellerName = (TextView)findViewById(R.id.tv_rsName);
        tvTotalCost = (TextView)findViewById(R.id.tv_totalCost);
        tvCurrentBalance = (TextView)findViewById(R.id.tv_cBalance);
        tvTotal = (TextView)findViewById(R.id.tv_total);
        tvTotalReceive = (TextView)findViewById(R.id.tv_totalReceive);
        tvTotalReturn = (TextView)findViewById(R.id.tv_totalReturn);
        tvBalance = (TextView)findViewById(R.id.tv_balance);

        //define tab 1
        tvResellerName.setText("Reseller: "+userName+"("+userType+")");

        //define table
        new HistoryReportGrid(this, userKey);
        // Added before the request is sent, so the header stays as the first row.
        addHeaderRow();

        // internet check here
        if(isConnected){
            requestLast30DayReport();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a request was made, so the check avoids calling stop on null.
        if (requestQueue != null) requestQueue.stop();
    }
}
