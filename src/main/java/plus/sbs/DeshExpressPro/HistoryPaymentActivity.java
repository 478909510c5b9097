/*
 * Shows the user's payment history as a paged list in a RecyclerView, fetched by POST from a
 * stored base URL, next to a Reports tab. onCreate reads settings and intent extras, wires the
 * toolbar, tabs, adapter, pull-to-refresh and filter menu, then posts the first fetch.
 * fetchPaymentHistory packs username, level, offset and payment type into an encrypted blob, and
 * its callback decrypts the reply and appends, replaces or trims rows in historyItems. The fields
 * pageIndex, offset and clearOnLoad are shared state: onRefresh and the load-more listener set
 * them before a fetch, and the response handlers read them to choose between the dialog, the
 * footer placeholder and clearing the list.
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

public class HistoryPaymentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefresh;
    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;
    /**
     * pageIndex starts at 1 in onCreate and rises by one per load-more; offset is sent to the
     * server and rises by 20, so the third page is pageIndex 3 with offset 60. onRefresh resets
     * only offset.
     */
    private int pageIndex,offset=20;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton allFab,refundFab,returnedFab,transferFab;
    private RecyclerView recyclerView;
    /**
     * Shared with the adapter; a null entry is the loading footer that onLoadMore appends and the
     * response handlers remove.
     */
    private ArrayList<PaymentHistoryItem> historyItems;
    private PaymentHistoryAdapter historyAdapter;
    private NetworkChecker networkChecker;
    private Boolean isConnected=false;
    /**
     * Scratch arrays rebuilt for every reply, sized to that reply's history array.
     */
    private String[] recipients,amounts,actualAmounts,payTimes,notes,types;
    protected Handler handler;
    /**
     * encryptedData is set by fetchPaymentHistory and read later by getParams when Volley builds
     * the body. A null paymentType is sent as the text "null" by String.valueOf.
     */
    private String brand,userName,userKey,deviceId,baseUrl,encryptedData,paymentType;
    /**
     * True after a pull-to-refresh so the next reply replaces the list instead of extending it.
     */
    private Boolean clearOnLoad=false;
    private int userLevel,lockState;
    private Toolbar toolbar;


    /**
     * Icon shrinks to 20% in 50 ms, then grows back over 150 ms; the image is swapped just as it
     * starts growing, so the change happens at its smallest size.
     */
    private void initIconToggleAnimation() {
        AnimatorSet iconsAnimatorSet = new AnimatorSet();

        final ObjectAnimator scaleOutX =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        final ObjectAnimator scaleOutY =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        final ObjectAnimator scaleInX =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        final ObjectAnimator scaleInY =
                ObjectAnimator.ofFloat(fabMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Reads isOpened at the start of the grow phase, so the close icon shows for an
                // open menu and the filter icon otherwise.
                fabMenu.getMenuIconView()
                        .setImageResource(fabMenu.isOpened() ?
                                R.drawable.close : R.drawable.filter);
            }
        });

        iconsAnimatorSet.play(scaleOutX).with(scaleOutY);
        // The grow pair runs only after the shrink pair ends, which keeps the image swap hidden.
        iconsAnimatorSet.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Tension 2 makes the grow pass slightly beyond full size before settling.
        iconsAnimatorSet.setInterpolator(new OvershootInterpolator(2));

        fabMenu.setIconToggleAnimatorSet(iconsAnimatorSet);
    }

    /**
     * Builds and queues one history request; all results arrive on Volley's callbacks, which
     * update historyItems and the adapter in place.
     */
    private void fetchPaymentHistory(){
        Map<String,String> params=new HashMap<>();
        params.put("KEY_USERNAME",userName);
        params.put("KEY_USERLEVEL",String.valueOf(userLevel));
        params.put("OFFSET",String.valueOf(offset));
        params.put("P_TYPE",String.valueOf(paymentType));

        try {
            // The params map's toString is encrypted and encoded into encryptedData; on an
            // exception only a toast appears.
            encryptedData=CryptoHelper.encode(new CryptoHelper().encrypt(params.toString()));
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The blocking dialog is for the first page only; a refresh shows its own spinner and
        // later pages show the footer row.
        if (pageIndex<2 && !clearOnLoad){
            progressDialog.show();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/paymentHistory", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing a dialog that a refresh never showed has no effect.
                if (pageIndex<2){
                    progressDialog.dismiss();
                }

                try{
                    CryptoHelper crypto=new CryptoHelper();
                    String output = new String(crypto.decrypt(response));
                    JSONObject jsonObject = new JSONObject(output);
                    // success 1 carries a data flag, 0 means nothing to add, and 2, 3 or any other
                    // code shows a toast and leaves for FakeActivity.
                    int success = jsonObject.getInt("success");
                    if (success ==1){
                        int data=jsonObject.getInt("data");

                        if (data==1){
                            JSONArray jsonArray = jsonObject.getJSONArray("history");

                            recipients = new String[jsonArray.length()];
                            amounts = new String[jsonArray.length()];
                            actualAmounts = new String[jsonArray.length()];
                            payTimes = new String[jsonArray.length()];
                            notes = new String[jsonArray.length()];
                            types = new String[jsonArray.length()];

                            // On a later page the last item is the null footer added by
                            // onLoadMore, so it is dropped before new rows are appended.
                            if (pageIndex>1){
                                historyItems.remove(historyItems.size() - 1);
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }
                            // Runs after the footer removal, so a refresh drops the old rows and
                            // keeps only this reply.
                            if (clearOnLoad){
                                historyItems.clear();
                            }

                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject jsonData = jsonArray.getJSONObject(i);

                                recipients[i] = (jsonData.getString("bal_to_name"));
                                amounts[i] = (jsonData.getString("amount"));
                                actualAmounts[i] = (jsonData.getString("actual"));
                                payTimes[i] = (jsonData.getString("paytime"));
                                notes[i] = (jsonData.getString("note"));
                                types[i] = (jsonData.getString("type"));

                                historyItems.add(new PaymentHistoryItem(recipients[i],amounts[i],actualAmounts[i],payTimes[i],notes[i],types[i]));

                                // Later pages get a per-row insert notice as rows arrive;
                                // notifyDataSetChanged below redraws the whole list anyway.
                                if (pageIndex>1){
                                    historyAdapter.notifyItemInserted(historyItems.size());
                                }

                            }
                            historyAdapter.notifyDataSetChanged();
                            if (pageIndex>1){
                                // Only later pages reset the adapter's loading state, matching the
                                // footer that onLoadMore added.
                                historyAdapter.resetLoading();
                            }

                        }else if (data==0){
                            // data 0: on a refresh the list is emptied; otherwise the footer is
                            // removed. remove(null) returns true only if a null was found, and
                            // size() after removal is the index the footer had, e.g. 20 rows plus
                            // footer gives 21, then index 20 is removed.
                            if (clearOnLoad){
                                //pull-to-refresh: no payments now
                                historyItems.clear();
                                historyAdapter.notifyDataSetChanged();
                            } else if (historyItems.remove(null)){
                                historyAdapter.notifyItemRemoved(historyItems.size());
                            }
                        }

                    }else if (success==0){
                        // Nothing to show: only the footer is taken away, if present.
                        if (historyItems.remove(null)){
                            historyAdapter.notifyItemRemoved(historyItems.size());
                        }
                    }else if (success ==2){
                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryPaymentActivity.this,FakeActivity.class);
                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return
                        // to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }else if (success==3){
                        Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryPaymentActivity.this,FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }else {

                        Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(HistoryPaymentActivity.this,FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                }catch (Exception e){
                    // Decrypt or JSON failure: the first page closes the dialog; a later page
                    // drops its footer and resets loading so scrolling can try again.
                    if (pageIndex<2){
                        progressDialog.dismiss();
                    }else if (historyItems.remove(null)){
                        historyAdapter.notifyItemRemoved(historyItems.size());
                        historyAdapter.resetLoading();
                    }

                    Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure is handled like a parse failure: close the dialog on the first
                // page, otherwise remove the footer and reset loading.
                if (pageIndex<2) {
                    progressDialog.dismiss();
                }else if (historyItems.remove(null)){
                    historyAdapter.notifyItemRemoved(historyItems.size());
                    historyAdapter.resetLoading();
                }
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params=new HashMap<>();
                params.put("KEY_USERKEY",userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA",encryptedData);

                return params;
            }
        };

        // Created on first use and reused for every later fetch; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(HistoryPaymentActivity.this);
        int socketTimeout = 120000;//120 seconds
        // 120 s timeout with one retry; with backoff 1.0 Volley doubles the timeout for the retry,
        // so the second try waits up to 240 s.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    /**
     * Pull-to-refresh restarts at offset 20 and marks the next reply as a replacement; pageIndex
     * is left as it is.
     */
    @Override
    public void onRefresh() {
        offset=20;
        clearOnLoad=true;

        swipeRefresh.setRefreshing(true);
        if (isConnected){
            fetchPaymentHistory();
        }else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        // Runs right after the request is queued, not when the reply arrives, because the fetch is
        // asynchronous.
        swipeRefresh.setRefreshing(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_payment);

        // Must exist before the adapter is built below, since the adapter is given this same list.
        historyItems = new ArrayList<>();

        handler = new Handler();
        pageIndex=1;

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Payment History");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Payment History");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);

        // User identity, server URL and lock state come from shared preferences; missing strings
        // stay null and a missing lock value is 0.
        SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = settings.getString("KEY_brand",null);
        userName = settings.getString("KEY_userName",null);
        userLevel = settings.getInt("KEY_type",0);
        deviceId = settings.getString("KEY_deviceId",null);
        baseUrl = settings.getString("KEY_url",null);
        lockState = settings.getInt("KEY_lock",0);

        Intent i = getIntent();
        // The user key comes from the intent, not preferences, and is passed on to every screen
        // this activity starts.
        userKey = i.getStringExtra("KEY_userKey");
        paymentType = i.getStringExtra("KEY_payment_type");

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);

        ImageView imageView=toolbar.findViewById(R.id.image_view_secure);
        // lockState 1 shows the secure icon; any other value shows the other one.
        imageView.setImageResource(lockState==1? R.drawable.secure:R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // Home goes to SecondActivity with the user key and clears the task, so this screen is not
        // kept.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HistoryPaymentActivity.this,SecondActivity.class);
                i.putExtra("KEY_userKey",userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here; the first fetch, onRefresh and load-more all reuse
        // this value.
        isConnected = networkChecker.isOnline();

        // The instance is not kept; only the activity and user key are handed to it.
        new HistoryReportGrid(HistoryPaymentActivity.this,userKey);
        recyclerView = findViewById(R.id.recycler_view_payment_history);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        historyAdapter = new PaymentHistoryAdapter(this,historyItems,recyclerView);
        recyclerView.setAdapter(historyAdapter);

        swipeRefresh = findViewById(R.id.swipe_refresh_payment_history);
        swipeRefresh.setOnRefreshListener(this);

        // Posting to the RecyclerView defers the first fetch until after the view is attached and
        // laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected){
                    fetchPaymentHistory();
                }else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        historyAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Adds the null footer at once so the loading row appears, and notifies at its
                // index, size minus one.
                historyItems.add(null);
                historyAdapter.notifyItemInserted(historyItems.size() - 1);

                // After a 2000 ms delay the page counters advance and clearOnLoad is cleared so
                // the reply appends, then the fetch runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageIndex+=1;
                        offset+=20;
                        clearOnLoad=false;

                        if (isConnected){
                            fetchPaymentHistory();
                        }else {
                            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },2000);
            }
        });

        fabMenu = findViewById(R.id.menu_green);
        // Touching outside closes the menu; the icon toggle animation is attached before any
        // button is used.
        fabMenu.setClosedOnTouchOutside(true);
        initIconToggleAnimation();

        allFab = findViewById(R.id.fab_all);
        refundFab = findViewById(R.id.fab_refund);
        returnedFab = findViewById(R.id.fab_returned);
        transferFab = findViewById(R.id.fab_transfer);

        // Each filter button restarts this activity with its own payment type code and the same
        // user key, then finishes the current instance so only one stays on the stack.
        allFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this,HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.putExtra("KEY_payment_type","0");
                startActivity(intent);
                finish();
            }
        });

        refundFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this,HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.putExtra("KEY_payment_type","3");
                startActivity(intent);
                finish();
            }
        });

        returnedFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this,HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.putExtra("KEY_payment_type","2");
                startActivity(intent);
                finish();
            }
        });

        transferFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HistoryPaymentActivity.this,HistoryPaymentActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.putExtra("KEY_payment_type","1");
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue only if a fetch ever created it.
        if (requestQueue != null) requestQueue.stop();
    }
}
