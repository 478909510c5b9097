/*
 * Shows the signed-in user's sent-SMS history as a pull-to-refresh, load-more list on the first of
 * two tabs, while a HistoryReportGrid is built for this activity with the same user key. Session
 * values come from the "MyPref" shared preferences and the user key from the launching intent.
 * Every load goes through loadHistory, which encrypts a request map, posts it to the server's
 * history endpoint and decrypts the JSON reply into SmsItem rows. The fields page, limit and
 * isRefresh, set by onCreate, the load-more listener and onRefresh, tell the response handlers
 * whether to show a dialog, drop a placeholder row or clear the list first.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class HistorySMSActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker connectivity;
    /**
     * Static, so it is shared by every instance and overwritten from the intent on each onCreate;
     * it is sent with each request and passed on to SecondActivity and HistoryReportGrid.
     */
    public static String userKey;
    private String brand,userName,deviceId,serverUrl,encryptedData;
    private int userLevel,lockState;

    /**
     * Per-field buffers for one response only; loadHistory reallocates them to the length of each
     * returned history array.
     */
    private String[] senders, senderNames, senderIds, ids, receivers, smsTexts, costs, balances, sendTimes, times, ips, services;
    private int[] statuses;

    private RecyclerView recyclerView;
    private SmsHistoryAdapter adapter;
    private ArrayList<SmsItem> items ;

    /**
     * Sampled once in onCreate and never rechecked, so a connection lost or regained later does
     * not change which branch loads run.
     */
    private Boolean isOnline = false;

    /**
     * page counts loads since onCreate (set to 1 there) and limit is the row count sent to the
     * server; each load-more adds 1 and 20, so the first scroll asks for 40 rows, the next for 60.
     */
    private int page = 0, limit = 20;
    /**
     * True only for a swipe refresh: the response then clears the list before adding rows, and the
     * blocking dialog is not shown.
     */
    private Boolean isRefresh = false;

    protected Handler handler;
    private SwipeRefreshLayout swipeRefresh;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_history);

        new SbsDatabaseHelper(this);

        handler = new Handler();
        items = new ArrayList<>();
        page = 1;

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("SMS History");
        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator("SMS History");

        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("Reports");
        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator("Reports");

        tabHost.addTab(tabSpec1);
        tabHost.addTab(tabSpec2);

        SharedPreferences myPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = myPref.getString("KEY_brand", null);
        userName = myPref.getString("KEY_userName", null);
        userLevel = myPref.getInt("KEY_type", 0);
        deviceId = myPref.getString("KEY_deviceId", null);
        serverUrl = myPref.getString("KEY_url", null);
        lockState = myPref.getInt("KEY_lock",0);

        // May be null if the launcher put no such extra.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);
        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A stored lock value of 1 shows the secure icon; 0 (the default) or any other value shows
        // the unsecured one.
        if (lockState == 1) imageViewSecure.setImageResource(R.drawable.secure);
        else imageViewSecure.setImageResource(R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Clearing the task on home navigation also removes this activity, so back does not return
        // here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistorySMSActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectivity = new NetworkChecker(getApplicationContext());
        isOnline = connectivity.isOnline();

        new HistoryReportGrid(this, userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_sms_history);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new SmsHistoryAdapter(this, items, recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_sms_history);
        swipeRefresh.setOnRefreshListener(this);

        // Posting defers the first load until the view's message queue runs it, after onCreate has
        // finished setting up the adapter and listeners.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isOnline) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry is the loading row at the end of the list; the response handlers
                // remove it either by dropping the last element or with items.remove(null).
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);

                // Delay and call new items load
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 2000 ms delay runs on the main-thread handler, so these field
                        // updates and the load happen on the UI thread like the response
                        // callbacks.
                        page++;
                        limit += 20;
                        isRefresh = false;

                        if (isOnline) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Resets the row count to 20 but leaves page unchanged, so page-based checks in the
        // response still follow the earlier scroll count.
        limit = 20;
        isRefresh = true;
        swipeRefresh.setRefreshing(true);

        if (isOnline) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // The request is asynchronous, so the spinner is hidden right after the request is queued,
        // not when the reply arrives.
        swipeRefresh.setRefreshing(false);
    }

    private void loadHistory()
    {
        // The map is sent as its toString form, for example {KEY_LIMIT=20, KEY_CAT=1, ...}, in
        // HashMap iteration order rather than insertion order.
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_LIMIT", String.valueOf(limit));
        data.put("KEY_CAT", "1");

        try {
            // If encryption throws, only a toast is shown and encryptedData keeps whatever the
            // previous successful call stored, which getParams then sends.
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(data.toString()));
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog appears only for the initial load; later pages rely on the
        // placeholder row and refreshes on the swipe spinner.
        if (page < 2 && !isRefresh) progressDialog.show();

        Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                serverUrl + "/history",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)  {

                        if (page < 2) progressDialog.dismiss();

                        try {
                            CryptoHelper aes = new CryptoHelper();

                            // The reply body is decrypted by CryptoHelper and turned into text
                            // with the platform default charset before JSON parsing.
                            byte[] bytes = aes.decrypt(response);
                            String decryptedData = new String(bytes);

                            JSONObject jsonObject = new JSONObject(decryptedData);
                            // success selects the path: 1 means a result, with data telling
                            // whether rows exist; 0 means nothing to add; 2, 3 and any other code
                            // show a message and restart the app at FakeActivity with a cleared
                            // task.
                            Integer success = jsonObject.getInt("success");
                            if (success == 1) {
                                Integer data = jsonObject.getInt("data");
                                if (data==1){
                                    JSONArray history = jsonObject.getJSONArray("history");

                                    senders = new String[history.length()];
                                    senderNames = new String[history.length()];
                                    senderIds= new String[history.length()];
                                    ids= new String[history.length()];
                                    receivers= new String[history.length()];
                                    smsTexts= new String[history.length()];
                                    costs = new String[history.length()];
                                    balances = new String[history.length()];
                                    sendTimes= new String[history.length()];
                                    times= new String[history.length()];
                                    ips= new String[history.length()];
                                    statuses = new int[history.length()];
                                    services= new String[history.length()];

                                    // After a load-more the last element is the null placeholder;
                                    // after removal items.size() equals the index it had, which is
                                    // what notifyItemRemoved needs.
                                    if (page > 1) {
                                        items.remove(items.size() - 1);
                                        adapter.notifyItemRemoved(items.size());
                                    }

                                    if (isRefresh) items.clear();

                                    for (int i = 0; i < history.length(); i++) {
                                        JSONObject object = history.getJSONObject(i);
                                        senders[i] = object.getString("sender");
                                        senderNames[i] = object.getString("sender_name");
                                        senderIds[i] = object.getString("sender_id");
                                        ids[i] = object.getString("id");
                                        receivers[i] = object.getString("receiver");
                                        smsTexts[i] = object.getString("sms");
                                        statuses[i] = object.getInt("status");
                                        sendTimes[i] = object.getString("send_time");
                                        costs[i] = object.getString("mycost");
                                        balances[i] = object.getString("bal");
                                        times[i] = object.getString("time");
                                        ips[i] = object.getString("ip");
                                        services[i] = object.getString("service");

                                        // Argument order matters: receiver comes before sender id
                                        // and time before send time, unlike the parse order above;
                                        // ids and balances are not passed.
                                        items.add(new SmsItem(senders[i], senderNames[i], receivers[i], senderIds[i], smsTexts[i], costs[i], times[i], sendTimes[i], ips[i], statuses[i], services[i]));
                                        if (page > 1) {
                                            adapter.notifyItemInserted(items.size());
                                        }
                                    }
                                    // A full data-set notification follows every batch, so the
                                    // views match the list whatever the per-item notifications
                                    // reported.
                                    adapter.notifyDataSetChanged();
                                    if (page > 1) {
                                        // Only responses that followed a load-more call
                                        // resetLoading, here and in both failure paths.
                                        adapter.resetLoading();
                                    }
                                } else if (data == 0)
                                {
                                    // remove(null) returns false when no placeholder is present,
                                    // as on the initial load, so no removal is notified then.
                                    if (items.remove(null)) adapter.notifyItemRemoved(items.size());
                                }

                            } else if (success == 0) {

                                if (items.remove(null)) adapter.notifyItemRemoved(items.size());

                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistorySMSActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            // For the first page the dialog is the only visible loading state; for
                            // later pages the placeholder row is removed instead, and only if it
                            // is still present.
                            if (page < 2) progressDialog.dismiss();
                            else if (items.remove(null)) {
                                adapter.notifyItemRemoved(items.size());
                                adapter.resetLoading();
                            }
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Network failures and timeouts unwind the same loading state as a parse
                        // failure in the success handler.
                        if (page < 2) progressDialog.dismiss();
                        else if (items.remove(null)) {
                            adapter.notifyItemRemoved(items.size());
                            adapter.resetLoading();
                        }

                        // Showing error message as Toast
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Read when Volley builds the body, so it sends the field values current at dispatch
            // time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // Created once and reused for later loads; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Timeout 120000 ms with one retry and backoff multiplier 1.0: Volley adds timeout ×
        // multiplier before retrying, so the second attempt waits 240000 ms, up to six minutes in
        // total.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,1.0f));

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads so no further queued history requests are sent
        // after the activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
