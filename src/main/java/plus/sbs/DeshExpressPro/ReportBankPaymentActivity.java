package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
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
 * Lists the user's bank payments from a decrypted server reply and shows one row's details in a
 * full-width dialog when tapped.
 */
public class ReportBankPaymentActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private ArrayList<BankPaymentItem> items;
    private RecyclerView recyclerView;
    /**
     * Parallel arrays: index i in each describes the same payment as items.get(i), and the click
     * handler reads them by adapter position.
     */
    private String[] amounts,charges,details,notes,updatedDates,createdDates,shortNames;
    private int[] statuses;
    private Toolbar toolbar;
    private BankPayAdapter adapter;
    private NetworkChecker networkChecker;
    private String userName,brand,deviceId,userKey,baseUrl;
    private int lockState;
    private Boolean hasConnection=false;
    private RequestQueue rQueue;

    /**
     * Sends user key, device id and user name; the reply is decrypted before it is parsed as JSON.
     */
    private void loadReport(){
        HashMap<String, String> params = new HashMap<>();
        progressDialog.show();
        String url = baseUrl+"/payReport";

        Request<String> reportRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {

                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // new String(byte[]) decodes with the platform default charset.
                            String decResponse = new String(cryptoHelper.decrypt(response));


                            JSONObject jObj = new JSONObject(decResponse);
                            int success = jObj.getInt("success");

                            // Code 1 fills the list and 0 shows the server's error and stays.
                            // Codes 2, 3 and any other value send the user to FakeActivity with
                            // the task cleared.
                            if (success==1) {
                                JSONArray array = jObj.getJSONArray("report");
                                // All arrays are replaced at the report's length while items is
                                // only appended to. Positions match because this runs once per
                                // activity on an empty list; a second load would leave items
                                // longer than the arrays.
                                amounts = new String[array.length()];
                                charges = new String[array.length()];
                                details= new String[array.length()];
                                notes = new String[array.length()];
                                updatedDates = new String[array.length()];
                                createdDates= new String[array.length()];
                                shortNames= new String[array.length()];
                                statuses = new int[array.length()];

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    amounts[i] = object.getString("amount");
                                    charges[i] = object.getString("charge");
                                    details[i] = object.getString("details");
                                    notes[i] = object.getString("note");
                                    updatedDates[i] = object.getString("updated");
                                    createdDates[i] = object.getString("created");
                                    shortNames[i] = object.getString("short_name");
                                    // A missing key or a non-integer status throws and ends the
                                    // load in the catch below, before the adapter is notified.
                                    statuses[i] = object.getInt("status");

                                    items.add(new BankPaymentItem(amounts[i], charges[i], details[i],
                                            notes[i],updatedDates[i], createdDates[i],shortNames[i], statuses[i]));
                                }

                                adapter.notifyDataSetChanged();
                            }
                            else if (success == 0) {
                                String error = jObj.getString("error");
                                Toast.makeText(getApplicationContext(),
                                        error, Toast.LENGTH_SHORT).show();

                            }else if (success==2){
                                Toast.makeText(getApplicationContext(),
                                        " " + "Time Out." + " ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ReportBankPaymentActivity.this.startActivity(intent);
                            }
                            else if (success==3){
                                Toast.makeText(getApplicationContext(),
                                        " " + "Ops! Your IP was blocked!" + " ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ReportBankPaymentActivity.this.startActivity(intent);
                            }
                            else {
                                Toast.makeText(getApplicationContext(),
                                        " " + "Time Out." + " ",Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ReportBankPaymentActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ReportBankPaymentActivity.this.startActivity(intent);
                            }


                        } catch (Exception ex) {
                            // Covers failed decryption, non-JSON bodies and missing keys;
                            // dismissing a second time has no effect.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError er) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), er.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_USERNAME",userName);
                return params;
            }
        };
        if (rQueue == null) rQueue = Volley.newRequestQueue(ReportBankPaymentActivity.this);
        int socketTimeout = 120000;
        // 120000 ms per attempt with Volley's default retry count and backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        reportRequest.setRetryPolicy(policy);
        rQueue.add(reportRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_bank_payment);

        SbsDatabaseHelper db = new SbsDatabaseHelper(this);
        final Handler handler = new Handler();

        items = new ArrayList<>();

        TabHost host = findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is not hosted by a TabActivity.
        host.setup();


        TabHost.TabSpec spec = host.newTabSpec("Bank Report");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Bank Report");
        host.addTab(spec);

        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);


        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        // Value 1 shows the secure icon; anything else, including the default 0 when unset, shows
        // the no-security icon.
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        Intent i = getIntent();
        // userKey comes only from the launching intent and is passed on to the home screen and the
        // report helpers.
        userKey = i.getStringExtra("KEY_userKey");

        toolbar=findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView secure = toolbar.findViewById(R.id.image_view_secure);
        secure.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Home goes to SecondActivity with the user key and a cleared task, not back through the
        // stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportBankPaymentActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ReportBankPaymentActivity.this.startActivity(intent);

            }
        });

        // Created before the posted load below runs and shows it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker=new NetworkChecker(getApplicationContext());
        hasConnection=networkChecker.isOnline();

        new HistoryReportGrid(this,userKey);
        new ReportLoader(this,userKey);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bank_pay);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new BankPayAdapter(this, items);
        recyclerView.setAdapter(adapter);

        // Posted so the load starts after onCreate has finished. hasConnection is the value read
        // once above and is not rechecked.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if(hasConnection == true){
                    loadReport();
                }else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Rows exist only after a successful load has filled the arrays, so a tap never reads them
        // unset.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        final String amount = amounts[position];
                        final String charge = charges[position];
                        final String detail = details[position];
                        final String note = notes[position];
                        final String updated = updatedDates[position];
                        final String created = createdDates[position];
                        final String shortName = shortNames[position];
                        final int status = statuses[position];

                        final Dialog dialog = new Dialog(ReportBankPaymentActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(R.layout.dialog_details_bank_payment);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT);
                        // Not cancelable: Back and outside taps do nothing, and only the close
                        // button dismisses it.
                        dialog.setCancelable(false);
                        dialog.show();

                        // Set dialog width and height
                        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
                        // After show the attributes are overwritten: width stays full and height
                        // changes from the MATCH_PARENT set above to WRAP_CONTENT.
                        Window window = dialog.getWindow();
                        lParams.copyFrom(window.getAttributes());
                        lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lParams);

                        TextView typeText = (TextView) dialog.findViewById(R.id.tv_service);
                        TextView shortNumberText = (TextView) dialog.findViewById(R.id.tv_acc_number);
                        TextView amountText = (TextView) dialog.findViewById(R.id.tv_amount);
                        TextView  chargeTextView = (TextView) dialog.findViewById(R.id.tv_charge);
                        TextView  statusTextView = (TextView) dialog.findViewById(R.id.tv_status);
                        TextView  submitTextView = (TextView) dialog.findViewById(R.id.tv_submit);
                        TextView  updatedTextView = (TextView) dialog.findViewById(R.id.tv_update);
                        TextView  noteTextView= (TextView) dialog.findViewById(R.id.tv_note);
                        TextView detailsText = (TextView) dialog.findViewById(R.id.tv_details);

                        Button closeButton = (Button) dialog.findViewById(R.id.btn_close);

                        typeText.setText("Bank Payment Details");
                        shortNumberText.setText(shortName);
                        amountText.setText(amount);
                        chargeTextView.setText(charge);
                        submitTextView.setText(created);
                        updatedTextView.setText(updated);
                        noteTextView.setText(note);
                        detailsText.setText(detail);

                        // Only 0, 4 and 5 are mapped; any other status keeps the layout's default
                        // text and colour.
                        if(status == 0){
                            statusTextView.setText("Pending");
                            statusTextView.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.pending_color));
                        }
                        if(status == 4){
                            statusTextView.setText("Complete");
                            statusTextView.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.completed_color));
                        }
                        if(status == 5){
                            statusTextView.setText("Cancel");
                            statusTextView.setTextColor(ContextCompat.getColor(ReportBankPaymentActivity.this, R.color.canceled_color));
                        }

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                })
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers so nothing more is processed once the activity is gone.
        if (rQueue != null) rQueue.stop();
    }
}
