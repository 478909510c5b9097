/*
 * Runs the login screen. It is a three-tab layout whose first tab takes a user name and password,
 * then asks for a PIN in a dialog and posts all of them, with a best-effort location fix, to the
 * server's login endpoint as one encrypted payload. attemptLogin checks both fields and captures
 * them and the device ID into fields. showPinDialog starts the location lookup and waits for the
 * PIN, and submitLogin encrypts and sends the request. A success reply empties and refills the
 * local tables and stores the profile in the "MyPref" preferences, then opens SecondActivity;
 * other reply codes show a message or clear the task into FakeActivity. Credentials, PIN,
 * coordinates and the encrypted payload pass between these steps only through instance fields, so
 * they must be set in that order before the request is queued.
 */
package plus.sbs.DeshExpressPro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * brand and baseUrl are read from "MyPref" in onCreate; baseUrl is the prefix of the "/login"
     * endpoint used by submitLogin.
     */
    private String brand, baseUrl, savedLoginName, savedPassword, deviceId;
    private NetworkChecker networkChecker;
    /**
     * Sampled once in onCreate and not refreshed in this class, so the PIN dialog decides online
     * or offline from the state at activity creation.
     */
    private Boolean isOnline = false;
    private EditText nameInput, passwordInput, pinInput;
    private TextInputLayout nameLayout, passwordLayout, pinLayout;
    private Button loginButton;
    private CheckBox savePasswordBox;
    /**
     * Filled by attemptLogin (name, password) and the PIN dialog (userPin), then read by
     * submitLogin when building the payload.
     */
    private String userName, password, userPin;
    private AlertDialog pinDialog;
    private TextView pinLoginLabel;
    private SbsDatabaseHelper localDatabase;
    private ProgressDialog progressDialog;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Start empty and are overwritten asynchronously by the location lookups; if no fix arrives
     * before the PIN is submitted, empty strings are sent.
     */
    private String latitude = "", longitude = "";
    /**
     * Written by submitLogin just before the request is queued and read later by the request's
     * getParams when Volley builds the POST body.
     */
    private String encryptedData;
    private RequestQueue requestQueue;
    private EPinScreen ePinScreen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //load local database
        localDatabase = new SbsDatabaseHelper(this);

        // The callback below serves only the one-shot update started by requestLocationUpdates; it
        // copies the newest fix into the shared coordinate fields.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                latitude = String.valueOf(location.getLatitude());
                longitude = String.valueOf(location.getLongitude());
            }
        };

        // setup must run before tabs are added because the TabHost is found by id rather than
        // hosted by a TabActivity.
        TabHost tabHost = findViewById(R.id.tabHost); //setting tab host
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("Login");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Login");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("eCard");
        spec.setContent(R.id.tab2);
        spec.setIndicator("eCard");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Contact");
        spec.setContent(R.id.tab3);
        spec.setIndicator("Contact");
        tabHost.addTab(spec);


        //get shared preferences
        SharedPreferences sharedPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPref.getString("KEY_brand", null);
        baseUrl = sharedPref.getString("KEY_url", null);
        savedLoginName = sharedPref.getString("KEY_userName", null);
        savedPassword = sharedPref.getString("KEY_password", null);


        // Defaults to empty strings so the saved values can be put straight into the inputs below
        // even on first launch.
        if (savedLoginName == null) {
            savedLoginName = "";
        }

        if (savedPassword == null) {
            savedPassword = "";
        }

        //toolbar
        toolbar = findViewById(R.id.tool_bar1);
        // The title is the brand name saved in preferences.
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);

        nameLayout = findViewById(R.id.input_layout_name);
        passwordLayout = findViewById(R.id.input_layout_password);

        nameInput = findViewById(R.id.input_name);
        passwordInput = findViewById(R.id.input_password);
        loginButton = findViewById(R.id.btn_login);
        savePasswordBox = findViewById(R.id.save_password);




        //putting saved names
        nameInput.setText(savedLoginName);
        passwordInput.setText(savedPassword);


        //Handel textchange
        nameInput.addTextChangedListener(new FieldWatcher(nameInput));
        passwordInput.addTextChangedListener(new FieldWatcher(passwordInput));

        //progress dialog

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);


        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isOnline();


        /**return type of keyboard--*/
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the Next or the Done key on the name field moves focus to the password
                // field instead of submitting.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    //activate password field
                    passwordInput.requestFocus();
                    return true;
                }
                return false;
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordInput.clearFocus();

                    // Routes the keyboard action through the button's click listener, so it takes
                    // the same attemptLogin path as a tap.
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });



        // Runs at every creation: it warns on low space and makes sure the image folder exists.
        prepareImageFolder(); //check available storage

        // Only the PIN screen is kept in a field because onDestroy must stop it; the contacts
        // screen is constructed for its effect alone.
        ePinScreen = new EPinScreen(this);
        new ContactsScreen(this);
    }


    //call registration page
    public void registration(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void findDistributor(View view) {
        startActivity(new Intent(this, FindDistributorsActivity_Before_Login.class));
    }


    /**
     * One watcher class serves all three inputs and picks the validator by the watched view's id;
     * the et_pin case applies only to the field in the PIN dialog.
     */
    private class FieldWatcher implements TextWatcher {

        private View watchedView;

        private FieldWatcher(View view) {
            watchedView = view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (watchedView.getId()) {
                case R.id.input_name:
                    validateName();
                    break;
                case R.id.input_password:
                    validatePassword();
                    break;
                case R.id.et_pin:
                    validatePin();
                    break;

            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }




    /**
     * Stops at the first invalid field, so only one error is shown and focus lands on that field.
     */
    private void attemptLogin() {
        if (!validateName()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        //set it into string
        userName = nameInput.getText().toString();
        password = passwordInput.getText().toString();
        // ANDROID_ID is captured here, and submitLogin sends it both as a form field and into
        // preferences.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // The login request is not sent from here; it waits for the PIN dialog's confirmation.
        showPinDialog();

    }

    /*name validation*/
    private boolean validateName() {
        // Trimming makes a value of only spaces count as empty, but the untrimmed text is what
        // attemptLogin stores.
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameLayout.setError(getString(R.string.err_msg_name));
            focusView(nameInput);
            return false;
        } else {
            // Disabling the error removes both the message and the space reserved for it under the
            // field.
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /*password validation*/
    private boolean validatePassword() {
        if (passwordInput.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(getString(R.string.err_msg_password));
            focusView(passwordInput);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }
        return true;
    }

    /*pin validation*/

    private boolean validatePin() {
        // pinInput and pinLayout are assigned only in showPinDialog, and this validator is reached
        // only from that dialog's listeners.
        if (pinInput.getText().toString().trim().isEmpty()) {
            pinLayout.setError("Enter you pin");
            focusView(pinInput);
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
        }
        return true;
    }


    /*focus the invalid field and show the keyboard*/
    private void focusView(View view) {
        // requestFocus returns true only when the view actually took focus; only then is the
        // keyboard forced visible.
        if (view.requestFocus()) {//set view focus and return boolean value
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void submitLogin() {

        // The five values are serialized with HashMap.toString, giving text of the form
        // {KEY_LATI=..., KEY_USERNAME=...}; entry order is whatever the map's iteration gives, not
        // insertion order.
        Map<String, String> params = new HashMap<>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_PASSWORD", password);
        params.put("KEY_USERPIN", userPin);
        params.put("KEY_LATI", latitude);
        params.put("KEY_LOGI", longitude);


        String dataString = params.toString();

        // The serialized map is encrypted and encoded by CryptoHelper; a thrown exception is shown
        // as a toast with its text.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(dataString));

        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();

        }


        progressDialog.show();

        // Posted to baseUrl + "/login"; the body comes from the getParams override at the end of
        // this request.
        StringRequest loginRequest = new StringRequest(Request.Method.POST, baseUrl + "/login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // Both credential inputs are cleared on any server reply, including a reply that
                // reports a failed login.
                nameInput.setText("");
                passwordInput.setText("");

                try {
                    String decryptedString;
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The reply body is itself encrypted and is decrypted with CryptoHelper before
                    // JSON parsing; a decrypt or parse failure ends in the catch block's toast.
                    decryptedString = new String(cryptoHelper.decrypt(response));

                    JSONObject jsonLoginRsp = new JSONObject(decryptedString);


                    // Reply codes: 1 logs in, 0 shows the server's error text, 3 reports a blocked
                    // IP, and 2 or any other value shows "Time Out"; codes 2, 3 and others all
                    // clear the task into FakeActivity.
                    int success = jsonLoginRsp.getInt("success");

                    if (success == 1) {
                        //clear database
                        localDatabase.clearServices();
                        localDatabase.clearModes();
                        localDatabase.clearRates();
                        localDatabase.clearNumbers();
                        localDatabase.clearNotices();

                        // optJSONObject gives null when "login" is absent, and the getString that
                        // follows then throws into the catch block.
                        JSONObject jsonLogin = jsonLoginRsp.optJSONObject("login");
                        String balance = jsonLogin.getString("balance");
                        // This local userName shadows the field, so the name saved below is the
                        // one the server returns, not the typed one.
                        String userName = jsonLogin.getString("username");
                        String fullName = jsonLogin.getString("fullname");
                        String email = jsonLogin.getString("email");
                        String mobile = jsonLogin.getString("mobile");
                        String key = jsonLogin.getString("key");
                        int id = jsonLogin.getInt("id");
                        int type = jsonLogin.getInt("type");
                        int userParent = jsonLogin.getInt("user_parent");
                        int userLock = jsonLogin.getInt("lock");


                        //put data into shared preferences
                        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("KEY_fullName", fullName);
                        editor.putString("KEY_mobile", mobile);
                        editor.putString("KEY_email", email);
                        editor.putString("KEY_balance", balance);
                        editor.putString("KEY_deviceId", deviceId);
                        editor.putInt("KEY_id", id);
                        editor.putInt("KEY_type", type);
                        editor.putInt("KEY_Parent", userParent);
                        editor.putInt("KEY_lock", userLock);
                        // These four dialog flags are set to 1 on every successful login.
                        editor.putInt("dialog_device", 1);
                        editor.putInt("dialog_pass", 1);
                        editor.putInt("dialog_pin", 1);
                        editor.putInt("dialog_notice", 1);


                        editor.putString("KEY_userName", userName);

                        //put password if save password is checked

                        if (savePasswordBox.isChecked()) {
                            editor.putString("KEY_password", password);

                        } else {
                            editor.remove("KEY_password");
                            editor.apply();
                        }

                        // commit writes synchronously, so the preferences are on disk before
                        // SecondActivity starts and reads them.
                        editor.commit();

                        //put services

                        JSONArray jsonServices = jsonLoginRsp.getJSONArray("services");
                        for (int i = 0; i < jsonServices.length(); i++) {
                            JSONObject jsonService = jsonServices.getJSONObject(i);
                            String sTitle = jsonService.getString("title");
                            String sType = jsonService.getString("type");
                            String sEnable = jsonService.getString("enable");
                            String sRequirePin = jsonService.getString("require_pin");
                            String sReqId = jsonService.getString("req_id");
                            String reqIdName = jsonService.getString("req_idname");
                            String sCountryId = jsonService.getString("country_id");
                            String sCatId = jsonService.getString("cat_id");
                            String sAset = jsonService.getString("a_set");
                            String sOptType = jsonService.getString("opt_type");
                            String sNumLen = jsonService.getString("num_len");

                            // A missing key in any service object throws, and the rows before it
                            // are already inserted.
                            localDatabase.insertService(sTitle, sType, sEnable, "0", "0", sRequirePin,
                                    sReqId, reqIdName, sCountryId, sCatId, sAset, sOptType, sNumLen);

                        }


                        //put modes

                        JSONArray jsonModes = jsonLoginRsp.getJSONArray("service_modes");
                        for (int i = 0; i < jsonModes.length(); i++) {
                            JSONObject jsonMode = jsonModes.getJSONObject(i);
                            String modeId = jsonMode.getString("mode_id");
                            String modeName = jsonMode.getString("mode_name");
                            String srvId = jsonMode.getString("srv_id");

                            localDatabase.insertMode(modeId, modeName, srvId);

                        }

                        //put rates

                        JSONArray jsonRates = jsonLoginRsp.getJSONArray("rates");
                        for (int i = 0; i < jsonRates.length(); i++) {
                            JSONObject jsonRate = jsonRates.getJSONObject(i);
                            String serviceId = jsonRate.getString("service_id");
                            String rType = jsonRate.getString("type");
                            String rPrefix = jsonRate.getString("prefix");
                            String rRate = jsonRate.getString("rate");
                            // The key is "commision", spelled as the reply sends it.
                            String rCommission = jsonRate.getString("commision");
                            String rCharge = jsonRate.getString("charge");
                            String rEnable = jsonRate.getString("enable");
                            String rTitle = jsonRate.getString("title");
                            String rCnt = jsonRate.getString("r_cnt");
                            String rOpt = jsonRate.getString("r_opt");
                            String rOname = jsonRate.getString("oname");
                            String typeName = jsonRate.getString("type_name");


                            localDatabase.insertRate(serviceId, rType, rPrefix, rRate, rCommission,
                                    rCharge, rEnable, rTitle, rCnt, rOpt, rOname, typeName);

                        }

                        //put notices

                        JSONArray jsonNotices = jsonLoginRsp.getJSONArray("notice");
                        for (int i = 0; i < jsonNotices.length(); i++) {
                            JSONObject jsonNotice = jsonNotices.getJSONObject(i);
                            localDatabase.insertNotice(jsonNotice.getString("time"), jsonNotice.getString("subject"),
                                    jsonNotice.getString("message"), jsonNotice.getString("id"), jsonNotice.getString("status"));

                        }


                        //call activity
                        Intent intent = new Intent(MainActivity.this, SecondActivity.class);

                        // The session key is passed only in the intent extra and is not written to
                        // preferences.
                        intent.putExtra("KEY_userKey", key);

                        startActivity(intent);
                        // finish removes the login screen so Back from SecondActivity does not
                        // return here.
                        finish();


                    } else if (success == 0) {

                        String error = jsonLoginRsp.getString("error");
                        // Re-applies masking so the password field stays hidden after a rejected
                        // login.
                        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, FakeActivity.class);
                        // NEW_TASK with CLEAR_TASK ends every activity in the task, leaving
                        // FakeActivity as the only one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) { //IP blocked

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }

                } catch (final Exception e) {

                    // Reached on a decrypt failure, malformed JSON, or a missing key in any
                    // section.
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network error or a timeout after the retry ends here, with Volley's error text
                // as the toast.
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, error.toString(), Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The form body carries only the device id and the encrypted blob; the credentials
                // travel inside KEY_DATA.
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };


        // The queue is created once, reused on later attempts, and stopped in onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120000 ms timeout, one retry, backoff multiplier 1: Volley adds timeout × multiplier
        // before retrying, so the second try waits 240000 ms and a stalled login can take up to
        // 360 seconds, sending the POST twice.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                1,
                1f));
        requestQueue.add(loginRequest);

    }


    //Showing the pin dialog

    private void showPinDialog() {
        // The lookup is asynchronous and is not awaited; it has the time the user spends typing
        // the PIN to fill in the coordinates.
        requestLocation(); //get gps info
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_pin, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        pinLoginLabel = dialogView.findViewById(R.id.login_name);
        // Shows the name captured by attemptLogin, which must run before this dialog.
        pinLoginLabel.setText("for " + userName);

        pinInput = dialogView.findViewById(R.id.et_pin);
        // Numeric input type brings up a number keypad for the PIN.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinLayout = dialogView.findViewById(R.id.input_layout_pin);
        pinInput.addTextChangedListener(new FieldWatcher(pinInput));

        //keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);


        pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Posting defers showSoftInput until the focus change has been processed; called
                // synchronously inside the listener, the request can be ignored.
                pinInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });


        pinInput.requestFocus();

        //return type of keyboard--
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts Next or Done like the positive button, but returns false on every path,
                // so the editor's default handling for the action also runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!validatePin()) {
                        return false;
                    }

                    userPin = pinInput.getText().toString();

                    // The dialog is closed before the request starts, so a failed login requires a
                    // new attemptLogin to show it again.
                    pinDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Offline means no request is made and the typed PIN is kept in userPin until
                    // the next attempt.
                    if (isOnline) {
                        submitLogin();
                    } else {
                        Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }


                }
                return false;
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                pinDialog.cancel();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        // The empty listener only makes the button appear; its real handler is attached after show
        // so that an invalid PIN does not close the dialog.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        pinDialog = builder.create();
        pinDialog.show();


        // getButton returns the button only after show has built the dialog, so this must follow
        // pinDialog.show().
        Button button = pinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Returning here leaves the dialog open with the PIN error displayed.
                if (!validatePin()) { //validate pin
                    return;
                }

                userPin = pinInput.getText().toString();

                pinDialog.cancel();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (isOnline) {
                    submitLogin();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Tries the cached last fix first and asks for a fresh one only when none is cached; with no
     * provider on, it opens the system location settings instead, and the coordinates stay as they
     * were.
     */
    private void requestLocation() {

        if (isLocationEnabled()) {
            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // The result is null when the device has no cached fix, which triggers a live
                    // one-shot request.
                    Location location = task.getResult();
                    if (location == null) {
                        requestLocationUpdates();
                    } else {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
            });

        } else {
            Toast.makeText(this, "Turn on location", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }

    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as location on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The missing-permission lint check is suppressed; this method itself does not check the
     * location permission.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // One high-accuracy update with zero intervals asks for a single fix as soon as possible;
        // setNumUpdates(1) ends the subscription after it arrives.
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(0L);
        request.setFastestInterval(0L);
        request.setNumUpdates(1);

        // Fetches the client again and delivers the callback on the calling thread's looper, here
        // the main thread.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());

    }



    /* available external storage in MB*/
    private float getAvailableStorageMb() {
        // Measures free space on the primary external storage, the same root the image folder is
        // created under.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize, availableBlocks;

        // The long getters exist from API 18; older releases fall back to the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }
        // Bytes divided by 1048576 (1024 × 1024) gives MB; for example, 4096-byte blocks × 2560
        // free = 10485760 bytes = 10.0 MB.
        return blockSize * availableBlocks / 1048576f;
    }



    //Warns on low storage and creates the image folder
    private void prepareImageFolder() {
        float availableMb = getAvailableStorageMb();
        // Under 5 MB only a warning is shown; the folder is still created below.
        if (availableMb < 5) {
            Toast.makeText(getApplicationContext(), "Your Phone Memory Low", Toast.LENGTH_SHORT).show();
        }

        // The path is <external storage>/Android/data/<package name>/images; mkdirs also creates
        // missing parent folders, and its result is not checked.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getApplicationContext().getPackageName() + "/images");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops queued login work and the PIN screen when the activity goes away; ePinScreen is
        // always set because onCreate assigns it.
        if (requestQueue != null) requestQueue.stop();
        ePinScreen.stop();
    }
}
