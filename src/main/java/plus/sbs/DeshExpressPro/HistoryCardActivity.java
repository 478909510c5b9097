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
 * Paged prepaid card history, built like the balance card history screen. A null entry in cards is
 * the loading-spinner row, and every response branch below depends on that.
 */
public class HistoryCardActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Static and shared by all instances; each onCreate replaces it with the intent extra.
     */
    public static String userKey;
    private Toolbar toolbar;
    private String brand,userName,deviceId,baseUrl;
    private int userLevel,lockStatus;
    private String encryptedRequest;
    private ProgressDialog progressDialog;
    /**
     * Rows requested from the server: 20 at first, plus 20 per extra page, and back to 20 on
     * refresh.
     */
    private int limit = 20;
    private int page;
    private Boolean isRefreshing = false;
    NetworkChecker networkChecker;
    Boolean isOnline = false;
    private RecyclerView recyclerView;
    private CardHistoryAdapter adapter;
    private ArrayList<PrepaidCard> cards;
    protected Handler handler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RequestQueue requestQueue;

    /**
     * Parallel arrays that hold only the latest response and are reallocated on every successful
     * page.
     */
    private String[] operators;
    private String[] amounts;
    private String[] costs;
    private String[] balances;
    private String[] referIds;
    private String[] updateTimes;
    private String[] buyDates;
    private String[] ips;
    private String[] posIds;
    private String[] senders;
    private String[] pins;
    private String[] exDates;
    private String[] uses;
    private String[] imageNames;

    /**
     * Builds and sends one encrypted history request. The first non-refresh page shows the dialog;
     * later pages rely on the spinner row.
     */
    private void loadHistory() {

        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("KEY_USERNAME", userName);
        requestMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        requestMap.put("KEY_LIMIT", String.valueOf(limit));
        // This category value is what separates this screen's rows on the shared /history
        // endpoint.
        requestMap.put("KEY_CAT", "4");
        CryptoHelper helper;
        try {
            helper = new CryptoHelper();
            // The encrypted text is HashMap.toString output such as {KEY_LIMIT=20, KEY_CAT=4,
            // ...}, in hash order rather than insertion order.
            byte[] encrypted = helper.encrypt(requestMap.toString());
            encryptedRequest = CryptoHelper.encode(encrypted);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }


        // Refreshes and later pages have their own indicators, so only the first normal load shows
        // the dialog.
        if (page<2) {
            if (!isRefreshing) {
                progressDialog.show();
            }
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/history", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Same condition as the show above. A dismiss on a dialog that is not showing does
                // nothing.
                if (page<2)
                    progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    byte[] decrypted = helper.decrypt(response);
                    String decryptedValue = new String(decrypted);

                    JSONObject jsonObject = new JSONObject(decryptedValue);
                    // 1 is success, 0 is empty, 3 is a blocked IP. 2 and unknown codes show a
                    // time-out and relaunch FakeActivity with a cleared task.
                    int success = jsonObject.getInt("success");

                    if (success == 1) {
                        // Inside success 1, data 1 brings rows and data 0 means no more rows.
                        int data = jsonObject.getInt("data");
                        if (data==1) {
                            //success
                            //collect data

                            JSONArray historyArray = jsonObject.getJSONArray("history");

                            operators = new String[historyArray.length()];
                            amounts = new String[historyArray.length()];
                            costs = new String[historyArray.length()];
                            balances = new String[historyArray.length()];
                            referIds = new String[historyArray.length()];
                            updateTimes = new String[historyArray.length()];
                            buyDates = new String[historyArray.length()];
                            ips = new String[historyArray.length()];
                            posIds = new String[historyArray.length()];
                            senders = new String[historyArray.length()];
                            pins = new String[historyArray.length()];
                            exDates = new String[historyArray.length()];
                            uses = new String[historyArray.length()];
                            imageNames = new String[historyArray.length()];

                            // The last item is the null spinner added by load-more; it is removed
                            // before appending.
                            if (page>1){
                                //spinner off
                                cards.remove(cards.size() - 1);
                                adapter.notifyItemRemoved(cards.size());
                            }

                            // Clearing comes after spinner removal, so a refresh rebuilds the list
                            // from nothing.
                            if (isRefreshing){
                                //pull-to-refresh replaces the list
                                cards.clear();
                            }

                            for (int i = 0; i < historyArray.length(); i++) {
                                //collect
                                JSONObject dataObject = historyArray.getJSONObject(i);

                                operators[i] = dataObject.getString("operator");
                                amounts[i] = dataObject.getString("amount");
                                costs[i] = dataObject.getString("cost");
                                balances[i] = dataObject.getString("balance");
                                referIds[i] = dataObject.getString("refer_id");
                                updateTimes[i] = dataObject.getString("update_time");
                                buyDates[i] = dataObject.getString("buy_date");
                                ips[i] = dataObject.getString("ip");
                                posIds[i] = dataObject.getString("pos_id");
                                senders[i] = dataObject.getString("sender");
                                pins[i] = dataObject.getString("pin");
                                exDates[i] = dataObject.getString("ex_date");
                                uses[i] = dataObject.getString("use");
                                imageNames[i] = dataObject.getString("image_name");

                                cards.add(new PrepaidCard(operators[i],amounts[i],costs[i],balances[i],referIds[i],updateTimes[i],buyDates[i],ips[i],posIds[i],senders[i],pins[i],exDates[i],uses[i],imageNames[i]));
                                if (page>1) {

                                    adapter.notifyItemInserted(cards.size());
                                }
                            }

                            // Rebinds every row after the individual insert notifications.
                            adapter.notifyDataSetChanged();

                            if (page>1) {
                                // Re-arms load-more in the adapter; the first page never needed
                                // it.
                                adapter.resetLoading();
                            }


                        } else if (data == 0) {
                            //end of list
                            //spinner off
                            if (cards.remove(null)){
                                // remove(null) returns false when no spinner is present. If the
                                // spinner was last, the new size is its former position. This
                                // end-of-list path does not call resetLoading.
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
                        Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);



                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(HistoryCardActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Clears the indicator this request used: the dialog for page 1, the spinner
                    // row otherwise.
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
                        // Mirrors the parse-failure clean-up, so a failed request does not leave a
                        // spinner row behind.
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

        // The queue is built on first use, shared by later pages, and stopped when the activity is
        // destroyed.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Timeout 120 s, one retry, multiplier 1, so the retry allows 240 s: at most about 6
        // minutes per call.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRefresh() {

        limit = 20;
        // Refresh mode makes the response clear the list and skips the dialog.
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
        setContentView(R.layout.activity_history_card);

        new SbsDatabaseHelper(this);
        handler = new Handler();
        cards = new ArrayList<>();
        // Starting at page 1 makes the initial load show the progress dialog.
        page = 1;

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tab1 = tabHost.newTabSpec("Prepaid Card History");
        tab1.setContent(R.id.tab1);
        tab1.setIndicator("Prepaid Card History");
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

        // Used by every request and by the home button's intent.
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
                Intent intent= new Intent(HistoryCardActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Sampled once; later loads do not re-check connectivity.
        isOnline = networkChecker.isOnline();

        // Created only for its construction; the reference is dropped.
        new HistoryReportGrid(HistoryCardActivity.this,userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_card_history);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(HistoryCardActivity.this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CardHistoryAdapter(HistoryCardActivity.this,cards,recyclerView);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_card_history);
        swipeRefreshLayout.setOnRefreshListener(HistoryCardActivity.this);

        // Posted so the initial request is made after onCreate completes.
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
                cards.add(null);
                adapter.notifyItemInserted(cards.size()-1);

                // Waits 2000 ms, then asks for the next page. For example, page 4 sends limit 80.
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
        // Stops the queue so nothing further is dispatched after the screen is destroyed.
        if (requestQueue != null) requestQueue.stop();
        adapter.closeSocket();
    }
}
