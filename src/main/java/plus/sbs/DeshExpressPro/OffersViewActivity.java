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

public class OffersViewActivity extends AppCompatActivity {
    private String EncryptedData;
    private String countries[],operators[],description[],amounts[],discounts[];
    private NetworkChecker checker;
    private String Brand,UserKey,DEVICE_ID,UserName,SERVER;
    private RecyclerView recycler_view;
    private GridLayoutManager manager;
    private ArrayList<OfferItem> offers;
    private OffersAdapter offersAdapter;
    private int lock,UserType;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;

    private Boolean Connected = false;
    private RequestQueue requestQueue;

    private void loadOffers() {
        Map<String, String> PostData = new HashMap<>();
        PostData.put("KEY_USERNAME",String.valueOf(UserName));
        PostData.put("KEY_USERLEVEL",String.valueOf(UserType));
        try {
            CryptoHelper crypto = new CryptoHelper();
            EncryptedData = CryptoHelper.encode(crypto.encrypt(PostData.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // method 1 = POST
        Request<String> stringRequest = new StringRequest(Request.Method.POST, SERVER+"/offer_list",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response ====>>> "+response);
                        progressDialog.dismiss();

                        if(response.length()>5)
                        {
                            try {
                                final JSONArray Series = new JSONArray(response);
                                countries = new String[Series.length()];
                                operators = new String[Series.length()];
                                description = new String[Series.length()];
                                amounts = new String[Series.length()];
                                discounts = new String[Series.length()];
                                for (int q = 0; q < Series.length(); q++) {
                                    JSONObject jo = Series.getJSONObject(q);

                                    countries[q] = jo.getString("country");
                                    operators[q] = jo.getString("operator");
                                    description[q] = jo.getString("p_desc");
                                    amounts[q] = jo.getString("amount");
                                    discounts[q] = jo.getString("p_disc");

                                    offers.add(new OfferItem(countries[q],operators[q],description[q],amounts[q],discounts[q]));
                                }
                                offersAdapter = new OffersAdapter(OffersViewActivity.this, offers);

                                recycler_view.setAdapter(offersAdapter);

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
                map.put("KEY_USERKEY", UserKey);
                map.put("KEY_DEVICE", DEVICE_ID);
                map.put("KEY_DATA", EncryptedData);
                return map;
            }

        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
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
        SharedPreferences plp = getSharedPreferences("MyPref", MODE_PRIVATE);

        plp.getInt("KEY_id",0);
        UserName= plp.getString("KEY_userName", null);
        UserType = plp.getInt("KEY_type", 0);
        DEVICE_ID  = plp.getString("KEY_deviceId",null);
        Brand= plp.getString("KEY_brand",null);
        plp.getString("KEY_balance",null);
        SERVER = plp.getString("KEY_url",null);
        lock = plp.getInt("KEY_lock",0);
        Intent intent = getIntent();
        UserKey = intent.getStringExtra("KEY_userKey");

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        //Tab 1
        TabHost.TabSpec spec1 = host.newTabSpec("View Offers");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("View Offers");
        host.addTab(spec1);

        //Tab 2
        TabHost.TabSpec spec2= host.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        host.addTab(spec2);

        //Toolbar

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(Brand);
        // toolbar becomes the activity's action bar
        setSupportActionBar(toolbar);
        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lock==1) {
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
                intent.putExtra("KEY_userKey",UserKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        //Toolbar

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        checker = new NetworkChecker(getApplicationContext());
        Connected = checker.isOnline();

        new HistoryReportGrid(this, UserKey);
        new ReportLoader(this,UserKey);

        if(Connected)
        {
            loadOffers();
        }
        else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

        offers = new ArrayList<>();
        manager = new GridLayoutManager(this,2);
        recycler_view = (RecyclerView) findViewById(R.id.recycler_view_offers);
        recycler_view.setHasFixedSize(true);
        recycler_view.setLayoutManager(manager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
