/*
 * Lists complaints in a paged RecyclerView and offers a button that opens a screen for adding a
 * new one. onCreate reads session values from the "MyPref" preferences and the user key from the
 * intent, sets up two tabs and the toolbar, attaches ComplainAdapter and then posts the first
 * loadComplains call. Each later page comes through the adapter's load-more callback, which
 * appends a null placeholder row, waits two seconds, advances pageIndex and pageOffset and calls
 * loadComplains again. loadComplains encrypts the request fields and POSTs them to
 * "/complainList". On reply it removes the placeholder, appends the new complaints and, for later
 * pages, calls resetLoading on the adapter.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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

public class ComplainActivity extends AppCompatActivity {

    /**
     * Static, so the value set by the most recent onCreate is shared by every instance. It is sent
     * as KEY_USERKEY and passed to the screens this one opens.
     */
    public static String userKey;
    private Boolean hasInternet = false;
    private NetworkChecker connectionChecker;
    /**
     * Sent as OFFSET. It starts at 20 and grows by 20 before each extra page, so successive
     * requests send 20, 40, 60 and so on.
     */
    private int pageOffset = 20;
    private Toolbar toolbar;
    private String brand;
    private String userName;
    private String deviceId;
    private String url;
    private int userType;
    private int lockState;
    private FloatingActionButton addButton;
    private ProgressDialog progressDialog;
    private String encryptedData;

    /**
     * onCreate sets it to 1 for the first load. Values of 2 and above mark a load-more request,
     * which changes how the dialog and the placeholder row are handled.
     */
    private int pageIndex = 0;
    private RecyclerView recyclerView;
    private ComplainAdapter complainAdapter;
    private ArrayList<Complain> complains;
    /**
     * Runs the delayed page load from the load-more callback on the main thread.
     */
    private Handler handler;
    /**
     * When true, the progress dialog is skipped and the list is cleared before the new items are
     * added.
     */
    private Boolean refreshing = false;
    private RequestQueue requestQueue;


    /**
     * These six parallel arrays are sized to each response, and index i in each holds one field of
     * complaint i.
     */
    private String[] ids;
    private String[] titles;
    private String[] messages;
    private String[] showDates;
    private String[] senders;
    private int[] statuses;

    /**
     * Encrypts the user name, level and offset in HashMap.toString() form and POSTs that payload
     * together with the user key and device id. A response with success 1 and data 1 adds
     * complaints to the shared complains list. Each failure path undoes the page-1 dialog or the
     * later-page placeholder.
     */
    private void loadComplains(){
        final Map<String, String> params  = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("OFFSET", String.valueOf(pageOffset));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(params.toString()));
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // The blocking dialog is shown only for the first page. Later pages show the placeholder
        // row instead.
        if (pageIndex<2 && !refreshing) {
            progressDialog.show();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url+"/complainList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (pageIndex<2) {
                            progressDialog.dismiss();
                        }
                        try{
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            // The value of success selects the outcome: 1 carries results, 0 only
                            // clears the placeholder, and 2, 3 or any other value opens
                            // FakeActivity with the task cleared.
                            switch (success){
                                case 1:
                                    // With data 1 the response carries a complain array. With data
                                    // 0 only the placeholder, if any, is removed. Any other value
                                    // changes nothing.
                                    int data = jsonObject.getInt("data");
                                    switch (data){
                                        case 1:
                                            JSONArray jsonArray = jsonObject.getJSONArray("complain");
                                            ids = new String[jsonArray.length()];
                                            titles = new String[jsonArray.length()];
                                            messages = new String[jsonArray.length()];
                                            showDates = new String[jsonArray.length()];
                                            senders = new String[jsonArray.length()];
                                            statuses = new int[jsonArray.length()];
                                            // On later pages the last element is the null
                                            // placeholder added by onLoadMore. It is removed
                                            // first, and the size after removal equals its old
                                            // index. For example, 20 complaints plus a placeholder
                                            // gives remove at index 20 and notifyItemRemoved(20).
                                            if (pageIndex > 1){
                                                complains.remove(complains.size() - 1);
                                                complainAdapter.notifyItemRemoved(complains.size());
                                            }
                                            // Clearing happens after the placeholder removal, so a
                                            // refresh replaces the whole list with this response.
                                            if (refreshing){
                                                complains.clear();
                                            }
                                            for (int i=0; i<jsonArray.length(); i++){
                                                // Each object needs id, title, message, showDate,
                                                // sender and an integer status; a missing key or
                                                // wrong type throws and lands in the catch below.
                                                JSONObject complainObject = jsonArray.getJSONObject(i);
                                                ids[i] = complainObject.getString("id");
                                                titles[i] = complainObject.getString("title");
                                                messages[i] = complainObject.getString("message");
                                                showDates[i] = complainObject.getString("showDate");
                                                senders[i] = complainObject.getString("sender");
                                                statuses[i] = complainObject.getInt("status");
                                                Complain complain = new Complain(ids[i], titles[i], messages[i], showDates[i], senders[i], statuses[i]);
                                                complains.add(complain);
                                                if (pageIndex > 1) {
                                                    complainAdapter.notifyItemInserted(complains.size());
                                                }
                                            }
                                            // A full rebind runs after the batch whatever page was
                                            // loaded; the first page relies on this alone.
                                            complainAdapter.notifyDataSetChanged();
                                            // Only load-more responses call resetLoading on the
                                            // adapter; the first page does not.
                                            if (pageIndex>1) {
                                                complainAdapter.resetLoading();
                                            }
                                            break;
                                        case 0:
                                            // remove(null) deletes the first null entry, which is
                                            // the placeholder, and returns false when there is
                                            // none. The notification therefore fires only when a
                                            // row was actually removed.
                                            if (complains.remove(null)) {
                                                complainAdapter.notifyItemRemoved(complains.size());
                                            }
                                            break;
                                    }
                                    break;
                                case 0:
                                    if (complains.remove(null)) {
                                        complainAdapter.notifyItemRemoved(complains.size());
                                    }
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent2 = new Intent(ComplainActivity.this, FakeActivity.class);
                                    // NEW_TASK combined with CLEAR_TASK drops this list and the
                                    // rest of the back stack before FakeActivity opens.
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent2);
                                    break;
                                case 3:
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent3 = new Intent(ComplainActivity.this, FakeActivity.class);
                                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent3);
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ComplainActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                            }

                        } catch (Exception e){
                            // On a parse failure the first page just closes the dialog. A later
                            // page removes its placeholder and calls resetLoading before the error
                            // text is toasted.
                            if (pageIndex<2) {
                                progressDialog.dismiss();
                            } else if (complains.remove(null)) {
                                complainAdapter.notifyItemRemoved(complains.size());
                                complainAdapter.resetLoading();
                            }
                            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors get the same split: dialog for page 1, placeholder
                        // removal and resetLoading for later pages.
                        if (pageIndex<2) {
                            progressDialog.dismiss();
                        } else if (complains.remove(null)) {
                            complainAdapter.notifyItemRemoved(complains.size());
                            complainAdapter.resetLoading();
                        }
                        Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // The user key and device id go in clear; user name, level and offset travel only
            // inside the encrypted KEY_DATA.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        // Created on the first load and reused for every later page; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(ComplainActivity.this);
        // Each attempt gets a 120000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);
        // handler, complains and pageIndex are set before the adapter is built, because the
        // adapter receives complains and the first load reads pageIndex.
        handler = new Handler();
        complains = new ArrayList<>();
        pageIndex = 1;

        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Complain");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Complain");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        sharedPreferences.getInt("KEY_id", 0);
        // Missing string keys come back null and missing int keys come back 0, so an absent
        // KEY_url makes the request URL "null/complainList".
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // Writing the static field here replaces any key left by an earlier instance.
        userKey = intent.getStringExtra("KEY_userKey");


        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // Only a lockState of 1 shows the secure drawable.
        int source = lockState==1?R.drawable.secure:R.drawable.no_security;
        imageView.setImageResource(source);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow starts SecondActivity with the task cleared and the user key, instead of
        // popping the back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        hasInternet = connectionChecker.isOnline();

        // HistoryReportGrid is constructed with this activity and the user key; the instance is
        // not kept by this class.
        new HistoryReportGrid(this,userKey);

        recyclerView = findViewById(R.id.recycler_view_complain);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter receives the same complains list that loadComplains and onLoadMore modify,
        // and that list is the data it shows.
        complainAdapter = new ComplainAdapter(this, complains, recyclerView);
        recyclerView.setAdapter(complainAdapter);
        // The first load is posted to the view's queue, so it runs after onCreate returns.
        // hasInternet is checked once, above; without a connection only a toast appears and
        // nothing is fetched.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (hasInternet) {
                    loadComplains();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Adds a null placeholder at index size-1 and, after 2000 ms, advances the counters and
        // loads. For example, after the first page pageIndex goes from 1 to 2 and OFFSET from 20
        // to 40.
        complainAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                complains.add(null);
                complainAdapter.notifyItemInserted(complains.size() - 1);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageIndex += 1;
                        pageOffset += 20;
                        // hasInternet is the value from onCreate, not a fresh check at scroll
                        // time.
                        if (hasInternet) {
                            loadComplains();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });

        // Opens ComplainNewActivity with the user key and finishes this list, so it is rebuilt
        // from scratch if started again.
        addButton = findViewById(R.id.btn_add_complain);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComplainActivity.this, ComplainNewActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers on destroy; nothing happens if loadComplains never ran.
        if (requestQueue != null) requestQueue.stop();
    }
}
