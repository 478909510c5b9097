/*
 * Shows a form for sending a text message: it collects a sender name, a mobile number and a
 * message, validates them, and posts them to the server configured in preferences. onCreate reads
 * the user's stored settings and the intent extras, then builds the tabs and toolbar and wires
 * listeners that run validation as the user types. On submit, submitForm validates the three
 * fields in order and copies them into fields that sendSmsRequest turns into an encrypted payload.
 * sendSmsRequest posts that payload with Volley and decrypts the reply. The reply's "success" code
 * decides whether the user stays on the form or is sent to another screen.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewRequestSmsActivity extends AppCompatActivity {

    /**
     * Set in sendSmsRequest before the request is queued, and read later by getParams when Volley
     * builds the body, so that assignment must come first.
     */
    private String encryptedData;
    private String brand = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private int userLevel;
    private String serviceName = "";
    private int serviceId;
    private String serverUrl = "";
    private ProgressDialog progressDialog;
    private Boolean isOnline = false;

    private NetworkChecker checker;
    private TextInputLayout inputLayoutSenderName,inputLayoutNumber,inputLayoutMessage;
    private EditText inputSenderName,inputNumber,inputMessage;
    private Button btnSubmitSms;
    private Toolbar toolbar;
    /**
     * Read from preferences under KEY_lock; only the value 1 selects the secure toolbar icon, and
     * any other value shows no_security.
     */
    private int lockStatus;

    /**
     * Copied from the inputs by submitForm just before sendSmsRequest reads them into the payload.
     */
    private String senderName, number,  sms;
    /**
     * Created on the first send and stopped in onDestroy; it stays null if no request was ever
     * made.
     */
    private RequestQueue requestQueue;

    /**
     * The keyboard is forced visible only when the view actually accepts focus; if requestFocus
     * returns false, the soft input mode is left alone.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Rejects null, blank or all-whitespace text and the exact literal "null" (case-sensitive, so
     * "NULL" passes); everything else counts as valid.
     */
    private static boolean isValidString(String s) {
        if (s != null && !s.trim().isEmpty() && s.trim().length() > 0 && !s.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    private void sendSmsRequest() {
        // The payload is encrypted as HashMap.toString output, shaped like "{KEY_SMS=hi,
        // KEY_NUMBER=017...}", with no fixed key order, so the receiver must parse that form
        // rather than JSON.
        Map<String, String> postData = new HashMap<>();
        postData.put("KEY_USERNAME",userName);
        postData.put("KEY_USERLEVEL",String.valueOf(userLevel));
        postData.put("KEY_SERVICE",String.valueOf(serviceId));
        postData.put("KEY_NUMBER",number);
        postData.put("KEY_SENDER",senderName);
        postData.put("KEY_SMS",sms);

        try {
            CryptoHelper crypto = new CryptoHelper();
            encryptedData = CryptoHelper.encode(crypto.encrypt(postData.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog cannot be cancelled (see onCreate), so it blocks the screen until the success
        // or error listener dismisses it.
        progressDialog.show();
        // method 1 = POST
        Request<String> stringRequest = new StringRequest(Request.Method.POST, serverUrl + "/sendmessege",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is itself encrypted; it is decrypted and parsed as
                        // JSON, and its integer "success" chooses the branch. A failure to decrypt
                        // or parse, or a missing key, lands in the catch below.
                        progressDialog.dismiss();
                        try {
                            CryptoHelper c = new CryptoHelper();
                            String decryptedServerResponse=new String(c.decrypt(response));
                            JSONObject jsonObject = new JSONObject(decryptedServerResponse);
                            int success = jsonObject.getInt("success");
                            // Code 1 shows the server's "error" text as the confirmation, then
                            // returns to SecondActivity with userKey. NEW_TASK|CLEAR_TASK removes
                            // this form and everything beneath it from the back stack.
                            if(success==1)
                            {
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestSmsActivity.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if(success==0)
                            {
                                // Code 0 only shows the server's message and leaves the form
                                // filled in, so the user can correct it and submit again.
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            }
                            else if(success==2)
                            {
                                // Codes 2 and 3, and any other value, all clear the task and open
                                // FakeActivity. Only the toast differs: "Time Out." for 2 and for
                                // unknown codes, and the blocked-IP text for 3.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else if(success==3)
                            {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(NewRequestSmsActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Connection failures, HTTP errors and a timeout after the retry all end
                        // here; the form stays as it was.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Volley calls this when it builds the form-encoded body. Only userKey and deviceId
            // are sent in readable form; the user details, number and message travel inside
            // KEY_DATA.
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
        // The timeout is 120000 ms with one retry. Volley adds timeout × multiplier before
        // retrying, so a multiplier of 1.0 gives the retry 240000 ms, and a slow reply can hold
        // the dialog for about six minutes.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1.0F));
        requestQueue.add(stringRequest);
    }
    /**
     * Each validate method checks the trimmed text, so "   " fails. On failure it shows an error
     * on the layout, moves focus there and returns false. On success it turns the error display
     * off, which also clears any earlier message.
     */
    private boolean validateSenderName() {
        String senderName = inputSenderName.getText().toString().trim();
        if (!isValidString(senderName)) {
            inputLayoutSenderName.setError("Enter valid Sender Name");
            requestFocus(inputSenderName);
            return false;
        } else {
            inputLayoutSenderName.setErrorEnabled(false);
        }
        return true;
    }
    private boolean validateNumber() {
        String mobile = inputNumber.getText().toString().trim();
        if (!isValidString(mobile)) {
            inputLayoutNumber.setError("Enter valid Mobile Number");
            requestFocus(inputNumber);
            return false;
        } else {
            inputLayoutNumber.setErrorEnabled(false);
        }
        return true;
    }
    private boolean validateMessage() {
        String message = inputMessage.getText().toString().trim();
        if (!isValidString(message)) {
            inputLayoutMessage.setError("Write your SMS");
            requestFocus(inputMessage);
            return false;
        } else {
            inputLayoutMessage.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * One watcher class serves all three inputs; the view it was built with tells it which field
     * changed, so each input needs its own instance.
     */
    private class CharCountWatcher implements TextWatcher {
        private View view;
        private CharCountWatcher(View view) {
            this.view = view;
        }
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            int viewId = view.getId();
            // Only the number and message fields get a live length hint; the sender name field has
            // none. For example, a 12-character message gives a hint ending in "320/12", and a
            // number with 11 digits ends in "11".
            if (viewId != R.id.input_sender_number) {
                if (viewId == R.id.input_sms) {
                    inputLayoutMessage.setHint("Message                                             320/"+inputMessage.getText().toString().length());
                }
            } else {
                inputLayoutNumber.setHint("Mobile Number                                  "+inputNumber.getText().toString().length());
            }
        }
        public void afterTextChanged(Editable editable) {
            int viewId = view.getId();
            // Validating after every edit means that deleting a field's last character shows its
            // error at once and pulls focus and the keyboard to that field.
            if (viewId != R.id.input_sender_number) {
                if (viewId == R.id.input_sms) {
                    validateMessage();
                } else if (viewId == R.id.input_sender_name) {
                    validateSenderName();
                }
            } else {
                validateNumber();
            }
        }
    }
    public void cancelSmsRequest(View view) {
        this.finish();
    }
    /**
     * Checks run in screen order and stop at the first failure, so only one field is flagged per
     * attempt.
     */
    public void submitForm() {
        if (!validateSenderName()) {
            return;
        }
        if (!validateNumber()) {
            return;
        }
        if (!validateMessage()) {
            return;
        }
        // Connectivity is checked again here, on top of the button handler's check; when offline,
        // nothing happens and no message appears.
        checker = new NetworkChecker(getApplicationContext());
        isOnline = checker.isOnline();
        if (isOnline) {
            // The values are read untrimmed, so surrounding spaces are sent exactly as typed even
            // though validation ignores them.
            senderName = inputSenderName.getText().toString();
            number = inputNumber.getText().toString();
            sms = inputMessage.getText().toString();

            if (isOnline)
            {
                sendSmsRequest();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.",Toast.LENGTH_SHORT).show();
            }
        }


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sms);
        new SbsDatabaseHelper(this);
        // This is for shared preferences to get User_name and User_type
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);

        prefs.getInt("KEY_id",0);
        // These keys are written elsewhere; missing strings come back null and missing ints come
        // back 0. The null values would reach the request map and the toolbar title as they are.
        userName= prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId  = prefs.getString("KEY_deviceId",null);
        brand= prefs.getString("KEY_brand",null);
        serverUrl = prefs.getString("KEY_url",null);
        lockStatus = prefs.getInt("KEY_lock",0);

        Intent intent = getIntent();
        // userKey is passed on to the report helpers and to SecondActivity when navigating back;
        // serviceId defaults to 0 when the extra is absent.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId",0);
        serviceName = intent.getStringExtra("KEY_serviceName");

        TabHost host = (TabHost)findViewById(R.id.tabHost);
        host.setup();
        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec(serviceName);
        // The first tab holds this form and is labelled with the service name from the intent; the
        // second shows the tab2 layout under "Reports".
        spec.setContent(R.id.tab1);
        spec.setIndicator(serviceName);
        host.addTab(spec);

        //Tab 2
        TabHost.TabSpec spec2= host.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        host.addTab(spec2);


        //Toolbar

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // toolbar becomes the activity's action bar
        setSupportActionBar(toolbar);
        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockStatus==1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        // The toolbar's up arrow is replaced with a home icon, and the listener below handles taps
        // on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);// setup custom icon

        // button listener to second activity if user press custom icon.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Going home starts SecondActivity fresh with userKey and clears the task, rather than
            // simply finishing this activity.
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestSmsActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey",userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //Toolbar

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        // This must be set up before any send, since sendSmsRequest and both listeners use
        // progressDialog without checking for null.
        progressDialog.setCancelable(false);

        // This checker instance is reused by the submit button, which asks it again at click time
        // because connectivity can change after the screen opens.
        checker = new NetworkChecker(getApplicationContext());
        isOnline = checker.isOnline();

        inputLayoutSenderName = (TextInputLayout) findViewById(R.id.input_layout_sender_name);
        inputLayoutNumber = (TextInputLayout) findViewById(R.id.input_layout_sender_number);
        inputLayoutMessage = (TextInputLayout) findViewById(R.id.input_layout_sms);
        inputSenderName = (EditText) findViewById(R.id.input_sender_name);
        inputNumber = (EditText) findViewById(R.id.input_sender_number);
        inputMessage = (EditText) findViewById(R.id.input_sms);
        btnSubmitSms = (Button) findViewById(R.id.btn_submitSms);


        // Watchers validate the fields and update the length hints while typing

        inputSenderName.addTextChangedListener(new CharCountWatcher(inputSenderName));
        // Adding the watchers after the views are looked up means changes made before this point
        // trigger no validation.
        inputNumber.addTextChangedListener(new CharCountWatcher(inputNumber));
        inputMessage.addTextChangedListener(new CharCountWatcher(inputMessage));

        // Setup Action Listener of edittext for next action.
        inputSenderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Both NEXT and DONE move through the fields in order (sender, number, message),
                // so the chain works whichever IME action the keyboard offers.
                if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
                    inputNumber.requestFocus();

                    return true;

                }
                return false;
            }
        });
        inputNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
                    inputMessage.requestFocus();

                    return true;

                }
                return false;
            }
        });
        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                    // performClick runs the button's own listener, so pressing done on the message
                    // goes through the same connectivity check and validation as a tap.
                    btnSubmitSms.performClick();

                    return true;

                }
                return false;
            }
        });
        btnSubmitSms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // When offline, the toast appears here and submitForm is not called, so no
                // validation errors are shown.
                isOnline = checker.isOnline();
                if(isOnline)
                {
                    submitForm();
                }
                else{
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        new HistoryReportGrid(this, userKey);
        new ReportLoader(this,userKey);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the queue's dispatcher threads when the screen goes away; the null check
        // covers the case where no message was ever sent.
        if (requestQueue != null) requestQueue.stop();
    }



}
