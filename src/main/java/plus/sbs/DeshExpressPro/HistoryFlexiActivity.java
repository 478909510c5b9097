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

/**
 * Recharge history with pull-to-refresh and load-more paging. The first page shows a blocking
 * dialog. Later pages put a null spinner row at the end of histories until their response arrives.
 */
public class HistoryFlexiActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Static, so all instances share it. Each onCreate overwrites it, and getParams reads it at
     * send time.
     */
    public static String userKey;
    private Toolbar toolbar;
    private String brand,userName,deviceId,baseUrl;
    private String number,from,to,service;
    private int userLevel,lockStatus;
    private String encryptedRequest;
    private ProgressDialog progressDialog;
    /**
     * Sent as KEY_LIMIT. It goes 20, then 40, 60 with each load-more, and no page number or offset
     * is sent. onRefresh resets it to 20.
     */
    private int limit = 20;
    /**
     * 1 for the first load, plus one per load-more. Below 2 selects the dialog; above 1 means a
     * spinner row is expected at the end of the list.
     */
    private int page;
    private Boolean isRefreshing = false;
    NetworkChecker networkChecker;
    Boolean isOnline = false;
    private RecyclerView recyclerView;
    private RechargeHistoryAdapter adapter;
    private ArrayList<HistoryItem2> histories;
    protected Handler handler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RequestQueue requestQueue;

    /**
     * Encrypts the map's toString form ("{KEY=value, ...}", key order left to HashMap) and posts
     * it to baseUrl/history. The decrypted rows are added to histories.
     */
    private void loadHistory() {

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("KEY_USERNAME", userName);
        requestMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        requestMap.put("KEY_LIMIT", String.valueOf(limit));
        requestMap.put("KEY_NUMBER", number);
        requestMap.put("KEY_FROM", from);
        requestMap.put("KEY_TO", to);
        requestMap.put("KEY_SERVICE", service);
        CryptoHelper helper;
        try {
            helper = new CryptoHelper();
            byte[] encrypted = helper.encrypt(requestMap.toString());
            encryptedRequest = CryptoHelper.encode(encrypted);
        } catch (Exception e) {
            // Only a toast. The request still goes out with the previous encryptedRequest, or null
            // on the first call.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }


        // A refresh has its own spinner, so the dialog is only for a first-page load that is not a
        // refresh.
        if (page<2) {
            if (!isRefreshing) {
                progressDialog.show();
            }
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (page<2)
                    progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    byte[] decrypted = helper.decrypt(response);
                    String decryptedValue = new String(decrypted);

                    JSONObject jsonObject = new JSONObject(decryptedValue);
                    int success = jsonObject.getInt("success");

                    // 1 carries a data flag, 0 adds nothing, 3 is a blocked IP, and 2 and unknown
                    // codes show time out. 2, 3 and unknown codes clear the task and open
                    // FakeActivity.
                    if (success == 1) {
                        int data = jsonObject.getInt("data");
                        if (data==1) {

                            JSONArray historyArray = jsonObject.getJSONArray("history");

                            // The last item is onLoadMore's null spinner, and it must go before
                            // rows are appended. After removal the size equals its old index: 21
                            // items become 20, and position 20 is notified.
                            if (page>1){
                                //spinner off
                                histories.remove(histories.size() - 1);
                                adapter.notifyItemRemoved(histories.size());
                            }

                            if (isRefreshing){
                                //pull-to-refresh replaces the list
                                histories.clear();
                            }

                            for (int i = 0; i < historyArray.length(); i++) {
                                JSONObject dataObject = historyArray.getJSONObject(i);

                                // A missing key, or a non-numeric status or service_id, throws
                                // into the catch. Rows already added from this page stay.
                                histories.add(new HistoryItem2(dataObject.getString("number"),
                                        dataObject.getString("amount"), dataObject.getString("cost"),
                                        dataObject.getString("balance"), dataObject.getString("transaction_id"),
                                        dataObject.getInt("status"), dataObject.getInt("service_id"),
                                        dataObject.getString("service_name"), dataObject.getString("time"),
                                        dataObject.getString("service_type"), dataObject.getString("vendor_name"),
                                        dataObject.getString("sender_name"), dataObject.getString("update_time"),
                                        dataObject.getString("ip_address"), dataObject.getString("request_time"),
                                        dataObject.getString("reference_id"), dataObject.getString("category_id"),
                                        dataObject.getString("country_id"), dataObject.getString("country_name"),
                                        dataObject.getString("operator_id"), dataObject.getString("operator_name")));
                                if (page>1) {

                                    adapter.notifyItemInserted(histories.size());
                                }
                            }

                            // Needed for the first page and for refreshes, which send no per-item
                            // notifications.
                            adapter.notifyDataSetChanged();

                            if (page>1) {
                                adapter.resetLoading();
                            }


                        } else if (data == 0) {
                            //end of list
                            //spinner off
                            if (histories.remove(null)){
                                // remove(null) drops the spinner row and returns false when there
                                // is none, as on the first page. The position notified is the size
                                // after removal.
                                adapter.notifyItemRemoved(histories.size());
                            }
                        }
                    }
                    else if (success == 0) {
                        //spinner off
                        if (histories.remove(null)){
                            adapter.notifyItemRemoved(histories.size());
                        }
                    } else if (success == 2) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return
                        // here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryFlexiActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Page 1 only has the dialog to close. Later pages drop the spinner row and
                    // call resetLoading, as a successful page does.
                    if (page<2){
                        progressDialog.dismiss();
                    } else if (histories.remove(null)){
                        adapter.notifyItemRemoved(histories.size());
                        adapter.resetLoading();
                    }
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    //spin off
                    if (page<2){
                        progressDialog.dismiss();
                    } else if (histories.remove(null)){
                        adapter.notifyItemRemoved(histories.size());
                        adapter.resetLoading();
                    }

                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        )

        {
            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read at send time. Only KEY_DATA is encrypted.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout, one retry, multiplier 1. Volley doubles the timeout for the retry and
        // resends the POST, so an error can take about 360 s to show.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {

        limit = 20;
        // Makes the response clear the list before adding rows.
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        if (isOnline){
            loadHistory();
        }
        else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

        // loadHistory only queues the request, so this hides the swipe spinner at once rather than
        // when the response arrives.
        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_flexi);

        handler = new Handler();
        histories = new ArrayList<>();
        page = 1;

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Recharge History");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("Recharge History");
        tabHost.addTab(tab1);
        //second tab
        TabHost.TabSpec tab2 = tabHost.newTabSpec("Reports");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator("Reports");
        tabHost.addTab(tab2);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);

        brand = prefs.getString("KEY_brand", null);
        userName = prefs.getString("KEY_userName",null);
        userLevel = prefs.getInt("KEY_type",0);
        deviceId = prefs.getString("KEY_deviceId", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        number = intent.getStringExtra("KEY_number");
        from = intent.getStringExtra("KEY_from");
        to = intent.getStringExtra("KEY_to");
        service = intent.getStringExtra("KEY_service");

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

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(HistoryFlexiActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Checked once. isOnline is never updated, so later refreshes and load-mores use this
        // result.
        isOnline = networkChecker.isOnline();

        new HistoryReportGrid(HistoryFlexiActivity.this,userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_flexi_history);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(HistoryFlexiActivity.this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RechargeHistoryAdapter(HistoryFlexiActivity.this,histories,recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_flexi_history);
        swipeRefreshLayout.setOnRefreshListener(HistoryFlexiActivity.this);

        // Defers the first load until after onCreate returns.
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
                histories.add(null);
                adapter.notifyItemInserted(histories.size()-1);

                // Page and limit change only when this delayed task runs, 2 s after the spinner
                // row is added.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //for pagination
                        page++;
                        limit += 20;
                        // So this response appends instead of clearing.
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
        if (requestQueue != null) requestQueue.stop();
        adapter.release();
    }
}
