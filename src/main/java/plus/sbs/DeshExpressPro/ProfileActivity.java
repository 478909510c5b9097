/*
 * A two-tab profile screen: it fetches the signed-in user's name, mobile and email from the server
 * into editable fields, then sends edits back once the user confirms with a password. onCreate
 * reads the session (username, level, device id, base URL, lock flag) from the "MyPref"
 * preferences and the user key from the launching intent, builds the tabs and toolbar, and calls
 * loadProfile if the device is online. updateProfile opens a password dialog; a valid confirmation
 * copies the field texts into the string fields and calls submitProfileUpdate. Both requests
 * encrypt a map of values, post it with the user key and device id, then decrypt the reply and
 * branch on its JSON "success" code, sharing one lazily created request queue and one progress
 * dialog.
 */
package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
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

/**
 * Holds session values and the last texts read from the form as fields, because the Volley
 * callbacks and getParams run later and read them from there.
 */
public class ProfileActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String baseUrl, userName, deviceId, brand, userKey, fullName, mobile, email, password, encryptedProfileData, encryptedUpdateData;
    private int userLevel, lockStatus;
    private EditText fullNameInput, mobileInput, emailInput, passInput;
    private Button submitButton;
    private TextInputLayout inputLayoutPass;
    private AlertDialog passDialog;
    private ProgressDialog progressDialog;
    NetworkChecker networkChecker;
    Boolean connected = false;
    private RequestQueue requestQueue;


    /* function to set focus and keyboard */
    private void requestFocusWithKeyboard(final View view) {
        // The soft keyboard is forced visible only when the view actually took focus, so a failed
        // focus request leaves the input mode unchanged.
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }





    /**
     * Posts to baseUrl + "/profile" with only the username and level inside the encrypted payload;
     * on success code 1 the three form fields are overwritten with the server's values.
     */
    private void loadProfile() {

        // HashMap.toString yields text like "{KEY_USERNAME=..., KEY_USERLEVEL=...}" in unspecified
        // key order, and that string is what gets encrypted.
        Map<String, String> data = new HashMap<>();

        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));

        // If encryption throws, a toast is shown but the request is still built and sent with
        // whatever encryptedProfileData already holds.
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedProfileData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        // The dialog was made non-cancelable in onCreate, so only the success, error or exception
        // paths below can close it.
        progressDialog.show();

        Request<String> request = new StringRequest(Request.Method.POST, baseUrl + "/profile", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {

                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The raw body is decrypted before JSON parsing; a body that fails to decrypt
                    // or parse, or that lacks "success", lands in the catch and is shown as a
                    // toast.
                    response = new String(cryptoHelper.decrypt(response));

                    JSONObject obj = new JSONObject(response);
                    int success = obj.getInt("success");

                    // Code 1 fills the form, 0 shows the server's "error" text, 3 reports a
                    // blocked IP and restarts at FakeActivity, and 2 or any other value reports a
                    // time-out and does the same.
                    if (success == 1) {
                        fullName = obj.getString("fullname");
                        mobile = obj.getString("mobile");
                        email = obj.getString("email");

                        fullNameInput.setText(fullName);
                        mobileInput.setText(mobile);
                        emailInput.setText(email);
                    } else if (success == 0) {
                        String errorMsg = obj.getString("error");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        // NEW_TASK plus CLEAR_TASK empties the back stack, so Back cannot return
                        // to this screen.
                        Intent goWelcome = new Intent(ProfileActivity.this, FakeActivity.class);
                        goWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goWelcome);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent goWelcome = new Intent(ProfileActivity.this, FakeActivity.class);
                        goWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goWelcome);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent goWelcome = new Intent(ProfileActivity.this, FakeActivity.class);
                        goWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goWelcome);
                    }

                } catch (Exception e) {

                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }

        }) {

            // Volley calls getParams when it writes the form-encoded POST body, so the value of
            // encryptedProfileData at send time is what goes out.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedProfileData);

                return params;
            }

        };

        // The queue is created on first use and reused by both requests; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // With Volley's DefaultRetryPolicy the first attempt waits 120000 ms, and the one retry
        // waits 120000 + 120000 × 1.0 = 240000 ms, so a silent server can hold the dialog open
        // about six minutes.
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0f);

        request.setRetryPolicy(policy);

        requestQueue.add(request);
    }





    /**
     * Expects fullName, mobile, email and password to have been copied from the inputs by the
     * dialog confirm handlers just before it runs.
     */
    private void submitProfileUpdate() {

        Map<String, String> data = new HashMap<>();

        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userLevel));
        data.put("KEY_USERFULLNAME", fullName);
        data.put("KEY_USERMOBILE", mobile);
        data.put("KEY_USEREMAIL", email);
        // The password goes only inside the encrypted payload; the outer POST parameters carry
        // just the user key, device id and that payload.
        data.put("KEY_PASS", password);


        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedUpdateData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }


        progressDialog.show();

        // Reply handling matches loadProfile except for codes 1 and 0.
        Request<String> request = new StringRequest(Request.Method.POST, baseUrl + "/profileUpdate", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {

                    CryptoHelper cryptoHelper = new CryptoHelper();
                    response = new String(cryptoHelper.decrypt(response));

                    JSONObject obj = new JSONObject(response);
                    int success = obj.getInt("success");

                    // On code 1 the server's "error" text is toasted as a message and the app
                    // returns to SecondActivity with the user key, clearing the task.
                    if (success == 1) {

                        String errorMsg = obj.getString("error");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        Intent goSecond = new Intent(ProfileActivity.this, SecondActivity.class);
                        goSecond.putExtra("KEY_userKey", userKey);
                        goSecond.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goSecond);


                    } else if (success == 0) {

                        // On code 0 the activity stays open, so the user can correct the fields
                        // and submit again.
                        String errorMsg = obj.getString("error");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();


                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent goWelcome = new Intent(ProfileActivity.this, FakeActivity.class);
                        goWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goWelcome);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        Intent goWelcome = new Intent(ProfileActivity.this, FakeActivity.class);
                        goWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goWelcome);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        Intent goWelcome = new Intent(ProfileActivity.this, FakeActivity.class);
                        goWelcome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(goWelcome);
                    }

                } catch (Exception e) {

                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedUpdateData);

                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0f);

        request.setRetryPolicy(policy);

        requestQueue.add(request);
    }





    /**
     * Sets up the tabs, restores the session and kicks off the first profile load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        new SbsDatabaseHelper(this);

        // TabHost.setup must run before tabs are added because the layout holds no TabActivity;
        // the first tab added becomes the one shown initially.
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Update Profile");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Update Profile");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Missing string keys read as null and missing ints as 0, so a lock flag of 0 shows the
        // no-security icon.
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);

        pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        baseUrl = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);
        // The user key comes from the intent rather than preferences and is passed on to every
        // screen started from here.
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageViewSecure = toolbar.findViewById(R.id.image_view_secure);

        if (lockStatus == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home arrow restarts SecondActivity in a cleared task instead of just finishing this
        // one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goSecond = new Intent(ProfileActivity.this, SecondActivity.class);
                goSecond.putExtra("KEY_userKey", userKey);
                goSecond.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(goSecond);
            }
        });

        networkChecker = new NetworkChecker(getApplicationContext());
        // Connectivity is checked once here, and again in updateProfile, rather than before every
        // request.
        connected = networkChecker.isOnline();

        fullNameInput = findViewById(R.id.input_full_name);
        mobileInput = findViewById(R.id.input_mobile);
        emailInput = findViewById(R.id.input_email);

        submitButton = findViewById(R.id.btn_submitUpdtaeProfile);

        // Pressing Done on the email keyboard acts like tapping the submit button.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });


        // Both report objects receive this activity and the user key at creation; their references
        // are not kept here.
        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);


        if (connected) {

            loadProfile();
        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the screen with no request and no saving of the edited fields.
     */
    public void cancelUpdateProfile(View view) {
        finish();
    }





    /**
     * Builds a fresh password dialog on each call, so passInput and inputLayoutPass always refer
     * to the newest dialog's views.
     */
    public void updateProfile(View view) {

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isOnline();

        if (connected) {

            // Inflated with a null parent because the AlertDialog supplies its own container.
            final View promptView = getLayoutInflater().inflate(R.layout.dialog_pass, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfileActivity.this);
            alertDialogBuilder.setView(promptView);
            alertDialogBuilder.setCancelable(false);

            passInput = promptView.findViewById(R.id.et_pass);
            inputLayoutPass = promptView.findViewById(R.id.input_layout_pass);

            // Re-validates on each edit so the error clears as soon as a non-blank password is
            // typed.
            passInput.addTextChangedListener(new FieldWatcher(passInput));

            // The keyboard request is posted to the view's queue so it runs after the focus change
            // has finished and the dialog window can take input.
            passInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    passInput.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            passInput.requestFocus();

            // Done on the keyboard follows the same path as the Yes button; returning false on a
            // failed check leaves the dialog open for correction.
            passInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!validatePassword()) {
                            return false;
                        }
                        fullName = fullNameInput.getText().toString();
                        mobile = mobileInput.getText().toString();
                        email = emailInput.getText().toString();
                        password = passInput.getText().toString();
                        passDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        submitProfileUpdate();
                        return true;
                    }
                    return false;
                }
            });

            // Hides the keyboard after cancelling so it does not stay up over the profile form.
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    passDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });

            // This empty listener only makes the Yes button appear; its real handler is attached
            // after show().
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            passDialog = alertDialogBuilder.create();
            passDialog.show();


            // getButton returns the button only after show(), and replacing its click listener
            // stops AlertDialog's automatic dismiss, so a blank password keeps the dialog open.
            passDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!validatePassword()) {
                        return;
                    }

                    fullName = fullNameInput.getText().toString();
                    mobile = mobileInput.getText().toString();
                    email = emailInput.getText().toString();
                    password = passInput.getText().toString();
                    passDialog.cancel();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitProfileUpdate();
                }
            });

        } else {

            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }





    /**
     * A password of only spaces trims to "" and is rejected: the layout shows an error and focus
     * returns to the field with the keyboard forced up.
     */
    private boolean validatePassword() {

        String pass = passInput.getText().toString().trim();

        if (pass.isEmpty()) {

            inputLayoutPass.setError("Enter you pass");
            requestFocusWithKeyboard(passInput);
            return false;
        } else {
            inputLayoutPass.setErrorEnabled(false);
        }


        return true;
    }





    /**
     * Validates text after each change for the view it was built with; only the password field is
     * handled, other ids do nothing.
     */
    private class FieldWatcher implements TextWatcher {

        private View view;

        private FieldWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {
                case R.id.et_pass:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Stopping the queue halts Volley's dispatch threads so queued requests are not sent after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
