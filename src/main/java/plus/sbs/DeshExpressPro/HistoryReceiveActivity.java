/*
 * Shows a paged list of received balance history entries fetched from a server, plus a second tab
 * handed to HistoryReportGrid and a floating menu that restarts the screen with a different
 * payment type filter. onCreate reads session values from shared preferences and the launching
 * intent, builds the views, then posts the first loadHistory call. Pull-to-refresh and the
 * adapter's load-more callback call loadHistory again after adjusting the shared page, offset and
 * reload fields. The response handler reads those fields when the reply arrives, so they must be
 * set before each call. loadHistory encrypts the query with CryptoHelper, posts it through Volley,
 * then decrypts and parses the reply into items.
 */
package plus.sbs.DeshExpressPro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.animation.OvershootInterpolator;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing OnRefreshListener lets the swipe layout call onRefresh on this activity directly.
 */
public class HistoryReceiveActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private NetworkChecker connectionChecker;

    private ProgressDialog progressDialog;

    private String url;

    private String[] tabTitles = new String[]{"History", "SMS", "Prepaid", "BillPay", "Report"};

    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabAll, fabTransfer, fabReturned, fabRefund;


    /**
     * Session values: userKey comes from the intent and the rest from shared preferences; each is
     * null when its key is absent.
     */
    private String userKey, brand, userName, deviceId, encryptedData;

    /**
     * Both default to 0 when missing; a lockState of 1 picks the secure toolbar icon.
     */
    private int lockState, userLevel;

    /**
     * Parallel arrays rebuilt on every successful response, each sized to the length of that
     * response's history array.
     */
    private String[] toNames, amounts, actualAmounts, payTimes, notes, types;

    /**
     * Backing list shared with the adapter; a null entry at the end stands for the loading row
     * shown while the next page is requested.
     */
    private ArrayList<HistoryItem> items;

    private Toolbar toolbar;

    private ReceivedHistoryAdapter historyAdapter;
    private RecyclerView historyList;

    /**
     * Sampled once in onCreate, so refreshes and load-more calls use that value without checking
     * the network again.
     */
    private Boolean connected = false;
    private SwipeRefreshLayout swipeRefresh;
    private RequestQueue reqQueue;
    /**
     * Set to 1 in onCreate before any load; values below 2 take the first-page path with the
     * progress dialog, while values above 1 expect a loading placeholder at the end of items.
     */
    private int page = 0;
    /**
     * True only for a pull-to-refresh request, which makes the response clear items before adding
     * rows.
     */
    private Boolean reload = false;
    protected Handler handler;
    /**
     * Sent as OFFSET; it starts at 20 and each load-more adds 20, so after two load-mores the
     * request carries 60.
     */
    private int offset = 20;

    /**
     * Filter taken from the intent; the floating buttons relaunch with "0" to "3".
     */
    private String paymentType;

    @Override
    public void onRefresh() {
        // Offset goes back to 20 so the request asks for the first rows again, and reload makes
        // the reply replace the list instead of appending.
        offset = 20;
        reload=true;
        swipeRefresh.setRefreshing(true);

        if (connected) {
            loadHistory();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // loadHistory only queues the request, so the spinner is cleared right away rather than
        // when the reply arrives.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // View Creation
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_receive);
        items = new ArrayList<>();
        handler = new Handler();
        // Must be set before the posted first load so its reply takes the first-page path.
        page = 1;


        //create tab
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() has to run before tabs are added when the TabHost is not hosted by a
        // TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec("Received History");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Received History");
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabHost.addTab(spec2);

        final SharedPreferences sharedPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = sharedPref.getString("KEY_brand", null);
        userName = sharedPref.getString("KEY_userName", null);
        userLevel = sharedPref.getInt("KEY_type", 0);
        deviceId = sharedPref.getString("KEY_deviceId", null);
        url = sharedPref.getString("KEY_url", null);
        lockState = sharedPref.getInt("KEY_lock", 0);


        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        paymentType = intent.getStringExtra("KEY_payment_type");
        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // Only a stored lock value of 1 shows the secure icon; any other value, including a
        // missing one, shows no_security.
        imageViewSecure.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task makes home start a fresh SecondActivity with nothing left
                // behind it on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);


        connectionChecker = new NetworkChecker(getApplicationContext());

        // The result is stored once here and read by every later load path.
        connected = connectionChecker.isOnline();
        new HistoryReportGrid(HistoryReceiveActivity.this, userKey);


        historyList = (RecyclerView) findViewById(R.id.recycler_view_receive_history);
        historyList.setHasFixedSize(true);
        //use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        historyList.setLayoutManager(layoutManager);

        //set history adapter
        historyAdapter = new ReceivedHistoryAdapter(this, items, historyList);
        historyList.setAdapter(historyAdapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_receive_history);
        swipeRefresh.setOnRefreshListener(this);

        // initial load once the list is laid out
        historyList.post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    loadHistory();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        historyAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Appends the null placeholder that the response or error handlers later remove
                // from the end of items.
                items.add(null);
                historyAdapter.notifyItemInserted(items.size() - 1);

                // Page and offset advance inside the delayed runnable, so they change only when
                // the next request is about to be sent, 2000 ms after the placeholder appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                        offset += 20;
                        // Cleared so this page is appended rather than replacing the list, even if
                        // the last request was a refresh.
                        reload = false;
                        if (connected) {
                            loadHistory();
                        } else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 2000);
            }
        });


        //floating button
        fabMenu = (FloatingActionMenu) findViewById(R.id.menu_green);
        fabMenu.setClosedOnTouchOutside(true);
        setupFabAnimation();


        fabAll = (FloatingActionButton) findViewById(R.id.fab_all);
        fabRefund = (FloatingActionButton) findViewById(R.id.fab_refund);
        fabReturned = (FloatingActionButton) findViewById(R.id.fab_returned);
        fabTransfer = (FloatingActionButton) findViewById(R.id.fab_transfer);


        // Each filter button restarts this activity with its own payment type and finishes the
        // current one so the back stack does not grow: fabAll sends "0", fabTransfer "1",
        // fabReturned "2" and fabRefund "3".
        fabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "0");
                startActivity(intent);
                finish();

            }
        });

        fabRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "3");
                startActivity(intent);
                finish();

            }
        });

        fabReturned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "2");
                startActivity(intent);
                finish();


            }
        });

        fabTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryReceiveActivity.this, HistoryReceiveActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_payment_type", "1");
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds the icon toggle animation: the menu icon shrinks to 20% over 50 ms, then grows back
     * to full size over 150 ms.
     */
    private void setupFabAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        // The image swap runs as the grow phase starts, so it happens while the icon is at its
        // smallest size.
        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // isOpened() at this moment picks the close image for an open menu and the filter
                // image otherwise.
                HistoryReceiveActivity.this.fabMenu.getMenuIconView().setImageResource(fabMenu.isOpened() ? R.drawable.close : R.drawable.filter);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) makes the grow pair wait for the shrink pair to finish instead of
        // running at the same time.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // An overshoot tension of 2 makes the icon pass slightly beyond its target scale before
        // settling.
        set.setInterpolator(new OvershootInterpolator(2));

        fabMenu.setIconToggleAnimatorSet(set);
    }


    private void loadHistory() {

        //encrypt data
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("KEY_USERNAME", userName);
        dataMap.put("KEY_USERLEVEL", String.valueOf(userLevel));
        dataMap.put("OFFSET", String.valueOf(offset));
        // A missing intent extra leaves paymentType null, and String.valueOf then sends the text
        // "null".
        dataMap.put("P_TYPE", String.valueOf(paymentType));

        try {
            CryptoHelper helper = new CryptoHelper();
            byte[] encrypted = helper.encrypt(dataMap.toString());
            encryptedData = CryptoHelper.encode(encrypted);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog appears only for the first page when not refreshing; later pages
        // rely on the placeholder row.
        if (page < 2 && !reload) {
            progressDialog.show();
        }

        Request<String> receiveHistoryRequest = new StringRequest(Request.Method.POST, url + "/balanceHistory",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The same page < 2 test used to show the dialog is used here and in both
                        // failure paths to dismiss it.
                        if (page < 2) {
                            progressDialog.dismiss();
                        }

                        try {
                            CryptoHelper helper = new CryptoHelper();
                            byte[] decrypted = helper.decrypt(response);
                            String data = new String(decrypted);

                            JSONObject responseObject = new JSONObject(data);
                            // success codes: 1 carries a data flag, 0 means nothing to show, while
                            // 2, 3 and any other value send the user to FakeActivity with the task
                            // cleared.
                            int status = responseObject.getInt("success");

                            if (status == 1) {
                                // data 1 means a history array is present; data 0 means no more
                                // rows, so only the placeholder is removed.
                                int isFound = responseObject.getInt("data");
                                if (isFound == 1) {
                                    JSONArray jArray = responseObject.getJSONArray("history");

                                    toNames = new String[jArray.length()];
                                    amounts = new String[jArray.length()];
                                    actualAmounts = new String[jArray.length()];
                                    payTimes = new String[jArray.length()];
                                    notes = new String[jArray.length()];
                                    types = new String[jArray.length()];

                                    // For later pages the last element is taken to be the null
                                    // placeholder added by onLoadMore and is dropped before new
                                    // rows are added.
                                    if (page > 1) {//remove loading item
                                        items.remove(items.size() - 1);
                                        historyAdapter.notifyItemRemoved(items.size());
                                    }

                                    // Clearing after the placeholder removal means a refresh
                                    // replaces every row with this response's rows.
                                    if (reload){
                                        items.clear();
                                    }

                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject object = jArray.getJSONObject(i);
                                        toNames[i] = object.getString("bal_to_name");
                                        amounts[i] = object.getString("amount");
                                        actualAmounts[i] = object.getString("actual");
                                        payTimes[i] = object.getString("paytime");
                                        notes[i] = object.getString("note");
                                        types[i] = object.getString("type");
                                        items.add(new HistoryItem(toNames[i], amounts[i], actualAmounts[i], payTimes[i], notes[i], types[i]));
                                        if (page > 1) {
                                            historyAdapter.notifyItemInserted(items.size());
                                        }
                                    }
                                    // Redraws the whole list after the per-row insert
                                    // notifications, so a first page or a refresh also shows up.
                                    historyAdapter.notifyDataSetChanged();
                                    if (page > 1) {
                                        historyAdapter.resetLoading();
                                    }

                                } else if (isFound == 0) {
                                    // remove(null) drops the first null and returns true only if
                                    // one existed, so the notification fires only when a
                                    // placeholder was there; items.size() after removal is the
                                    // index it had when it was last.
                                    if (items.remove(null)) {
                                        historyAdapter.notifyItemRemoved(items.size());
                                    }
                                }

                            } else if (status == 0) {
                                // With nothing to show, the only change is removing a pending
                                // placeholder, if any.
                                if (items.remove(null)) {
                                    historyAdapter.notifyItemRemoved(items.size());
                                }
                            } else if (status == 2) { // Time out.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                // The activity is not finished here; the clear-task flag replaces
                                // the whole task with FakeActivity.
                                Intent intent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (status == 3) { // IP Problem.
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(HistoryReceiveActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception ex) {
                            if (page < 2) {
                                progressDialog.dismiss();
                            } else if (items.remove(null)) {
                                historyAdapter.notifyItemRemoved(items.size());
                                historyAdapter.resetLoading();
                            }
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are handled like parse failures, so the dialog or the
                // placeholder never stays on screen.
                if (page < 2) {
                    progressDialog.dismiss();
                } else if (items.remove(null)) {
                    historyAdapter.notifyItemRemoved(items.size());
                    historyAdapter.resetLoading();
                }
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // userKey and deviceId go as their own form fields next to the encrypted KEY_DATA
                // blob.
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };
        // The queue is created on the first request and reused, so onDestroy has something to stop
        // only after a load has started.
        if (reqQueue == null) reqQueue = Volley.newRequestQueue(this);
        // 120000 ms timeout with one retry; the backoff multiplier of 1.0 doubles the timeout, so
        // the retry waits up to 240000 ms.
        receiveHistoryRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        reqQueue.add(receiveHistoryRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the activity goes away; the null check covers an
        // activity destroyed before any load.
        if (reqQueue != null) reqQueue.stop();
    }
}
