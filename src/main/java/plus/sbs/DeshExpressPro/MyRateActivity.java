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
import android.view.Menu;
import android.view.MenuItem;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MyRateActivity extends AppCompatActivity {
    private List<String> nameList = new ArrayList<String>();
    private List<String> prefixList = new ArrayList<String>();
    private List<String> rateList = new ArrayList<String>();
    private List<String> commissionList = new ArrayList<String>();
    private List<String> chargeList = new ArrayList<String>();
    private List<String> flagList = new ArrayList<String>();
    private List<String> operatorList = new ArrayList<String>();
    private List<String> codeList = new ArrayList<String>();

    private Toolbar toolbar;
    private SbsDatabaseHelper database;

    private String brand,syncUrl;
    NetworkChecker connectionChecker;

    private ProgressDialog progressDialog;
    private String encryptedData,userKey,userName,deviceId;
    private int userType,secureFlag;

    private TableLayout headerTable;
    private TableRow headerRow;
    private TableLayout dataTable;
    private TableRow dataRow;
    private RequestQueue requestQueue;

    String[] names;
    String[] codes;
    String[] prefixes;
    String[] rates;
    String[] commissionPercents;
    String[] chargePercents;
    String[] successFlags;
    String[] operators;

    private void populateRateTable(){

        names = nameList.toArray(new String[nameList.size()]);
        codes = codeList.toArray(new String[codeList.size()]);
        prefixes = prefixList.toArray(new String[prefixList.size()]);
        rates = rateList.toArray(new String[rateList.size()]);
        commissionPercents = commissionList.toArray(new String[commissionList.size()]);
        chargePercents = chargeList.toArray(new String[chargeList.size()]);
        operators= operatorList.toArray(new String[operatorList.size()]);
        successFlags = flagList.toArray(new String[flagList.size()]);

        for (int i = 0; i < names.length; i++) {
            final String name = names[i]+"-"+codes[i];
            final String prefix = prefixes[i];
            final String rate = rates[i];
            final String commission = commissionPercents[i];
            final String charge = chargePercents[i];
            final String flagStatus = successFlags[i];
            final String operatorName = operators[i];
            dataTable = (TableLayout) findViewById( R.id.table_ac_data );
            dataTable.setBackgroundColor(Color.WHITE);

            dataRow = new TableRow(this);
            dataRow.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            if(i%2 != 0) dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
            else dataRow.setBackgroundColor( Color.WHITE );      //row default bg color
            DecimalFormat df = new DecimalFormat("0.00");
            // Name TextView
            TextView operator_text = new TextView(this);
            operator_text.setText(name);
            operator_text.setTextColor(Color.parseColor("#0D47A1"));
            operator_text.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            operator_text.setPadding(10, 15, 5, 15);
            dataRow.addView(operator_text);

            // Operator TextView
            TextView operator_txt = new TextView(this);
            operator_txt.setText(operatorName);
            operator_txt.setTextColor(Color.BLACK);
            operator_txt.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            operator_txt.setPadding(5, 15, 5, 15);
            operator_txt.setGravity(Gravity.LEFT);
            dataRow.addView(operator_txt);

            // Prefix TextView
            TextView prefix_text = new TextView(this);
            prefix_text.setText(prefix);
            prefix_text.setTextColor(Color.BLACK);
            prefix_text.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            prefix_text.setPadding(5, 15, 5, 15);
            prefix_text.setGravity(Gravity.CENTER);
            dataRow.addView(prefix_text);

            // Rate TextView
            TextView rate_text = new TextView(this);
            double current_rate = Double.parseDouble(rate);
            rate_text.setText(df.format(current_rate));
            rate_text.setTextColor(Color.BLACK);
            rate_text.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            rate_text.setPadding(5, 15, 5, 15);
            rate_text.setGravity(Gravity.CENTER);
            dataRow.addView(rate_text);

            // Commission TextView
            TextView commission_text = new TextView(this);
            double commission_rate = Double.parseDouble(commission);
            commission_text.setText(df.format(commission_rate));
            commission_text.setTextColor(Color.BLACK);
            commission_text.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            commission_text.setPadding(5, 15, 5, 15);
            commission_text.setGravity(Gravity.CENTER);
            dataRow.addView(commission_text);

            // Charge TextView
            TextView charge_text = new TextView(this);
            double charge_rate = Double.parseDouble(charge);
            charge_text.setText(df.format(charge_rate));
            charge_text.setTextColor(Color.BLACK);
            charge_text.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            charge_text.setPadding(5, 15, 5, 15);
            charge_text.setGravity(Gravity.CENTER);
            dataRow.addView(charge_text);

            // Status ImageView
            ImageView flag_img = new ImageView(this);
            int img_flag = Integer.valueOf(flagStatus);
            if(img_flag>0) flag_img.setImageResource(R.drawable.right);
            else flag_img.setImageResource(R.drawable.wrong);
            flag_img.setPadding(5, 25, 15, 0);
            dataRow.addView(flag_img);

            dataTable.addView( dataRow, new TableLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) );
        }

    }

    private void syncRates(){
        //Build Parameter object
        Map<String,String> parameters = new HashMap<>();
        parameters.put("KEY_USERNAME", userName);
        parameters.put("KEY_USERLEVEL", String.valueOf(userType));
        parameters.put("KEY_RSNAME", userName);
        try {
            // encrypt and encode the parameters
            CryptoHelper crypto = new CryptoHelper();
            encryptedData =  CryptoHelper.encode(crypto.encrypt(parameters.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, syncUrl+"/rateSync",
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {

                        progressDialog.dismiss();
                        try{
                            CryptoHelper crypto = new CryptoHelper();
                            byte[] decv = crypto.decrypt(s);
                            String getResponse = new String(decv);
                            JSONObject decryptJSON = new JSONObject(getResponse);
                            int successFlag = decryptJSON.getInt("success");
                            if(successFlag==1){
                                Toast.makeText(getApplicationContext(), "Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MyRateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent );
                            }
                            else if(successFlag==2){
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MyRateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent );
                            }
                            else if(successFlag==3){
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MyRateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent );
                            }
                            else{
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MyRateActivity.this,FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent );
                            }
                        }
                        catch (Exception ex){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String,String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE",deviceId);
                params.put("KEY_DATA",encryptedData);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rate);

        database = new SbsDatabaseHelper(this);
        TabHost tabs = (TabHost)findViewById(R.id.tabHost);
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("My Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator("My Rates");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        SharedPreferences userPref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userPref.getInt("KEY_id", 0);
        userName = userPref.getString("KEY_userName", null);
        userType = userPref.getInt("KEY_type", 0);
        deviceId = userPref.getString("KEY_deviceId",null);
        brand = userPref.getString("KEY_brand",null);
        syncUrl = userPref.getString("KEY_url", null);
        secureFlag = userPref.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView lock_view = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if(secureFlag==1) lock_view.setImageResource(R.drawable.secure);
        else lock_view.setImageResource(R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyRateActivity.this,SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent );
            }
        });
        //Progress bar
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        this.connectionChecker = new NetworkChecker(getApplicationContext());
        connectionChecker.isOnline();
        // Server Report
        new HistoryReportGrid(this,userKey);
        //Local Report
        new ReportLoader(this,userKey);

        //Locate the Table in the layout
        headerTable = (TableLayout) findViewById( R.id.table_ac_data );
        headerTable.setBackgroundColor(Color.WHITE);
        headerRow = new TableRow(this);
        headerRow.setBackgroundColor(getResources().getColor(R.color.header_bg_color));   //header bg color
        headerRow.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT));

        TextView name_t = new TextView(this);
        name_t.setText("Name");
        name_t.setTextColor(getResources().getColor(R.color.header_text_color));  //header text color
        name_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        name_t.setPadding(10, 15, 5, 15);
        name_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(name_t);

        TextView operator_t = new TextView(this);
        operator_t.setText("Operator");
        operator_t.setTextColor(getResources().getColor(R.color.header_text_color));
        operator_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        operator_t.setPadding(10, 15, 5, 15);
        operator_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(operator_t);

        TextView prefix_t = new TextView(this);
        prefix_t.setText("Prefix");
        prefix_t.setTextColor(getResources().getColor(R.color.header_text_color));
        prefix_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        prefix_t.setPadding(5, 15, 5, 15);
        prefix_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(prefix_t);

        TextView rate_t = new TextView(this);
        rate_t.setText("Rate");
        rate_t.setTextColor(getResources().getColor(R.color.header_text_color));
        rate_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        rate_t.setPadding(5, 15, 5, 15);
        rate_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(rate_t);

        TextView commission_t = new TextView(this);
        commission_t.setText("Com.%");
        commission_t.setTextColor(getResources().getColor(R.color.header_text_color));
        commission_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        commission_t.setPadding(5, 15, 5, 15);
        commission_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(commission_t);

        TextView charge_t = new TextView(this);
        charge_t.setText("Char.%");
        charge_t.setTextColor(getResources().getColor(R.color.header_text_color));
        charge_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        charge_t.setPadding(5, 15, 5, 15);
        charge_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(charge_t);

        TextView flag_t = new TextView(this);
        flag_t.setText(" ");
        flag_t.setTextColor(getResources().getColor(R.color.header_text_color));
        flag_t.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
        flag_t.setPadding(5, 15, 10, 15);
        flag_t.setTypeface(null, Typeface.BOLD);
        headerRow.addView(flag_t);

        headerTable.addView( headerRow, new TableLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        Cursor res = database.queryAllRates();
        if(res.getCount()>0){
            while (res.moveToNext()) {
                String prefix_value = res.getString(2);
                String rate_value = res.getString(3);
                String commission_value = res.getString(4);
                String charge_value = res.getString(5);
                String flag_value = res.getString(6);
                String name_value = res.getString(7);
                String operator_value = res.getString(8);
                String code_value = res.getString(9);

                nameList.add(name_value);
                prefixList.add(prefix_value);
                rateList.add(rate_value);
                commissionList.add(commission_value);
                chargeList.add(charge_value);
                flagList.add(flag_value);
                operatorList.add(operator_value);
                codeList.add(code_value);
            }
            populateRateTable();
        }
        else Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();
        res.close();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sync) {
            syncRates();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
