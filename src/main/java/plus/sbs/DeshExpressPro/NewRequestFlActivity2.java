/*
 * Loads the operators for one service and country from the server, shows them in a three-column
 * grid, and opens NewRequestFlActivity3 for the operator the user taps. onCreate reads the session
 * from the "MyPref" preferences and the service and country from the starting intent. It then
 * builds the two tabs and the toolbar, and calls loadOperators only if NetworkChecker reports a
 * connection. loadOperators posts encrypted user and country data to intOptList. On success it
 * fills three parallel arrays and the adapter list in a single loop, starting a logo download for
 * each operator whose PNG is not cached yet. The tap listener reads those arrays by grid position,
 * so it depends on that shared order.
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
import android.widget.TextView;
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

public class NewRequestFlActivity2 extends AppCompatActivity {
    /**
     * Each array is filled at index i from JSON entry i in loadOperators, in the same loop that
     * appends to operatorItems, so grid position i maps to element i of all three.
     */
    private String[] operatorCodes, operatorNames, operatorPids;
    private int lockStatus, userLevel, serviceId;
    /**
     * encryptedData is set by loadOperators before the request is queued, and is read later by
     * getParams when Volley builds the POST body.
     */
    private String serverUrl, iconUrl = "", userName, brand, userKey, serviceName, countryId, countryName, deviceId, encryptedData;
    private ProgressDialog progressDialog;

    private Toolbar toolbar;
    // Recycler view
    private RecyclerView recyclerView;
    // layout manager
    private GridLayoutManager layoutManager;
    //Operator  Arraylist
    private ArrayList<NameCodeItem> operatorItems;
    //Operator Adapter
    private OperatorAdapter3 operatorAdapter;

    private ArrayList<String> rid = new ArrayList<>();
    private ArrayList<String> destination = new ArrayList<>();
    private ArrayList<String> status = new ArrayList<>();
    private Boolean internetAvailable = false;
    private NetworkChecker connectionChecker;
    /**
     * Created on the first loadOperators call and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_fl_2);
        SbsDatabaseHelper db = new SbsDatabaseHelper(NewRequestFlActivity2.this);
        operatorItems = new ArrayList<>();
        // Base URL for logo downloads; downloadLogo appends the file name, e.g. "bignet.png".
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
        // Defaults to 0 when the extra is missing; it is only forwarded to the next screen.
        serviceId = serviceIntent.getIntExtra("KEY_serviceId", 0);
        serviceName = serviceIntent.getStringExtra("KEY_serviceName");
        countryId = serviceIntent.getStringExtra("KEY_countryId");
        countryName = serviceIntent.getStringExtra("KEY_countryName");

        TabHost host = findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before addTab can attach tabs.
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec(serviceName);
        // The first tab, labelled with the service name, shows R.id.tab1; the second, "Reports",
        // shows R.id.tab2.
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
        // Only a stored lock value of exactly 1 shows the secure icon; 0 (the default when the key
        // is absent) or any other value shows the no-security icon.
        if(lockStatus == 1){secureView.setImageResource(R.drawable.secure);}
        else{secureView.setImageResource(R.drawable.no_security);}
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestFlActivity2.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // NEW_TASK with CLEAR_TASK empties the current task, so Back from SecondActivity
                // does not return to this screen or to earlier ones. Only userKey is passed along.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        progressDialog = new ProgressDialog(NewRequestFlActivity2.this);
        progressDialog.setMessage("Loading.....");
        // Not cancelable, so Back cannot hide it while loading; every branch of both request
        // listeners dismisses it.
        progressDialog.setCancelable(false);
        connectionChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once, here; when offline no request is made and the grid stays
        // empty.
        internetAvailable = connectionChecker.isOnline();
        HistoryReportGrid historyReportGrid = new HistoryReportGrid(NewRequestFlActivity2.this, userKey);
        ReportLoader reportLoader = new ReportLoader(NewRequestFlActivity2.this, userKey);
        layoutManager = new GridLayoutManager(this,3);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_operator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        if(internetAvailable){
            loadOperators();
        }else{
            Toast.makeText(getApplicationContext(), "No Internet Connection." , Toast.LENGTH_LONG).show();
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(NewRequestFlActivity2.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the arrays filled by loadOperators.
                String oCode = operatorCodes[position];
                String title = operatorNames[position];
                String pId = operatorPids[position];
                Intent intent = new Intent(NewRequestFlActivity2.this, NewRequestFlActivity3.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.putExtra("KEY_serviceId", serviceId);
                intent.putExtra("KEY_serviceName", serviceName);
                intent.putExtra("KEY_countryId", countryId);
                // countryName may already have been replaced with serviceName by loadOperators,
                // and then that value is what the next screen receives.
                intent.putExtra("KEY_countryName", countryName);
                intent.putExtra("KEY_operatorCode", oCode);
                intent.putExtra("KEY_operatorName", title);
                intent.putExtra("KEY_pId", pId);
                startActivity(intent);
            }
        }));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is still null if the device was offline and no load started.
        if (requestQueue != null) requestQueue.stop();
    }
    /**
     * Ensures data+".png" exists in the app's images folder on external storage, creating the
     * folder first. An existing file is never fetched again. A download starts only with more than
     * 1 MB free; otherwise a low-memory toast is shown.
     */
    private void cacheOperatorLogo(String data){
        String path= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+getApplicationContext().getPackageName()+"/images";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // e.g. data "bignet" gives <external>/Android/data/<package>/images/bignet.png, the same
        // path downloadLogo writes to.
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
    /**
     * Downloads iconUrl+fileName+".png" into dir under that name asynchronously; the call returns
     * at once, so logos can still be arriving after the grid is shown.
     */
    private void downloadLogo(final String dir, final String fileName){
        final String image=fileName+".png";
        AndroidNetworking.download(iconUrl+image,dir,image).build().startDownload(new DownloadListener(){
            @Override public void onDownloadComplete(){
            }
            @Override public void onError(ANError anError){
                // drop the partially written file
                String file_path=dir+"/"+image;
                // Removing the file lets the existence check in cacheOperatorLogo try the download
                // again on a later load.
                File deleteImage=new File(file_path);
                if (deleteImage.exists()){
                    deleteImage.delete();
                }
            }
        });
    }
    /**
     * Returns false for null, for empty or whitespace-only text, and for the exact text "null";
     * that last test is not trimmed, so " null " counts as usable.
     */
    private boolean isUsableString(String var) {
        return ! (
                (var == null || var.trim().isEmpty() || var.trim().length() <= 0 ||
                        var.equals("null"))
        );
    }
    /**
     * e.g. 4096-byte blocks × 512 available = 2,097,152 bytes / 1,048,576 = 2.0 MB.
     */
    private float getFreeStorageMb(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable=0;
        // The long-returning StatFs methods exist only from API 18; older devices use the int
        // versions.
        if (Build.VERSION.SDK_INT >= 18) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        }else{
            // Casting to long before multiplying avoids int overflow: 4096 × 1,000,000 blocks =
            // 4,096,000,000, above the int limit of 2,147,483,647.
            bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        }
        float megAvailable = bytesAvailable/1048576f;
        return megAvailable;
    }
    private void loadOperators(){
        Map<String,String> rawData = new HashMap<>();
        // String.valueOf turns a missing user name into the text "null".
        rawData.put("KEY_USERNAME", String.valueOf(userName));
        rawData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        rawData.put("KEY_COUNTRY", countryId);
        try {
            CryptoHelper crypto = new CryptoHelper();
            // The map is encrypted in its toString form "{key=value, ...}", with entries in
            // HashMap iteration order rather than insertion order.
            byte[] encryptedBytes = crypto.encrypt(rawData.toString());
            String encodedData = CryptoHelper.encode(encryptedBytes);
            encryptedData = encodedData;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
        progressDialog.show();
        Request<String> operatorRequest = new StringRequest(Request.Method.POST, serverUrl+"/intOptList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    CryptoHelper crypto = new CryptoHelper();
                    // The whole body must decrypt to a JSON object with an integer "success";
                    // otherwise the catch below reports the exception.
                    byte[] decryptedBytes = crypto.decrypt(response);
                    String rawResponse = new String(decryptedBytes);
                    JSONObject jsonObject = new JSONObject(rawResponse);
                    int success = jsonObject.getInt("success");
                    if(success == 1){
                        // "oparator" is the array key as the server sends it; each element needs
                        // string fields "oid", "name" and "pid".
                        JSONArray jsonArray = jsonObject.getJSONArray("oparator");
                        operatorCodes = new String[jsonArray.length()];
                        operatorNames = new String[jsonArray.length()];
                        operatorPids = new String[jsonArray.length()];
                        for (int i = 0; i <jsonArray.length(); i++) {
                            JSONObject  object = jsonArray.getJSONObject(i);
                            operatorCodes[i] = object.getString("oid");
                            operatorNames[i] = object.getString("name");
                            operatorPids[i] = object.getString("pid");
                            // Logo name is the lower-cased operator name with spaces removed, e.g.
                            // "Big Net" → "bignet" → bignet.png; other characters are kept.
                            String logoTitle=operatorNames[i].toLowerCase().replaceAll(" ","");
                            cacheOperatorLogo(logoTitle);
                            // The grid item holds only code and name; the pid is kept solely in
                            // operatorPids for the tap handler.
                            operatorItems.add(new NameCodeItem(operatorCodes[i], operatorNames[i]));
                        }
                        operatorAdapter = new OperatorAdapter3(NewRequestFlActivity2.this, operatorItems);
                        recyclerView.setAdapter(operatorAdapter);
                        operatorAdapter.notifyDataSetChanged();
                        TextView operatorText =(TextView)findViewById(R.id.tv_operator);
                        // With a usable country the header reads e.g. "Kenya > Choose Operator:";
                        // otherwise countryName is overwritten with serviceName, which the tap
                        // handler then forwards.
                        if ( isUsableString(countryName) ) {
                            operatorText.setText(countryName+ " > Choose Operator:");
                        }else{
                            countryName = serviceName;
                            operatorText.setText("Choose Operator:");
                        }
                        progressDialog.dismiss();
                    }else {
                        // A success of 0 leaves the grid empty and the user on this screen with a
                        // toast.
                        if (success == 0) {
                            progressDialog.dismiss();
                            Toast.makeText(NewRequestFlActivity2.this, "No Operator", Toast.LENGTH_SHORT).show();
                        }else{
                            progressDialog.dismiss();
                            Intent intent;
                            // Codes 2, 3 and any other value all clear the task and open
                            // FakeActivity; only 3 shows a different toast.
                            if (success == 2) {
                                intent = new Intent(NewRequestFlActivity2.this, FakeActivity.class);
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_LONG).show();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3){
                                intent = new Intent(NewRequestFlActivity2.this, FakeActivity.class);
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }else{
                                intent = new Intent(NewRequestFlActivity2.this, FakeActivity.class);
                                Toast.makeText(getApplicationContext()," Time Out. ", Toast.LENGTH_LONG).show();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Decryption failures, bad JSON and missing keys all land here.
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestFlActivity2.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on network failures, HTTP error statuses, and timeouts after the retry
                // is used up.
                progressDialog.dismiss();
                Toast.makeText(NewRequestFlActivity2.this, error.toString(), Toast.LENGTH_LONG).show();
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
        // Created lazily and then reused, so onDestroy only stops a queue that exists.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120 s timeout and one retry; Volley grows the timeout by timeout × 1.0, so the retry
        // waits 240 s, about 6 minutes in all with the dialog up.
        operatorRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(operatorRequest);
    }

}
