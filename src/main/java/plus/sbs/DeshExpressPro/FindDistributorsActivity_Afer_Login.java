/*
 * Shows distributors for a chosen city to a signed-in user, alongside a Reports tab. onCreate
 * reads the base URL, brand, lock flag and user key, then builds the toolbar, tabs and list. It
 * checks connectivity once and, when online, calls loadCities, whose response fills the city
 * spinner. onClickBtnSearch then posts the spinner's city to the details endpoint and appends each
 * returned entry to the list behind the RecyclerView. Both requests share one lazily created
 * Volley queue, which onDestroy stops, and any success code other than 0 or 1 sends the user to
 * FakeActivity with the task cleared.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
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

public class FindDistributorsActivity_Afer_Login extends android.support.v7.app.AppCompatActivity
{


    /**
     * Toolbar title, read from preferences in onCreate.
     */
    private String brand;
    /**
     * Key taken from the launching Intent; forwarded to SecondActivity and to the two report
     * helpers built in onCreate.
     */
    private String userKey;
    /**
     * Server root read from preferences; each endpoint path is appended to it.
     */
    private String baseUrl;
    /**
     * Dialog shown while a request is in flight; the response, parse-failure and error paths each
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * A value of 1 selects the secure toolbar icon; any other value, including the default 0,
     * selects no_security.
     */
    private int lockStatus;


    private RecyclerView distributorList;
    /**
     * List handed to distributorAdapter; the search handlers clear it and append to it, then
     * notify the adapter.
     */
    private ArrayList<Distributor> distributors;
    private DistributorAdapter distributorAdapter;
    private Toolbar toolbar;
    private Spinner citySpinner;
    /**
     * City names from the last successful city-list response, in server order, backing the spinner
     * adapter.
     */
    private String[] cityNames;
    /**
     * Set just before the details request is queued and read by that request's getParams when
     * Volley builds the body.
     */
    private String selectedCity="";


    /**
     * Scratch arrays reallocated to the result length on each successful search; index i in every
     * array describes the same distributor.
     */
    private String[] fullNames;
    private String[] mobileNumbers;
    private String[] addresses;
    private String[] cities;
    private String[] states;
    private String[] countries;
    /**
     * Sampled once in onCreate and never refreshed afterwards.
     */
    private Boolean connected = false;
    /**
     * Created on first use by loadCities or onClickBtnSearch; stays null if neither one sends a
     * request.
     */
    private RequestQueue requestQueue;
    private NetworkChecker connectionChecker;


    /**
     * Fetches the city list with an empty POST. Code 1 installs the list as the spinner's adapter,
     * code 0 shows the server's error text, and any other code shows a toast and restarts at
     * FakeActivity.
     */
    private void loadCities()
    {
        progressDialog.show();
        String url = baseUrl + "/getDisCityList";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    int success = jsonObject.getInt("success");
                    if (success==1)
                    {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        // Sized to the result count, so an empty result gives an empty spinner
                        // with nothing selected, and onClickBtnSearch then returns early.
                        cityNames = new String[jsonArray.length()];

                        for (int next = 0; next < jsonArray.length(); next = next + 1)
                        {
                            JSONObject jsonObjectResult = jsonArray.getJSONObject(next);

                            cityNames[next] = jsonObjectResult.getString("city");
                        }

                        // With a non-empty array the spinner selects position 0, so a search can
                        // run without the user touching it; for example, cities {X, Y} leave X
                        // selected.
                        ArrayAdapter<String> citySpinnerAdapter=new ArrayAdapter<String>(FindDistributorsActivity_Afer_Login.this, android.R.layout.simple_spinner_item,cityNames);
                        citySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        citySpinner.setAdapter(citySpinnerAdapter);

                    }
                    else if (success==0)
                    {
                        String message = jsonObject.getString("error");

                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (success==2)
                    {
                        Toast toast = Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_LONG);
                        toast.show();

                        Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                        // NEW_TASK combined with CLEAR_TASK finishes this activity and everything
                        // under it, so Back cannot return here.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else if (success==3)
                    {
                        Toast toast = Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_LONG);
                        toast.show();

                        Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else
                    {
                        Toast toast = Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_LONG);
                        toast.show();

                        Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }
                catch (Exception exception) {
                    // Reached when the body is not JSON or lacks success, result, city or error;
                    // the exception text is shown unchanged.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), exception.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }
        )
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };


        // Lazy creation lets loadCities and onClickBtnSearch share one queue, whichever of them
        // runs first.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120 s initial timeout, one retry and multiplier 1.0: a timed-out first attempt is
        // retried once, with the timeout grown by 120000 × 1.0 to 240 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy
                (
                        120000,
                        1,
                        1.0f
                )
        );
        requestQueue.add(stringRequest);
    }

    /**
     * Clears the current results, posts the selected city to getDisDetails, and appends each
     * returned distributor to the list; the View argument is not used.
     */
    public void onClickBtnSearch(View v)
    {
        // Uses the value sampled in onCreate, so if the device comes online later, this still
        // shows the offline toast.
        if (connected)
        {
            // Runs before the selection check, so the list empties even when no search is sent.
            distributors.clear();
            distributorAdapter.notifyDataSetChanged();

            if (citySpinner.getSelectedItem() == null) return;   // no city list to search in
            progressDialog.show();
            // Stored in a field because getParams runs later, when Volley builds the request body.
            selectedCity = citySpinner.getSelectedItem().toString();
            String url = baseUrl + "/getDisDetails";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        int success = jsonObject.getInt("success");
                        if (success == 1)
                        {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");

                            // For example, three result objects give arrays of length 3 and three
                            // Distributor rows appended in order.
                            fullNames = new String[jsonArray.length()];
                            mobileNumbers = new String[jsonArray.length()];
                            addresses = new String[jsonArray.length()];
                            cities = new String[jsonArray.length()];
                            states = new String[jsonArray.length()];
                            countries = new String[jsonArray.length()];

                            for (int next = 0; next < jsonArray.length(); next = next + 1) {
                                JSONObject jsonObjectResult = jsonArray.getJSONObject(next);

                                // getString throws when a key is missing, which jumps to the catch
                                // and skips the notify below.
                                fullNames[next] = jsonObjectResult.getString("fullname");
                                mobileNumbers[next] = jsonObjectResult.getString("mobile");
                                addresses[next] = jsonObjectResult.getString("address");
                                cities[next] = jsonObjectResult.getString("city");
                                states[next] = jsonObjectResult.getString("state");
                                countries[next] = jsonObjectResult.getString("country");

                                distributors.add(new Distributor(fullNames[next],mobileNumbers[next],addresses[next],cities[next],states[next],countries[next]));
                            }

                            // One notification after the whole batch has been appended.
                            distributorAdapter.notifyDataSetChanged();
                        } else if (success == 0)
                        {
                            String message = jsonObject.getString("error");

                            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                            toast.show();
                        } else if (success == 2)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG);
                            toast.show();

                            Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else if (success == 3)
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG);
                            toast.show();

                            Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        } else {
                            // Codes outside 0 to 3 take the same path as code 2.
                            Toast toast = Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG);
                            toast.show();

                            Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, FakeActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                    } catch (Exception exception) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), exception.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                }
            }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The only form field sent; it holds the city that was selected when the
                    // button was pressed.
                    params.put("KEY_CITY", selectedCity);
                    return params;
                }
            };


            if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
            // Same policy as the city request: at most two attempts, the second with a 240 s
            // timeout.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy
                    (
                            120000,
                            1,
                            1.0f
                    )
            );
            requestQueue.add(stringRequest);

        }
        else
        {
            // Shown instead of sending a request, after the list has already been left untouched
            // on this path.
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_distributors_afer_login);


        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot dismiss it while a request is pending.
        progressDialog.setCancelable(false);


        TabHost tabHost=findViewById(R.id.tabHost);
        // setup() must come before addTab when the TabHost is taken from a layout rather than a
        // TabActivity.
        tabHost.setup();

        TabHost.TabSpec tab1Spec = tabHost.newTabSpec("Distributor");
        tab1Spec.setContent(R.id.tab1);
        tab1Spec.setIndicator("Distributor");
        tabHost.addTab(tab1Spec);

        TabHost.TabSpec tab2Spec = tabHost.newTabSpec("Reports");
        tab2Spec.setContent(R.id.tab2);
        tab2Spec.setIndicator("Reports");
        tabHost.addTab(tab2Spec);


        // Missing strings come back null and missing ints come back 0, so an unset KEY_lock gives
        // the no_security icon.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        int id=sharedPreferences.getInt("KEY_id", 0);
        String userName=sharedPreferences.getString("KEY_userName", null);
        int type=sharedPreferences.getInt("KEY_type", 0);
        String deviceId=sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        // Taken from the launching Intent, not from preferences.
        userKey = getIntent().getStringExtra("KEY_userKey");


        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        this.setSupportActionBar(toolbar);

        ImageView imageViewSecure = toolbar.findViewById(R.id.image_view_secure);

        if (lockStatus == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        // Shows ic_home as the navigation icon; the listener below handles its clicks.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to SecondActivity with the same user key, clearing the task so this
                // screen is not kept underneath.
                Intent i = new Intent(FindDistributorsActivity_Afer_Login.this, SecondActivity.class);
                i.putExtra("KEY_userKey", userKey);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });


        connectionChecker = new NetworkChecker(getApplicationContext());
        // This single sample decides the startup load below and every later search click.
        connected = connectionChecker.isOnline();


        // Both objects are created only for what their constructors do with this activity and the
        // key; no reference to either is kept.
        new HistoryReportGrid(FindDistributorsActivity_Afer_Login.this,userKey);
        new ReportLoader(FindDistributorsActivity_Afer_Login.this,userKey);


        citySpinner = findViewById(R.id.spinner_city);



        distributors = new ArrayList<Distributor>();
        distributorList = findViewById(R.id.recycler_view_distributor);
        // Lets RecyclerView skip re-measuring itself when its items change.
        distributorList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        distributorList.setLayoutManager(layoutManager);
        // distributors is passed here and later changed by the search handlers before each
        // notifyDataSetChanged.
        distributorAdapter = new DistributorAdapter(FindDistributorsActivity_Afer_Login.this, distributors, distributorList);

        distributorList.setAdapter(distributorAdapter);



        // When offline here, connected stays false, so no request is ever sent from this activity
        // instance.
        if (connected)
        {
            loadCities();
        }
        else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Null when no request was ever queued; stop() halts the dispatchers, so queued requests
        // are no longer processed.
        if (requestQueue != null) requestQueue.stop();
    }

}
