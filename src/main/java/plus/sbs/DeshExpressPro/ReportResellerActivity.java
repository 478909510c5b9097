/*
 * Shows a summary report for one sub-reseller. onCreate reads the stored login values and the
 * intent extras, sets up two tabs and the toolbar, and builds the header row of the service table.
 * If the device is online it then calls loadTotalReport, which encrypts the request fields and
 * posts them to the server's /totalReport path through a Volley queue. A decrypted success reply
 * adds one table row per service and fills the transfer, return, balance and total views, while
 * other reply codes send the user to FakeActivity in a new, cleared task. The queue is created on
 * first use and stopped in onDestroy.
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
import android.widget.LinearLayout;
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

public class ReportResellerActivity extends AppCompatActivity {
    private LinearLayout balanceLayout;
    /**
     * Set once in onCreate from NetworkChecker, and decides whether loadTotalReport runs at all.
     */
    private Boolean connected = false;
    /**
     * Derived in onCreate as userType minus one, then sent to the server and shown beside the
     * reseller name.
     */
    private int resellerLevel;
    private ProgressDialog progressDialog;
    private NetworkChecker connectionChecker;
    private SbsDatabaseHelper dbHelper;
    private String brand;
    private String deviceId;
    /**
     * Written by loadTotalReport before the request is queued, and read later by getParams when
     * Volley builds the POST body.
     */
    private String encryptedData;
    private String serverUrl;
    private String serviceName;
    private String subUserName;
    private String userKey;
    private String userName;
    private TextView balanceSummaryView;
    private TextView balanceView;
    private TextView currentBalanceView;
    private TextView resellerNameView;
    private TextView totalCostView;
    private TextView totalReturnView;
    private TextView totalTransferView;
    private TextView totalView;
    private TableLayout reportTable;
    private Toolbar toolbar;
    /**
     * amounts, costs and serviceIds are parallel arrays: index i in each holds the same report
     * entry, and all three are reallocated to the report length on each success reply.
     */
    private int[] amounts;
    private int[] costs;
    private int[] serviceIds;
    private int currentBalance;
    private int lockState;
    private int netReceive;
    private int totalAmount;
    /**
     * Sum of the cost column, added to row by row in the response handler and then used for
     * totalAmount.
     */
    private int totalCost;
    private int totalReturn;
    private int totalTransfer;
    private int userType;
    /**
     * Created on the first request and reused after that, so only one queue exists per activity
     * instance.
     */
    private RequestQueue requestQueue;

    /**
     * Sends the logged-in user, the reseller level and the sub-user name, and fills the table and
     * summary views from the reply; reportTable must already be set by buildTableHeader.
     */
    private void loadTotalReport() {
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(resellerLevel));
        data.put("RS_USERNAME", subUserName);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // The map's toString text is encrypted and then encoded, and the result travels as the
            // KEY_DATA form field.
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog cannot be cancelled, so it stays up until the success or error listener
        // dismisses it.
        progressDialog.show();
        Request<String> request = new StringRequest(Request.Method.POST, serverUrl + "/totalReport", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();


                try
                {

                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The response body is ciphertext; it is decrypted to bytes, turned into a
                    // string with the platform default charset, and parsed as JSON.
                    byte[] decryptedData = cryptoHelper.decrypt(response);

                    String decResponse = new String(decryptedData);
                    JSONObject jsonObject = new JSONObject(decResponse);

                    // The integer success code picks the branch: 1 fills the report, 0 leaves the
                    // screen as it is, and 2, 3 or any other value leaves for FakeActivity.
                    int success = jsonObject.getInt("success");


                    if (success == 1) {


                        totalTransfer = jsonObject.getInt("transfer");
                        totalReturn = jsonObject.getInt("return");
                        currentBalance = jsonObject.getInt("balance");


                        JSONArray jsonArray = jsonObject.getJSONArray("report");
                        if (!jsonArray.equals(null)) {
                            // Each array is sized to the number of report entries, so an empty
                            // report adds no rows but still fills the summary views.
                            serviceIds = new int[jsonArray.length()];
                            amounts = new int[jsonArray.length()];
                            costs = new int[jsonArray.length()];

                            for (int i = 0; i < jsonArray.length(); i = i + 1) {
                                jsonObject = jsonArray.getJSONObject(i);
                                serviceIds[i] = jsonObject.getInt("service_id");
                                amounts[i] = jsonObject.getInt("amount");
                                costs[i] = jsonObject.getInt("cost");

                                totalCost = totalCost + costs[i];


                                //Service Name
                                serviceName = "";
                                // Looks up the service title by its id; if the cursor has several
                                // rows the last one wins, and with none the name stays an empty
                                // string.
                                Cursor textCursor = dbHelper.queryTitlesByType(String.valueOf(serviceIds[i]));
                                if (textCursor.getCount() > 0) {
                                    while (textCursor.moveToNext()) {
                                        serviceName = textCursor.getString(0);
                                    }
                                }
                                textCursor.close();

                                //Table Row
                                TableRow tr = new TableRow(ReportResellerActivity.this);
                                tr.setLayoutParams(new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT));
                                // Stripes the rows: i = 0 is white, i = 1 gets odd_row_color, and
                                // so on, matching the header row, which sits on the odd_row_color
                                // table background.
                                if (i % 2 != 0) {
                                    //Set Background color if odd
                                    tr.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                } else {
                                    tr.setBackgroundColor(Color.WHITE);
                                }


                                //Table Row content
                                TextView serviceNameTv = new TextView(ReportResellerActivity.this);
                                serviceNameTv.setText(String.valueOf(serviceName));
                                serviceNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                serviceNameTv.setPadding(10, 5, 10, 5);
                                tr.addView(serviceNameTv);


                                TextView amountTv = new TextView(ReportResellerActivity.this);
                                amountTv.setText(String.valueOf(amounts[i]));
                                amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                amountTv.setPadding(10, 5, 10, 5);
                                amountTv.setGravity(Gravity.RIGHT);
                                tr.addView(amountTv);

                                TextView costTv = new TextView(ReportResellerActivity.this);
                                costTv.setText(String.valueOf(costs[i]));
                                costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                costTv.setPadding(10, 5, 10, 5);
                                costTv.setGravity(Gravity.RIGHT);
                                tr.addView(costTv);
                                // The TableLayout params passed here are the ones the table lays
                                // the row out with.
                                reportTable.addView(tr, new TableLayout.LayoutParams(
                                        TableLayout.LayoutParams.MATCH_PARENT,
                                        TableLayout.LayoutParams.MATCH_PARENT));
                            }
                        }

                        // Calculation


                        totalAmount = totalCost + currentBalance;
                        // Example: costs 30 and 20 give totalCost 50; with balance 100,
                        // totalAmount is 150; transfer 200 minus return 30 gives netReceive 170,
                        // so balanceSummary is 170 - 150 = 20.
                        netReceive = totalTransfer - totalReturn;
                        int balanceSummary = netReceive - totalAmount;

                        //FILL the view
                        totalCostView.setText(String.valueOf(totalCost));
                        currentBalanceView.setText(String.valueOf(currentBalance));
                        totalView.setText(String.valueOf(totalAmount));
                        totalTransferView.setText(String.valueOf(totalTransfer));
                        totalReturnView.setText(String.valueOf(totalReturn));
                        balanceView.setText(String.valueOf(netReceive));


                        balanceSummaryView.setText(String.valueOf(balanceSummary));
                        // A positive summary gets one background and text colour pair and a
                        // negative one gets another; exactly zero keeps the layout's default
                        // colours.
                        if (balanceSummary>0)
                        {
                            balanceLayout.setBackgroundColor(Color.parseColor("#B3E5FC"));
                            balanceSummaryView.setTextColor(Color.parseColor("#01579B"));
                        }

                        if (balanceSummary<0)
                        {
                            balanceLayout.setBackgroundColor(Color.parseColor("#FFCDD2"));
                            balanceSummaryView.setTextColor(Color.parseColor("#B71C1C"));
                        }



                    } else if (success == 0) {



                    } else if (success == 2) {
                        //TIME OUT
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of
                        // the task, so Back cannot return to the report.
                        Intent i = new Intent(ReportResellerActivity.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    } else if (success == 3) {
                        //BLOCK IP
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(ReportResellerActivity.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    } else {
                        //ERROR
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(ReportResellerActivity.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    }
                } catch (Exception e) {
                    // Reached if decryption, JSON parsing or a missing key throws; the exception
                    // text is shown and no further views are changed.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Called for network failures and for timeouts once the retry policy is used up.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(ReportResellerActivity.this);
        // Allows up to 120000 ms per attempt, with Volley's default retry count and backoff
        // multiplier applied to later attempts.
        int socketTimeout = 120000;//120 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    /**
     * Finds the report table, colours its background and adds the bold header row; it must run
     * before loadTotalReport adds data rows so that the header stays first.
     */
    public void buildTableHeader(){
        reportTable = (TableLayout) findViewById(R.id.table_total_report);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));

        //Table Row
        TableRow tr = new TableRow(ReportResellerActivity.this);
        tr.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        //Table Row content
        TextView serviceNameTv = new TextView(ReportResellerActivity.this);
        serviceNameTv.setText("Service Name");
        serviceNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        serviceNameTv.setTypeface(null, Typeface.BOLD);
        serviceNameTv.setPadding(10, 5, 10, 5);
        tr.addView(serviceNameTv);


        TextView amountTv = new TextView(ReportResellerActivity.this);
        amountTv.setText("Amount");
        amountTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        amountTv.setTypeface(null, Typeface.BOLD);
        amountTv.setGravity(Gravity.RIGHT);
        amountTv.setPadding(10, 5, 10, 5);
        tr.addView(amountTv);

        TextView costTv = new TextView(ReportResellerActivity.this);
        costTv.setText("Cost");
        costTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        costTv.setTypeface(null, Typeface.BOLD);

        // The Cost header gets wider left padding and no right gravity, unlike the Amount column.
        costTv.setPadding(20, 5, 10, 5);
        tr.addView(costTv);
        reportTable.addView(tr, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_reseller);


        // The database helper is kept for the service-title lookups made while rows are built.
        dbHelper = new SbsDatabaseHelper(this);


        // tab Host
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup must be called before adding tabs, because the TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();

        // tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec("Reseller Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Reseller Report");
        tabHost.addTab(spec);

        //tab 2
        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);


        // Missing strings come back as null and missing ints as 0, so a fresh install gives
        // userType 0 and lockState 0.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        serverUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // The user key is passed in the intent rather than stored in preferences, and it is handed
        // back to SecondActivity on navigation.
        userKey = intent.getStringExtra("KEY_userKey");

        subUserName = intent.getStringExtra("KEY_subUserName");


        //Set Brand Name to actionbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        //Change Security Icon
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only lockState 1 shows the secure icon; any other value shows no_security.
        secure.setImageResource((lockState == 1) ? R.drawable.secure : R.drawable.no_security);


        //action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow opens SecondActivity with the same user key and clears the task instead
        // of just finishing this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ReportResellerActivity.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(i);
            }
        });

        //Asign variables
        resellerNameView = (TextView) findViewById(R.id.tv_rsName);
        totalCostView = (TextView) findViewById(R.id.tv_totalCost);
        currentBalanceView = (TextView) findViewById(R.id.tv_cBalance);
        totalView = (TextView) findViewById(R.id.tv_total);
        totalTransferView = (TextView) findViewById(R.id.tv_totalReceive);
        totalReturnView = (TextView) findViewById(R.id.tv_totalReturn);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        balanceSummaryView = (TextView) findViewById(R.id.tv_balance_summery);
        balanceLayout = (LinearLayout) findViewById(R.id.balance_layout);


        // Example: a stored type of 3 gives level 2, shown as "Reseller: name(2)".
        resellerLevel = userType - 1;


        resellerNameView.setText("Reseller: " + subUserName + "(" + resellerLevel + ")");





        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only once here, so losing the connection later does not stop the
        // request.
        connected = connectionChecker.isOnline();


        // The HistoryReportGrid instance is created with this activity and the user key, and no
        // reference to it is kept.
        new HistoryReportGrid(ReportResellerActivity.this, userKey);


        // Must come before loadTotalReport, because it assigns reportTable, which the response
        // handler adds rows to.
        buildTableHeader();

        if (connected) {

            loadTotalReport();
        } else {
            // When offline the header row is still shown, but the summary views keep their layout
            // values.
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps it from dispatching further work after the activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
