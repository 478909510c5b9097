/*
 * Shows the signed-in user's access log entries in a list, fetched once from the server when the
 * screen opens. onCreate reads the brand, user name, level, device id, base URL and lock flag from
 * the "MyPref" preferences and the user key from the launching intent. It builds the tabs, toolbar
 * and list, then posts a call to loadLogs. loadLogs encrypts the user name and level into
 * requestData and POSTs it to baseUrl + "/accessLogs". It decrypts the JSON reply, appends one
 * AccessLogItem per entry to logItems and refreshes the adapter, or reacts to the reply's status
 * code.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessLogsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Read once in onCreate from NetworkChecker; the posted runnable uses it to choose between
     * loadLogs and a "No Internet Connection." toast.
     */
    private Boolean connected = false;
    private String brand;
    private String userName;
    private String userKey;
    private String baseUrl;
    private String deviceId;
    /**
     * Written by loadLogs before the request is built, and read by getParams only when Volley
     * sends the request, so it must be set first.
     */
    private String requestData;
    private int userLevel;
    private int lockState;
    /**
     * Together with isLoaded, this decides whether loadLogs shows the progress dialog. onCreate
     * sets it to 1 and isLoaded stays false, so the dialog is shown and later dismissed; a value
     * of 2 or more would skip both the show and the dismiss.
     */
    private int loadState = 0;
    private Boolean isLoaded = false;
    /**
     * Backing list for the adapter; onCreate must create it before the adapter is constructed with
     * it.
     */
    private ArrayList<AccessLogItem> logItems;
    private RecyclerView recyclerView;
    private AccessLogAdapter adapter;

    /**
     * These four parallel arrays are reallocated on each successful reply, and index i holds the
     * fields of the i-th entry in the "access" array.
     */
    private String[] dates;
    private String[] ips;
    private String[] events;
    private String[] logs;
    private RequestQueue requestQueue;


    /**
     * Sends one encrypted POST and handles the reply asynchronously on Volley's callback; the
     * method itself returns as soon as the request is queued.
     */
    private void loadLogs()
    {
        // The text form of this map is what gets encrypted, so the server receives the map's
        // toString output rather than JSON.
        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL",String.valueOf(userLevel));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // If encryption throws, a toast shows the exception, requestData keeps its earlier
            // value (null on the first call), and the request is still sent.
            requestData = CryptoHelper.encode(cryptoHelper.encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // With loadState 1 and isLoaded false, as onCreate leaves them, 1 < 2 && true holds and
        // the dialog appears.
        if (loadState < 2 && !isLoaded) {
            progressDialog.show();
        }

        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/accessLogs", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //progress Dialog Dismiss
                if (loadState<2) {
                    // This uses the same loadState check as the show above, so the dialog is only
                    // dismissed when it could have been shown.
                    progressDialog.dismiss();
                }

                try {
                    //DESCRYPYTION START
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    String decrypted = new String(cryptoHelper.decrypt(response));
                    JSONObject jsonObject = new JSONObject(decrypted);

                    // getInt throws if "success" is missing or not numeric, which sends control to
                    // the catch block below.
                    int success = jsonObject.getInt("success");

                    //----------SUCCESS Response Start----------------
                    if (success == 1) {
                        // Each element of "access" must carry the string fields date, ip, event
                        // and log; a missing one throws a JSONException and aborts the loop.
                        JSONArray jsonArray = jsonObject.getJSONArray("access");
                        dates = new String[jsonArray.length()];
                        ips = new String[jsonArray.length()];
                        events = new String[jsonArray.length()];
                        logs = new String[jsonArray.length()];

                        for(int i = 0;i<jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            dates[i] = object.getString("date");
                            ips[i] = object.getString("ip");
                            events[i] = object.getString("event");
                            logs[i] = object.getString("log");

                            // The constructor takes the ip first and the date second, which
                            // differs from the order the fields are read above.
                            AccessLogItem logItem = new AccessLogItem(ips[i],dates[i],events[i],logs[i]);
                            // Entries are appended to whatever the list already holds; nothing in
                            // this class clears it before a reload.
                            logItems.add(logItem);
                        }
                        // This runs only after the whole array has parsed. If the loop throws
                        // partway, the items added so far stay in the list without this
                        // notification.
                        adapter.notifyDataSetChanged();
                    }
                    //SUCCESS == 0
                    else if (success == 0) {
                        // Status 0 means the reply carried no entries; the list is left as it was.
                        Toast.makeText(getApplicationContext(), " No Access Logs", Toast.LENGTH_SHORT).show();
                    }
                    //Time Out
                    else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccessLogsActivity.this, FakeActivity.class);
                        // NEW_TASK together with CLEAR_TASK finishes every activity in the current
                        // task, including this one, before FakeActivity starts.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    //IP Problem
                    else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccessLogsActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    //UNKNOWN
                    else {
                        // Any status other than 0 to 3 is handled like status 2, with the same
                        // toast and redirect.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccessLogsActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // This covers decryption, JSON and field errors alike; the message shown is
                    // the raw exception text.
                    if (loadState<2) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //progress Dialog Dismiss
                if (loadState<2) {
                    progressDialog.dismiss();
                }
                // This fires on network failures, HTTP errors and the timeout after the retry
                // allowed by the policy below.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // These three values go as form fields in the POST body. The user name and level
                // travel only inside the encrypted KEY_DATA.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestData);
                return params;
            }
        };

        // The queue is created lazily on the first load and reused afterwards; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Timeout is 120000 ms with 1 retry and multiplier 1.0. Volley grows the timeout by
        // timeout × multiplier, so the retry waits 240000 ms before the error listener runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_logs);
        logItems = new ArrayList<>();
        // This sets the state that makes loadLogs show and dismiss the progress dialog.
        loadState = 1;
        TabHost tabHost = findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before addTab, or adding tabs throws.
        tabHost.setup();

        TabHost.TabSpec logsTab = tabHost.newTabSpec("Access Logs");
        logsTab.setContent(R.id.tab1);
        logsTab.setIndicator("Access Logs");
        tabHost.addTab(logsTab);

        TabHost.TabSpec reportsTab = tabHost.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabHost.addTab(reportsTab);

        //----------- SHARED PREFERENCES START ------------
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing preferences give null strings and 0 for the ints, so an unset lock flag shows
        // the no_security icon.
        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);

        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);

        lockState = prefs.getInt("KEY_lock", 0);
        //----------- SHARED PREFERENCES END ------------


        //----------- INTENT DATA Start ------------
        Intent intent = getIntent();
        // This key comes only from the launching intent and is passed on in the home navigation
        // and to HistoryReportGrid.
        userKey = intent.getStringExtra("KEY_userKey");
        //----------- INTENT DATA END ------------
        //----------- SECURITY LEVEL ------------
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        if (lockState == 1){
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Home opens SecondActivity in a cleared task and hands it the same user key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(AccessLogsActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //----------- SECURITY LEVEL ------------

        progressDialog = new ProgressDialog(AccessLogsActivity.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        ///-------------NETWORK STATE CHECK START ----------------------
        connected = networkChecker.isOnline();

        // This is constructed with this activity and the user key; the instance is not kept in a
        // field.
        new HistoryReportGrid(this, userKey);

        //----------RECYCLER VIEW----------
        recyclerView = findViewById(R.id.recycler_view_logs);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The adapter gets the same list object that loadLogs appends to, which is why
        // notifyDataSetChanged alone refreshes the view.
        adapter = new AccessLogAdapter(this, logItems, recyclerView);
        recyclerView.setAdapter(adapter);

        // Posting defers the load until after onCreate returns and the view is queued for layout,
        // so the progress dialog opens on a ready window.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    loadLogs();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    //OnCreate Finished

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue keeps its dispatchers from running requests after the activity is
        // gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
