/*
 * Lets the user submit an eCard request for a service chosen on another screen. onCreate reads the
 * server address and brand from "MyPref" and the service id and name from the launching intent,
 * shows the service icon, and wires focus styling plus the submit, Done and back actions. A submit
 * click validates the PIN, then the number, and calls submitEpin only if the connectivity check
 * made at creation passed. submitEpin posts the service id, PIN and number as plain form fields to
 * /ePin. The JSON reply is routed by its success code to a toast or to FakeActivity, and onDestroy
 * stops the Volley queue, which is created on first use.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EPinActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    /**
     * Set once in onCreate and never refreshed, so a submit click relies on connectivity as it was
     * when the screen opened.
     */
    private Boolean isOnline = false;

    private String serviceId;
    private String serviceName;
    /**
     * epin and number are snapshots set by submitEpin and read later by getParams when Volley
     * builds the body.
     */
    private String epin;
    private String number;

    private String brand;
    private String url;

    private EditText pinInput, numberInput;
    private Button submitButton, backButton;
    private ImageView epinImage;
    private TextView nameView;
    private Toolbar toolbar;

    private String imageDir;
    private RequestQueue requestQueue;


    private void focusView(View view) {

        if (view.requestFocus()) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epin);

        // Service icons are looked up as PNG files under the app's folder in external storage, in
        // its images subfolder.
        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/images";

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isOnline();

        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        url = sharedPreferences.getString("KEY_url", null);

        Intent intent = getIntent();
        // serviceId must be a numeric string, because the parseInt below throws on null or on
        // non-digits and would abort onCreate.
        serviceId = intent.getStringExtra("strServiceId");
        serviceName = intent.getStringExtra("strServiceName");

        toolbar = findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        epinImage = findViewById(R.id.epin_image);
        nameView = findViewById(R.id.epin_name);
        pinInput = findViewById(R.id.et_epin);
        numberInput = findViewById(R.id.et_number);
        submitButton = findViewById(R.id.btn_epin_submit);
        backButton = findViewById(R.id.btn_back_epin);

        // Service id 8192 only changes the hint; validation still demands nine or more digits, so
        // a leading "+" is rejected.
        if (Integer.parseInt(serviceId) == 8192) {

            numberInput.setHint("Country code + Number");
        }

        // Both fields swap between the focused and normal backgrounds as focus moves.
        pinInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                view.setBackgroundResource(b ? R.drawable.edit_text_focused : R.drawable.edit_text_normal);
            }
        });

        numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                view.setBackgroundResource(b ? R.drawable.edit_text_focused : R.drawable.edit_text_normal);
            }
        });

        nameView.setText("eCard request for " + serviceName);

        // The icon file name is the service name lowercased with spaces, hyphens and underscores
        // removed, e.g. "Top-Up_Card" becomes "topupcard", giving imageDir + "/topupcard.png".
        String image = serviceName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");

        String filePath = imageDir + "/" + image + ".png";
        File file = new File(filePath);
        int padding;

        if (file.exists()) {

            epinImage.setBackgroundResource(R.drawable.button_background);
            Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
            epinImage.setImageBitmap(myBitmap);
            // Padding is in pixels: 8 around a real image and 20 around the generated letters.
            padding = 8;

        } else {

            epinImage.setBackgroundResource(R.drawable.button_background);

            // No stored icon: draw the first letters of the service name instead
            String compactName = serviceName.replaceAll(" ", "");
            // Only spaces are removed here, and case and hyphens are kept, so "Top-Up Card" gives
            // "Top"; a shorter name gives all of its characters, and an empty name gives an empty
            // string.
            String letter = compactName.substring(0, Math.min(3, compactName.length()));

            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
            builder.textColor(Color.WHITE);
            builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            builder.bold();
            // Colour 0 is fully transparent, so the button background shows behind the white
            // letters.
            TextDrawable textDrawable = builder.endConfig().buildRect(letter, 0);
            epinImage.setImageDrawable(textDrawable);
            padding = 20;
        }

        epinImage.setPadding(padding, padding, padding, padding);
        nameView.setTextColor(ContextCompat.getColor(this, R.color.default_color));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is hidden first, though validatePin or validateNumber re-show it
                // through focusView when a field fails.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if (!validatePin()) {

                    return;
                }

                if (!validateNumber()) {

                    return;
                }

                // With no connection at creation time only a toast appears and nothing is sent.
                if (isOnline) {

                    submitEpin();
                } else {

                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done on the number field hides the keyboard and runs the submit handler above.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitButton.performClick();

                    return true;
                }

                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the keyboard before closing so it does not stay up on the previous screen.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
            }
        });
    }

    private void submitEpin() {

        epin = pinInput.getText().toString();
        number = numberInput.getText().toString();

        // The dialog is non-cancelable, so no second request can start while this one runs; each
        // path below dismisses it.
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url + "/ePin", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                Intent intent;

                try {

                    // The reply is parsed as plain JSON, and codes 1 and 0 take their text from
                    // the "error" key.
                    JSONObject json = new JSONObject(response);
                    int success = json.getInt("success");

                    // Every status except 0 ends on FakeActivity
                    if (success == 1) {

                        String error = json.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                        intent = new Intent(EPinActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 0) {

                        // Code 0 keeps the form open with the server's text, so the user can
                        // correct the PIN or number.
                        String error = json.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    } else if (success == 2) {

                        // Code 2 and any unknown code show the time-out text, and code 3 shows the
                        // IP-block text; each clears the task and opens FakeActivity.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(EPinActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else if (success == 3) {

                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(EPinActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    } else {

                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(EPinActivity.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                } catch (Exception e) {

                    // Reached when the body is not JSON or lacks "success" or "error"; the
                    // exception text is shown.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();

                // Reached on network failure or when the retry below also times out.
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override

            protected Map<String, String> getParams() {

                // The three values are sent as plain form fields, read when Volley encodes the
                // body after submitEpin returns.
                Map<String, String> params = new HashMap<>();
                params.put("KEY_SID", serviceId);
                params.put("KEY_EPIN", epin);
                params.put("KEY_NUMBER", number);
                return params;
            }

        };

        // The queue is created once and reused; the retry policy gives 120 s for the first try
        // and, with multiplier 1, 240 s for the single retry.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1f));
        requestQueue.add(stringRequest);
    }


    private boolean validateNumber() {

        // Nine or more digits with nothing else: "123456789" passes, while "12345678", "+8801..."
        // and an empty field fail.
        String PHONE_PATTERN = "^[0-9]{9,}$";

        Pattern pattern = Pattern.compile(PHONE_PATTERN);
        Matcher matcher = pattern.matcher(numberInput.getText().toString());

        if (!matcher.matches()) {

            numberInput.setError("Enter Valid Number");
            focusView(numberInput);
            return false;

        } else {

            numberInput.setError(null);
        }

        return true;
    }


    private boolean validatePin() {

        // matches() needs the whole text to be digits, so an empty field, spaces or letters fail,
        // while "0042" passes.
        String PIN_PATTERN = "\\d+";

        Pattern pattern = Pattern.compile(PIN_PATTERN);
        Matcher matcher = pattern.matcher(pinInput.getText().toString());

        if (!matcher.matches()) {

            pinInput.setError("Enter Valid eCard");
            focusView(pinInput);
            return false;

        } else {

            pinInput.setError(null);
        }

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops the queue's dispatchers so queued requests are not processed after the screen is
        // destroyed.
        if (requestQueue != null) requestQueue.stop();
    }

}
