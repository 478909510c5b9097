/*
 * Lets a signed-in user file a complaint. onCreate builds a two-tab screen, reads the user,
 * device, server address and branding from the "MyPref" preferences, and sets up live validation
 * on the subject and message fields. submitComplain validates both fields, rechecks connectivity,
 * copies the text into fields and calls sendComplain. sendComplain encrypts the form and posts it
 * to the server's /complainNew endpoint through a Volley queue that is created on first use. The
 * reply is decrypted, parsed as JSON and routed by its success code, and onDestroy stops the
 * queue.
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

public class ComplainNewActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextInputLayout subjectLayout, complainLayout;
    private EditText subjectInput, complainInput;
    private Button submitButton;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Overwritten in onCreate and again on every submit, so the value used for sending is always
     * fresh.
     */
    private Boolean isOnline = false;

    /**
     * Taken from the launching intent, not from preferences, and passed on to every activity this
     * screen opens.
     */
    private String userKey;
    private String userName;
    private int userType;
    private String deviceId;
    private String brand;
    private String url;
    private int lockStatus;
    /**
     * subject and complain are snapshots taken by submitComplain just before sendComplain runs;
     * sendComplain reads these fields, not the inputs.
     */
    private String subject;
    private String complain;
    /**
     * Written by sendComplain and read later by getParams when Volley builds the body, so it must
     * be set before the request is queued.
     */
    private String encryptedData;
    private RequestQueue requestQueue;

    /**
     * If the view accepts focus, the keyboard is forced visible so the user can correct the field
     * straight away.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The public View parameter lets this be bound as an onClick handler; it closes the screen
     * without sending anything.
     */
    public void cancelComplain(View view) {

        finish();
    }

    private void sendComplain() {

        // HashMap's toString gives "{KEY=value, ...}" text in no guaranteed key order; that
        // string, not JSON, is what gets encrypted.
        Map<String, String> data = new HashMap<>();
        data.put("KEY_USERNAME", userName);
        data.put("KEY_USERLEVEL", String.valueOf(userType));
        data.put("SUBJECT", subject);
        data.put("MESSAGE", complain);

        // The form fields travel encrypted as KEY_DATA
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(data.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The dialog is non-cancelable, which blocks a second submit while the request runs; every
        // listener path below dismisses it.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/complainNew", new Response.Listener<String>() {

            @Override

            public void onResponse(String response) {

                progressDialog.dismiss();
                Intent intent;

                try {

                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The body is decrypted before parsing; a failure in decryption, in JSON
                    // parsing or from a missing key drops into the catch below.
                    String result = new String(cryptoHelper.decrypt(response));

                    JSONObject json = new JSONObject(result);

                    int success = json.getInt("success");

                    // Code 1 means accepted: the server's message is shown, the complaint list
                    // opens with the user key, and this screen finishes so Back does not return to
                    // the filled form.
                    if (success == 1) {

                        String message = json.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        intent = new Intent(ComplainNewActivity.this, ComplainActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        startActivity(intent);
                        finish();

                    } else if (success == 0) {

                        // Code 0 shows the server's message and keeps the form open, so the user
                        // can edit and resend.
                        String message = json.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {

                        // Code 2 and any unknown code show the time-out text, and code 3 shows the
                        // IP-block text; all three clear the task and open FakeActivity.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(ComplainNewActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {

                    progressDialog.dismiss();
                    // The exception text itself is shown to the user.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

        }, new Response.ErrorListener() {

            @Override

            public void onErrorResponse(VolleyError volleyError) {

                // Reached on network failure or after the retry below also times out.
                progressDialog.dismiss();

                Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override

            protected Map<String, String> getParams() {

                // Volley calls this when it encodes the POST body, after sendComplain has
                // returned, so it reads the fields as they are at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }

        };

        // The queue is created on the first send and reused for later sends; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // The timeout is 120 s with one retry, and the multiplier 1 adds the current timeout to
        // itself, so the second attempt waits 120000 + 120000 = 240000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1f));
        requestQueue.add(stringRequest);
    }

    /**
     * The subject is checked first, and an empty subject returns before the message is checked, so
     * at most one error shows per tap; when offline the method returns with no message.
     */
    public void submitComplain(View view) {

        if (!validateSubject()) {

            return;
        }

        if (!validateComplain()) {

            return;
        }

        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isOnline();

        if (isOnline) {

            subject = subjectInput.getText().toString();
            complain = complainInput.getText().toString();
            sendComplain();
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain_new);

        TabHost tabs = findViewById(R.id.tabHost);
        // A TabHost looked up by id must be set up before any tab is added.
        tabs.setup();

        TabHost.TabSpec tab = tabs.newTabSpec("New Complain");
        tab.setContent(R.id.tab1);
        tab.setIndicator("New Complain");
        tabs.addTab(tab);

        tab = tabs.newTabSpec("Reports");
        tab.setContent(R.id.tab2);
        tab.setIndicator("Reports");
        tabs.addTab(tab);


        // All values fall back to null or 0 when the key is absent.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockStatus = sharedPreferences.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageLock = toolbar.findViewById(R.id.image_view_secure);

        int drawableSecure = R.drawable.secure;

        // Only a lock value of exactly 1 shows the secure icon; any other value, including the
        // default 0, shows the unsecured one.
        if (lockStatus != 1) {

            drawableSecure = R.drawable.no_security;
        }

        imageLock.setImageResource(drawableSecure);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // Home goes to SecondActivity in a cleared task, carrying the user key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                Intent intent = new Intent(ComplainNewActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isOnline();
        // Constructed with this activity and the user key; the reference is not kept.
        new HistoryReportGrid(this, userKey);


        subjectLayout = findViewById(R.id.input_layout_subject);
        complainLayout = findViewById(R.id.input_layout_complain);
        subjectInput = findViewById(R.id.input_subject);
        complainInput = findViewById(R.id.input_complain);
        submitButton = findViewById(R.id.btn_sendCoplain);

        // Attaching watchers makes each field revalidate after every edit.
        subjectInput.addTextChangedListener(new InputTextWatcher(subjectInput));
        complainInput.addTextChangedListener(new InputTextWatcher(complainInput));


        // The keyboard's Done action on the message field runs the same click handling as tapping
        // the button; other actions are left to the default handling.
        complainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    submitButton.performClick();
                    return true;
                }

                return false;
            }
        });
    }

    private boolean validateSubject() {

        // Trimming makes whitespace-only input such as "   " count as empty.
        if (subjectInput.getText().toString().trim().isEmpty()) {

            subjectLayout.setError("Enter Subject");
            focusView(subjectInput);
            return false;

        } else {

            // Disabling the error clears the message and the space it reserved under the field.
            subjectLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateComplain() {

        if (complainInput.getText().toString().trim().isEmpty()) {

            complainLayout.setError("Write your Complain");
            focusView(complainInput);
            return false;

        } else {

            complainLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * One watcher class serves both fields and picks the validator by view id, so clearing a field
     * shows its error at once and typing removes it; any other id does nothing.
     */
    private class InputTextWatcher implements TextWatcher {

        private View view;

        private InputTextWatcher(View view) {

            this.view = view;
        }

        public void afterTextChanged(Editable editable) {

            switch (view.getId()) {

                case R.id.input_subject:
                    validateSubject();
                    break;

                case R.id.input_complain:
                    validateComplain();
                    break;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so pending requests are not processed after
        // the activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
