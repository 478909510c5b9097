/*
 * Lets a signed-in user redeem a card PIN for balance. The PIN field is checked as the user types
 * and again on submit. A non-empty PIN is packed with the user id and name, encrypted through
 * CryptoHelper, and posted to balance_add under the stored base URL. Session values come from the
 * "MyPref" preferences and the "KEY_userKey" intent extra in onCreate, which must run before any
 * submit. The "success" code in the decrypted JSON reply decides whether to return to
 * SecondActivity, stay and show the message, or restart at FakeActivity in a fresh task. A second
 * tab hosts views built by HistoryReportGrid and ReportLoader.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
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

public class AddBalanceActivity extends AppCompatActivity
{
    /**
     * sendBalanceAdd writes encryptedData and the request's getParams reads it later, so this
     * field is the only link between the encryption step and the posted body.
     */
    private String userKey, userName, cardPin ="", deviceId, brand, baseUrl, encryptedData;

    private TextInputLayout cardPinLayout;
    private EditText cardPinInput;
    private int userId, securityLevel;
    private Button addBalanceButton;
    private Toolbar toolbar;
    /**
     * Set once in onCreate from NetworkChecker; the submit and find-distributor handlers read this
     * stored value rather than checking again.
     */
    private Boolean hasInternet = false;
    private NetworkChecker networkChecker;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;


    /**
     * Forces the soft keyboard visible only when the view actually accepts focus; the window's
     * input mode stays set afterwards.
     */
    private void showKeyboardFor(View v) {
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void sendBalanceAdd() {

        // The PIN is read again here, so the posted value is whatever the field holds at submit
        // time, which validation has already shown is non-empty.
        cardPin = cardPinInput.getText().toString();

        Map<String, String> postCommand = new HashMap<>();
        postCommand.put("KEY_USERID",String.valueOf(userId));
        postCommand.put("KEY_USERNAME",userName);
        postCommand.put("KEY_CARDPIN", cardPin);


        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // Map.toString gives text like {KEY_USERID=5, KEY_USERNAME=..., KEY_CARDPIN=...}, with
            // entry order left to HashMap; that whole string is what gets encrypted.
            String data = postCommand.toString();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(data));
        }
        catch (Exception e)
        {
            // Any encryption failure ends the submit before the progress dialog is shown or a
            // request is built.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            return;
        }

        // Shown only after encryption succeeds; each listener path below dismisses it.
        progressDialog.show();

        Request<String> addBalanceRequest = new StringRequest(Request.Method.POST,baseUrl+"/balance_add",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();

                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String data = new String(cryptoHelper.decrypt(response));

                            JSONObject jsonObject = new JSONObject(data);

                            // A reply that fails to decrypt or lacks an integer "success" field
                            // throws, and the catch only reports the exception.
                            int status = jsonObject.getInt("success");
                            if(status == 1) {
                                // The server's text comes in the "error" field for success as well
                                // as for failure.
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                Intent in = new Intent(AddBalanceActivity.this, SecondActivity.class);
                                in.putExtra("KEY_userKey", userKey);

                                startActivity(in);
                                // finish removes this screen, so Back from SecondActivity does not
                                // return to the used PIN form.
                                finish();
                            }
                            else if(status == 0){
                                String message = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            }
                            else if(status == 2) {
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_LONG).show();
                                Intent in = new Intent(AddBalanceActivity.this, FakeActivity.class);
                                // NEW_TASK with CLEAR_TASK drops every activity in the task, so
                                // FakeActivity becomes its only entry.
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(in);
                            }
                            else if(status == 3) {
                                Toast.makeText(getApplicationContext()," Ops! Your IP was blocked! ",Toast.LENGTH_LONG).show();
                                Intent in = new Intent(AddBalanceActivity.this, FakeActivity.class);
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(in);
                            }
                            else {
                                Toast.makeText(getApplicationContext()," Time Out. ",Toast.LENGTH_LONG).show();
                                Intent in = new Intent(AddBalanceActivity.this, FakeActivity.class);
                                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(in);
                            }
                        }
                        catch(Exception e)
                        {
                            progressDialog.dismiss();

                            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when it builds the POST body, so it reads userKey, deviceId
                // and encryptedData as they are at that moment; only the encrypted blob carries
                // the PIN.
                Map<String, String> submitParams = new HashMap<>();
                submitParams.put("KEY_USERKEY", userKey);
                submitParams.put("KEY_DEVICE", deviceId);
                submitParams.put("KEY_DATA", encryptedData);

                return submitParams;
            }
        };

        // Add the request to the RequestQueue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // The first attempt waits up to 120000 ms. With one retry and a multiplier of 1.0, the
        // retry waits 120 + 120 × 1.0 = 240 s, so a silent server can keep the dialog up for about
        // six minutes.
        addBalanceRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,//Time_Out
                1,
                1.0F));

        requestQueue.add(addBalanceRequest);

    }

    /**
     * Gate for the network call: nothing is encrypted or sent unless validateCardPin passes.
     */
    private void submitIfValid()
    {
        if (!validateCardPin()) {
            return;
        }
        sendBalanceAdd();
    }

    private boolean validateCardPin() {

        // Only emptiness is checked, so any length of one character or more passes.
        if (cardPinInput.getText().toString().length() < 1) {
            cardPinLayout.setError("Enter Card PIN");
            showKeyboardFor(cardPinInput);
            return false;
        } else {
            // Turning error display off removes the message as soon as the field is non-empty.
            cardPinLayout.setErrorEnabled(false);
        }
        return true;
    }


    /**
     * Opens FindDistributorsActivity_Afer_Login with the same session key, guarded by the
     * hasInternet value taken in onCreate.
     */
    public void onClickBtnFindDistributor(View v) {
        if (hasInternet) {
            Intent intent = new Intent(this, FindDistributorsActivity_Afer_Login.class);
            intent.putExtra("KEY_userKey", userKey);

            startActivity(intent);
        }
        else
        {
            Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_balance);

        // The dialog cannot be cancelled by the user, so it stays up until a response or error
        // listener dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        TabHost tabHost = findViewById(R.id.tabHost);
        TabHost.TabSpec tabSpec;

        tabHost.setup();

        tabSpec = tabHost.newTabSpec("Add Balance");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Add Balance");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Session values stored under MyPref; a missing key falls back to 0 or null.
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        baseUrl = pref.getString("KEY_url", null);
        securityLevel = pref.getInt("KEY_lock", 0);
        // userKey comes from the starting intent, and each screen launched from here gets it back
        // as "KEY_userKey".
        userKey = getIntent().getStringExtra("KEY_userKey");


        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView secureImageView = toolbar.findViewById(R.id.image_view_secure);
        // Lock level 1 shows the secure icon; 0 or any other value shows no_security.
        if(securityLevel == 1){
            secureImageView.setImageResource(R.drawable.secure);
        }
        else {
            secureImageView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);


        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(AddBalanceActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task makes SecondActivity the new root, discarding this screen and
                // everything beneath it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isOnline();

        // Both objects are built for their constructors' work with this activity; no reference to
        // either is kept.
        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);

        cardPinLayout = findViewById(R.id.input_layout_balance_amount);
        cardPinInput  = findViewById(R.id.input_card_pin);
        // The numeric input type limits the soft keyboard to digits.
        cardPinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        addBalanceButton = findViewById(R.id.btn_balance_add);


        EditText[] edits = {cardPinInput};

        for(EditText editText : edits) {
            // Each watcher runs validation again after every edit, so the error reappears the
            // moment the field is emptied.
            editText.addTextChangedListener(new CardPinWatcher(editText));
        }
        cardPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action goes through performClick, so it gets the same
                // internet check and validation as a tap.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Call button click event
                    addBalanceButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Register Button Click event
        addBalanceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (hasInternet) {
                    submitIfValid();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The queue is created lazily in sendBalanceAdd, so it is still null if nothing was
        // submitted.
        if (requestQueue != null) requestQueue.stop();
    }


    private class CardPinWatcher implements TextWatcher {

        /**
         * Kept so afterTextChanged can tell which field changed; only input_card_pin triggers
         * validation.
         */
        private View view;

        private CardPinWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable)
        {
            int id = view.getId();
            if (id == R.id.input_card_pin) {
                validateCardPin();
            }
        }
    }

}
