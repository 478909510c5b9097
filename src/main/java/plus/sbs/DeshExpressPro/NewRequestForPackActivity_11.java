/*
 * Lets a user pick a priced pack for one operator, enter a phone number, confirm the computed cost
 * and submit the order to a server. onCreate reads user and session values from shared preferences
 * and the launching intent, builds two tabs and calls loadAmountList, which fills the parallel
 * arrays and the grid. A tap on a grid item opens a number dialog; a valid number is matched
 * against stored prefixes and rates to compute cost, and then showConfirmDialog runs. From there,
 * showPinDialog (when the service requires extra fields) or sendPackRequest follows. Both network
 * calls encrypt their parameters into a field, post it through one shared Volley queue, and read
 * the success code from an encrypted JSON reply.
 */
package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in fields because anonymous listeners and Volley callbacks read and write it
 * after the method that set them has returned.
 */
public class NewRequestForPackActivity_11 extends AppCompatActivity

{
    private RecyclerView recyclerView;
    private AmountPackAdapter amountAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Items shown by the grid; loadAmountList appends to this list and does not clear it.
     */
    private ArrayList<AmountItem> amountItems;

    private String selectedPrefix;
    private List<String> prefixList;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private String baseUrl;
    private String userName;
    private String deviceId;
    private int serviceId;
    private String serviceName;
    private String userKey;
    private String operatorName;
    private String operatorId;
    private AlertDialog amountDialog;
    private TextInputLayout numberInputLayout;
    private EditText numberEditText;
    /**
     * The number, pin, nid and senderName fields start empty, so a field the service does not
     * require is sent as an empty string.
     */
    private String number = "";
    /**
     * This type value is passed to both the prefix and rate queries and sent as KEY_TYPE, so all
     * three must agree.
     */
    private String type = "1";
    private String pin = "";
    private String nid = "";
    private String senderName = "";
    private int userId;
    private int userLevel;
    private String brand;
    /**
     * Encrypted payload for the amount-list call, kept in a field so the request's getParams
     * override can read it when Volley builds the body.
     */
    private String amountListData;
    /**
     * The three requirement flags come from the database in onCreate; a value of 1 adds an input
     * to the pin dialog, and any other value leaves it out.
     */
    private int pinRequired;
    private int nidRequired;
    private int senderRequired;
    /**
     * Encrypted payload for the order call, read later by that request's getParams.
     */
    private String requestData;

    private SbsDatabaseHelper dbHelper;
    private String amount;
    private int lockState;
    private String[] prefixes;

    /**
     * The arrays are indexed in parallel with the grid positions, so packageIds[i], amounts[i] and
     * descriptions[i] describe the item the user tapped at position i.
     */
    private String[] packageIds;
    private String[] amounts;
    private String[] descriptions;

    /**
     * Set by the rate calculation just before showConfirmDialog reads it; when several rate rows
     * match, the last row's result is kept.
     */
    private double cost;

    private NetworkChecker connectionChecker;
    /**
     * Sampled once in onCreate and not refreshed, so a connection change after launch is not seen
     * by the confirm button.
     */
    private Boolean hasInternet = false;
    /**
     * Created lazily by whichever request runs first, then reused; onDestroy stops it.
     */
    private RequestQueue requestQueue;


    public NewRequestForPackActivity_11() {
        this.prefixList = new ArrayList<String>();
    }

    /**
     * Only when the view actually takes focus does it force the soft keyboard to stay visible, so
     * the user can correct an invalid number at once.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    /**
     * Sends the selected pack order. The user and order fields are flattened with Map.toString,
     * giving text of the form {KEY=value, ...} in HashMap order, then encrypted and encoded into
     * requestData. That payload goes out as KEY_DATA beside the plain user key and device id.
     */
    private void sendPackRequest() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERID", String.valueOf(userId));
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_NUMBER", number);
        params.put("KEY_AMOUNT", amount);
        params.put("KEY_TYPE", type);
        params.put("KEY_PIN", pin);
        params.put("KEY_NID", nid);
        params.put("KEY_SENDER", senderName);

        // If encryption throws, only a toast is shown and the request still goes out, carrying
        // whatever requestData held before.
        try {
            CryptoHelper helper = new CryptoHelper();
            requestData = CryptoHelper.encode(helper.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();

        // The reply is decrypted before JSON parsing; a decrypt or parse failure lands in the
        // catch below and shows the exception text.
        Response.Listener<String> listener = new Response.Listener<String>() {
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    String plainString = new String(helper.decrypt(response));
                    JSONObject jsonResponse = new JSONObject(plainString);
                    int status = jsonResponse.getInt("success");
                    Intent intent;
                    // On success 1 the server's message is read from the "error" key, and the user
                    // is sent to SecondActivity with the user key.
                    if (status == 1) {
                        String msg = jsonResponse.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so this
                        // screen is finished and Back cannot return to it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else if (status == 0) {
                        String msg = jsonResponse.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (status == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else if (status == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    // dismiss the progress dialog
                    progressDialog.dismiss();

                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hide the progress dialog
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();

            }
        };

        // getParams runs when Volley builds the body, after this method has returned, which is why
        // requestData is a field and not a local.
        StringRequest postRequest = new StringRequest(Request.Method.POST, baseUrl + "/request", listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // the POST parameters:
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", requestData);
                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(NewRequestForPackActivity_11.this);
        // A 120000 ms socket timeout, one retry and a backoff multiplier of 1.0, so a slow server
        // can hold the progress dialog for about four minutes in total.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(postRequest);

    }

    /**
     * Asks the server for the pack amounts of operatorId, using the same encrypt, post and decrypt
     * pattern as sendPackRequest but against /pkgAmountList. On success it rebuilds the arrays and
     * grid adapter and sets the heading text.
     */
    private void loadAmountList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", String.valueOf(userName));
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_OPARATOR", operatorId);

        System.out.println("PackActivity2 para ======>>> " + params);

        try {
            CryptoHelper helper = new CryptoHelper();
            amountListData = CryptoHelper.encode(helper.encrypt(params.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();

        Response.Listener<String> listener = new Response.Listener<String>() {
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper helper = new CryptoHelper();
                    String plainString = new String(helper.decrypt(response));
                    JSONObject jsonResponse = new JSONObject(plainString);

                    int status = jsonResponse.getInt("success");

                    Intent intent;
                    if (status == 1) {

                        JSONArray jsonArrayResponse = jsonResponse.getJSONArray("amount");

                        // Fresh arrays sized to the reply replace earlier ones, so grid positions
                        // index only the latest list.
                        packageIds = new String[jsonArrayResponse.length()];
                        amounts = new String[jsonArrayResponse.length()];
                        descriptions = new String[jsonArrayResponse.length()];

                        for (int i = 0; i < jsonArrayResponse.length(); i++) {

                            JSONObject jsonObjectResponse = jsonArrayResponse.getJSONObject(i);

                            packageIds[i] = jsonObjectResponse.getString("id");
                            amounts[i] = jsonObjectResponse.getString("amount");
                            descriptions[i] = jsonObjectResponse.getString("description");
                            // Only the amount and description go into the grid item; the package
                            // id stays in packageIds.
                            amountItems.add(new AmountItem(amounts[i], descriptions[i]));


                        }

                        // A new adapter is created each time, bound to the shared amountItems
                        // list.
                        amountAdapter = new AmountPackAdapter(NewRequestForPackActivity_11.this, amountItems);
                        recyclerView.setAdapter(amountAdapter);
                        amountAdapter.notifyDataSetChanged();

                        TextView tvamount = findViewById (R.id.tv_amount);
                        tvamount.setText(operatorName+" > Choose Amount:");


                    } else if (status == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(NewRequestForPackActivity_11.this, "No Amount", Toast.LENGTH_SHORT).show();
                    } else if (status == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (status == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestForPackActivity_11.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // dismiss the progress dialog
                    progressDialog.dismiss();
                    Toast.makeText(NewRequestForPackActivity_11.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hide the progress dialog
                progressDialog.dismiss();
                Toast.makeText(NewRequestForPackActivity_11.this, error.toString(), Toast.LENGTH_SHORT).show();

            }
        };

        StringRequest postRequest = new StringRequest(Request.Method.POST, baseUrl + "/pkgAmountList", listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // the POST parameters:
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", amountListData);
                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(NewRequestForPackActivity_11.this);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(postRequest);

    }

    /**
     * Shows a non-cancelable summary of the operator, amount, number and computed cost. Confirm
     * either opens the pin dialog or sends the order directly, depending on the requirement flags.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_pack);
        dialog.setCancelable(false);
        dialog.show();

        TextView operatorTextView = dialog.findViewById(R.id.text_operator);
        TextView amountTextView = dialog.findViewById(R.id.text_amount);
        TextView typeTextView = dialog.findViewById(R.id.text_type);
        TextView costTextView = dialog.findViewById(R.id.text_cost);
        TextView numberTextView = dialog.findViewById(R.id.text_number);

        operatorTextView.setText(operatorName);
        amountTextView.setText(amount);
        // The type label is fixed text and is not derived from the type field.
        typeTextView.setText("Prepaid");
        numberTextView.setText(number);
        // The cost is printed as a raw double, so for example 49.5 appears as "49.5".
        costTextView.setText(String.valueOf(cost));

        final Button yesButton = dialog.findViewById(R.id.btn_confirm);
        Button noButton = dialog.findViewById(R.id.btn_cancel);
        // The button is relabelled Next when at least one flag is set, because a second dialog
        // follows.
        if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
            yesButton.setText("Next");
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                if (pinRequired == 1 || nidRequired == 1 || senderRequired == 1) {
                    showPinDialog();
                } else {
                    // Only this direct path checks hasInternet; the pin dialog path calls
                    // sendPackRequest without checking.
                    if (hasInternet) //send request
                    {
                        sendPackRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Collects only the extra inputs the service requires, stores them in the pin, nid and
     * senderName fields, and then submits the order.
     */
    private void showPinDialog() {
        final Dialog pdialog = new Dialog(this);
        pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pdialog.setContentView(R.layout.confirm_dialog2);
        pdialog.setCancelable(false);
        pdialog.show();

        LinearLayout linearLayoutPin = pdialog.findViewById(R.id.ll_pin);
        LinearLayout linearLayoutVid = pdialog.findViewById(R.id.ll_v_id);
        LinearLayout linearLayoutSender = pdialog.findViewById(R.id.ll_sender_name);

        final EditText etPin = pdialog.findViewById(R.id.et_pinRequired);
        final EditText etvid = pdialog.findViewById(R.id.et_NID);
        final EditText etVName = pdialog.findViewById(R.id.et_NID_name);

        Button confirmButton = pdialog.findViewById(R.id.btn_confirm);
        Button cancelButton = pdialog.findViewById(R.id.btn_cancel);

        // The pin and id fields accept digits only, with no sign and no decimal point.
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        etPin.setKeyListener(DigitsKeyListener.getInstance(false, false));
        etvid.setInputType(InputType.TYPE_CLASS_NUMBER);
        etvid.setKeyListener(DigitsKeyListener.getInstance(false, false));

        etPin.requestFocus();
        // Each group is made visible only when its flag is 1; its default visibility comes from
        // the dialog layout.
        if (pinRequired == 1) {
            linearLayoutPin.setVisibility(View.VISIBLE);
        }
        if (nidRequired == 1) {
            linearLayoutVid.setVisibility(View.VISIBLE);
        }
        if (senderRequired == 1) {
            linearLayoutSender.setVisibility(View.VISIBLE);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A field is read only when it is required, so an unrequired field keeps its
                // earlier value, which starts as empty.
                if (pinRequired == 1)
                    pin = etPin.getText().toString();
                if (nidRequired == 1)
                    nid = etvid.getText().toString();
                if (senderRequired == 1)
                    senderName = etVName.getText().toString();

                // The inputs are sent as typed, with no emptiness or length check.
                pdialog.dismiss();
                sendPackRequest();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pdialog.dismiss();
            }
        });
    }

    /**
     * The pattern accepts 9 to 16 digits with optional -, +, / or whitespace around them; for
     * example "017-1234-5678" has 11 digits and passes, while "12345678" has 8 and fails. A
     * failure shows the error and refocuses the field; a pass clears the error.
     */
    private boolean validateNumber() {
        if (!Pattern.compile("^[-+\\/\\s]*([0-9][-+\\/\\s]*){9,16}$").matcher(numberEditText.getText().toString()).matches()) {
            numberInputLayout.setError(getString(R.string.err_msg_number));
            focusAndShowKeyboard(numberEditText);
            return false;
        } else {
            numberInputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Initialization order matters. Preferences and intent extras must be read before the tabs,
     * toolbar and network call use them, and the progress dialog must exist before loadAmountList
     * shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_for_pack_activity2);


        dbHelper = new SbsDatabaseHelper(this);
        amountItems = new ArrayList<>();
        // Values missing from preferences fall back to 0 or null; a null baseUrl makes each
        // request URL begin with "null".
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userLevel = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        sharedPreferences.getString("KEY_balance", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        operatorId = intent.getStringExtra("KEY_operatorId");
        operatorName = intent.getStringExtra("KEY_operatorName");

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

        tabHost.setup();

        // The first tab holds the pack grid and is labelled with the service name; the second
        // holds reports.
        TabHost.TabSpec tabSpecForm = tabHost.newTabSpec(serviceName);
        tabSpecForm.setContent(R.id.tab1);
        tabSpecForm.setIndicator(serviceName);
        tabHost.addTab(tabSpecForm);



        TabHost.TabSpec tabSpecReport = tabHost.newTabSpec("Reports");
        tabSpecReport.setContent(R.id.tab2);
        tabSpecReport.setIndicator("Reports");
        tabHost.addTab(tabSpecReport);

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // A lock value of 1 shows the secure icon, and any other value shows the other icon.
        if(lockState==1)
            imageView.setImageResource(R.drawable.secure);
        else
            imageView.setImageResource(R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow does not pop back; it starts SecondActivity in a cleared task, passing
        // the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestForPackActivity_11.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        hasInternet = connectionChecker.isOnline();

        // The report objects get this activity and the user key; no reference to them is kept
        // here.
        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey); //load report

        // A two-column grid for the pack amounts.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView = findViewById(R.id.recycler_view_amount_pack);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Without a connection at launch the grid stays empty, and a later tap would index arrays
        // that were never filled.
        if (hasInternet)
            loadAmountList();
        else
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();

        // A tap on a grid item records its amount and opens a number dialog for it. The amount and
        // description come from the parallel arrays at the tapped position.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                amount = amounts[position];
                String des=descriptions[position];

                LayoutInflater li = getLayoutInflater();
                View promptsView = li.inflate(R.layout.dialog_number_special_package,null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewRequestForPackActivity_11.this);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setCancelable(false);

                TextView opName= (TextView)promptsView.findViewById(R.id.opt_name);
                opName.setText(operatorName+" > Amount: "+amount);

                TextView description= (TextView) promptsView.findViewById(R.id.desc);
                description.setText(des);

                // These are stored in fields because validateNumber and the text watcher read
                // them. Each tap replaces them with the views of the new dialog.
                numberInputLayout = promptsView.findViewById(R.id.input_layout_number);
                numberEditText = promptsView.findViewById(R.id.input_number);
                numberEditText.addTextChangedListener(new NumberTextWatcher(numberEditText));


                // Only digits can be typed, so the separators the regex allows never reach
                // validation from the keyboard.
                numberEditText.setKeyListener(DigitsKeyListener.getInstance(false, false));
                numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard's Done key runs the same path as the Ok button. Returning
                        // true consumes the action, and false leaves the dialog open after a
                        // failed check.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if(!validateNumber ())
                                return false;

                            amountDialog.cancel ();

                            number = numberEditText.getText().toString();

                            // Prefixes are appended to prefixList, which is not cleared between
                            // taps, so entries from earlier taps are carried along.
                            Cursor c = dbHelper.queryPrefixes(String.valueOf(serviceId),type);

                            if (c.getCount() > 0) {
                                while (c.moveToNext()) {
                                    String prefix = c.getString(0);
                                    prefixList.add(prefix);

                                }

                                prefixes = prefixList.toArray(new String[prefixList.size()]);


                                // find the longest known prefix by dropping trailing digits
                                selectedPrefix=null;
                                // The check drops one trailing digit before the first comparison,
                                // so the full number is never compared and the longest stored
                                // prefix wins. For example, "01712345678" with "017" stored is
                                // trimmed step by step from "0171234567" down to "017", which then
                                // matches.
                                int len=number.length();
                                String checkPrefix=number;
                                boolean prefixFound=false;
                                for(int i=0; i<len&&!prefixFound; i++) {
                                    checkPrefix = checkPrefix.substring(0, checkPrefix.length()-1);
                                    for (int j = 0; j < prefixes.length && !prefixFound; j++) {
                                        if (prefixes[j].equals(checkPrefix)){
                                            selectedPrefix=checkPrefix;
                                            prefixFound = true;

                                        }
                                    }
                                }


                                // selectedPrefix stays null when no prefix matched, and that null
                                // is what gets passed to the rate query.
                                Cursor ratec = dbHelper.queryRates(String.valueOf(serviceId), type, selectedPrefix);
                                if (ratec.getCount() > 0) {
                                    while (ratec.moveToNext()) {
                                        double baseRate = ratec.getDouble(0);
                                        double deduction = ratec.getDouble(1);
                                        double deductionCharge = ratec.getDouble(2);
                                        int actualPrice = ratec.getInt(3);
                                        // For example, baseRate 1.0, amount "50", deduction 2 and
                                        // charge 1 give 50, minus 1, plus 0.5, so cost is 49.5.
                                        // The amount must parse as an integer; otherwise parseInt
                                        // throws NumberFormatException, which nothing here
                                        // catches.
                                        double amountBaseRate = baseRate * Integer.parseInt(amount);
                                        double discountDeduction = (amountBaseRate * deduction) / 100;
                                        double chargesValue = (amountBaseRate * deductionCharge) / 100;
                                        cost = amountBaseRate - discountDeduction + chargesValue;
                                    }

                                    // The confirm dialog opens only when at least one rate row was
                                    // found.
                                    showConfirmDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                                }
                                ratec.close();

                            } else {
                                Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            c.close();

                            return true;
                        }

                        return false;

                    }
                });

                // Cancel closes the number dialog and hides the keyboard that focusAndShowKeyboard
                // may have forced to stay visible.
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        amountDialog.cancel ();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                // the real handler is attached after show() so the dialog stays open on invalid input
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });

                amountDialog = alertDialogBuilder.create();
                amountDialog.show();


                // This View listener replaces the dialog's default dismiss-on-click, so a failed
                // validateNumber returns early and leaves the dialog open for correction.
                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!validateNumber ())
                            return;

                        // The dialog is closed before the database lookups, so a missing prefix or
                        // rate only shows a toast, and the user must tap the item again.
                        amountDialog.cancel ();

                        number = numberEditText.getText().toString();


                        // Same prefix lookup, longest-prefix search and cost formula as the
                        // Done-key path above; a change to one path should be mirrored in the
                        // other.
                        Cursor c = dbHelper.queryPrefixes(String.valueOf(serviceId),type);

                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {
                                String prefix = c.getString(0);
                                prefixList.add(prefix);

                            }

                            prefixes = prefixList.toArray(new String[prefixList.size()]);


                            // find the longest known prefix by dropping trailing digits
                            selectedPrefix=null;
                            int len=number.length();
                            String checkPrefix=number;
                            boolean prefixFound=false;
                            for(int i=0; i<len&&!prefixFound; i++) {
                                checkPrefix = checkPrefix.substring(0, checkPrefix.length()-1);
                                for (int j = 0; j < prefixes.length && !prefixFound; j++) {
                                    if (prefixes[j].equals(checkPrefix)){
                                        selectedPrefix=checkPrefix;
                                        prefixFound = true;

                                    }
                                }
                            }


                            Cursor ratec = dbHelper.queryRates(String.valueOf(serviceId), type, selectedPrefix);
                            if (ratec.getCount() > 0) {
                                while (ratec.moveToNext()) {
                                    double baseRate = ratec.getDouble(0);
                                    double deduction = ratec.getDouble(1);
                                    double deductionCharge = ratec.getDouble(2);
                                    int actualPrice = ratec.getInt(3);
                                    double amountBaseRate = baseRate * Integer.parseInt(amount);
                                    double discountDeduction = (amountBaseRate * deduction) / 100;
                                    double chargesValue = (amountBaseRate * deductionCharge) / 100;
                                    cost = amountBaseRate - discountDeduction + chargesValue;
                                }

                                showConfirmDialog();
                            } else {
                                Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
                            }
                            ratec.close();

                        } else {
                            Toast.makeText(getApplicationContext(), "Prefix Not Available.", Toast.LENGTH_SHORT).show();
                        }
                        c.close();



                    }
                });


            }
        }));


        // The requirement flags come from the rows for this service, and the last row wins. With
        // no rows they stay 0 and the confirm button sends the order directly.
        Cursor c = dbHelper.queryRequirementsByType(String.valueOf(serviceId));
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                pinRequired = c.getInt(0);
                nidRequired = c.getInt(1);
                senderRequired = c.getInt(2);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }



    }

    /**
     * Stopping the queue stops its dispatchers, so requests still queued are not sent after the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Runs validateNumber after every edit, so the error appears and clears while the user types.
     */
    private class NumberTextWatcher implements TextWatcher {
        private View view;

        private NumberTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The switch acts only for the number input id, so attaching this watcher to any other
            // view does nothing.
            switch (view.getId()) {
                case R.id.input_number:
                    validateNumber();
                    break;

            }
        }
    }



}
