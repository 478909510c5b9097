/*
 * Lets a user change their PIN and shows a reports tab. On creation it reads session values from
 * the "MyPref" preferences and the intent, then builds the toolbar and the two tabs. If the device
 * is online, it also asks the server for the minimum PIN length. Text watchers check each PIN
 * field as it is typed, and changePin runs all three checks again before it sends the old, new and
 * confirm PINs, encrypted, to the pinChange endpoint. Both requests share one lazily created
 * Volley queue and one progress dialog, and both decrypt a JSON reply and act on its numeric
 * "success" code.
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

public class PinActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private Button btnSubmit;
    private TextInputLayout layoutOldPin;
    private TextInputLayout layoutNewPin;
    private TextInputLayout layoutConfirmPin;
    private EditText etNewPin;
    private EditText etConfirmPin;
    private EditText etOldPin;
    /**
     * Copies of the three PIN fields, taken by changePin just before submitPinChange puts them
     * into the encrypted payload.
     */
    private String currentPin;
    private String newPin;
    private String confirmPin;
    /**
     * Set by submitPinChange and read later, when Volley calls getParams while dispatching the
     * request, so it must be assigned before the request is queued.
     */
    private String encryptedData;
    /**
     * A value of 1 shows the secure lock icon in the toolbar; any other value, including the
     * default 0, shows the unsecured one.
     */
    private int lockState;
    private String userName;
    private int userLevel;
    private String deviceId;
    private String userKey;
    private String brand;
    /**
     * Base address read from preferences in onCreate; "/pinChange" and "/options" are appended to
     * it for the two requests.
     */
    private String serverUrl;
    /**
     * Minimum new-PIN length taken from the options reply; it stays 0 until that reply arrives, so
     * until then validateNewPin rejects only an empty PIN.
     */
    private int pinMinLength;
    NetworkChecker networkChecker;
    private Boolean online = false;
    private TextInputLayout layoutPassword;
    private EditText etPassword;
    /**
     * Created on first use by either request method and shared by both; stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Forces the soft keyboard visible only when the view actually accepted focus, so a refused
     * focus request leaves the window's input mode unchanged.
     */
    private void requestFocusWithKeyboard(View view) {
        if (view.requestFocus()) {
            (this).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds the PIN payload, encrypts it, and posts it together with the user key and device id;
     * the reply is handled in onResponse below.
     */
    private void submitPinChange() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_PIN", currentPin);
        data.put("KEY_NEWPIN", newPin);
        data.put("KEY_CONPIN", confirmPin);
        try {
            // The map's string form, in HashMap's "{key=value, ...}" layout and its iteration
            // order, is what gets encrypted and encoded into KEY_DATA.
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(data.toString()));
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // The dialog is not cancelable, so it blocks the screen until one of the listeners below
        // dismisses it.
        progressDialog.show();
        String url = serverUrl + "/pinChange";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // The whole reply body is encrypted, so it is decrypted before being
                            // parsed as JSON; a decrypt or parse failure falls through to the
                            // catch block below.
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject jObject = new JSONObject(response);
                            String message;
                            Intent login;
                            // Reply codes: 1 shows the server's message from the "error" field and
                            // then leaves, 0 shows that message and stays here, 2 is a time out, 3
                            // is a blocked IP, and any other value is treated like a time out;
                            // every code except 0 moves to FakeActivity.
                            int success = jObject.getInt("success");
                            if (success == 1) {
                                message = jObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                // NEW_TASK together with CLEAR_TASK discards this activity and the
                                // rest of its task, so Back cannot return here.
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            } else if (success == 0) {
                                message = jObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {//time out
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            } else if (success == 3) {//block
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            }
                        } catch (Exception e) {
                            // Dismissing a second time does no harm, because the dialog was
                            // already dismissed at the top of onResponse.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {//network error
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // Sets a 120-second timeout, at most one retry and a backoff multiplier of 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Asks the server for the pin_len option so that validateNewPin can enforce a minimum length;
     * onCreate calls it once, and only when the device is online.
     */
    private void loadPinOptions() {
        progressDialog.show();
        String url = serverUrl + "/options";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject jObject = new JSONObject(response);
                            String message;
                            Intent login;
                            int success = jObject.getInt("success");
                            if (success == 1) {
                                // On success the options value becomes the minimum length; for
                                // example, 4 makes validateNewPin reject "123".
                                pinMinLength = jObject.getInt("options");
                            } else if (success == 0) {
                                message = jObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {//time out
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            } else if (success == 3) {//block
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                login = new Intent(PinActivity.this, FakeActivity.class);
                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PinActivity.this.startActivity(login);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {//network error
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_OPTION", "pin_len");
                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Compares the confirm field with the new field, both trimmed, so "1234 " matches "1234". On
     * failure it shows the error, focuses the field and returns false.
     */
    private boolean validateConfirmPin() {
        String conPin = etConfirmPin.getText().toString().trim();
        String newPin = etNewPin.getText().toString().trim();

        if (conPin.isEmpty()) {
            layoutConfirmPin.setError("Enter confirm PIN");
            requestFocusWithKeyboard(etConfirmPin);
            return false;
        } else if (!conPin.equals(newPin)) {
            layoutConfirmPin.setError("Not match confirm PIN.");
            requestFocusWithKeyboard(etConfirmPin);
            return false;
        } else {
            // Clears any earlier error once the field passes.
            layoutConfirmPin.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Rejects an empty PIN first, then one shorter than pinMinLength. With pinMinLength at 4, "12"
     * fails and "1234" passes.
     */
    private boolean validateNewPin() {
        String newPin = etNewPin.getText().toString().trim();
        if (newPin.isEmpty()) {
            layoutNewPin.setError("Enter New PIN");
            requestFocusWithKeyboard(etNewPin);
            return false;
        } else if (newPin.length() < pinMinLength) {
            layoutNewPin.setError("PIN not less then " + String.valueOf(pinMinLength) + " character.");
            requestFocusWithKeyboard(etNewPin);
            return false;
        } else {
            layoutNewPin.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only requires the current PIN to be non-empty after trimming; whether it is correct is
     * decided by the server's reply.
     */
    private boolean validateOldPin() {
        if (etOldPin.getText().toString().trim().isEmpty()) {
            layoutOldPin.setError("Enter Current PIN");
            requestFocusWithKeyboard(etOldPin);
            return false;
        } else {
            layoutOldPin.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Revalidates the one field it was attached to after every edit, choosing the check by the
     * view's id; the other two TextWatcher callbacks do nothing.
     */
    private class ValidationWatcher implements TextWatcher {
        private View view;

        private ValidationWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.et_pass:
                    validatePassword();
                    break;
                case R.id.input_con_pin:
                    validateConfirmPin();
                    break;
                case R.id.input_new_pin:
                    validateNewPin();
                    break;
                case R.id.input_old_pin:
                    validateOldPin();
                    break;
                default:
                    break;
            }
        }
    }

    private boolean validatePassword() {
        if (etPassword.getText().toString().trim().isEmpty()) {
            layoutPassword.setError("Enter you pass");
            requestFocusWithKeyboard(etPassword);
            return false;
        } else {
            layoutPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Closes the screen without sending anything.
     */
    public void cancelUpdatePin(View view) {
        this.finish();
    }

    /**
     * Runs the three checks in field order and stops at the first failure, so only that field gets
     * focus and the keyboard.
     */
    public void changePin(View view) {
        if (!validateOldPin()) {
            return;
        }

        if (!validateNewPin()) {
            return;
        }
        if (!validateConfirmPin()) {
            return;
        }
        // Connectivity is checked again at submit time, because it may have changed since
        // onCreate.
        networkChecker = new NetworkChecker(getApplicationContext());
        online = networkChecker.isOnline();
        if (online) {
            currentPin = etOldPin.getText().toString();
            newPin = etNewPin.getText().toString().trim();
            confirmPin = etConfirmPin.getText().toString().trim();
            submitPinChange();
        } else {
            Toast.makeText(this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Order matters here. Preferences and the intent must be read before the toolbar uses brand
     * and lockState, and before any request uses serverUrl, userKey and deviceId. The progress
     * dialog must exist before loadPinOptions shows it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        TabHost tabHost = findViewById(R.id.tabHost);
        // setup() must be called before tabs are added when the TabHost is found by id rather than
        // hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec pinTab = tabHost.newTabSpec("Change pin");
        pinTab.setContent(R.id.tab1);
        pinTab.setIndicator("Change pin");
        tabHost.addTab(pinTab);

        TabHost.TabSpec reportsTab = tabHost.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabHost.addTab(reportsTab);

        // Session values are stored in the private "MyPref" preferences; missing strings default
        // to null and missing ints default to 0.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        serverUrl = pref.getString("KEY_url", null);
        lockState = pref.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // The user key comes with the intent rather than from preferences, and is passed on to the
        // home screen and the report helpers.
        userKey = intent.getStringExtra("KEY_userKey");

        //Toolbar
        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView secureImage = toolbar.findViewById(R.id.image_view_secure);
        secureImage.setImageResource(lockState == 1 ? R.drawable.secure : R.drawable.no_security);
        // getSupportActionBar() returns the toolbar set just above, so these calls rely on
        // setSupportActionBar having run first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home icon returns to SecondActivity with the same user key and replaces the
                // whole task.
                Intent goSecond = new Intent(PinActivity.this, SecondActivity.class);
                goSecond.putExtra("KEY_userKey", userKey);
                goSecond.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PinActivity.this.startActivity(goSecond);
            }
        });
        //tool bar end
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        online = networkChecker.isOnline();

        layoutOldPin = findViewById(R.id.input_layout_old_pin);
        layoutNewPin = findViewById(R.id.input_layout_new_pin);
        layoutConfirmPin = findViewById(R.id.input_layout_con_pin);
        etOldPin = findViewById(R.id.input_old_pin);
        etNewPin = findViewById(R.id.input_new_pin);
        etConfirmPin = findViewById(R.id.input_con_pin);
        btnSubmit = findViewById(R.id.btn_submitChangePin);
        // Pressing Done on the keyboard in the confirm field acts the same as tapping the submit
        // button.
        etConfirmPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnSubmit.performClick();
                    return true;
                }
                return false;
            }
        });
        etOldPin.addTextChangedListener(new ValidationWatcher(etOldPin));
        etNewPin.addTextChangedListener(new ValidationWatcher(etNewPin));
        etConfirmPin.addTextChangedListener(new ValidationWatcher(etConfirmPin));
        // Both helpers are given this activity and the user key; the instances are not kept in
        // fields.
        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);
        if (online) {
            loadPinOptions();
        } else {
            Toast.makeText(this.getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only if a request was made; stopping it halts its dispatch threads when
        // the screen goes away.
        if (requestQueue != null) requestQueue.stop();
    }
}
