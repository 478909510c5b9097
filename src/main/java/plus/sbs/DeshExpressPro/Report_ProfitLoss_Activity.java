package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * One date's profit and loss per service as a table: a header, one row per service, then a bold
 * total row.
 */
public class Report_ProfitLoss_Activity extends AppCompatActivity {
    private Toolbar toolbar;
    private Boolean isConnected = false;
    private NetworkChecker networkChecker;
    private ProgressDialog progressDialog;
    private String brand, userName, userKey, deviceId, url, reportDate;
    private int lockStatus, userLevel;
    private String encryptedData;
    private TableLayout reportTable;
    private RequestQueue requestQueue;

    /**
     * Encrypts user, level and date as the map's toString form and posts it to url/profitLoss.
     * Rows are only appended, never cleared.
     */
    private void loadReport() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_DATE", reportDate);

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // On failure only a toast. The request still goes out with the old encryptedData, or
            // null.
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url + "/profitLoss",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Closed before parsing, so every branch below leaves it dismissed.
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String decResponse = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(decResponse);
                            int success = jsonObject.getInt("success");

                            // 1 carries rows in "data", 0 shows the server's "error" text, and 3
                            // is a blocked IP. Any other code, 2 included, shows time out. 3 and
                            // other codes clear the task and open FakeActivity.
                            if (success == 1) {
                                // Sums are ints. getInt truncates a value like 12.5 to 12, and
                                // totals past Integer.MAX_VALUE wrap negative.
                                int totalAmount = 0, totalCost = 0;
                                JSONArray report = jsonObject.getJSONArray("data");
                                for (int count = 0; count < report.length(); count++) {
                                    JSONObject jObj = report.getJSONObject(count);
                                    int amount = jObj.getInt("amount");
                                    int cost = jObj.getInt("cost");
                                    totalAmount = totalAmount + amount;
                                    totalCost = totalCost + cost;
                                    // count is the zero-based stripe index: row 0 is white, row 1
                                    // shaded.
                                    addRow(count, jObj.getString("service"), amount, cost, false);
                                }
                                // The total row takes the next index so the striping continues. 3
                                // services use 0 to 2 and the total gets 3, shaded. An empty array
                                // gives only a white 0/0 total.
                                addRow(report.length(), "Total", totalAmount, totalCost, true);
                            } else if (success == 0) {
                                // A response without "error" throws, and the catch shows the
                                // exception instead.
                                Toast.makeText(getApplicationContext(), jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(Report_ProfitLoss_Activity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(Report_ProfitLoss_Activity.this, FakeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        } catch (Exception ex) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout with Volley's default of one retry and multiplier 1. The retry waits 240
        // s, so an error can take about 360 s.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        );
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Padding is in pixels, not dp. Right alignment is used for the number columns.
     */
    private TextView cell(String text, boolean bold, boolean right) {
        TextView tv = new TextView(Report_ProfitLoss_Activity.this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setPadding(10, 5, 10, 5);
        if (bold) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        if (right) {
            tv.setGravity(Gravity.RIGHT);
        }
        return tv;
    }

    /**
     * Appends one row: odd count is shaded, even is white. Profit is amount minus cost, negative
     * for a loss, so 100 and 120 give -20.
     */
    private void addRow(int count, String service, int amount, int cost, boolean bold) {
        TableRow row = new TableRow(Report_ProfitLoss_Activity.this);
        if (count % 2 != 0) {
            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        } else {
            row.setBackgroundColor(Color.WHITE);
        }
        row.addView(cell(service, bold, false));
        row.addView(cell(String.valueOf(amount), bold, true));
        row.addView(cell(String.valueOf(cost), bold, true));
        row.addView(cell(String.valueOf(amount - cost), bold, true));
        reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Assigns reportTable, which addRow needs, so this must run before any response arrives. The
     * table background is the odd-row color.
     */
    public void buildTableHeader() {
        reportTable = (TableLayout) findViewById(R.id.table_profit_loss);
        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
        TableRow row = new TableRow(Report_ProfitLoss_Activity.this);
        row.addView(cell("Service Name", true, false));
        row.addView(cell("Amount", true, true));
        row.addView(cell("Cost", true, true));
        row.addView(cell("Profit", true, true));
        reportTable.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_profit_loss);

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        host.setup();

        TabHost.TabSpec spec = host.newTabSpec("Profit Loss");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Profit Loss");
        host.addTab(spec);

        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");
        reportDate = getIntent().getStringExtra("KEY_date");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus == 1) {
            secure.setImageResource(R.drawable.secure);
        } else {
            secure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Report_ProfitLoss_Activity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.tv_rsName)).setText("Reseller: " + userName + "(" + userLevel + ")");
        ((TextView) findViewById(R.id.tv_date)).setText("Date: " + reportDate);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked once at creation. There is no retry when offline.
        isConnected = networkChecker.isOnline();

        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);

        // Header first, so the data rows land below it.
        buildTableHeader();

        if (isConnected) {
            loadReport();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so nothing queued is sent after the screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
