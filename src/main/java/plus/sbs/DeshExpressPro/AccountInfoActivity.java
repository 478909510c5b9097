/*
 * Lists the payment accounts returned by the server and opens a payment request screen for the
 * tapped account. onCreate reads the user name, device id, brand, base URL and lock flag from the
 * "MyPref" preferences and the user key from the intent. It sets up the tabs and toolbar, then
 * posts a call to loadAccounts. loadAccounts POSTs the user key, device id and user name as plain
 * form fields to baseUrl + "/getAccounts" and decrypts the JSON reply. On success it fills
 * parallel arrays plus the adapter's list in the same order, so a list position indexes the arrays
 * directly. The item click listener reads those arrays to build the PaymentReqActivity intent.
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

public class AccountInfoActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Read once in onCreate; the posted runnable loads accounts only when this is true.
     */
    private Boolean connected = false;
    private String brand;
    private String userName;
    private String userKey;
    private String baseUrl;
    private String deviceId;
    private int lockState;

    private RecyclerView recyclerView;
    private AccountInfoAdapter adapter;
    /**
     * Holds the display items shown by the adapter. It is filled alongside the arrays below, so
     * position i here matches index i there.
     */
    private ArrayList<AccountInfoItem> accounts;

    //Arrays
    private String[] accountIds;
    /**
     * These arrays are reallocated on each successful reply. The click listener reads the id,
     * name, number and bank name by list position.
     */
    private String[] accountNames;
    private String[] accountNumbers;
    private String[] bankNames;
    private String[] shortNames;
    private RequestQueue requestQueue;


    /**
     * Queues one POST and handles the reply on Volley's callback; the progress dialog stays up
     * until a response, an error or an exception.
     */
    private void loadAccounts() {
            // Unlike the logs screen, the dialog is shown on every call, and every path below
            // dismisses it.
            progressDialog.show();
        // No request payload is encrypted here, but the reply is still expected to be encrypted.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/getAccounts", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //progress Dialog Dismiss
                progressDialog.dismiss();
                try {
                    //DESCRYPYTION START
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // Any decrypt failure throws into the catch block, which dismisses the dialog
                    // again and shows the exception text.
                    String decrypted = new String(cryptoHelper.decrypt(response));
                    JSONObject jsonObject = new JSONObject(decrypted);

                    // The status code picks the branch: 1 fills the list, 0 shows the server's
                    // error, and 2, 3 or any other value redirects to FakeActivity.
                    int success = jsonObject.getInt("success");

                    //----------SUCCESS Response Start----------------
                    if (success == 1) {
                        //extract jsonarray from string
                        JSONArray jsonArray = jsonObject.getJSONArray("account");
                        // Each element of "account" must have id, acc_name, acc_number, bank_name
                        // and short_name as strings; a missing field throws and ends the loop
                        // early.
                        accountIds = new String[jsonArray.length()];
                        accountNames = new String[jsonArray.length()];
                        accountNumbers = new String[jsonArray.length()];
                        bankNames = new String[jsonArray.length()];
                        shortNames = new String[jsonArray.length()];

                        // Arrays and list are filled in one pass, which keeps their indexes
                        // aligned. For example, the third account lands at index 2 in every array
                        // and at position 2 in accounts.
                        for(int i = 0;i<jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            accountIds[i] = object.getString("id");
                            accountNames[i] = object.getString("acc_name");
                            accountNumbers[i] = object.getString("acc_number");
                            bankNames[i] = object.getString("bank_name");
                            shortNames[i] = object.getString("short_name");

                            // The display item gets only the name, number and bank; the account id
                            // stays in accountIds and is looked up by position on click.
                            AccountInfoItem accountItem = new AccountInfoItem(accountNames[i],accountNumbers[i],bankNames[i]);
                            accounts.add(accountItem);
                        }
                        // This is reached only when every element parsed; on an exception the
                        // partially filled list is not announced to the adapter.
                        adapter.notifyDataSetChanged();
                    }
                    //SUCCESS == 0
                    else if (success == 0) {
                        // Status 0 carries a server message in "error"; getString throws if it is
                        // absent, which lands in the catch block.
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    }
                    //Time Out
                    else if (success == 2) {
                        // NEW_TASK together with CLEAR_TASK clears every activity in the current
                        // task before FakeActivity opens.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    //IP Problem
                    else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    //UNKNOWN
                    else {
                        // Unrecognised status codes fall through to the same handling as status 2.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(AccountInfoActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    //progress Dialog Dismiss
                    progressDialog.dismiss();
                    // This shows the exception's own text after the dialog is dismissed.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //progress Dialog Dismiss
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it encodes the body, so the fields are read at send time,
                // not when the request object is built.
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME", userName);
                return params;
            }
        };

        // The queue is created on first use and reused; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Timeout is 120000 ms with 1 retry and multiplier 1.0. The retry's timeout becomes 120000
        // + 120000 = 240000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        // This is constructed with the activity and not stored in a field.
        new SbsDatabaseHelper(this);

        // The list must exist before the adapter is built with it below.
        accounts = new ArrayList<>();

        //progressDialog
        progressDialog = new ProgressDialog(AccountInfoActivity.this);
        // Because it is not cancelable, the dialog can only be closed by the dismiss calls in
        // loadAccounts.
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // setup() must run before addTab for a TabHost taken from the layout.
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec requestTab = tabHost.newTabSpec("Payment Request");
        requestTab.setContent(R.id.tab1);
        requestTab.setIndicator("Payment Request");
        tabHost.addTab(requestTab);

        TabHost.TabSpec reportsTab = tabHost.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabHost.addTab(reportsTab);

        //----------- SHARED PREFERENCES START ------------
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Absent preferences leave these null, and an unset lock flag reads as 0.
        userName = prefs.getString("KEY_userName", null);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        baseUrl = prefs.getString("KEY_url", null);

        lockState = prefs.getInt("KEY_lock", 0);
        //----------- SHARED PREFERENCES END ------------


        //----------- INTENT DATA Start ------------
        Intent intent = getIntent();
        // The user key comes only from the intent and is forwarded to the server, the report
        // helpers, SecondActivity and PaymentReqActivity.
        userKey = intent.getStringExtra("KEY_userKey");
        //----------- INTENT DATA END ------------
        //----------- SECURITY LEVEL ------------
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon; any other value, including the default 0, shows
        // no_security.
        if (lockState == 1){
            imageView.setImageResource(R.drawable.secure);
        } else {
            imageView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Home opens SecondActivity in a cleared task and passes the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent(AccountInfoActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //----------- SECURITY LEVEL ------------


        //---------------NEtwork--------------------------------------
        networkChecker = new NetworkChecker(getApplicationContext());
        ///-------------NETWORK STATE CHECK START ----------------------
        connected = networkChecker.isOnline();
        //------------------------------------------

        new HistoryReportGrid(this, userKey);
        // This is constructed with this activity and the user key, like HistoryReportGrid above,
        // and no reference is kept.
        new ReportLoader(this, userKey);
        //--------------------RECYCLER VIEW------------------------------------------------------
        recyclerView = findViewById(R.id.recycler_view_acc);
        // The adapter receives the accounts list that loadAccounts appends to, so
        // notifyDataSetChanged is enough to redraw.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new AccountInfoAdapter(this, accounts);
        recyclerView.setAdapter(adapter);

            // Posting runs the load after onCreate returns, so the progress dialog opens once the
            // window is being set up.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                 if (connected) {
                     loadAccounts();
                 } else {
                     Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                 }
             }
        });

        // The tapped position indexes the four arrays directly, which relies on them being filled
        // in the same order as accounts.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String accId = accountIds[position];
                String accName = accountNames[position];
                String accNumber = accountNumbers[position];
                String bankName = bankNames[position];
                //-------------REQUEST START ----------------
                    Intent intent = new Intent(AccountInfoActivity.this, PaymentReqActivity.class);
                    // PaymentReqActivity receives the user key plus the chosen account's id, name,
                    // number and bank name as string extras.
                    intent.putExtra("KEY_userKey", userKey);
                    intent.putExtra("KEY_accId", accId);
                    intent.putExtra("KEY_accName", accName);
                    intent.putExtra("KEY_accNumber", accNumber);
                    intent.putExtra("KEY_bankName", bankName);
                    startActivity(intent);
                //-------------REQUEST END ----------------
            }
        }));
    }
    //OnCreate Finished

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers so no further requests run after the activity
        // is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
