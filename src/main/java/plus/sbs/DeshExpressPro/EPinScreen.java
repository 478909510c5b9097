/*
 * Drives the e-PIN section of an activity whose layout is already set: it finds the views by id,
 * loads the list of e-PIN services from the server into a three-column grid, and lets the user
 * check the status of an earlier e-PIN request. The base URL comes from the "MyPref" shared
 * preferences, and icons are fetched from a URL in the string resources. Loading the services
 * fills two arrays indexed by grid position, which the tap handler later reads to open
 * EPinActivity for the chosen service. Both server calls share one Volley queue created on first
 * use and halted by stop, and service icons are cached in the same external images folder that
 * OperatorAdapter reads.
 */
package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class EPinScreen {
    public Activity activity;
    private RecyclerView recyclerView;
    private ArrayList<EPinService> services;
    private EpinAdapter adapter;
    private LinearLayout mainLayout;
    private LinearLayout bottomLayout;
    private TextView noCardText;
    private TextView checkStatusButton;
    private ProgressDialog progressDialog;
    private EditText pinInput, numberInput;

    /**
     * Parallel arrays filled by loadServices in server order; the grid tap handler indexes them by
     * adapter position, so they match the services list item for item.
     */
    private String serviceTypes[];
    private String serviceTitles[];
    /**
     * Set by the check dialog just before checkEpinRequest; that request's getParams reads these
     * fields when the body is built.
     */
    private String pin, number;

    /**
     * iconUrl is the download prefix, to which the icon name plus ".png" is appended; baseUrl is
     * null if the preference was never stored.
     */
    private String iconUrl = "", baseUrl;
    /**
     * Sampled once in the constructor; the check button uses this value and does not test the
     * network again.
     */
    private Boolean connected = false;
    private NetworkChecker network;
    /**
     * Created lazily by whichever request runs first, then shared by both request methods.
     */
    private RequestQueue requestQueue;

    private GridLayoutManager layoutManager;

    /**
     * Must run after the activity's content view is set, because every view here is found with
     * activity.findViewById.
     */
    public EPinScreen(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        iconUrl = this.activity.getResources().getString(R.string.icon_url);
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        baseUrl = sharedPreferences.getString("KEY_url", null);

        network = new NetworkChecker(this.activity);
        connected = network.isOnline();

        services = new ArrayList<>();

        mainLayout = this.activity.findViewById(R.id.ll_main);
        bottomLayout = this.activity.findViewById(R.id.ll_bottom);
        noCardText = this.activity.findViewById(R.id.tv_no_card);
        checkStatusButton = this.activity.findViewById(R.id.check_epin_status);

        recyclerView = this.activity.findViewById(R.id.recycler_view_epin);
        recyclerView.setHasFixedSize(true);

        // Three columns; a position in the grid equals an index in the service arrays.
        layoutManager = new GridLayoutManager(this.activity, 3);
        recyclerView.setLayoutManager(layoutManager);

        // Without a network at construction time the grid stays empty, and this class makes no
        // later retry.
        if (connected) {
            loadServices();
        } else {
            Toast.makeText(this.activity, "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        // open the e-PIN screen for the tapped service
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.activity, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position maps straight into the arrays filled by loadServices, which follow
                // the same order as the adapter's list.
                String serviceId = serviceTypes[position];
                String serviceName = serviceTitles[position];

                Intent intent = new Intent(EPinScreen.this.activity, EPinActivity.class);
                intent.putExtra("strServiceId", serviceId);
                intent.putExtra("strServiceName", serviceName);
                EPinScreen.this.activity.startActivity(intent);
            }
        }));


        checkStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog is built on every tap, and its inputs are stored in the pinInput
                // and numberInput fields, so the check handler reads this dialog's text.
                final Dialog dialog = new Dialog(EPinScreen.this.activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_check_epin);
                dialog.setCancelable(false);
                dialog.show();

                pinInput = dialog.findViewById(R.id.et_epin);
                numberInput = dialog.findViewById(R.id.et_number);
                Button checkButton = dialog.findViewById(R.id.btn_check_epin);
                Button cancelButton = dialog.findViewById(R.id.btn_cancel_epin);

                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (connected) {
                            pin = pinInput.getText().toString();
                            number = numberInput.getText().toString();

                            // Passes when either field is longer than four characters: an empty
                            // card number with mobile "01712345678" passes, while "1234" and
                            // "5678" both fail.
                            if (pin.length() > 4 || number.length() > 4) {

                                // Hides the soft keyboard before the dialog closes so it does not
                                // stay over the activity.
                                EPinScreen.this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                                dialog.dismiss();
                                checkEpinRequest();
                            } else {
                                Toast.makeText(EPinScreen.this.activity, "Enter Card number or Mobile number", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(EPinScreen.this.activity, "No Internet Connection.", Toast.LENGTH_LONG).show();
                        }
                    }
                });


                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EPinScreen.this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        dialog.dismiss();
                    }
                });

            }
        });

    }


    /**
     * Returns the space available on external storage in MiB as block size times free blocks.
     * Example: 4096-byte blocks with 2560 free give 10485760 bytes, which divided by 1048576 is
     * 10.0.
     */
    private float freeSpaceMb() {
        long free;
        StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath() );
        // API 18 added the long getters; on older versions the int block size is widened to long
        // before multiplying, so large volumes do not overflow int.
        if( Build.VERSION.SDK_INT >= 18 )
            free = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        else
            free = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return free/1048576f;
    }


    /**
     * Downloads a service icon only when its PNG is not already in the app's images folder and
     * more than 1 MiB is free; an existing file is never refreshed.
     */
    private void cacheIcon(String iconName) {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.activity.getPackageName() + "/images";
        File file = new File( path );
        if (!file.exists()) {
            file.mkdirs();
        }

        // OperatorAdapter looks for icons in this same folder, using a file name built from the
        // name.
        String imageFilePath = path + "/" + iconName + ".png";
        File imageFile = new File(imageFilePath);
        if (!imageFile.exists()) {

            if (freeSpaceMb() > 1){
                downloadIcon(path, iconName);
            }else {
                Toast.makeText(EPinScreen.this.activity, "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs asynchronously, so cacheIcon returns before the file exists and a screen shown right
     * away may not find the icon yet.
     */
    private void downloadIcon(String path, String name) {
        String fileName = name + ".png";
        AndroidNetworking.download(iconUrl + fileName, path, fileName)
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // download finished, nothing more to do
                    }
                    @Override
                    public void onError(ANError error) {
                        // remove what is left of a failed download
                        String fullPath = path + "/" + fileName;
                        // Deleting matters because cacheIcon skips any file that exists, so a
                        // partial PNG left here would never be fetched again.
                        File imageFile = new File(fullPath);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }

                    }
                });

    }


    /**
     * Posts an empty form to "/ePin" and branches on the integer "success" field. On 1 the service
     * list is read from the array under the "error" key; on 0 the no-card text replaces both
     * layouts; 2, 3 and any other value send the user to FakeActivity in a new task with the old
     * one cleared.
     */
    private void loadServices() {

        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/ePin",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int status = jsonObject.getInt("success");

                            if (status == 1) {

                                JSONArray dataArray = jsonObject.getJSONArray("error");

                                serviceTitles = new String[dataArray.length()];
                                serviceTypes = new String[dataArray.length()];

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject serviceObject = dataArray.getJSONObject(i);
                                    serviceTitles[i] = serviceObject.getString("title");
                                    serviceTypes[i] = serviceObject.getString("type");

                                    // The icon name is the title lowercased with spaces removed,
                                    // for example "Game Card" becomes "gamecard", fetched as
                                    // gamecard.png.
                                    String iconName = serviceTitles[i].toLowerCase().replaceAll(" ", "");
                                    cacheIcon(iconName);

                                    services.add(new EPinService(serviceTypes[i], serviceTitles[i]));
                                }

                                // The adapter is attached only after every service is parsed, so
                                // the grid first appears with the full list.
                                adapter = new EpinAdapter(EPinScreen.this.activity, services);
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();

                            } else if (status == 0) {
                                noCardText.setVisibility(View.VISIBLE);
                                mainLayout.setVisibility(View.GONE);
                                bottomLayout.setVisibility(View.GONE);
                            } else if (status == 2) {
                                Toast.makeText(EPinScreen.this.activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EPinScreen.this.activity, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes this activity's task,
                                // so Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                EPinScreen.this.activity.startActivity(intent);

                            } else if (status == 3) {
                                Toast.makeText(EPinScreen.this.activity, " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EPinScreen.this.activity, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                EPinScreen.this.activity.startActivity(intent);
                            } else {
                                Toast.makeText(EPinScreen.this.activity, " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(EPinScreen.this.activity, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                EPinScreen.this.activity.startActivity(intent);
                            }

                        } catch (Exception e) {
                            // Any parse error, such as a missing "title" key, is shown as the
                            // exception text; services parsed before the failure stay in the list,
                            // but no adapter is attached.
                            Toast.makeText(EPinScreen.this.activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network failures, and timeouts after the one retry, end up here as a
                        // toast.
                        Toast.makeText(EPinScreen.this.activity, volleyError.toString(), Toast.LENGTH_SHORT).show();

                    }

                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                return map;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity);
        // 120-second timeout with one retry and a backoff multiplier of 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,1,1.0f));
        requestQueue.add(stringRequest);
    }



    /**
     * Posts the entered PIN and number to "/checkEreq" behind a non-cancelable progress dialog,
     * which is dismissed on every response and error path. On success 1 a status dialog shows
     * receiver, amount, request time, transaction id and the status code from "error" turned into
     * a label and colour; any other value toasts the server's "error" text.
     */
    private void checkEpinRequest() {

        progressDialog.show();

        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/checkEreq",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(s);

                            int status = jsonObject.getInt("success");

                            if (status == 1) {
                                String number = jsonObject.getString("receiver");
                                String trxid = jsonObject.getString("trxid");
                                String amount = jsonObject.getString("amount");
                                String error = jsonObject.getString("error");
                                String reqTime = jsonObject.getString("req_time");

                                final Dialog dialog = new Dialog(EPinScreen.this.activity);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_epin_ststus);
                                dialog.setCancelable(false);
                                dialog.show();

                                TextView numberText = dialog.findViewById(R.id.tv_number);
                                TextView amountText = dialog.findViewById(R.id.tv_amount);
                                TextView statusText = dialog.findViewById(R.id.tv_status);
                                TextView reqTimeText = dialog.findViewById(R.id.tv_req_time);
                                TextView tidText = dialog.findViewById(R.id.tv_tid);
                                Button closeButton = dialog.findViewById(R.id.btn_close);

                                numberText.setText(number);
                                amountText.setText(amount);
                                reqTimeText.setText(reqTime);
                                tidText.setText(trxid);
                                // The raw code is set first, so a value outside 0 to 5 still
                                // appears as text; the checks below replace it for the known
                                // codes.
                                statusText.setText(error);

                                if (error.equals("0")) {
                                    statusText.setText("Pending");
                                    statusText.setTextColor(ContextCompat.getColor(EPinScreen.this.activity, R.color.pending_color));
                                }

                                if (error.equals("1")) {
                                    statusText.setText("Process");
                                    statusText.setTextColor(ContextCompat.getColor(EPinScreen.this.activity, R.color.processed_color));
                                }

                                if (error.equals("2")) {
                                    statusText.setText("Failed");
                                    statusText.setTextColor(ContextCompat.getColor(EPinScreen.this.activity, R.color.failed_color));
                                }

                                if (error.equals("3")) {
                                    statusText.setText("Cancel");
                                    statusText.setTextColor(ContextCompat.getColor(EPinScreen.this.activity, R.color.canceled_color));
                                }

                                if (error.equals("4")) {
                                    statusText.setText("Complete");
                                    statusText.setTextColor(ContextCompat.getColor(EPinScreen.this.activity, R.color.completed_color));
                                }

                                if (error.equals("5")) {
                                    statusText.setText("Cancelled");
                                    statusText.setTextColor(ContextCompat.getColor(EPinScreen.this.activity, R.color.failed_color));
                                }

                                closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });

                            } else {
                                Toast.makeText(EPinScreen.this.activity, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(EPinScreen.this.activity, e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressDialog.dismiss();
                        Toast.makeText(EPinScreen.this.activity, volleyError.toString(), Toast.LENGTH_SHORT).show();
                    }

                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("KEY_PIN", pin);
                map.put("KEY_NUMBER", number);
                return map;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,1,1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Stops the queue if either request ever created it; with no request sent there is nothing to
     * stop.
     */
    public void stop() {
        if (requestQueue != null) requestQueue.stop();
    }
}
