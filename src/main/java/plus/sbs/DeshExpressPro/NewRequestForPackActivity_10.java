/*
 * Loads the operators for the pack service from the server, shows them in a three-column grid, and
 * opens NewRequestForPackActivity_11 for the operator the user taps. onCreate takes the session
 * from the "MyPref" preferences and the service from the starting intent. It then sets up two tabs
 * and a toolbar whose home icon returns to SecondActivity. It calls loadOperators only when
 * NetworkChecker reports a connection. loadOperators posts encrypted user data to pkgOptList,
 * fills operatorIds and operatorNames in the same loop that builds the adapter list, and queues
 * logo downloads for operators not cached on external storage.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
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
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestForPackActivity_10 extends AppCompatActivity {
    /**
     * operatorIds and operatorNames are written at index i from JSON entry i, in step with
     * operatorItems, so the tap handler can read them by grid position.
     */
    private String[] operatorIds, operatorNames, operatorCodes;
    private int lockStatus, userLevel, serviceId;
    /**
     * encryptedData is assigned in loadOperators before the request is queued and read by
     * getParams when Volley builds the body.
     */
    private String serverUrl, iconUrl = "", userName, brand, userKey, serviceName, deviceId, encryptedData;
    private ProgressDialog progressDialog;

    private Toolbar toolbar;
    // Recycler view
    private RecyclerView recyclerView;
    // layout manager
    private GridLayoutManager layoutManager;
    //Operator  Arraylist
    private ArrayList<PackOperatorItem> operatorItems;
    //Operator Adapter
    private OperatorAdapter2 operatorAdapter;

    private Boolean internetAvailable = false;
    private NetworkChecker connectionChecker;
    /**
     * Stays null until the first load, so onDestroy checks it before stopping.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity1);
        SbsDatabaseHelper db = new SbsDatabaseHelper(NewRequestForPackActivity_10.this);
        operatorItems = new ArrayList<>();
        iconUrl = getResources().getString(R.string.icon_url);

        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        int userId = pref.getInt("KEY_id", 0); // getting Integer
        userName = pref.getString("KEY_userName", null); // getting String
        userLevel = pref.getInt("KEY_type", 0); // getting Integer
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        String balance = pref.getString("KEY_balance", null);
        serverUrl = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);

        Intent serviceIntent = getIntent();
        userKey = serviceIntent.getStringExtra("KEY_userKey");
        // Missing extra gives 0; the value is just passed on to the next screen.
        serviceId = serviceIntent.getIntExtra("KEY_serviceId", 0);
        serviceName = serviceIntent.getStringExtra("KEY_serviceName");

        TabHost host = findViewById(R.id.tabHost);
        // setup() must come before addTab for a TabHost taken from the layout by id.
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec(serviceName);
        // Tab one is titled with the service name and shows R.id.tab1; tab two, "Reports", shows
        // R.id.tab2.
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        host.addTab(spec);
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureView = toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon; the default 0 and every other value show the
        // no-security one.
        if(lockStatus == 1){secureView.setImageResource(R.drawable.secure);}
        else{secureView.setImageResource(R.drawable.no_security);}
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestForPackActivity_10.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task means Back from SecondActivity will not come back here; only
                // the user key is carried over.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(NewRequestForPackActivity_10.this);
        progressDialog.setMessage("Loading.....");
        // Back cannot close the dialog; each path through the request listeners dismisses it.
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        // Checked once at creation; when offline only a toast appears and nothing is requested.
        internetAvailable = connectionChecker.isOnline();
        HistoryReportGrid historyReportGrid = new HistoryReportGrid(NewRequestForPackActivity_10.this, userKey);
        ReportLoader reportLoader = new ReportLoader(NewRequestForPackActivity_10.this, userKey);
        layoutManager = new GridLayoutManager(this,3);
        // Three columns, set by the GridLayoutManager above.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_operator_pack);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        if(internetAvailable){
            loadOperators();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection." , Toast.LENGTH_SHORT).show();
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(NewRequestForPackActivity_10.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position is valid only against the arrays loaded by loadOperators, whose order
                // matches the adapter list.
                String oId = operatorIds[position];
                String title = operatorNames[position];
                Intent intent = new Intent(NewRequestForPackActivity_10.this, NewRequestForPackActivity_11.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_serviceId", serviceId);
                intent.putExtra("KEY_serviceName", serviceName);
                // The next screen receives the operator id from the "id" field plus the operator
                // name; no country is passed.
                intent.putExtra("KEY_operatorId", oId);
                intent.putExtra("KEY_operatorName", title);
                startActivity(intent);
            }
        }));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's work when the screen closes.
        if (requestQueue != null) requestQueue.stop();
    }
    /**
     * Downloads data+".png" into <external>/Android/data/<package>/images only if it is absent and
     * more than 1 MB is free; with less, a low-memory toast is shown and nothing is fetched.
     */
    private void cacheOperatorLogo(String data){
        String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getApplicationContext().getPackageName()+"/images";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // e.g. data "bignet" → images/bignet.png, the same name downloadLogo saves under.
        String file_path=path+"/"+data+".png";
        File imageCheck=new File(file_path);
        if (!imageCheck.exists()){
            if(getFreeStorageMb()>1){
                downloadLogo(path,data);
            }else{
                Toast.makeText(getApplicationContext(),"Your Phone Memory Low",Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void downloadLogo(final String dir, final String fileName){
        final String image=fileName+".png";
        // Asynchronous: the grid can appear before the logos finish downloading.
        AndroidNetworking.download(iconUrl+image,dir,image).build().startDownload(new DownloadListener(){
            @Override public void onDownloadComplete(){
            }
            @Override public void onError(ANError anError){
                // drop the partially written file
                String file_path=dir+"/"+image;
                // Deleting the file on error makes the existence check in cacheOperatorLogo retry
                // on a later load.
                File deleteImage=new File(file_path);
                if (deleteImage.exists()){
                    deleteImage.delete();
                }
            }
        });
    }
    /**
     * Megabytes free on external storage: bytes / 1,048,576, e.g. 1,572,864 bytes → 1.5 MB, which
     * passes the >1 check.
     */
    private float getFreeStorageMb(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable=0;
        // API 18 added the long-returning StatFs getters.
        if (Build.VERSION.SDK_INT >= 18) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }else{
            // The cast to long happens before the multiply, so block counts whose product exceeds
            // 2,147,483,647 do not overflow.
            bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        }
        float megAvailable = bytesAvailable/1048576f;
        return megAvailable;
    }
    private void loadOperators(){
        Map<String,String> rawData = new HashMap<>();
        // Only user name and level are sent; a missing name becomes the text "null" through
        // String.valueOf.
        rawData.put("KEY_USERNAME", String.valueOf(userName));
        rawData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        try {
            CryptoHelper crypto = new CryptoHelper();
            // Encrypts the map's toString text "{key=value, ...}", whose entry order follows
            // HashMap iteration, then encodes the bytes to a string.
            byte[] encryptedBytes = crypto.encrypt(rawData.toString());
            String encodedData = CryptoHelper.encode(encryptedBytes);
            encryptedData = encodedData;
        } catch (Exception e) {
            // An encryption error only toasts; the request below is still built and sent.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        // POSTs to serverUrl+"/pkgOptList"; the response body is expected to be encrypted.
        Request<String> operatorRequest = new StringRequest(Request.Method.POST, serverUrl+"/pkgOptList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    CryptoHelper crypto = new CryptoHelper();
                    // The body must decrypt to a JSON object with an integer "success"; any
                    // failure goes to the catch below.
                    byte[] decryptedBytes = crypto.decrypt(response);
                    String rawResponse = new String(decryptedBytes);
                    JSONObject jsonObject = new JSONObject(rawResponse);
                    int success = jsonObject.getInt("success");
                    if(success == 1){
                        // Each element of "oparator" must have string fields "id" and "name".
                        JSONArray jsonArray = jsonObject.getJSONArray("oparator");
                        operatorIds = new String[jsonArray.length()];
                        operatorCodes = new String[jsonArray.length()];
                        operatorNames = new String[jsonArray.length()];
                        for (int i = 0; i <jsonArray.length(); i++) {
                            JSONObject  object = jsonArray.getJSONObject(i);
                            operatorIds[i] = object.getString("id");
                            operatorNames[i] = object.getString("name");
                            // e.g. name "Big Net" → logo "bignet"; only spaces are removed and
                            // lower-casing uses the default locale.
                            String logoTitle=operatorNames[i].toLowerCase().replaceAll(" ","");
                            cacheOperatorLogo(logoTitle);
                            // Appended in the same order as the arrays, keeping grid position and
                            // array index aligned.
                            operatorItems.add(new PackOperatorItem(operatorIds[i], operatorNames[i]));
                        }
                        // The adapter is created only on a successful load; before that the grid
                        // has none.
                        operatorAdapter = new OperatorAdapter2(NewRequestForPackActivity_10.this, operatorItems);
                        recyclerView.setAdapter(operatorAdapter);
                        operatorAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }else {
                        // success 0 leaves the grid empty with a "No Operator" toast.
                        if (success == 0) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "No Operator", Toast.LENGTH_SHORT).show();
                        }else {
                            progressDialog.dismiss();
                            Intent intent;
                            // Values 2, 3 and any other all clear the task and open FakeActivity;
                            // they differ only in the toast text.
                            if (success == 2) {
                                intent = new Intent(NewRequestForPackActivity_10.this, FakeActivity.class);
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3){
                                intent = new Intent(NewRequestForPackActivity_10.this, FakeActivity.class);
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                intent = new Intent(NewRequestForPackActivity_10.this, FakeActivity.class);
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_SHORT).show();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                }catch (Exception e) {
                    // Catches decryption, JSON parsing and missing-key errors from the whole
                    // success handler.
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestForPackActivity_10.this, "Exception:"+e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network errors, HTTP error codes and a timeout after the single retry.
                progressDialog.dismiss();
                Toast.makeText(NewRequestForPackActivity_10.this, "VolleyError:"+error.toString(), Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> operatorParams = new HashMap<>();
                operatorParams.put("KEY_USERKEY", userKey);
                operatorParams.put("KEY_DEVICE", deviceId);
                operatorParams.put("KEY_DATA", encryptedData);
                return operatorParams;
            }
        };
        // One queue per activity, created on first use.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // First attempt waits 120 s; the one retry waits 120,000 + 120,000 × 1.0 = 240,000 ms.
        operatorRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(operatorRequest);
    }
}
