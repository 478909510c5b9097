/*
 * Shows the user's bill-payment history as a paged list beside a second Reports tab, loading it
 * from the server's /history endpoint. onCreate reads session values from SharedPreferences and
 * the launching intent, then sets up the toolbar, tabs, RecyclerView adapter and swipe refresh
 * before posting the first loadHistory call. loadHistory encrypts the query with CryptoHelper,
 * posts it with Volley, decrypts the reply and appends BillHistoryItem rows to the bills list.
 * Paging and refresh work through shared fields: page, limit and isRefreshing are set by the
 * load-more listener or onRefresh before each call and read again when the response arrives. A
 * null entry in bills stands for the loading-spinner row, and a later page's response or error
 * takes it out again.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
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

public class HistoryBillActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Taken from the launching intent in onCreate and read by getParams when each request is sent;
     * because it is static, every instance of this activity shares it.
     */
    public static String userKey;
    private Toolbar toolbar;
    private String brand,userName,deviceId,baseUrl;
    private int userLevel,lockStatus;
    private String encryptedRequest;
    private ProgressDialog progressDialog;
    /**
     * Sent as KEY_LIMIT. It starts at 20, grows by 20 on each load-more and is set back to 20 by
     * onRefresh, so the third page request asks for 60.
     */
    private int limit = 20;
    /**
     * 1 for the first load. Values below 2 show and dismiss the blocking progress dialog; values
     * above 1 mark a load-more call whose spinner row must be removed.
     */
    private int page;
    /**
     * True after a pull-to-refresh until the next load-more. It suppresses the progress dialog and
     * makes a successful response clear bills before adding rows.
     */
    private Boolean isRefreshing = false;
    NetworkChecker networkChecker;
    /**
     * Checked once in onCreate; refresh and load-more reuse this value and do not check the
     * network again.
     */
    Boolean isOnline = false;
    private RecyclerView recyclerView;
    private BillHistoryAdapter adapter;
    private ArrayList<BillHistoryItem> bills;
    protected Handler handler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RequestQueue requestQueue;

    /**
     * Parallel arrays indexed like the history JSON array. Each successful response reallocates
     * them to that array's length, so they hold only the latest batch while bills keeps every
     * page.
     */
    private String[] senders;
    private String[] ids;
    private String[] senderNames;
    private String[] receivers;
    private String[] accountTitles;
    private String[] amounts;
    private String[] accountAreas;
    private String[] optionNames;
    private String[] myCosts;
    private String[] balances;
    private String[] referenceIds;
    private String[] referenceNumbers;
    private String[] lastUpdates;
    private String[] times;
    private String[] ips;
    private String[] services;
    private int [] statuses;

    /**
     * Builds and queues one history request. The listeners run later on the main thread and see
     * page and isRefreshing as they stand then, not as they were when the request was built.
     */
    private void loadHistory() {

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("KEY_USERNAME", userName);
        requestMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        requestMap.put("KEY_LIMIT", String.valueOf(limit));
        requestMap.put("KEY_CAT", "8");
        CryptoHelper helper;
        try {
            helper = new CryptoHelper();
            byte[] encrypted = helper.encrypt(requestMap.toString());
            encryptedRequest = CryptoHelper.encode(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }


        // Only the first page blocks the screen; a refresh uses the swipe indicator and later
        // pages use the spinner row.
        if (page<2) {
            if (!isRefreshing) {
                progressDialog.show();
            }
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so a parse failure cannot leave the non-cancelable
                // dialog up; the catch block dismisses it again.
                if (page<2)
                    progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    byte[] decrypted = helper.decrypt(response);
                    String decryptedValue = new String(decrypted);

                    JSONObject jsonObject = new JSONObject(decryptedValue);
                    int success = jsonObject.getInt("success");

                    // success 1 with data 1 means rows came back. data 0 and success 0 both only
                    // end loading by removing the spinner row.
                    if (success == 1) {
                        int data = jsonObject.getInt("data");
                        if (data==1) {
                            //success
                            //collect data

                            JSONArray historyArray = jsonObject.getJSONArray("history");

                            ids = new String[historyArray.length()];
                            senders = new String[historyArray.length()];
                            senderNames = new String[historyArray.length()];
                            receivers = new String[historyArray.length()];
                            accountTitles = new String[historyArray.length()];
                            amounts = new String[historyArray.length()];
                            accountAreas = new String[historyArray.length()];
                            optionNames = new String[historyArray.length()];
                            myCosts = new String[historyArray.length()];
                            balances = new String[historyArray.length()];
                            referenceIds = new String[historyArray.length()];
                            referenceNumbers = new String[historyArray.length()];
                            lastUpdates = new String[historyArray.length()];
                            times = new String[historyArray.length()];
                            ips = new String[historyArray.length()];
                            statuses = new int[historyArray.length()];
                            services = new String[historyArray.length()];

                            // On a later page, the last element is the null spinner row added by
                            // onLoadMore. After removal, bills.size() equals its old index: 21
                            // entries become 20, and position 20 is reported removed.
                            if (page>1){
                                //spinner off
                                bills.remove(bills.size() - 1);
                                adapter.notifyItemRemoved(bills.size());
                            }

                            if (isRefreshing){
                                //pull-to-refresh replaces the list
                                bills.clear();
                            }

                            // getString and getInt throw if a field is missing. That sends control
                            // to the catch block, possibly after some rows of this batch were
                            // already added.
                            for (int i = 0; i < historyArray.length(); i++) {
                                //collect
                                JSONObject dataObject = historyArray.getJSONObject(i);

                                ids[i] = dataObject.getString("id");
                                senders[i] = dataObject.getString("sender");
                                senderNames[i] = dataObject.getString("sender_name");
                                receivers[i] = dataObject.getString("receiver");
                                accountTitles[i] = dataObject.getString("ac_title");
                                amounts[i] = dataObject.getString("amount");
                                accountAreas[i] = dataObject.getString("ac_area");
                                optionNames[i] = dataObject.getString("opt_name");
                                myCosts[i] = dataObject.getString("mycost");
                                balances[i] = dataObject.getString("bal");
                                referenceIds[i] = dataObject.getString("ref_id");
                                referenceNumbers[i] = dataObject.getString("ref_number");
                                lastUpdates[i] = dataObject.getString("last_update");
                                times[i] = dataObject.getString("time");
                                ips[i] = dataObject.getString("ip");
                                statuses[i] = dataObject.getInt("status");
                                services[i] = dataObject.getString("service");

                                bills.add(new BillHistoryItem(ids[i],senders[i],senderNames[i],
                                        optionNames[i],amounts[i],myCosts[i],balances[i],referenceIds[i],times[i],
                                        receivers[i],accountTitles[i],accountAreas[i],referenceNumbers[i],lastUpdates[i],
                                        ips[i],statuses[i],services[i]));
                                if (page>1) {

                                    adapter.notifyItemInserted(bills.size());
                                }
                            }

                            // A full redraw after any per-row notifications; on the first page or
                            // a refresh, this call alone updates the list.
                            adapter.notifyDataSetChanged();

                            if (page>1) {
                                // Lets the adapter fire onLoadMore again. It is called only for
                                // later pages.
                                adapter.resetLoading();
                            }


                        } else if (data == 0) {
                            //end of list
                            //spinner off
                            if (bills.remove(null)){
                                // remove(null) drops the first null entry and returns false when
                                // there is none, as on a first page. The index reported is the
                                // size after removal.
                                adapter.notifyItemRemoved(bills.size());
                            }
                        }
                    }
                    else if (success == 0) {
                        //spinner off
                        if (bills.remove(null)){
                            adapter.notifyItemRemoved(bills.size());
                        }
                    } else if (success == 2) {

                        // Codes 2 and 3 and any unknown code show a message and restart at
                        // FakeActivity with a cleared task, so back navigation cannot return to
                        // this screen.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);



                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBillActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Same handling as the error listener: the first page only needs the dialog
                    // closed, while a later page also removes its spinner row and re-enables
                    // load-more.
                    if (page<2){
                        progressDialog.dismiss();
                    } else if (bills.remove(null)){
                        adapter.notifyItemRemoved(bills.size());
                        adapter.resetLoading();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
                // Runs on a network failure, or on a timeout after the one allowed retry, and
                // takes the same cleanup path as a parse failure.
                @Override
                public void onErrorResponse(VolleyError error) {

                    //spin off
                    if (page<2){
                        progressDialog.dismiss();
                    } else if (bills.remove(null)){
                        adapter.notifyItemRemoved(bills.size());
                        adapter.resetLoading();
                    }

                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        )

        {
            // Runs when Volley builds the POST body, so it reads userKey, deviceId and
            // encryptedRequest at send time. Only KEY_DATA carries the encrypted query.
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);
                return params;
            }
        };

        // Created on first use and reused by later pages and refreshes; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120000 ms initial timeout, one retry and a backoff multiplier of 1, so the retry gets
        // the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
        requestQueue.add(stringRequest);
    }

    /**
     * Resets limit to 20 and marks a refresh, so a successful response replaces bills; page keeps
     * its current value.
     */
    @Override
    public void onRefresh() {

        limit = 20;
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        if (isOnline){
            loadHistory();
        }
        else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }



        // Runs right after the request is queued, not when it completes, because loadHistory
        // returns before the response arrives. The swipe indicator is therefore hidden at once.
        swipeRefreshLayout.setRefreshing(false);

    }

    /**
     * bills, page, the progress dialog and the adapter must all exist before the posted initial
     * load runs. Every one of them is set up earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_bill);

        new SbsDatabaseHelper(this);
        handler = new Handler();
        bills = new ArrayList<>();
        page = 1;

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("BillPay History");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("BillPay History");
        tabHost.addTab(tab1);
        //second tab
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Reports");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator("Reports");
        tabHost.addTab(tab2);

        // Missing strings come back null and missing ints come back 0, so a missing KEY_lock shows
        // the no-security icon.
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);

        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName",null);
        userLevel = prefs.getInt("KEY_type",0);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);

        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);


        ImageView security = toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus==1){
            security.setImageResource(R.drawable.secure);
        }
        else {
            security.setImageResource(R.drawable.no_security);
        }


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Home goes to SecondActivity with a cleared task and passes userKey on, as this activity
        // received it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(HistoryBillActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so it stays on screen until a listener dismisses it.
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isOnline();

        new HistoryReportGrid(HistoryBillActivity.this,userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bill_history);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(HistoryBillActivity.this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        // bills is handed to the adapter; loadHistory and onLoadMore edit this same list and then
        // notify the adapter.
        adapter = new BillHistoryAdapter(HistoryBillActivity.this,bills,recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_bill_history);
        swipeRefreshLayout.setOnRefreshListener(HistoryBillActivity.this);

        // Posting defers the first load to the main thread's message queue, so it runs after
        // onCreate has returned.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                //initial load

                if (isOnline){
                    loadHistory();

                }
                else {
                    Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                }
            }
        });


        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //null item shows the loading spinner
                bills.add(null);
                // Inserted at the last index; with 20 rows present, the null row lands at position
                // 20.
                adapter.notifyItemInserted(bills.size()-1);

                // After 2000 ms the next page is requested: page 1 becomes 2 and limit 20 becomes
                // 40. isRefreshing is cleared so the response appends instead of replacing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //for pagination
                        page++;
                        limit += 20;
                        isRefreshing = false;
                        if (isOnline){
                            loadHistory();

                        }
                        else {
                            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
                        }



                    }
                },2000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // requestQueue is still null if no load was ever started, hence the check.
        if (requestQueue != null) requestQueue.stop();
        adapter.closeSocket();
    }
}
