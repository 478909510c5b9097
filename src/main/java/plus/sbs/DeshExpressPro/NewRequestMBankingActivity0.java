/*
 * Collects a mobile-banking transfer request on the first tab of a two-tab screen and submits it
 * encrypted to the server; the second tab is handed to the report helpers. onCreate reads session
 * values from shared preferences and the launching intent. It also loads length limits, saved
 * numbers and the transfer types for the service from the local database, then builds either radio
 * buttons or a partner spinner. A submit runs prepareTransaction, which validates the input, finds
 * the number's prefix and computes the cost before showing a confirm dialog. That dialog leads,
 * sometimes through a PIN/NID/sender dialog, to sendRequest, which posts the encrypted fields.
 * Fields set during prepareTransaction and the dialogs (number, amount, typeCode, pin, nid,
 * senderName) are read later by sendRequest, so that order of calls is required.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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

import org.json.JSONObject;

/**
 * Implements the spinner selection callbacks only so the partner spinner can take this activity as
 * its listener; the chosen partner is read by position when the form is submitted.
 */
public class NewRequestMBankingActivity0 extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Toolbar toolbar;

    private TextView typeLabel;
    private TextInputLayout numberLayout, amountLayout;
    private EditText amountInput;
    private AutoCompleteTextView numberInput;
    private Button submitButton;

    private NetworkChecker networkStatus;
    private SbsDatabaseHelper database;
    private ProgressDialog progressDialog;

    private Boolean hasConnection = false;

    /**
     * userKey, serviceId, serviceName and the prefill values come from the intent; userId,
     * userName, userLevel, deviceId, brand, serverUrl and lockStatus come from the "MyPref"
     * preferences.
     */
    private String brand = "", userKey = "", deviceId = "", userName = "", serviceName = "";
    /**
     * typeCode, amount, number, typeName, pin, nid and senderName are filled during a submit and
     * sent by sendRequest; pin, nid and senderName stay "" unless the second dialog sets them.
     */
    private String typeCode = "", amount = "", number, typeName = "", pin = "", nid = "";
    private String senderName = "", matchedPrefix = "", serverUrl = "", selectedTypeName = "";
    /**
     * rangeJson holds the per-type amount ranges read in prepareTransaction, and encryptedPayload
     * is the encoded ciphertext that getParams posts as KEY_DATA.
     */
    private String rangeJson = "", encryptedPayload = "", initialNumber = "", initialAmount = "";
    private List<String> prefixList = new ArrayList<>();
    private List<String> suggestionList = new ArrayList<>();
    private List<String> recentList = new ArrayList<>();
    private String[] suggestions, recentNumbers, prefixes;
    /**
     * maxLength stays 0 when the service gives no "max_len", and 0 turns the maximum-length check
     * off; recentCount is the number of saved numbers counted after a successful transfer.
     */
    private int serviceId, userLevel, userId, maxLength, minLength, lockStatus, recentCount = 0;
    /**
     * minAmount and maxAmount are reloaded on each submit from rangeJson. A minAmount of 0
     * switches both amount validators to a plain "non-empty, positive" check. The three require
     * flags request the extra field when they equal 1.
     */
    private int minAmount, maxAmount, requirePin, requireNid, requireSenderName;
    /**
     * Set by prepareTransaction from the rate row and shown in the confirm dialog.
     */
    private double totalCost;

    //********************************************************************************************
    //***********************************   Partner  **********************************************
    //********************************************************************************************
    private RadioGroup typeGroup;
    private LinearLayout radioLayout, partnerLayout;
    /**
     * typeIdList and typeNameList are parallel: index i of one belongs to index i of the other,
     * and the same holds for the typeIds and typeNames arrays built from them.
     */
    private List<Integer> typeIdList = new ArrayList<>();
    private List<String> typeNameList = new ArrayList<>();
    private Integer[] typeIds;
    private String[] typeNames;
    private int selectedTypeId;

    private Spinner partnerSpinner;
    /**
     * Holds the first column of the last row returned for this service, parsed for "min_len" and
     * "max_len".
     */
    private String minMaxJson = "";
    /**
     * Created lazily on the first send and stopped in onDestroy.
     */
    private RequestQueue requestQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_mbanking_0);
        // Initializing Database class
        database = new SbsDatabaseHelper(this);
        /*===============================================
        *        Initializing ProgressDialog
        * ==============================================*/
        progressDialog = new ProgressDialog(NewRequestMBankingActivity0.this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        //****************************************************************************************///
        //************************   Read Parameters from SharedPreference  *********************///
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing keys fall back to 0 for ints and null for strings; a lockStatus of 1 selects the
        // secure icon in the toolbar.
        userId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        serverUrl = prefs.getString("KEY_url", null);
        lockStatus = prefs.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        initialNumber = intent.getStringExtra("KEY_number");
        initialAmount = intent.getStringExtra("KEY_amount");
        //--------------------------------------------------
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        // setup() has to run before tabs are added to a TabHost found by id; the first tab carries
        // the service name and holds the form.
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec(serviceName);
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);

        tabs.addTab(spec);

        spec = tabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabs.addTab(spec);
        /*===============================================
        *toolbar
        *==============================================*/
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        //*************************   Security Lock Indicator  *************************************//
        ImageView image = toolbar.findViewById(R.id.image_view_secure);
        image.setImageResource(lockStatus == 1 ? R.drawable.secure : R.drawable.no_security);
        // *************************************************************************//
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getSupportActionBar is non-null here because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        /*===============================================
         *Toolbar/Back
         *----------------------------------------------
         *return back to SecondActivity
         *==============================================*/
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // The home/back arrow returns to SecondActivity with the key and clears the task, so
            // this screen is not left on the back stack.
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestMBankingActivity0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


        /*===============================================
        *Check Network Connection
        *==============================================*/
        networkStatus = new NetworkChecker(getApplicationContext());
        // Snapshot used by the dialogs; the submit button takes a fresh reading before each
        // submit.
        hasConnection = networkStatus.isOnline();

        /*===============================================
        *History Report
        *==============================================*/
        new HistoryReportGrid(NewRequestMBankingActivity0.this, userKey);
        /*===============================================
        *New Report Grid
        *==============================================*/
        new ReportLoader(NewRequestMBankingActivity0.this, userKey);


        //********************************************************************************************
        //***********************************   Partner  **********************************************
        //********************************************************************************************
        typeLabel = findViewById(R.id.type_text);
        partnerSpinner = findViewById(R.id.spinnerType);

        typeGroup = findViewById(R.id.radio_group_banking_type);

        numberLayout = findViewById(R.id.input_layout_number);
        amountLayout = findViewById(R.id.input_layout_amount);

        numberInput = findViewById(R.id.input_number);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        amountInput = findViewById(R.id.input_amount);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        submitButton = findViewById(R.id.btn_flexi);

        numberLayout.setHint("Number");
        radioLayout = findViewById(R.id.layout_radio);
        partnerLayout = findViewById(R.id.layout_spring);

        //------------------------- Mobile Number length hint----------------------------------
        numberInput.addTextChangedListener(new MobileNumberWatcher(numberInput));
        //-----------------------------------------------------------------
        amountInput.addTextChangedListener(new MobileNumberWatcher(amountInput));
        //---------------------------- Keyboard Button Action
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next or Done on the number field moves to the amount field; Next or Done on the
                // amount field clicks submit, which runs the same path as a tap.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    amountInput.requestFocus();
                    return true;
                }
                return false;
            }
        });

        //----------- Amount keyboard action
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        //********************************************************************************************
        //************************   Get minimum and maximum digit  **********************************
        //********************************************************************************************

        Cursor csr = database.queryNsetByType(String.valueOf(serviceId));
        // Each row overwrites minMaxJson, so only the last row's value is parsed.
        if (csr.getCount() > 0) {
            while (csr.moveToNext()) {
                minMaxJson = csr.getString(0);
            }
        }

        // Strings of four characters or fewer, such as "{}", are skipped and minLength becomes 1.
        // Without "min_len" the minimum is 1, and without "max_len" maxLength stays 0, meaning no
        // upper limit. A parse error is swallowed and leaves whatever was already assigned.
        if (minMaxJson.length() > 4) {
            try {
                JSONObject jsonObject = new JSONObject(minMaxJson);
                if (jsonObject.has("min_len")) {
                    minLength = jsonObject.getInt("min_len");
                }
                else {minLength = 1;}
                if (jsonObject.has("max_len")) {
                    maxLength = jsonObject.getInt("max_len");
                }
            } catch (Throwable t) {}
        } else {minLength = 1;}



       /* ---------------------------------------------------------------------------------
                 Prefill number and amount passed in the intent
       ---------------------------------------------------------------------------------*/
       if (initialNumber.length() > 8) {
            // Prefill happens only when the passed number is longer than 8 characters; an 11-digit
            // number fills both the number and the amount fields.
            numberInput.setText(initialNumber);
            amountInput.setText(initialAmount);
        }

        /* ---------------------------------------------------------------------------------
         *                         Get Existing Numbers from local database

                                 Use them as auto-complete suggestions
          ---------------------------------------------------------------------------------*/

        Cursor cr = database.queryNumbers();
        // Saved numbers become auto-complete entries; the suggestions array is kept so a
        // successful send can delete an existing copy of the number.
        if (cr.getCount() > 0) {
            while (cr.moveToNext()) {
                String savedNumber = cr.getString(0);
                suggestionList.add(savedNumber);
            }

            if (suggestionList != null) {
                suggestions = suggestionList.toArray(new String[suggestionList.size()]);
            }
            ArrayAdapter<String> userAdapter = new ArrayAdapter<String>(NewRequestMBankingActivity0.this,
                    android.R.layout.select_dialog_item,
                    suggestions);
            // The dropdown appears only after 5 characters have been typed.
            numberInput.setThreshold(5);
            numberInput.setAdapter(userAdapter);
        }
        //********************************************************************************************
        //***********************************   Partner  **********************************************
        //********************************************************************************************
        typeIdList.clear();
        // Both lists are cleared before loading so their indexes stay aligned; column 0 of each
        // mode row is the id and column 1 is the name.
        typeNameList.clear();
        Cursor c = database.queryModes(String.valueOf(serviceId));

        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String name = c.getString(1);
                typeIdList.add(id);
                typeNameList.add(name);
            }
        }

        // One to three modes are shown as radio buttons and more than three use the spinner; with
        // zero modes neither is built and typeIds stays null.
        if (typeIdList.size() > 0 && typeIdList.size() < 4) {
            typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
            typeNames = typeNameList.toArray(new String[typeNameList.size()]);
            for (int i = 0; i < typeIds.length; i++) {
                RadioButton rdbtn = new RadioButton(this);
                // Using the mode id as the view id lets getCheckedRadioButtonId return the mode id
                // directly, and prepareTransaction sends that id as typeCode.
                rdbtn.setId(typeIds[i]);
                rdbtn.setText(typeNames[i]);
                // Mode id 1 starts checked. When there is only one mode it is checked and disabled
                // so it cannot be changed.
                if (typeIds[i] == 1) {rdbtn.setChecked(true);} else {rdbtn.setChecked(false);}
                if (typeIds.length == 1) {
                    rdbtn.setChecked(true);
                    rdbtn.setEnabled(false);
                }
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 20, 0);
                typeGroup.addView(rdbtn, params);
            }
            // If no mode has id 1 nothing is checked yet, so the first one is checked; for modes
            // {2, 5}, mode 2 ends up selected.
            if (typeGroup.getCheckedRadioButtonId() == -1) typeGroup.check(typeIds[0]);
        } else if (typeIdList.size() > 3) {
            // Spinner path: the label changes to "Select Partner" and prepareTransaction maps the
            // spinner position back through typeIds and typeNames.
            typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
            typeNames = typeNameList.toArray(new String[typeNameList.size()]);
            radioLayout.setVisibility(View.GONE);
            partnerLayout.setVisibility(View.VISIBLE);
            typeLabel.setText("Select Partner : ");

            // The listener callbacks are empty; the current position is read only at submit time.
            partnerSpinner.setOnItemSelectedListener(this);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typeNames);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            partnerSpinner.setAdapter(spinnerAdapter);
        }
        //_____________________________________________________________________////

        /*===============================================
        *Transaction Button
        *==============================================*/
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is re-read on each tap, and the dialogs later reuse this value.
                hasConnection = networkStatus.isOnline();
                if (hasConnection) {
                    prepareTransaction();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //*************************   Transaction Button  *****************************************//
        //**************************************************************************************///
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only after a send, hence the null check; stopping it halts its
        // dispatchers when the activity is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }

    //********************************************************************************************
    //***********************************   Partner  **********************************************
    //********************************************************************************************
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Both selection callbacks are intentionally empty because prepareTransaction reads
     * getSelectedItemPosition itself.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //********************* request focus and show the soft keyboard  ****************************//
    private void focusView(View view) {
        // The keyboard is forced visible only when the view actually accepted focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Rejects null, blank text and the literal string "null".
     */
    private boolean isFilled(String value) {
        return value != null && !value.trim().isEmpty() && value.trim().length() > 0 && !value.equals("null");
    }

    /**
     * Upper-bound check, run after validateMinAmount. The maximum is enforced only when minAmount
     * is positive: with min 10 and max 5000, an input of 6000 shows "Maximum Amount 5000". With
     * minAmount 0 only emptiness is checked.
     */
    private boolean validateAmount() {
        if (minAmount > 0) {
            int amount = isFilled(amountInput.getText().toString().trim()) ? Integer.parseInt(amountInput.getText().toString()) : 0;
            if (amount > maxAmount) {
                amountLayout.setError("Maximum Amount " + maxAmount);
                focusView(amountInput);
                return false;
            }
            amountLayout.setErrorEnabled(false);
        } else {
            if (!isFilled(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");
                focusView(amountInput);
                return false;
            }
        }
        return true;
    }

    /**
     * A maxLength of 0 disables the check; with a limit of 11, a 12-digit entry shows "Maximum 11
     * digit".
     */
    private boolean validateMaxLength() {
        if (maxLength > 0) {
            if (numberInput.getText().toString().length() > maxLength) {
                numberLayout.setError("Maximum " + maxLength + " digit");
                focusView(numberInput);
                return false;
            }
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * With a positive minAmount, an empty field counts as 0 and fails; for min 10, an entry of 5
     * shows "Minimum Amount 10". With minAmount 0 the value must be present and above 0, so "0" is
     * rejected.
     */
    private boolean validateMinAmount() {
        if (minAmount > 0) {
            int amount = isFilled(amountInput.getText().toString().trim()) ? Integer.parseInt(amountInput.getText().toString()) : 0;
            if (amount < minAmount) {
                amountLayout.setError("Minimum Amount " + minAmount);
                focusView(amountInput);
                return false;
            }
            amountLayout.setErrorEnabled(false);
        } else {
            if (!isFilled(amountInput.getText().toString().trim()) || Integer.parseInt(amountInput.getText().toString()) <= 0) {
                amountLayout.setError("Enter valid Amount");
                focusView(amountInput);
                return false;
            }
        }
        return true;
    }

    /**
     * Always runs, using the minLength loaded in onCreate; with a minimum of 11, "0171" shows
     * "Minimum 11 digit".
     */
    private boolean validateMinLength() {
        if (numberInput.getText().toString().length() < minLength) {
            numberLayout.setError("Minimum " + minLength + " digit");
            focusView(numberInput);
            return false;
        }
        numberLayout.setErrorEnabled(false);
        return true;
    }

    /**
     * Attached to both fields, but it always reports the number field's length, so typing in the
     * amount field refreshes the same count.
     */
    private class MobileNumberWatcher implements TextWatcher {

        /**
         * The view argument is ignored; the watcher reads numberInput and numberLayout from the
         * activity.
         */
        private MobileNumberWatcher(View view) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The hint shows the current digit count, for example "Mobile Number         11" after
            // eleven digits.
            numberLayout.setHint("Mobile Number         " + String.valueOf(numberInput.getText().toString().length()));
        }

        public void afterTextChanged(Editable s) {}
    }

    /**
     * Sends the values set by prepareTransaction and the dialogs. The map's toString() text is
     * what gets encrypted, and only the user key, device id and that ciphertext travel as form
     * fields.
     */
    private void sendRequest() {
        Map<String, String> mapData = new HashMap<String, String>();
        mapData.put("KEY_USERID", String.valueOf(userId));
        mapData.put("KEY_USERNAME", userName);
        mapData.put("KEY_USERLEVEL", String.valueOf(userLevel));
        mapData.put("KEY_SERVICE", String.valueOf(serviceId));
        mapData.put("KEY_NUMBER", number);
        mapData.put("KEY_AMOUNT", amount);
        mapData.put("KEY_TYPE", typeCode);
        // The same "-2" pair is passed to queryRateDetails when the cost is computed.
        mapData.put("KEY_COUNTRY", "-2");
        mapData.put("KEY_OPERATOR", "-2");
        mapData.put("KEY_PIN", pin);
        mapData.put("KEY_NID", nid);
        mapData.put("KEY_SENDER", senderName);

        // *********************  Encryption   **************************************************************//
        try {
            CryptoHelper crypto = new CryptoHelper();
            // The encrypted bytes are encoded to a string and kept in a field because getParams
            // reads them later, when Volley builds the request body.
            encryptedPayload = CryptoHelper.encode(crypto.encrypt(mapData.toString()));  // Store the encrypted payload

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
        }

        // The dialog is non-cancelable, so every callback path below dismisses it.
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/request", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    // Decrypt the response
                    CryptoHelper crypto = new CryptoHelper();
                    // The response body is decrypted first, and the result is then parsed as JSON
                    // with an integer "success" code.
                    byte[] bytes = crypto.decrypt(response);
                    String decryptedResponse = new String(bytes);
                    JSONObject jsonObject = new JSONObject(decryptedResponse);
                    int result = jsonObject.getInt("success");
                    Intent intent;
                    // Code 1 is success, 0 stays on this screen with the server's message, and 2,
                    // 3 or any other value clears the task into FakeActivity.
                    if (result == 1) {
                        // Transaction Success
                        String errorMsg = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        //Delete exists Number
                        if (suggestions != null) {
                            // Any stored copy of the number is deleted first so the insert below
                            // does not create a duplicate entry.
                            for (String s : suggestions) {
                                if (s.equals(number)) {
                                    database.deleteNumber(s);
                                }
                            }
                        }
                        /**
                        * Check number in sqlite and add latest number
                         */

                        Cursor c = database.queryNumbers();
                        // Counting happens after that deletion, so a re-sent number does not count
                        // twice toward the limit.
                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {
                                String userNo = c.getString(0);
                                recentList.add(userNo);
                            }
                            recentNumbers = recentList.toArray(new String[recentList.size()]);
                            recentCount = recentNumbers.length;
                        }

                        // Keeps the list near 50 entries: with 50 saved, the first row returned is
                        // deleted before the new number is inserted, leaving 50.
                        if (recentCount > 49) {
                            database.deleteNumber(recentNumbers[0]);
                        }
                        database.insertNumber(number);

                        intent = new Intent(NewRequestMBankingActivity0.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    } else if (result == 0) {
                        // Transaction failed
                        String error = jsonObject.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        // Returning here skips startActivity, leaving the form filled so the user
                        // can correct it.
                        return;

                    } else if (result == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestMBankingActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    } else if (result == 3) {
                        // IP blocked
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestMBankingActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    } else {
                        //When Result is not matched
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestMBankingActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    // Reached by every branch except code 0, each of which has assigned intent.
                    startActivity(intent);
                } catch (Exception e) {
                    // Decryption, JSON and missing-key errors end here and are shown as a toast.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {

            // Volley calls this when it builds the body, after encryptedPayload has been assigned
            // above.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedPayload);
                return params;
            }
        };

        // Created once and reused for later sends from this activity.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120-second timeout with one retry and a backoff of 1.0, so a request that times out is
        // sent a second time with the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the values captured by prepareTransaction. Confirm either sends directly or opens the
     * PIN/NID/sender dialog, depending on the require flags from the database.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog1);
        dialog.setCancelable(false);
        dialog.show();

        //*******************  Display Dialog Template  *********************************************//
        TextView textNumber = dialog.findViewById(R.id.text_number);
        TextView textAmount = dialog.findViewById(R.id.text_amount);
        TextView textType = dialog.findViewById(R.id.text_type);
        TextView textCost = dialog.findViewById(R.id.text_cost);
        Button confirm = dialog.findViewById(R.id.btn_confirm);
        Button cancel = dialog.findViewById(R.id.btn_cancel);
        //*************************   Display Request Details  *************************************//
        textNumber.setText(number);
        // amount is shown as entered, while totalCost is the computed double.
        textAmount.setText(amount);
        textType.setText(typeName);
        textCost.setText(String.valueOf(totalCost));
        //************************   Check Secondary dialog appearance    *************************//
        if (requirePin == 1 || requireNid == 1 || requireSenderName == 1) {
            // The label changes to "Next" because another dialog follows before anything is sent.
            confirm.setText("Next");
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The flags are re-checked here with the same condition that chose the button
                // label.
                if (requirePin == 1 || requireNid == 1 || requireSenderName == 1) {
                    showPinDialog();
                } else {
                    // Uses the connectivity value read when submit was tapped, not a fresh check.
                    if (hasConnection) {
                        sendRequest();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //****************************   PIN, NID & SENDER NAME  *************************************//
    private void showPinDialog() {
        // The PIN row shows whenever requirePin is 1. The NID and sender rows show only when their
        // flag is 1 and the amount is above 4999. Each field's Next/Done moves to the next shown
        // field or clicks confirm.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();
        //*******************  Display Dialog Template  *************************************//
        LinearLayout layoutPin = dialog.findViewById(R.id.ll_pin);
        LinearLayout layoutNid = dialog.findViewById(R.id.ll_v_id);
        LinearLayout layoutSender = dialog.findViewById(R.id.ll_sender_name);

        final EditText editPin = dialog.findViewById(R.id.et_pinRequired);
        final EditText editNid = dialog.findViewById(R.id.et_NID);
        final EditText editSender = dialog.findViewById(R.id.et_NID_name);

        Button confirm = dialog.findViewById(R.id.btn_confirm);
        Button cancel = dialog.findViewById(R.id.btn_cancel);

        editPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        editPin.setKeyListener(DigitsKeyListener.getInstance(false, false));
        editNid.setInputType(InputType.TYPE_CLASS_NUMBER);
        editNid.setKeyListener(DigitsKeyListener.getInstance(false, false));
        editPin.requestFocus();

        /**
         * NID and sender name are only asked for amounts above 4999
         */
        final int amountValue = Integer.parseInt(amount);

        // amountValue is safe to parse because the amount validators already passed. With amount
        // 5000 and all flags 1, all three rows show; with amount 4999, only PIN does. If only NID
        // or sender is flagged and the amount is at most 4999, no row shows and confirm sends
        // directly.
        if (requirePin == 1) {
            layoutPin.setVisibility(View.VISIBLE);
            editPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        // The non-short-circuit & on booleans gives the same result as && here,
                        // since both sides are plain comparisons.
                        if (amountValue > 4999 & requireNid == 1) {
                            editNid.requestFocus();
                        } else {
                            confirm.performClick();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // The NID's Next/Done goes to the sender field only when that row is also shown; otherwise
        // it confirms.
        if (amountValue > 4999 & requireNid == 1) {
            layoutNid.setVisibility(View.VISIBLE);
            editNid.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (amountValue > 4999 & requireSenderName == 1) {
                            editSender.requestFocus();
                        } else {
                            confirm.performClick();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // The sender field is the last input, so its Next/Done always confirms.
        if (amountValue > 4999 & requireSenderName == 1) {
            layoutSender.setVisibility(View.VISIBLE);
            editSender.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        confirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only fields whose rows were shown are copied, so hidden ones keep their earlier
                // values, which start as "".
                if (requirePin == 1) {pin = editPin.getText().toString();}
                if (amountValue > 4999 & requireNid == 1) {nid = editNid.getText().toString();}
                if (amountValue > 4999 & requireSenderName == 1) {senderName = editSender.getText().toString();}

                // The dialog closes before sending, so the progress dialog in sendRequest is the
                // only one on screen.
                dialog.dismiss();
                if (hasConnection) {
                    sendRequest();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Runs in this order: load requirements and ranges, read the selected type, apply its amount
     * range, then validate min length, max length, min amount and max amount. It then captures the
     * number and amount, finds the prefix, and computes the cost before opening the confirm
     * dialog. The first failing validator marks its field and stops the submit.
     */
    private void prepareTransaction() {
        /**
         *  Retrieve service requirements and amount range from database
         */
        Cursor requirementCursor = database.queryRequirementsByType(String.valueOf(serviceId));
        // Columns 0 to 2 are the PIN, NID and sender flags and column 3 is the range JSON; when
        // several rows come back, the last one wins.
        if (requirementCursor.getCount() > 0) {
            while (requirementCursor.moveToNext()) {
                requirePin = requirementCursor.getInt(0);
                requireNid = requirementCursor.getInt(1);
                requireSenderName = requirementCursor.getInt(2);
                rangeJson = requirementCursor.getString(3);

            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.",
                    Toast.LENGTH_LONG).show();
        }
        //********************************************************************************************
        //***********************************   Partner  **********************************************
        //********************************************************************************************
        int selectedId, count = typeIdList.size();
        // count matches the layout choice made in onCreate, so more than three types means the
        // spinner is on screen.
        String name = "";
        if (count > 3) {
            int spinnerPosition = partnerSpinner.getSelectedItemPosition();
            selectedId = typeIds[spinnerPosition];
            name = typeNames[spinnerPosition];
        } else {
            // In radio mode the checked id is the mode id itself. The lookup returns null when
            // nothing is checked, and the name then becomes "".
            selectedId = typeGroup.getCheckedRadioButtonId();
            RadioButton selectRadio = (RadioButton) radioLayout.findViewById(selectedId);
            name = selectRadio != null ? selectRadio.getText().toString() : "";
        }
        // The selected id and name are copied into typeCode and typeName, which the confirm dialog
        // and sendRequest read.
        selectedTypeId = selectedId;
        selectedTypeName = name;

        typeCode = String.valueOf(selectedTypeId);
        typeName = selectedTypeName;

        //********************************************************************************************
        //***********************************   Range  **********************************************
        //********************************************************************************************
        if (rangeJson.length() > 4) {
            // Ranges are keyed by type id, with "-1" as a fallback key.
            // {"5":{"min":10,"max":25000}} gives type 5 a range of 10 to 25000. When neither key
            // matches, minAmount and maxAmount keep their previous values.
            try {
                JSONObject rangeObject = new JSONObject(rangeJson);
                if (rangeObject.has(String.valueOf(selectedTypeId))) {
                    JSONObject jsonRange = rangeObject.optJSONObject(String.valueOf(selectedTypeId));
                    if (jsonRange.has("min") && jsonRange.has("max")) {
                        minAmount = jsonRange.getInt("min");
                        maxAmount = jsonRange.getInt("max");
                    }
                } else if (rangeObject.has("-1")) {
                    JSONObject jsonRange = rangeObject.optJSONObject("-1");
                    if (jsonRange.has("min") && jsonRange.has("max")) {
                        minAmount = jsonRange.getInt("min");
                        maxAmount = jsonRange.getInt("max");
                    }
                }
            }catch (Throwable t) {
                // Parse errors are only printed, so validation proceeds with whatever range values
                // are already set.
                System.out.println("Throwable =================>>> " + t);
            }
        }
        /*===============================================
        * Validation Checking
        *==============================================*/
        if (!validateMinLength()) {
            return;
        }
        if (!validateMaxLength()) {
            return;
        }
        if (!validateMinAmount()) {
            return;
        }
        if (!validateAmount()) {
            return;
        }
        /*===============================================
        *Get numbers and amount
        *==============================================*/
        number = numberInput.getText().toString();
        // number and amount are captured only after every validator passes; the dialogs and
        // sendRequest read these fields.
        amount = amountInput.getText().toString();

        //********************************************************************************************
        //************************************  Get Prefix Value  ************************************
        //********************************************************************************************
        matchedPrefix = "";
        // matchedPrefix is reset on each submit, so a number with no match is rated with an empty
        // prefix.
        Cursor prefixCursor = database.queryPrefixes(String.valueOf(serviceId), typeCode);
        // Check if any prefixes exist
        if (prefixCursor.getCount() > 0) {
            // Add all prefixes in array
            while (prefixCursor.moveToNext()) {
                String prefix = prefixCursor.getString(0);
                prefixList.add(prefix);
            }
            // The array is built from the list after this submit's rows are appended to it.
            prefixes = prefixList.toArray(new String[prefixList.size()]);

            // Find the longest known prefix of the number
            String checkPrefix = number;
            boolean prefixFound = false;
            // Each pass drops the last character before comparing, so the first hit is the longest
            // proper prefix and the full number itself is never compared. For "01712345678" with
            // prefixes {"017", "01"}, trimming continues down to "017", which matches.
            for (int n = 0, len = number.length(); n < len && prefixFound == false; n++) {
                //noinspection ConstantConditions
                checkPrefix = checkPrefix.substring(0, checkPrefix.length() - 1);
                // A linear scan over all known prefixes; break ends the inner loop and prefixFound
                // ends the outer one.
                for (int l = 0; l < prefixes.length; l++) {
                    if (!prefixes[l].equals(checkPrefix)) {
                        continue;
                    }
                    matchedPrefix = checkPrefix;
                    prefixFound = true;
                    break;
                }
            }
        }
        //********************************************************************************************
        //***********************************  Check Fees & Rates  ***********************************
        //********************************************************************************************
        //********************************************************************************************
        //*******************************   Retrieve Fees & Rates   **********************************
        //********************************************************************************************
        Cursor rateCursor = database.queryRateDetails(String.valueOf(serviceId), typeCode, matchedPrefix, "-2", "-2");
        // The rate, discount, tax and payout columns are read, and when several rows return, the
        // last one sets totalCost.
        if (rateCursor.getCount() > 0) {
            while (rateCursor.moveToNext()) {
                double rate = rateCursor.getDouble(0);
                double discount = rateCursor.getDouble(1);
                double tax = rateCursor.getDouble(2);
                int payout = rateCursor.getInt(3);

                //************************************   Total Cost  *******************************
                //***********************************   Calculate Cost  ***************************
                double totalAmount = Integer.parseInt(amount) * rate;

                // Discount and tax are percentages of amount × rate. For amount 1000, rate 1.0,
                // discount 2 and tax 1: 1000 − 20 + 10 = 990.
                double discountAmount = (totalAmount * discount) / 100;
                double taxAmount = (totalAmount * tax) / 100;

                totalCost = (totalAmount - discountAmount) + taxAmount;
            }
            // The confirm dialog opens only when a rate row exists; otherwise the "Rate Not
            // Available" toast ends the submit.
            showConfirmDialog();

        } else {
            Toast.makeText(getApplicationContext(), "Rate Not Available.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
