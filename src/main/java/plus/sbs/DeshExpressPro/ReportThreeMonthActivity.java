/*
 * Shows the reseller's last-three-month service report in the first of two tabs: a table of
 * services with amount and cost, plus summary totals. onCreate reads the stored login values and
 * the user key from the launching intent, sets up the toolbar and the views, and builds the
 * table's header row. If the device is online, it then calls loadLast3MonthReport. That method
 * POSTs an encrypted username and level payload to serverUrl plus "/last3Month", decrypts the JSON
 * reply, appends one row per report entry and fills the totals. Reply codes 2, 3 and any unknown
 * code send the user to FakeActivity with the task cleared.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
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

/**
 * Report data is kept in fields because the Volley callback runs after onCreate returns and reads
 * and writes them there.
 */
public class ReportThreeMonthActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    /**
     * encryptedData is set in loadLast3MonthReport before the request is queued and is read later
     * by getParams when Volley builds the POST body.
     */
    private String userKey,userName,brand,deviceId,serverUrl,serviceName,encryptedData;
    /**
     * totalCost starts at zero and is only ever added to, once per report entry, so it holds the
     * sum of every cost row shown.
     */
    private int lockState, userType,transfer,returnAmount,balance, grandTotal, netTransfer,totalCost;
    private TextView resellerNameView,totalCostView,balanceView,grandTotalView,transferView,returnView,netBalanceView;
    /**
     * Parallel arrays indexed by report entry position; each successful reply replaces them with
     * arrays sized to that reply's entry count.
     */
    private int[] serviceIds, amounts, costs;
    private ProgressDialog progressDialog;
    private TableLayout reportTable;
    private Boolean connected = false;
    private NetworkChecker connectionChecker;
    private SbsDatabaseHelper database;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_three_month);

        database = new SbsDatabaseHelper(ReportThreeMonthActivity.this);

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec threeMonthReport,reports;

        threeMonthReport = tabHost.newTabSpec("Last 3 Month Report");
        threeMonthReport.setContent(R.id.tab1);
        threeMonthReport.setIndicator("Last 3 Month Report");

        tabHost.addTab(threeMonthReport);

        reports = tabHost.newTabSpec("Reports");
        reports.setContent(R.id.tab2);
        reports.setIndicator("Reports");

        tabHost.addTab(reports);

        //Sharedpreferences getting values
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Missing preference keys give null strings, so a missing brand leaves the toolbar title
        // null and a missing URL makes the request target "null/last3Month".
        brand = sharedPreferences.getString("KEY_brand",null);
        userName=sharedPreferences.getString("KEY_userName",null);
        userType=sharedPreferences.getInt("KEY_type",0);
        deviceId=sharedPreferences.getString("KEY_deviceId",null);
        serverUrl=sharedPreferences.getString("KEY_url",null);
        lockState = sharedPreferences.getInt("KEY_lock",0);

        Intent i = getIntent();

        // The user key comes from the launching intent. It is passed back to SecondActivity on
        // home navigation and sent as KEY_USERKEY with the request.
        userKey = i.getStringExtra("KEY_userKey");

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureStatus = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only a lock state of exactly 1 shows the secure icon; the default 0 or any other value
        // shows the no-security icon.
        if(lockState==1){
            secureStatus.setImageResource(R.drawable.secure);
        } else{
            secureStatus.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportThreeMonthActivity.this,SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back from
                // SecondActivity cannot return to this report.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //progressbar dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // The dialog cannot be dismissed by the user; each callback path in loadLast3MonthReport
        // dismisses it explicitly.
        progressDialog.setCancelable(false);

        //setting fix value


        resellerNameView = (TextView)findViewById(R.id.tv_rsName);
        totalCostView = (TextView)findViewById(R.id.tv_totalCost);
        balanceView = (TextView)findViewById(R.id.tv_cBalance);
        grandTotalView = (TextView)findViewById(R.id.tv_total);
        transferView = (TextView)findViewById(R.id.tv_totalReceive);
        returnView = (TextView)findViewById(R.id.tv_totalReturn);
        netBalanceView= (TextView)findViewById(R.id.tv_balance);

        // The type is printed as its raw number, e.g. name "abc" with type 2 gives "Reseller:
        // abc(2)"; with missing preferences it reads "Reseller: null(0)".
        resellerNameView.setText("Reseller: "+userName+"("+userType+")");

        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once at creation; there is no later retry, so going online
        // afterwards does not load the report.
        connected = connectionChecker.isOnline();

        new HistoryReportGrid(ReportThreeMonthActivity.this,userKey);
        // This must run before loadLast3MonthReport, because it assigns reportTable, which the
        // response handler appends rows to; the header therefore stays the first row.
        buildHeaderRow();

        if(connected) {
            loadLast3MonthReport();
        }else{
            // Offline, no request is made and the total views keep whatever the layout defines.
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    private void loadLast3MonthReport() {
        // The encrypted payload is the map's toString text, "{key=value, key=value}" in HashMap
        // iteration order, not JSON.
        Map<String,String> userData = new HashMap<>();
        userData.put("KEY_USERNAME",userName);
        userData.put("KEY_USERLEVEL", String.valueOf(userType));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] encrypted = cryptoHelper.encrypt(userData.toString());
            encryptedData= CryptoHelper.encode(encrypted);
        } catch(Exception e){
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
        // The dialog is shown before the request is queued and blocks the screen until the reply
        // or the error arrives.
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl+"/last3Month",
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The whole response body is treated as ciphertext whose decrypted
                            // bytes are JSON text decoded with the platform default charset.
                            byte[] decrypted = cryptoHelper.decrypt(response);
                            String decryptedString = new String(decrypted);

                            JSONObject responseObject = new JSONObject(decryptedString);
                            // Code 1 fills the table and totals; code 0 does nothing beyond the
                            // dismissed dialog; 2, 3 and any other value redirect to FakeActivity.
                            int success = responseObject.getInt("success");
                            if (success == 1) {
                                transfer=responseObject.getInt("transfer");
                                returnAmount=responseObject.getInt("return");
                                balance=responseObject.getInt("balance");
                                JSONArray jsonArray = responseObject.getJSONArray("report");
                                if(!jsonArray.equals(null)){
                                    // All three arrays share the reply's length, so index i refers
                                    // to the same report entry in each.
                                    serviceIds = new int[jsonArray.length()];
                                    amounts = new int[jsonArray.length()];
                                    costs = new int[jsonArray.length()];

                                    for(int i =0; i < jsonArray.length(); i++){
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        serviceIds[i]=jsonObject.getInt("service_id");
                                        amounts[i] = jsonObject.getInt("amount");
                                        costs[i] = jsonObject.getInt("cost");
                                        // Running sum across the loop, e.g. entry costs 50 and 30
                                        // leave totalCost at 80.
                                        totalCost += costs[i];
                                        // The name is reset for each entry, so a service id with
                                        // no local match shows an empty name instead of the
                                        // previous row's name.
                                        serviceName = "";
                                        Cursor cursor = database.queryTitlesByType(String.valueOf(serviceIds[i]));
                                        if (cursor.getCount() > 0)
                                        {
                                            // If the lookup returns several rows, the last one
                                            // read wins, since each pass overwrites serviceName.
                                            while (cursor.moveToNext())
                                            {
                                                serviceName = cursor.getString(0);
                                            }
                                        }
                                        // The cursor is closed inside the loop, once per entry, so
                                        // the local lookups leave no cursors open.
                                        cursor.close();
                                        TableRow row = new TableRow(ReportThreeMonthActivity.this);

                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                        row.setLayoutParams(lp);
                                        // Rows are striped by entry index: index 0 is white, index
                                        // 1 takes odd_row_color, and so on alternately.
                                        if (i % 2 != 0) {
                                            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        } else {
                                            row.setBackgroundColor(Color.WHITE);
                                        }


                                        TextView serviceNameTv = new TextView(ReportThreeMonthActivity.this);
                                        serviceNameTv.setText(String.valueOf(serviceName));
                                        serviceNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        serviceNameTv.setPadding(10, 5, 10, 5);
                                        row.addView(serviceNameTv);

                                        TextView amountTv = new TextView(ReportThreeMonthActivity.this);
                                        amountTv.setText(String.valueOf(amounts[i]));
                                        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        amountTv.setPadding(10, 5, 10, 5);
                                        amountTv.setGravity(Gravity.RIGHT);
                                        row.addView(amountTv);

                                        TextView costTv = new TextView(ReportThreeMonthActivity.this);
                                        costTv.setText(String.valueOf(costs[i]));
                                        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        costTv.setPadding(10, 5, 10, 5);
                                        costTv.setGravity(Gravity.RIGHT);
                                        row.addView(costTv);

                                        // Entry rows are appended after the header row in reply
                                        // order.
                                        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                }

                                //set values
                                grandTotal = totalCost+balance;
                                // grandTotal is cost plus current balance and netTransfer is
                                // received minus returned, e.g. cost 80 and balance 120 give 200,
                                // and transfer 500 with return 100 gives 400.
                                netTransfer = transfer-returnAmount;

                                // The totals are written only for success code 1; other codes
                                // leave the previous view text in place.
                                totalCostView.setText(String.valueOf(totalCost));
                                balanceView.setText(String.valueOf(balance));
                                grandTotalView.setText(String.valueOf(grandTotal));
                                transferView.setText(String.valueOf(transfer));
                                returnView.setText(String.valueOf(returnAmount));
                                netBalanceView.setText(String.valueOf(netTransfer));

                            }else if(success == 0){
                            }else if(success == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                // Code 2 and the fallback branch show the same "Time Out."
                                // message; all three redirects clear the task so back cannot reach
                                // this screen.
                                Intent intent = new Intent(ReportThreeMonthActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else if(success == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThreeMonthActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportThreeMonthActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }catch (Exception e){
                            // Any exception in decryption, JSON parsing or the database lookup
                            // lands here; rows added before the failure stay in the table.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // This runs for network, timeout or HTTP failures after Volley's retries
                        // are used up, and shows the raw error text.
                        Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedData);
                return params;
            }
        };

        // The queue is created lazily on first use and reused afterwards; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;//120 seconds
        // Each attempt may wait up to 120 seconds, with Volley's default retry count and backoff
        // multiplier applied on timeout.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Finds the report table, colors it and appends a bold header row. Calling it again would add
     * a second header, so it runs once from onCreate.
     */
    public void buildHeaderRow()
    {
        reportTable = (TableLayout)findViewById(R.id.table_total_report);

        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));


        TableRow row = new TableRow(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        row.setLayoutParams(lp);



        TextView serviceNameTv = new TextView(this);
        serviceNameTv.setText("Service Name");
        serviceNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        serviceNameTv.setTypeface(null, Typeface.BOLD);

        serviceNameTv.setPadding(10, 5, 10, 5);
        row.addView(serviceNameTv);

        TextView amountTv = new TextView(this);
        amountTv.setText("Amount");
        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountTv.setTypeface(null, Typeface.BOLD);

        amountTv.setGravity(Gravity.RIGHT);
        amountTv.setPadding(10, 5, 10, 5);
        row.addView(amountTv);

        TextView costTv = new TextView(this);
        costTv.setText("Cost");
        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costTv.setTypeface(null, Typeface.BOLD);

        // The Cost header uses wider left padding than the other cells and no right gravity,
        // unlike the right-aligned cost values below it.
        costTv.setPadding(20, 5, 10, 5);
        row.addView(costTv);

        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so requests still queued are not processed
        // after the activity is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
