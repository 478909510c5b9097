/*
 * Runs a screen for buying a balance card for a mobile number, with a second "Reports" tab.
 * onCreate reads the session from the "MyPref" preferences and the launching intent, loads stored
 * numbers as autocomplete suggestions and wires the inputs. A buy tap validates number and amount,
 * shows a PIN dialog, and on confirm submitBalanceCard encrypts the order, posts it with Volley
 * and branches on the decrypted "success" code. On success the number store is updated and
 * SecondActivity is opened; codes 2, 3 and any unlisted code send the user to FakeActivity with a
 * cleared task.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields are shared across callbacks: onBuyClick fills mobileNumber and amount, the confirm
 * button fills pin, and submitBalanceCard and its response listener read them later.
 */
public class BalanceCardActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and read both there, for suggestions, and after a successful purchase, to
     * rewrite the stored numbers.
     */
    private SbsDatabaseHelper recentNumberStore;
    private NetworkChecker connectionChecker;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private Button buyButton;
    private TextInputLayout numberLayout;
    private TextInputLayout amountLayout;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private EditText pinEdit;

    /**
     * Sampled once in onCreate and not refreshed, so the buy and confirm buttons both test that
     * same value.
     */
    private Boolean connected = false;
    /**
     * Only savedNumberCount is initialised here; userId and secureLock take the int default 0
     * until onCreate reads them from preferences.
     */
    private int userId,secureLock,savedNumberCount = 0;
    private String mobileNumber;
    private String brand = "";
    private String amount = "";
    private String pin = "";
    /**
     * Written by submitBalanceCard before the request is queued, and read by getParams when Volley
     * builds the body.
     */
    private String encryptedData = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private String serverUrl = "";
    /**
     * numberSuggestionList is filled in onCreate; savedNumberList is filled after each successful
     * purchase.
     */
    private List<String> numberSuggestionList = new ArrayList<>();
    private List<String> savedNumberList = new ArrayList<>();
    private String[] numberSuggestions;
    private String[] savedNumbers;

    /**
     * Forces the soft keyboard visible only when the view actually accepted focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Must run after mobileNumber, amount and pin are set. If encryption throws, a toast shows the
     * exception and no request is sent.
     */
    private void submitBalanceCard() {

        Map<String, String> kparams = new HashMap<>();
        kparams.put("KEY_USERID", String.valueOf(userId));
        kparams.put("KEY_USERNAME", userName);
        kparams.put("KEY_NUMBER", mobileNumber);
        kparams.put("KEY_AMOUNT", amount);
        kparams.put("KEY_USERPIN", pin);



        try {
            // The plain text is the map's toString form, for example {KEY_NUMBER=...,
            // KEY_AMOUNT=...}, whose key order is the HashMap's iteration order.
            String plainData = kparams.toString();
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] encrypted = cryptoHelper.encrypt(plainData);
            String data = CryptoHelper.encode(encrypted);
            encryptedData = data;

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // Shown only after encryption succeeds; it is not cancelable, so each response and error
        // path below dismisses it.
        progressDialog.show();
        Request<String> postRequest = new StringRequest(Request.Method.POST,
                serverUrl + "/balanceCard_add", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // The response body is expected to be ciphertext; a plain or malformed body
                    // throws and lands in the catch below.
                    String data = new String(cryptoHelper.decrypt(response));
                    JSONObject jObj = new JSONObject(data);
                    int success = jObj.getInt("success");

                    // Even on success the server's message is read from the "error" key.
                    if (success == 1) {
                        String msg = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        // Removes any stored copy of the number just used, matched against the
                        // list loaded in onCreate, before it is inserted again below.
                        if (numberSuggestions != null) {
                            for(String savedNumber:numberSuggestions){
                                if(savedNumber.equals(mobileNumber)){
                                    recentNumberStore.deleteNumber(savedNumber);
                                }


                            }
                        }
                        // Re-reads the store after the deletion above to count what is left.
                        Cursor cursor = recentNumberStore.queryNumbers();

                        // populate suggestion

                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                String columnData = cursor.getString(0);
                                savedNumberList.add(columnData);

                            }

                            // savedNumberCount stays 0 when the cursor is empty, so the trim below
                            // is skipped.
                            savedNumbers = savedNumberList.toArray(new String[savedNumberList.size()]);
                            savedNumberCount = savedNumbers.length;

                        }
                        cursor.close();
                        // With 50 or more numbers read, the first one the query returned is
                        // deleted before the new one is added.
                        if (savedNumberCount > 49) {
                            recentNumberStore.deleteNumber(savedNumbers[0]);
                        }
                        // Runs on every successful purchase, whether or not the trim ran.
                        recentNumberStore.insertNumber(mobileNumber);
                        // start new activity
                        Intent intentSuccess = new Intent(BalanceCardActivity.this, SecondActivity.class);
                        intentSuccess.putExtra("KEY_userKey", userKey);

                        // finish removes this screen so back does not return to the completed
                        // form.
                        startActivity(intentSuccess);
                        finish();
                    } else if (success == 0) {
                        String msg = jObj.getString("error");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intlogin = new Intent(BalanceCardActivity.this, FakeActivity.class);
                        intlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intlogin);
                    } else if (success == 3) {
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        Intent intlogin = new Intent(BalanceCardActivity.this, FakeActivity.class);
                        intlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intlogin);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        Intent intlogin = new Intent(BalanceCardActivity.this, FakeActivity.class);
                        intlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intlogin);
                    }


                } catch (Exception e) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener(){

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and HTTP failures come here after the retry policy below is used
                // up.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the user key, device id and encrypted payload travel in clear form; the
                // order details are inside KEY_DATA.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);


                return params;
            }


        };

        // The queue is created lazily on the first purchase and reused after that; onDestroy stops
        // it if it exists.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // A 120000 ms timeout with one retry and multiplier 1.0: the retry's timeout becomes
        // 120000 + 120000 × 1.0 = 240000 ms.
        DefaultRetryPolicy policy1 = new DefaultRetryPolicy(120000, 1, 1.0F);
        postRequest.setRetryPolicy(policy1);

        // Adding the request to the queue
        requestQueue.add(postRequest);
    }
    /**
     * Shows the number and amount for a final check and collects the PIN; a dialog from a failed
     * attempt is not kept, each tap builds a new one.
     */
    private void showConfirmDialog(){
        final Dialog dialog = new Dialog(BalanceCardActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_balance_card_confirm);
        // Not cancelable, so it closes only through Cancel or a valid Confirm.
        dialog.setCancelable(false);

        dialog.show();
        TextView textNumber = (TextView) dialog.findViewById(R.id.text_number);
        TextView textAmount = (TextView) dialog.findViewById(R.id.text_amount);
        // pinEdit is stored in a field so isPinValid can read the dialog's input.
        pinEdit = (EditText) dialog.findViewById(R.id.et_pin_code);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);

        pinEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    view.setBackgroundResource(R.drawable.edit_text_focused);

                }else {
                    view.setBackgroundResource(R.drawable.edit_text_normal);
                }

            }
        });

        textNumber.setText(mobileNumber);
        textAmount.setText(amount);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before validating; an empty PIN brings it back through
                // focusView.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (!isPinValid()) {
                    return;
                }
                // When offline the dialog stays open with its PIN so the user can try again.
                if(connected){
                    dialog.dismiss();
                    // The PIN is read after the dialog is dismissed; views keep their text after
                    // dismissal.
                    pin = pinEdit.getText().toString();
                    submitBalanceCard();
                } else{

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });
    }
    /**
     * Reads both inputs into fields before validating, so the dialog and request use exactly what
     * was typed at this tap.
     */
    private void onBuyClick() {
        // get and store string from keyboard
        mobileNumber = numberInput.getText().toString();
        amount = amountInput.getText().toString();

        // Number is checked first, so only its error shows and gets focus when both inputs are
        // bad.
        if (!isNumberValid()) {
            return;
        }
        if (!isAmountValid()) {
            return;
        }

        showConfirmDialog();
    }
    /**
     * Any non-empty PIN passes; the error sits on the EditText itself because there is no
     * surrounding layout.
     */
    private boolean isPinValid() {
        if (pinEdit.getText().toString().length() < 1) {
            pinEdit.setError("Enter PIN/Code");
            focusView(pinEdit);
            return false;
        } else {
            pinEdit.setError(null);
        }
        return true;
    }
    /**
     * Only emptiness is checked; the numeric input type limits which characters are typed.
     */
    private boolean isAmountValid() {
        if (amountInput.getText().toString().length() < 1) {
            amountLayout.setError(getString(R.string.err_msg_amount));
            focusView(amountInput);
            return false;
        } else {
            amountLayout.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * A length check alone: "12345678" (8 chars) fails and any 9-or-more-character entry passes.
     */
    private boolean isNumberValid() {

        if (numberInput.getText().toString().length() < 9) {
            numberLayout.setError(getString(R.string.err_msg_number));
            focusView(numberInput);
            return false;
        } else {
            numberLayout.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * Builds the tabs, loads the session, wires the inputs and loads suggestions before the buy
     * button is enabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_card);


        recentNumberStore = new SbsDatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        TabHost tabHost =(TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Balance Cards");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Balance Cards");
        tabHost.addTab(tabSpec);
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("Reports");
        tabSpec1.setContent(R.id.tab2);
        tabSpec1.setIndicator("Reports");
        tabHost.addTab(tabSpec1);
        // The values from this key set feed the request: userId, userName, deviceId and serverUrl;
        // the KEY_type result is not kept.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        userId = sharedPreferences.getInt("KEY_id", 0);
        userName = sharedPreferences.getString("KEY_userName", null);
        sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        serverUrl = sharedPreferences.getString("KEY_url", null);
        secureLock = sharedPreferences.getInt("KEY_lock",0);
        // userKey comes from the launching intent and is passed on to every SecondActivity start
        // and to the report objects.
        final Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        // use the toolbar as the action bar
        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // secureLock equal to 1 shows the secure icon; any other value, including the default 0,
        // shows the other one.
        imageView.setImageResource(secureLock ==1 ? R.drawable.secure : R.drawable.no_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow opens SecondActivity in a cleared task instead of just finishing this
        // screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentBack = new Intent(BalanceCardActivity.this, SecondActivity.class);
                intentBack.putExtra("KEY_userKey", userKey);

                intentBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentBack);

            }
        });

        connectionChecker = new NetworkChecker(getApplicationContext());
        connected = connectionChecker.isOnline();
        // Both objects are constructed with this activity and the user key, and their references
        // are not stored.
        new HistoryReportGrid(this,userKey);
        new ReportLoader(this,userKey);

        numberLayout = (TextInputLayout) findViewById(R.id.input_layout_balance_number);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_balance_amount);
        numberInput = (AutoCompleteTextView) findViewById(R.id.input_balance_number);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput = (EditText) findViewById(R.id.input_balance_amount);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        buyButton = (Button) findViewById(R.id.btn_balance_buy);
        numberInput.addTextChangedListener(new InputWatcher(numberInput));
        amountInput.addTextChangedListener(new InputWatcher(amountInput));
        // Pressing Done on the amount keyboard acts as a tap on Buy, including the connectivity
        // check.
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    buyButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // get saved numbers from the database for the suggestions
        Cursor cursor = recentNumberStore.queryNumbers();

        // populate suggestion

        if (cursor.getCount() > 0) {
            // Column 0 of each row is taken as the number string.
            while (cursor.moveToNext()) {
                String columnData = cursor.getString(0);
                numberSuggestionList.add(columnData);

            }
            // storing all numbers in a string[]
            if (numberSuggestionList != null) {
                numberSuggestions = numberSuggestionList.toArray(new String[numberSuggestionList.size()]);
                ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, numberSuggestions);
                // With a threshold of 5, typing "01712" shows matching saved numbers and four
                // characters show none.
                numberInput.setThreshold(5); // Start suggesting from the fifth character
                numberInput.setAdapter(autoCompleteAdapter);
            }
        }
        cursor.close();


        // Buy proceeds only when the connectivity value read above was true.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(connected){
                    onBuyClick();
                } else{

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }
    /**
     * Stopping the queue keeps queued requests from being processed after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
    /**
     * One watcher class serves both inputs; the view passed in decides which validator runs after
     * each edit.
     */
    private class InputWatcher implements TextWatcher {

        private View view;

        private InputWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Every edit in either field updates the number hint with the padded label followed by
            // the number's current length, for example ending in 11 for an 11-digit entry.
            numberLayout.setHint("Mobile Number                                  " + numberInput.getText().toString().length());

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Validating on each keystroke shows or clears the error as the user types, before Buy
            // is pressed.
            switch (view.getId()) {


                case R.id.input_balance_number:

                    isNumberValid();
                    break;
                case R.id.input_balance_amount:

                    isAmountValid();
                    break;


            }
        }
    }
}
