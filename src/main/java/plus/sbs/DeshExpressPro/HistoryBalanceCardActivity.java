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
 * Paged balance card history. A null entry in cards marks the loading-spinner row, and every
 * response path relies on that.
 */
public class HistoryBalanceCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Static, so it is shared by all instances; onCreate overwrites it from the intent.
     */
    public static String userKey;
    private Toolbar toolbar;
    private String brand,userName,deviceId,baseUrl;
    private int userLevel,lockStatus;
    private String encryptedRequest;
    private ProgressDialog progressDialog;
    /**
     * Row count sent to the server. It starts at 20, grows by 20 per page, and onRefresh sets it
     * back to 20.
     */
    private int limit = 20;
    private int page;
    private Boolean isRefreshing = false;
    NetworkChecker networkChecker;
    Boolean isOnline = false;
    private RecyclerView recyclerView;
    private BalanceCardAdapter adapter;
    private ArrayList<BalanceCard> cards;
    protected Handler handler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RequestQueue requestQueue;

    /**
     * Parallel arrays sized to the current response only; they are rebuilt on every successful
     * page.
     */
    private String[] numbers;
    private String[] amounts;
    private String[] costs;
    private String[] serials;
    private String[] pins;
    private String[] createDates;
    private String[] useTimes;
    private String[] statuses;
    private String[] posIds;

    /**
     * Sends one encrypted history request. Page 1 without pull-to-refresh uses the progress
     * dialog; later pages use the spinner row.
     */
    private void loadHistory() {

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("KEY_USERNAME", userName);
        requestMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        requestMap.put("KEY_LIMIT", String.valueOf(limit));
        // The category value lets this screen share the /history endpoint with other history
        // screens.
        requestMap.put("KEY_CAT", "9");
        CryptoHelper helper;
        try {
            helper = new CryptoHelper();
            // The plaintext is the map's toString form, e.g. {KEY_LIMIT=20, KEY_CAT=9, ...}. Key
            // order follows HashMap, not insertion order.
            byte[] encrypted = helper.encrypt(requestMap.toString());
            encryptedRequest = CryptoHelper.encode(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }


        // A pull-to-refresh already shows its own indicator, so the dialog is skipped then.
        if (page<2) {
            if (!isRefreshing) {
                progressDialog.show();
            }
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Matches the show condition. Dismissing a dialog that was never shown has no
                // effect.
                if (page<2)
                    progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    byte[] decrypted = helper.decrypt(response);
                    String decryptedValue = new String(decrypted);

                    JSONObject jsonObject = new JSONObject(decryptedValue);
                    // Codes handled: 1 means ok, 0 means nothing to show, 3 means IP blocked. 2
                    // and any other value are shown as a time-out and restart the app from
                    // FakeActivity with a cleared task.
                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        // With success 1, data 1 carries rows and data 0 marks the end of the
                        // list.
                        int data = jsonObject.getInt("data");
                        if (data==1) {
                            //success
                            //collect data

                            JSONArray historyArray = jsonObject.getJSONArray("history");

                            numbers = new String[historyArray.length()];
                            amounts = new String[historyArray.length()];
                            costs = new String[historyArray.length()];
                            serials = new String[historyArray.length()];
                            pins = new String[historyArray.length()];
                            createDates = new String[historyArray.length()];
                            useTimes = new String[historyArray.length()];
                            statuses = new String[historyArray.length()];
                            posIds = new String[historyArray.length()];

                            // The spinner row added by load-more is last in the list. It must come
                            // out before new rows are appended.
                            if (page>1){
                                //spinner off
                                cards.remove(cards.size() - 1);
                                adapter.notifyItemRemoved(cards.size());
                            }

                            // Runs after the spinner removal, so a refresh starts from an empty
                            // list.
                            if (isRefreshing){
                                //pull-to-refresh replaces the list
                                cards.clear();
                            }

                            for (int i = 0; i < historyArray.length(); i++) {
                                //collect
                                JSONObject dataObject = historyArray.getJSONObject(i);

                                numbers[i] = dataObject.getString("number");
                                amounts[i] = dataObject.getString("amount");
                                costs[i] = dataObject.getString("cost");
                                serials[i] = dataObject.getString("serial");
                                pins[i] = dataObject.getString("pin");
                                createDates[i] = dataObject.getString("create_date");
                                useTimes[i] = dataObject.getString("use_time");
                                statuses[i] = dataObject.getString("status");
                                posIds[i] = dataObject.getString("pos_id");

                                cards.add(new BalanceCard(numbers[i],amounts[i],costs[i],serials[i],pins[i],createDates[i],useTimes[i],statuses[i],posIds[i]));
                                if (page>1) {

                                    adapter.notifyItemInserted(cards.size());
                                }
                            }

                            // A full refresh follows the per-item notifications, so every row is
                            // rebound.
                            adapter.notifyDataSetChanged();

                            if (page>1) {
                                // Lets the adapter trigger load-more again; only pages after the
                                // first need it.
                                adapter.resetLoading();
                            }


                        } else if (data == 0) {
                            //end of list
                            //spinner off
                            if (cards.remove(null)){
                                // remove(null) drops the spinner only if present. The new size
                                // equals the spinner's old index when it was last. resetLoading is
                                // not called on this end-of-list path.
                                adapter.notifyItemRemoved(cards.size());
                            }
                        }
                    }
                    else if (success == 0) {
                        //spinner off
                        if (cards.remove(null)){
                            adapter.notifyItemRemoved(cards.size());
                        }
                    } else if (success == 2) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);



                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryBalanceCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Undo whichever indicator this request used: the dialog on page 1, the
                    // spinner row on later pages.
                    if (page<2){
                        progressDialog.dismiss();
                    } else if (cards.remove(null)){
                        adapter.notifyItemRemoved(cards.size());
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
                        // Same clean-up as a parse failure, so a network error never leaves the
                        // spinner row stuck.
                        progressDialog.dismiss();
                    } else if (cards.remove(null)){
                        adapter.notifyItemRemoved(cards.size());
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
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedRequest);
                return params;
            }
        };

        // One queue is created lazily, reused for every page, and stopped in onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout with 1 retry and multiplier 1: the retry waits 240 s, so one call can take
        // up to about 6 minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {

        limit = 20;
        // Marks this load as a refresh, so the response clears the list and no dialog is shown.
        isRefreshing = true;
        swipeRefreshLayout.setRefreshing(true);
        if (isOnline){
            loadHistory();
        }
        else {
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }



        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_balance_card);

        new SbsDatabaseHelper(this);
        handler = new Handler();
        cards = new ArrayList<>();
        // Page 1 makes the first load use the progress dialog.
        page = 1;

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Balance Card History");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("Balance Card History");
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

        // Later requests and the home navigation need this key.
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

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(HistoryBalanceCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked only here; refresh and load-more reuse this value.
        isOnline = networkChecker.isOnline();

        // The instance is not kept; only its construction is needed.
        new HistoryReportGrid(HistoryBalanceCardActivity.this,userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_balance_card_history);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(HistoryBalanceCardActivity.this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BalanceCardAdapter(HistoryBalanceCardActivity.this,cards,recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_balance_card_history);
        swipeRefreshLayout.setOnRefreshListener(HistoryBalanceCardActivity.this);

        // Deferred via post so the first request starts after onCreate has finished setting up the
        // list.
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


        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //null item shows the loading spinner
                cards.add(null);
                adapter.notifyItemInserted(cards.size()-1);

                // After a 2000 ms delay the next page is requested. For example, the third page
                // asks for limit 60.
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
        // Stops the queue's dispatchers so no further requests go out once the screen is gone.
        if (requestQueue != null) requestQueue.stop();
        adapter.closeSocket();
    }
}
