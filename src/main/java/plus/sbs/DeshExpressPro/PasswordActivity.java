/*
 * Lets a signed-in user change their password, with a reports tab shown beside the form. onCreate
 * reads the session from the "MyPref" preferences and the user key from the launching intent. It
 * also wires each password field to a live validator through FieldWatcher and sets up the toolbar.
 * changePassword runs the validators in order, checks connectivity, copies the field values into
 * fields and calls submitPasswordChange. That method encrypts the values with CryptoHelper, posts
 * them through a lazily created Volley queue and branches on the decrypted reply's "success" code;
 * onDestroy stops the queue.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private EditText oldPassInput;
    private EditText newPassInput;
    private EditText confirmPassInput;
    private EditText pinInput;

    private Button changeButton;

    private TextInputLayout oldPassLayout;
    private TextInputLayout newPassLayout;
    private TextInputLayout confirmPassLayout;
    private TextInputLayout pinLayout;

    private ProgressDialog progressDialog;

    /**
     * Overwritten in onCreate and again on each changePassword call, so the send decision uses a
     * check made at tap time.
     */
    private Boolean connected = false;

    private String userName;
    private int userType;
    private String userKey;
    private String deviceId;
    private String brand;

    /**
     * 1 selects the secure toolbar icon; any other value, including the default 0, selects the
     * other one.
     */
    private int lockState;

    private String url;

    /**
     * Set by changePassword just before submitPasswordChange runs, and read there to build the
     * payload.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    /**
     * Written by submitPasswordChange and read later in the request's getParams, when Volley
     * builds the body.
     */
    private String encryptedData;

    private NetworkChecker networkChecker;
    /**
     * Created on the first submit and stopped in onDestroy; it stays null if nothing is ever sent.
     */
    private RequestQueue requestQueue;

    /**
     * requestFocus returns true only if the view took focus, and only then is the keyboard forced
     * visible so the user can correct the field at once.
     */
    private void focusView(View view)
    {
        if (view.requestFocus())
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The five values form an inner payload that is encrypted as one string. The user key and
     * device id travel beside it as separate form fields.
     */
    private void submitPasswordChange()
    {
        Map<String, String> parameters = new HashMap<>();

        parameters.put("KEY_USERNAME", userName);
        parameters.put("KEY_USERLEVEL", String.valueOf(userType));
        parameters.put("KEY_PASS", oldPassword);
        parameters.put("KEY_NEWPASS", newPassword);
        parameters.put("KEY_CONPASS", confirmPassword);

        // The string is the map's toString form, like "{KEY_NEWPASS=..., KEY_PASS=..., ...}", with
        // entries in HashMap order rather than the order they were put in.
        String passData = parameters.toString();

        try
        {
            CryptoHelper cryptoHelper = new CryptoHelper();

            byte[] encrypted = cryptoHelper.encrypt(passData);

            // encode turns the encrypted bytes into the String that is sent as KEY_DATA.
            encryptedData = CryptoHelper.encode(encrypted);
        }

        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is not cancelable, so it blocks the screen until onResponse or
        // onErrorResponse dismisses it.
        progressDialog.show();

        // The address is the stored base url with "/passChange" appended.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url+"/passChange",

                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();

                        try
                        {
                            CryptoHelper cryptoHelper = new CryptoHelper();

                            byte[] decrypted = cryptoHelper.decrypt(response);

                            String decValue = new String(decrypted);

                            // The decrypted text must be a JSON object with an integer "success";
                            // non-JSON text or a missing key throws JSONException, which is
                            // handled in the catch below.
                            JSONObject responseObject = new JSONObject(decValue);

                            int success = responseObject.getInt("success");

                            String errorMsg;

                            // Code 1 shows the server's message and starts FakeActivity in a new
                            // task that clears every open screen, then wipes the stored
                            // preferences.
                            if(success == 1)
                            {
                                // The server's message sits under "error" for both code 1 and code
                                // 0.
                                errorMsg = responseObject.getString("error");

                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                                SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                // Log out: wipe stored session but keep the server url
                                editor.clear().commit();
                                editor.putString("KEY_url", url).commit();
                            }

                            else if(success == 0)
                            {
                                // Code 0 only shows the message and leaves the user on the filled
                                // form to try again.
                                errorMsg = responseObject.getString("error");

                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }

                            else if(success == 2)
                            {
                                // Code 2 reads as a timeout: the task is cleared and FakeActivity
                                // started, but the stored preferences are left in place.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else if(success == 3)
                            {
                                // Code 3 takes the same path as code 2, with its own message.
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else
                            {
                                // Any code other than 0 to 3 is handled exactly like code 2.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PasswordActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }

                        catch (Exception e)
                        {
                            // Decryption, JSON parsing or a missing key all end here, showing the
                            // exception text and leaving the user on the form.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Network failures, and timeouts after the retry, end here; the user stays
                        // on the form.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

        )
        {
            // Volley calls this while building the request body, so it picks up the encryptedData
            // set by this submission.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // The queue is built once and reused by later submits.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120 000 ms initial timeout with one retry. Volley grows the timeout by the multiplier,
        // so the retry waits 240 000 ms, giving about six minutes in all.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Both texts are trimmed before comparing, so "abc123 " matches "abc123". Emptiness is tested
     * first, so an empty field gets "Enter confirm password" rather than the mismatch error.
     */
    private boolean validateConfirmPassword()
    {
        String confirmPass = confirmPassInput.getText().toString().trim();
        String newPass = newPassInput.getText().toString().trim();

        if (confirmPass.isEmpty())
        {
            confirmPassLayout.setError("Enter confirm password");

            focusView(confirmPassInput);
            return false;
        }

        else if(! confirmPass.equals(newPass))
        {
            confirmPassLayout.setError("Not match confirm password.");

            focusView(confirmPassInput);
            return false;
        }

        else
        {
            // setErrorEnabled(false) clears the message and removes the space the layout keeps for
            // it.
            confirmPassLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateNewPassword()
    {
        String newPass = newPassInput.getText().toString().trim();
        // The trimmed text must be 6 to 20 characters: a letter or digit first, then 5 to 19
        // letters, digits or !@#$%^&*()_+. For example "pass12" matches, "_pass12" fails on its
        // first character and "pass1" is one character short.
        Pattern passPattern = Pattern.compile("^[A-Za-z\\d][A-Za-z\\d!@#$%^&*()_+]{5,19}$");
        Matcher passMatch = passPattern.matcher(newPass);

        // Emptiness is tested before the pattern, so an empty field shows the string-resource
        // message instead of "Invalid Password.".
        if (newPass.isEmpty())
        {
            newPassLayout.setError(getString(R.string.err_msg_password));

            focusView(newPassInput);
            return false;
        }

        else if (! passMatch.matches())
        {
            newPassLayout.setError("Invalid Password.");

            focusView(newPassInput);
            return false;
        }

        else
        {
            newPassLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateOldPassword()
    {
        String oldPass = oldPassInput.getText().toString().trim();

        if (oldPass.isEmpty())
        {
            oldPassLayout.setError("Enter password");

            focusView(oldPassInput);
            return false;
        }

        else
        {
            oldPassLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Called only from FieldWatcher's et_pin case.
     */
    private boolean validatePin()
    {
        String pin = pinInput.getText().toString().trim();

        if (pin.isEmpty())
        {
            pinLayout.setError("Enter PIN");

            focusView(pinInput);
            return false;
        }

        else
        {
            pinLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Public with a single View parameter, the signature Android needs for a layout
     * android:onClick handler.
     */
    public void cancelUpdatePass(View view)
    {
        finish();
    }

    /**
     * Same handler signature as cancelUpdatePass. Validators run in order and stop at the first
     * failure, so each tap flags and focuses at most one field.
     */
    public void changePassword(View view)
    {
        if(! validateOldPassword())
        {
            return;
        }

        if(! validateNewPassword())
        {
            return;
        }

        if(! validateConfirmPassword())
        {
            return;
        }

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isOnline();

        if(connected)
        {
            // The old password is sent exactly as typed, while the new and confirm values are
            // trimmed, as the validators compared them.
            oldPassword = oldPassInput.getText().toString();
            newPassword = newPassInput.getText().toString().trim();
            confirmPassword = confirmPassInput.getText().toString().trim();

            submitPasswordChange();
        }

        else
        {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        new SbsDatabaseHelper(this);

        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec passwordTab = tabHost.newTabSpec("New Request");
        passwordTab.setContent(R.id.tab1);
        passwordTab.setIndicator("Change password");
        tabHost.addTab(passwordTab);

        TabHost.TabSpec reportsTab = tabHost.newTabSpec("Reports");
        reportsTab.setContent(R.id.tab2);
        reportsTab.setIndicator("Reports");
        tabHost.addTab(reportsTab);

        // Missing keys fall back to null for strings and 0 for ints.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        Intent intent = getIntent();
        // The user key comes only from the launching intent, not from preferences. It is handed on
        // to the home screen and to both report helpers.
        userKey = intent.getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        imageView.setImageResource((lockState == 1) ? R.drawable.secure : R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home arrow starts SecondActivity in a fresh task that clears this one, passing the
        // user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PasswordActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        connected = networkChecker.isOnline();

        oldPassLayout = findViewById(R.id.input_layout_old_pass);
        newPassLayout = findViewById(R.id.input_layout_new_pass);
        confirmPassLayout = findViewById(R.id.input_layout_con_pass);

        oldPassInput = findViewById(R.id.input_old_pass);
        newPassInput = findViewById(R.id.input_new_pass);
        confirmPassInput = findViewById(R.id.input_con_pass);

        changeButton = findViewById(R.id.btn_changePass);

        // Pressing Done in the confirm field acts like tapping the change button, so the same
        // validation and submit path runs.
        confirmPassInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    changeButton.performClick();

                    return true;
                }

                return false;
            }
        });

        // Each watcher re-validates only its own field, so editing the new password does not
        // re-check the confirm field until that field is edited.
        oldPassInput.addTextChangedListener(new PasswordActivity.FieldWatcher(oldPassInput));
        newPassInput.addTextChangedListener(new PasswordActivity.FieldWatcher(newPassInput));
        confirmPassInput.addTextChangedListener(new PasswordActivity.FieldWatcher(confirmPassInput));

        // Both report helpers receive this activity and the user key; their instances are not
        // kept.
        new HistoryReportGrid(PasswordActivity.this, userKey);

        new ReportLoader(PasswordActivity.this, userKey);
    }

    // Re-validates the watched field whenever its text changes
    private class FieldWatcher implements TextWatcher
    {
        /**
         * The watched field; its id picks which validator runs.
         */
        private View view;

        private FieldWatcher(View view)
        {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // A failing validator calls focusView, so a bad keystroke keeps focus on the field and
            // the keyboard shown.
            switch (view.getId())
            {
                case R.id.input_old_pass:

                    validateOldPassword();

                    break;

                case R.id.input_new_pass:

                    validateNewPassword();

                    break;

                case R.id.input_con_pass:

                    validateConfirmPassword();

                    break;

                case R.id.et_pin:

                    validatePin();

                    break;
            }
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so requests still waiting are not sent after
        // the screen closes.
        if (requestQueue != null) requestQueue.stop();
    }
}
