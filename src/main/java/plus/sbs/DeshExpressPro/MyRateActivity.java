/*
 * Shows the user's stored rates as a table under a "My Rates" tab, and lets the user ask a server
 * to sync those rates. onCreate reads the session from shared preferences and the launching
 * intent, then builds the tabs, the toolbar and a header row. It then copies every local database
 * row into eight parallel lists and calls populateRateTable, which turns them into one table row
 * each. The sync menu item calls syncRates, which encrypts the user parameters and posts them with
 * Volley. Any decoded reply restarts the app at FakeActivity in a cleared task. The request queue
 * is created on first sync and stopped in onDestroy.
 */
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
    /**
     * Parallel lists: index i in each of the eight lists describes the same database row. onCreate
     * appends to all eight in one loop, so they always have equal length, and populateRateTable
     * relies on that.
     */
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

    /**
     * brand becomes the toolbar title, and syncUrl is the base that syncRates appends "/rateSync"
     * to; both come from shared preferences and are null if never stored.
     */
    private String brand,syncUrl;
    NetworkChecker connectionChecker;

    private ProgressDialog progressDialog;
    /**
     * encryptedData is written by syncRates before the request is queued and read later by
     * getParams when Volley builds the POST body; userKey comes from the launching intent, not
     * preferences.
     */
    private String encryptedData,userKey,userName,deviceId;
    private int userType,secureFlag;

    private TableLayout headerTable;
    private TableRow headerRow;
    private TableLayout dataTable;
    private TableRow dataRow;
    private RequestQueue requestQueue;

    /**
     * Array snapshots of the parallel lists, rebuilt each time populateRateTable runs.
     */
    String[] names;
    String[] codes;
    String[] prefixes;
    String[] rates;
    String[] commissionPercents;
    String[] chargePercents;
    String[] successFlags;
    String[] operators;

    /**
     * Appends one row per rate to the table that onCreate already headed. Columns are name-code,
     * operator, prefix, rate, commission, charge and a status icon. Rate, commission and charge
     * must be numeric strings and the flag an integer string, since the parse calls below throw
     * otherwise.
     */
    private void populateRateTable(){

        names = nameList.toArray(new String[nameList.size()]);
        codes = codeList.toArray(new String[codeList.size()]);
        prefixes = prefixList.toArray(new String[prefixList.size()]);
        rates = rateList.toArray(new String[rateList.size()]);
        commissionPercents = commissionList.toArray(new String[commissionList.size()]);
        chargePercents = chargeList.toArray(new String[chargeList.size()]);
        operators= operatorList.toArray(new String[operatorList.size()]);
        successFlags = flagList.toArray(new String[flagList.size()]);

        // The loop is bounded by names.length, and the other arrays are indexed with the same i;
        // this holds because the lists are filled together.
        for (int i = 0; i < names.length; i++) {
            // The first cell joins name and code with a hyphen, e.g. name "A" and code "B" show as
            // "A-B".
            final String name = names[i]+"-"+codes[i];
            final String prefix = prefixes[i];
            final String rate = rates[i];
            final String commission = commissionPercents[i];
            final String charge = chargePercents[i];
            final String flagStatus = successFlags[i];
            final String operatorName = operators[i];
            // This is the same table view (table_ac_data) that onCreate put the header row into,
            // so data rows follow the header.
            dataTable = (TableLayout) findViewById( R.id.table_ac_data );
            dataTable.setBackgroundColor(Color.WHITE);

            dataRow = new TableRow(this);
            dataRow.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Zebra striping: rows 1, 3, 5... get odd_row_color and rows 0, 2, 4... stay white.
            if(i%2 != 0) dataRow.setBackgroundColor(getResources().getColor(R.color.odd_row_color));
            else dataRow.setBackgroundColor( Color.WHITE );      //row default bg color
            // The "0.00" pattern always shows two decimals and at least one integer digit, e.g.
            // 12.5 becomes "12.50" and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("0.00");
            // Name TextView
            TextView nameText = new TextView(this);
            nameText.setText(name);
            nameText.setTextColor(Color.parseColor("#0D47A1"));
            nameText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            nameText.setPadding(10, 15, 5, 15);
            dataRow.addView(nameText);

            // Operator TextView
            TextView operatorText = new TextView(this);
            operatorText.setText(operatorName);
            operatorText.setTextColor(Color.BLACK);
            operatorText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            operatorText.setPadding(5, 15, 5, 15);
            operatorText.setGravity(Gravity.LEFT);
            dataRow.addView(operatorText);

            // Prefix TextView
            TextView prefixText = new TextView(this);
            prefixText.setText(prefix);
            prefixText.setTextColor(Color.BLACK);
            prefixText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            prefixText.setPadding(5, 15, 5, 15);
            prefixText.setGravity(Gravity.CENTER);
            dataRow.addView(prefixText);

            // Rate TextView
            TextView rateText = new TextView(this);
            // The stored string is parsed and reformatted, so "7" from the database is displayed
            // as "7.00".
            double currentRate = Double.parseDouble(rate);
            rateText.setText(df.format(currentRate));
            rateText.setTextColor(Color.BLACK);
            rateText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            rateText.setPadding(5, 15, 5, 15);
            rateText.setGravity(Gravity.CENTER);
            dataRow.addView(rateText);

            // Commission TextView
            TextView commissionText = new TextView(this);
            double commissionRate = Double.parseDouble(commission);
            commissionText.setText(df.format(commissionRate));
            commissionText.setTextColor(Color.BLACK);
            commissionText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            commissionText.setPadding(5, 15, 5, 15);
            commissionText.setGravity(Gravity.CENTER);
            dataRow.addView(commissionText);

            // Charge TextView
            TextView chargeText = new TextView(this);
            double chargeRate = Double.parseDouble(charge);
            chargeText.setText(df.format(chargeRate));
            chargeText.setTextColor(Color.BLACK);
            chargeText.setTextSize (TypedValue.COMPLEX_UNIT_SP, 13);
            chargeText.setPadding(5, 15, 5, 15);
            chargeText.setGravity(Gravity.CENTER);
            dataRow.addView(chargeText);

            // Status ImageView
            ImageView flagImage = new ImageView(this);
            // A flag above zero shows the right drawable; zero or a negative value shows the wrong
            // drawable.
            int flag = Integer.valueOf(flagStatus);
            if(flag>0) flagImage.setImageResource(R.drawable.right);
            else flagImage.setImageResource(R.drawable.wrong);
            flagImage.setPadding(5, 25, 15, 0);
            dataRow.addView(flagImage);

            // Each row is added with MATCH_PARENT layout params for the table; the row's own
            // FrameLayout params set earlier are replaced here.
            dataTable.addView( dataRow, new TableLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT) );
        }

    }

    /**
     * Sends the user name, the user level and the user name again (as KEY_RSNAME) to the server.
     * The map's toString form, e.g. "{KEY_USERNAME=..., ...}" in HashMap order, is encrypted and
     * encoded as one string.
     */
    private void syncRates(){
        //Build Parameter object
        Map<String,String> parameters = new HashMap<>();
        parameters.put("KEY_USERNAME", userName);
        parameters.put("KEY_USERLEVEL", String.valueOf(userType));
        parameters.put("KEY_RSNAME", userName);
        // If encryption throws, a toast shows the exception and the request is still built,
        // carrying whatever encryptedData held before.
        try {
            // encrypt and encode the parameters
            CryptoHelper crypto = new CryptoHelper();
            encryptedData =  CryptoHelper.encode(crypto.encrypt(parameters.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog is shown before queueing and is non-cancelable. Every listener path below
        // dismisses it, so the screen stays blocked until a reply or an error arrives.
        progressDialog.show();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, syncUrl+"/rateSync",
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String s) {

                        progressDialog.dismiss();
                        // The reply body is itself ciphertext. It is decrypted, read as a JSON
                        // object, and its integer "success" field picks the message.
                        try{
                            CryptoHelper crypto = new CryptoHelper();
                            byte[] decrypted = crypto.decrypt(s);
                            String decResponse = new String(decrypted);
                            JSONObject decryptJSON = new JSONObject(decResponse);
                            int successFlag = decryptJSON.getInt("success");
                            // Code 1 reports success, 2 and any unknown code report a time out,
                            // and 3 reports a blocked IP. Every branch then starts FakeActivity,
                            // so this screen is left after any reply that decodes.
                            if(successFlag==1){
                                Toast.makeText(getApplicationContext(), "Successfully Sync Your Rate. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(MyRateActivity.this,FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the current task, so
                                // FakeActivity becomes its root and Back cannot return here.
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
                            // Reached when decryption, JSON parsing or the missing "success" key
                            // throws; the dialog is dismissed again and the exception text is
                            // shown, and the user stays on this screen.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network, HTTP or timeout failures after retries land here; the user
                        // stays on this screen with the error text.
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

        // One queue is created on the first sync and reused by later syncs; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Each attempt may take up to 120000 ms (two minutes) before Volley retries with the
        // default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Builds the screen in a fixed order: tabs, session values, toolbar, dialog, report helpers,
     * header row, then data rows. The header must exist before populateRateTable appends rows to
     * the same table.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rate);

        database = new SbsDatabaseHelper(this);
        TabHost tabs = (TabHost)findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before tabs can be added.
        tabs.setup();
        TabHost.TabSpec spec = tabs.newTabSpec("My Rates");
        spec.setContent(R.id.tab1);
        spec.setIndicator("My Rates");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);

        // Missing preference strings default to null and missing ints to 0, so with no stored lock
        // value the no_security icon shows.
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

        ImageView secure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // A lock value of exactly 1 shows the secure icon; any other value shows no_security.
        if(secureFlag==1) secure.setImageResource(R.drawable.secure);
        else secure.setImageResource(R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The up arrow is replaced by a home icon. The listener below sends it to SecondActivity
        // in a cleared task instead of the usual up navigation.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyRateActivity.this,SecondActivity.class);
                // The user key is passed on because the next screen reads it from its intent, as
                // this one does.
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
        // Header and data rows share this one TableLayout, so the header is its first child.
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

        // Cursor columns 2 to 9 hold prefix, rate, commission, charge, flag, name, operator and
        // code; columns 0 and 1 are not read.
        Cursor cursor = database.queryAllRates();
        // With no rows, a toast appears, only the header is shown, and populateRateTable is never
        // called.
        if(cursor.getCount()>0){
            while (cursor.moveToNext()) {
                String prefixValue = cursor.getString(2);
                String rateValue = cursor.getString(3);
                String commissionValue = cursor.getString(4);
                String chargeValue = cursor.getString(5);
                String flagValue = cursor.getString(6);
                String nameValue = cursor.getString(7);
                String operatorValue = cursor.getString(8);
                String codeValue = cursor.getString(9);

                nameList.add(nameValue);
                prefixList.add(prefixValue);
                rateList.add(rateValue);
                commissionList.add(commissionValue);
                chargeList.add(chargeValue);
                flagList.add(flagValue);
                operatorList.add(operatorValue);
                codeList.add(codeValue);
            }
            populateRateTable();
        }
        else Toast.makeText(getApplicationContext(), "Rate not available.", Toast.LENGTH_SHORT).show();
        // The cursor is closed on both the empty and non-empty paths.
        cursor.close();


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
        // Only the sync item is handled here; every item, including sync, is also passed to the
        // superclass.
        if (id == R.id.action_sync) {
            syncRates();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a sync ran. Stopping it shuts down its dispatchers when the
        // activity is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
