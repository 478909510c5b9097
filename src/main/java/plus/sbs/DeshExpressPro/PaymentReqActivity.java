/*
 * Submits a payment request for an account handed in by the launching intent, with a reports tab
 * beside the form. onCreate loads session values from "MyPref" and reads the account id, name,
 * number and bank from intent extras. It then shows the account details and wires the submit
 * button and the Done key. A tap validates amount, then details, and uses the connectivity result
 * taken in onCreate. submitPaymentRequest encrypts the fields with CryptoHelper, posts them
 * through a lazily created Volley queue and branches on the decrypted reply's "success" code;
 * onDestroy stops the queue.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class PaymentReqActivity extends AppCompatActivity
{
    private Toolbar toolbar;

    private NetworkChecker internetChecker;
    /**
     * Set once in onCreate; the submit button uses this stored result rather than checking again.
     */
    private Boolean connected = false;

    private ProgressDialog progressDialog;

    private String userName;
    private String userKey;
    private String deviceId;
    private String brand;

    private int lockState;

    private String url;

    /**
     * accId is sent to the server as KEY_ACCID, while accName, accNumber and bankName only fill
     * the labels in onCreate.
     */
    private String accId;
    private String accName;
    private String accNumber;
    private String bankName;
    /**
     * Copied from the inputs at submit time, untrimmed.
     */
    private String amount;
    private String details;

    private TextView accNameView;
    private TextView accNumberView;
    private TextView bankNameView;

    private EditText amountInput;
    private EditText detailsInput;

    private Button submitButton;

    /**
     * Written in submitPaymentRequest and read in getParams when Volley builds the body.
     */
    private String encryptedData;

    private RequestQueue requestQueue;

    /**
     * Forces the keyboard visible only when the view actually took focus.
     */
    private void focusView(View view)
    {
        if (view.requestFocus())
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The inputs are read again here without trimming, so " 500 " is sent as " 500 " although
     * validateAmount checked "500".
     */
    private void submitPaymentRequest()
    {
        amount = amountInput.getText().toString();
        details = detailsInput.getText().toString();

        Map<String, String> parameters = new HashMap<>();

        parameters.put("KEY_USERNAME", userName);
        parameters.put("KEY_ACCID", accId);
        parameters.put("KEY_AMOUNT", amount);
        parameters.put("KEY_DETAILS", details);

        // The map's toString form, like "{KEY_ACCID=..., KEY_AMOUNT=..., ...}", with entries in
        // HashMap order; this whole string is what gets encrypted.
        String passData = parameters.toString();

        try
        {
            CryptoHelper cryptoHelper = new CryptoHelper();

            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(passData));
        }

        catch (Exception e)
        {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            // Returning before the dialog is shown means no request is posted without a payload.
            return;
        }

        // The dialog is not cancelable, so it blocks the screen until a listener dismisses it.
        progressDialog.show();

        // The address is the stored base url with "/add_bankpment" appended.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url+"/add_bankpment",

                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        progressDialog.dismiss();

                        try
                        {
                            CryptoHelper cryptoHelper = new CryptoHelper();

                            String decValue = new String(cryptoHelper.decrypt(response));

                            JSONObject responseObject = new JSONObject(decValue);

                            // The decrypted text must be a JSON object with an integer "success",
                            // or the catch below runs.
                            int serverResponse = responseObject.getInt("success");

                            // Code 1 shows the server's message, read from "error", and restarts
                            // SecondActivity in a cleared task with the user key; preferences are
                            // left untouched.
                            if(serverResponse == 1)
                            {
                                String errorMsg = responseObject.getString("error");

                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(PaymentReqActivity.this, SecondActivity.class);
                                intent.putExtra("KEY_userKey", userKey);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else if(serverResponse == 0)
                            {
                                // Code 0 shows the message and keeps the form filled so the user
                                // can change it and resend.
                                String errorMsg = responseObject.getString("error");

                                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }

                            else if(serverResponse == 2)
                            {
                                // Codes 2 and 3 and any unknown code clear the task and start
                                // FakeActivity, each with a toast; code 2 and unknown codes both
                                // read as a timeout.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else if(serverResponse == 3)
                            {
                                Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            else
                            {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(PaymentReqActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }

                        catch (Exception e)
                        {
                            // Decryption, JSON or missing-key failures end here, and the user
                            // stays on the form.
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
                        // Network failures, and timeouts after the retry, end here.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }

        )
        {
            // The user key and device id go as plain form fields beside the encrypted KEY_DATA.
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

        // The queue is built on the first submit and reused afterwards.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120 000 ms initial timeout and one retry, which Volley gives 240 000 ms with a
        // multiplier of 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Only emptiness after trimming is checked, so any text such as "abc" passes. setError on the
     * EditText shows its inline error, and setError(null) removes it.
     */
    private boolean validateAmount()
    {
        String amount = amountInput.getText().toString().trim();

        if (amount.isEmpty())
        {
            amountInput.setError("Enter Amount");

            focusView(amountInput);
            return false;
        }

        else
        {
            amountInput.setError(null);
        }

        return true;
    }

    /**
     * Same rule as validateAmount: only emptiness after trimming is checked.
     */
    private boolean validateDetails()
    {
        String details = detailsInput.getText().toString().trim();

        if (details.isEmpty())
        {
            detailsInput.setError("Enter Details");

            focusView(detailsInput);
            return false;
        }

        else
        {
            detailsInput.setError(null);
        }

        return true;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_req);

        new SbsDatabaseHelper(this);

        // Not cancelable, so the user cannot dismiss it while a request is in flight.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec paymentRequestTabSpec = tabHost.newTabSpec("Payment Request");
        paymentRequestTabSpec.setContent(R.id.tab1);
        paymentRequestTabSpec.setIndicator("Payment Request");
        tabHost.addTab(paymentRequestTabSpec);

        TabHost.TabSpec reportsTabSpec = tabHost.newTabSpec("Reports");
        reportsTabSpec.setContent(R.id.tab2);
        reportsTabSpec.setIndicator("Reports");
        tabHost.addTab(reportsTabSpec);

        // Missing keys fall back to null for strings and 0 for lockState.
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        userName = sharedPreferences.getString("KEY_userName", null);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);

        // The user key and account values come only from the intent extras.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        accId = intent.getStringExtra("KEY_accId");
        accName = intent.getStringExtra("KEY_accName");
        accNumber = intent.getStringExtra("KEY_accNumber");
        bankName = intent.getStringExtra("KEY_bankName");

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);

        setSupportActionBar(toolbar);
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        imageView.setImageResource((lockState == 1) ? R.drawable.secure : R.drawable.no_security);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home arrow restarts SecondActivity in a cleared task, passing the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PaymentReqActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        internetChecker = new NetworkChecker(getApplicationContext());
        connected = internetChecker.isOnline();

        // Both report helpers receive this activity and the user key; their instances are not
        // kept.
        new HistoryReportGrid(PaymentReqActivity.this, userKey);

        new ReportLoader(PaymentReqActivity.this, userKey);

        accNameView = (TextView) findViewById(R.id.tv_acc_name);
        accNumberView = (TextView) findViewById(R.id.tv_acc_number);
        bankNameView = (TextView) findViewById(R.id.tv_bank_name);

        amountInput = (EditText) findViewById(R.id.et_amount);
        detailsInput = (EditText) findViewById(R.id.et_details);

        submitButton = (Button) findViewById(R.id.btn_submit);

        accNameView.setText(accName);
        accNumberView.setText(accNumber);
        bankNameView.setText(bankName);

        // The keyboard is hidden first; if a validator then fails, its focusView call switches the
        // mode back to visible.
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if(! validateAmount())
                {
                    return;
                }

                if(! validateDetails())
                {
                    return;
                }

                if(connected)
                {
                    submitPaymentRequest();
                }

                else
                {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Pressing Done in the details field hides the keyboard and runs the same path as tapping
        // submit.
        detailsInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    submitButton.performClick();

                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so waiting requests are not sent after the
        // screen closes.
        if (requestQueue != null) requestQueue.stop();
    }
}
