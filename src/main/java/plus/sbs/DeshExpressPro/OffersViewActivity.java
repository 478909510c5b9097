package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the server's offer list in a two-column grid, with a reports tab beside it.
 */
public class OffersViewActivity extends AppCompatActivity {
    private String encryptedData;
    private String countries[],operators[],description[],amounts[],discounts[];
    private NetworkChecker networkChecker;
    private String brand,userKey,deviceId,userName,url;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ArrayList<OfferItem> offers;
    private OffersAdapter offersAdapter;
    private int lockStatus,userType;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;

    private Boolean connected = false;
    private RequestQueue requestQueue;

    private void loadOffers() {
        Map<String, String> postData = new HashMap<>();
        // String.valueOf turns a missing user name into the text "null" rather than null.
        postData.put("KEY_USERNAME",String.valueOf(userName));
        postData.put("KEY_USERLEVEL",String.valueOf(userType));
        try {
            CryptoHelper crypto = new CryptoHelper();
            encryptedData = CryptoHelper.encode(crypto.encrypt(postData.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url+"/offer_list",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response ====>>> "+response);
                        progressDialog.dismiss();

                        // Responses of 5 characters or fewer, such as "[]", are ignored without a
                        // message and leave the grid empty. The response is parsed as plain JSON,
                        // not decrypted.
                        if(response.length()>5)
                        {
                            try {
                                // Each item needs country, operator, p_desc, amount and p_disc.
                                // One missing key ends the loop in the catch, and no adapter is
                                // set.
                                final JSONArray offerArray = new JSONArray(response);
                                countries = new String[offerArray.length()];
                                operators = new String[offerArray.length()];
                                description = new String[offerArray.length()];
                                amounts = new String[offerArray.length()];
                                discounts = new String[offerArray.length()];
                                for (int i = 0; i < offerArray.length(); i++) {
                                    JSONObject offerObject = offerArray.getJSONObject(i);

                                    countries[i] = offerObject.getString("country");
                                    operators[i] = offerObject.getString("operator");
                                    description[i] = offerObject.getString("p_desc");
                                    amounts[i] = offerObject.getString("amount");
                                    discounts[i] = offerObject.getString("p_disc");

                                    // Appends to the list created in onCreate. A new adapter is
                                    // built over the whole list after the loop.
                                    offers.add(new OfferItem(countries[i],operators[i],description[i],amounts[i],discounts[i]));
                                }
                                offersAdapter = new OffersAdapter(OffersViewActivity.this, offers);

                                recyclerView.setAdapter(offersAdapter);

                                offersAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                Toast.makeText(OffersViewActivity.this,e.toString(),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(OffersViewActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("KEY_USERKEY", userKey);
                map.put("KEY_DEVICE", deviceId);
                map.put("KEY_DATA", encryptedData);
                return map;
            }

        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Same timing as the SMS request: 120 s for the first attempt, then one retry of 240 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1.0F));
        requestQueue.add(stringRequest);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offers_view);
        new SbsDatabaseHelper(this);

        getResources().getString(R.string.icon_url);
        // This is for shared preferences to get User_name and User_type
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);

        sharedPreferences.getInt("KEY_id",0);
        userName= sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId  = sharedPreferences.getString("KEY_deviceId",null);
        brand= sharedPreferences.getString("KEY_brand",null);
        sharedPreferences.getString("KEY_balance",null);
        url = sharedPreferences.getString("KEY_url",null);
        lockStatus = sharedPreferences.getInt("KEY_lock",0);
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");

        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();
        //Tab 1
        TabHost.TabSpec offersTabSpec = tabHost.newTabSpec("View Offers");
        offersTabSpec.setContent(R.id.tab1);
        offersTabSpec.setIndicator("View Offers");
        tabHost.addTab(offersTabSpec);

        //Tab 2
        TabHost.TabSpec reportsTabSpec= tabHost.newTabSpec("Reports");
        reportsTabSpec.setContent(R.id.tab2);
        reportsTabSpec.setIndicator("Reports");
        tabHost.addTab(reportsTabSpec);

        //Toolbar

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // toolbar becomes the activity's action bar
        setSupportActionBar(toolbar);
        ImageView imageViewSecure = toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus==1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);// setup custom icon

        // button listener to second activity if user press custom icon.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(OffersViewActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //Toolbar

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isOnline();

        new HistoryReportGrid(this, userKey);
        new ReportLoader(this,userKey);

        // loadOffers runs before offers and recyclerView are assigned below. This works only
        // because Volley delivers the response on the main thread, which happens after onCreate
        // returns.
        if(connected)
        {
            loadOffers();
        }
        else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

        offers = new ArrayList<>();
        // Offers are laid out in two columns.
        layoutManager = new GridLayoutManager(this,2);
        recyclerView = findViewById(R.id.recycler_view_offers);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
