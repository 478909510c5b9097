package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportThreeMonthActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private String userKey,userName,brand,deviceId,serverUrl,serviceName,encryptedData;
    private int lockState, userType,transfer,returnAmount,balance, grandTotal, netTransfer,totalCost;
    private TextView resellerNameView,totalCostView,balanceView,grandTotalView,transferView,returnView,netBalanceView;
    private int[] serviceIds, amounts, costs;
    private ProgressDialog progressDialog;
    private TableLayout reportTable;
    private Boolean connected = false;
    private NetworkChecker connectionChecker;
    private SbsDatabaseHelper database;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_three_month);

        database = new SbsDatabaseHelper(ReportThreeMonthActivity.this);

        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec threeMonthReport,reports;

        threeMonthReport = tabHost.newTabSpec("Last 3 Month Report");
        threeMonthReport.setContent(R.id.tab1);
        threeMonthReport.setIndicator("Last 3 Month Report");

        tabHost.addTab(threeMonthReport);

        reports = tabHost.newTabSpec("Reports");
        reports.setContent(R.id.tab2);
        reports.setIndicator("Reports");

        tabHost.addTab(reports);

        //Sharedpreferences getting values
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand",null);
        userName=sharedPreferences.getString("KEY_userName",null);
        userType=sharedPreferences.getInt("KEY_type",0);
        deviceId=sharedPreferences.getString("KEY_deviceId",null);
        serverUrl=sharedPreferences.getString("KEY_url",null);
        lockState = sharedPreferences.getInt("KEY_lock",0);

        Intent i = getIntent();

        userKey = i.getStringExtra("KEY_userKey");

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureStatus = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if(lockState==1){
            secureStatus.setImageResource(R.drawable.secure);
        } else{
            secureStatus.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mPage = new Intent(ReportThreeMonthActivity.this,SecondActivity.class);
                mPage.putExtra("KEY_userKey",userKey);
                mPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mPage);
            }
        });

        //progressbar dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        //setting fix value


        resellerNameView = (TextView)findViewById(R.id.tv_rsName);
        totalCostView = (TextView)findViewById(R.id.tv_totalCost);
        balanceView = (TextView)findViewById(R.id.tv_cBalance);
        grandTotalView = (TextView)findViewById(R.id.tv_total);
        transferView = (TextView)findViewById(R.id.tv_totalReceive);
        returnView = (TextView)findViewById(R.id.tv_totalReturn);
        netBalanceView= (TextView)findViewById(R.id.tv_balance);

        resellerNameView.setText("Reseller: "+userName+"("+userType+")");

        connectionChecker = new NetworkChecker(getApplicationContext());
        connected = connectionChecker.isOnline();

        new HistoryReportGrid(ReportThreeMonthActivity.this,userKey);
        buildHeaderRow();

        if(connected) {
            loadLast3MonthReport();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    private void loadLast3MonthReport() {
        Map<String,String> userData = new HashMap<>();
        userData.put("KEY_USERNAME",userName);
        userData.put("KEY_USERLEVEL", String.valueOf(userType));
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] EncKey = cryptoHelper.encrypt(userData.toString());
            encryptedData= CryptoHelper.encode(EncKey);
        } catch(Exception e){
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, serverUrl+"/last3Month",
                new Response.Listener<String> () {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            byte[] decodedKey = cryptoHelper.decrypt(response);
                            String decryptedString = new String(decodedKey);

                            JSONObject responseObject = new JSONObject(decryptedString);
                            int res = responseObject.getInt("success");
                            if (res == 1) {
                                transfer=responseObject.getInt("transfer");
                                returnAmount=responseObject.getInt("return");
                                balance=responseObject.getInt("balance");
                                JSONArray jsonArray = responseObject.getJSONArray("report");
                                if(!jsonArray.equals(null)){
                                    serviceIds = new int[jsonArray.length()];
                                    amounts = new int[jsonArray.length()];
                                    costs = new int[jsonArray.length()];

                                    for(int i =0; i < jsonArray.length(); i++){
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        serviceIds[i]=jsonObject.getInt("service_id");
                                        amounts[i] = jsonObject.getInt("amount");
                                        costs[i] = jsonObject.getInt("cost");
                                        totalCost += costs[i];
                                        serviceName = "";
                                        Cursor cursor = database.queryTitlesByType(String.valueOf(serviceIds[i]));
                                        if (cursor.getCount() > 0)
                                        {
                                            while (cursor.moveToNext())
                                            {
                                                serviceName = cursor.getString(0);
                                            }
                                        }
                                        cursor.close();
                                        TableRow row = new TableRow(ReportThreeMonthActivity.this);

                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                                        row.setLayoutParams(lp);
                                        if (i % 2 != 0) {
                                            row.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
                                        } else {
                                            row.setBackgroundColor(Color.WHITE);
                                        }


                                        TextView t1 = new TextView(ReportThreeMonthActivity.this);
                                        t1.setText(String.valueOf(serviceName));
                                        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        t1.setPadding(10, 5, 10, 5);
                                        row.addView(t1);

                                        TextView t2 = new TextView(ReportThreeMonthActivity.this);
                                        t2.setText(String.valueOf(amounts[i]));
                                        t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        t2.setPadding(10, 5, 10, 5);
                                        t2.setGravity(Gravity.RIGHT);
                                        row.addView(t2);

                                        TextView t3 = new TextView(ReportThreeMonthActivity.this);
                                        t3.setText(String.valueOf(costs[i]));
                                        t3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        t3.setPadding(10, 5, 10, 5);
                                        t3.setGravity(Gravity.RIGHT);
                                        row.addView(t3);

                                        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                    }

                                }

                                //set values
                                grandTotal = totalCost+balance;
                                netTransfer = transfer-returnAmount;

                                totalCostView.setText(String.valueOf(totalCost));
                                balanceView.setText(String.valueOf(balance));
                                grandTotalView.setText(String.valueOf(grandTotal));
                                transferView.setText(String.valueOf(transfer));
                                returnView.setText(String.valueOf(returnAmount));
                                netBalanceView.setText(String.valueOf(netTransfer));

                            }else if(res == 0){
                            }else if(res == 2){
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent mPage = new Intent(ReportThreeMonthActivity.this,FakeActivity.class);
                                mPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mPage);
                            }else if(res == 3){
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_SHORT).show();
                                Intent mPage = new Intent(ReportThreeMonthActivity.this,FakeActivity.class);
                                mPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mPage);
                            }else{
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_SHORT).show();
                                Intent mPage = new Intent(ReportThreeMonthActivity.this,FakeActivity.class);
                                mPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mPage);
                            }
                        }catch (Exception e){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(),error.toString(),Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> paramV = new HashMap<>();
                paramV.put("KEY_USERKEY",userKey);
                paramV.put("KEY_DEVICE",deviceId);
                paramV.put("KEY_DATA",encryptedData);
                return paramV;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 120000;//120 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    public void buildHeaderRow()
    {
        reportTable = (TableLayout)findViewById(R.id.table_total_report);

        reportTable.setBackgroundColor(getResources().getColor(R.color.odd_row_color));


        TableRow row = new TableRow(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        row.setLayoutParams(lp);



        TextView t1 = new TextView(this);
        t1.setText("Service Name");
        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t1.setTypeface(null, Typeface.BOLD);

        t1.setPadding(10, 5, 10, 5);
        row.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText("Amount");
        t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t2.setTypeface(null, Typeface.BOLD);

        t2.setGravity(Gravity.RIGHT);
        t2.setPadding(10, 5, 10, 5);
        row.addView(t2);

        TextView t3 = new TextView(this);
        t3.setText("Cost");
        t3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t3.setTypeface(null, Typeface.BOLD);

        t3.setPadding(20, 5, 10, 5);
        row.addView(t3);

        reportTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
