package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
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
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Registration form. Country and dial code come from FakeActivity's static fields and coordinates
 * from the fused location provider. The server reply decides whether the user stays here or is
 * sent to FakeActivity with the task cleared.
 */
public class RegisterActivity extends AppCompatActivity {

    private Toolbar toolbar;
    /**
     * Coordinates start as empty strings and are sent that way if no fix has arrived by the time
     * the request is built.
     */
    private String baseUrl, brand,fullName="",email="",mobile="",country="",dialCode="",latitude="",longitude="";
    private FusedLocationProviderClient locationClient;
    /**
     * Receives the single update asked for in requestLocationUpdates; the fix overwrites any
     * coordinates stored before.
     */
    private LocationCallback locationCallback=new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location=result.getLastLocation();
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
    };
    private NetworkChecker networkChecker;
    private Boolean hasConnection=false;
    private EditText etEmail,etPhone,etFullName;
    private TextView tvCountry,tvDialCode;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    private Button submitButton;
    private ImageView ivCountry;

    /**
     * Forces the soft keyboard open only when the view actually took focus, so a field that cannot
     * be focused leaves the keyboard as it is.
     */
    private void focusField(View v){
        if (v.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The last known location is null when the device holds no cached fix, and only then is a
     * fresh single update requested. With location off nothing is fetched and the user is sent to
     * system settings. This runs only from onCreate, so coordinates stay empty unless the activity
     * is created again.
     */
    private void fetchLastLocation() {
        if (isLocationEnabled()) {
            locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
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
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Either the GPS or the network provider is enough; with both off no fix can be obtained.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Interval 0 with one update asks for one high-accuracy fix as soon as possible and then
     * stops. The callback runs on the looper of the calling thread, here the one delivering the
     * task completion.
     */
    private void requestLocationUpdates() {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(0L);
        request.setFastestInterval(0L);
        request.setNumUpdates(1);
        // Replaces the client created in onCreate.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
    }

    /**
     * Reads the fields at tap time. Validation has already run in the click handler, so this sends
     * whatever passed it.
     */
    private void submitRegistration(){
        email=etEmail.getText().toString();
        mobile=etPhone.getText().toString();
        fullName=etFullName.getText().toString();
        final String url =  baseUrl+"/register";

        progressDialog.show();

        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jObj = new JSONObject(response);
                            int success = jObj.getInt("success");
                            Intent intent;

                            // Code 1 still shows the server's "error" text as its message before
                            // leaving. Only 0 keeps the user on the form to correct input; 2, 3
                            // and any other value send the user to FakeActivity.
                            if (success == 1) {
                                String err = jObj.getString("error");
                                Toast.makeText(getApplicationContext(),
                                        err, Toast.LENGTH_SHORT).show();

                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot
                                // return to this form.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                RegisterActivity.this.startActivity(intent);

                            } else if (success == 0){
                                String err = jObj.getString("error");
                                Toast.makeText(getApplicationContext(),
                                        err,Toast.LENGTH_SHORT).show();
                            }else if (success==2){
                                Toast.makeText(getApplicationContext(),
                                        " " + "Time Out." + " ",Toast.LENGTH_SHORT).show();

                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                RegisterActivity.this.startActivity(intent);
                            }
                            else if (success==3){
                                Toast.makeText(getApplicationContext(),
                                        " " + "Ops! Your IP was blocked!" + " ",Toast.LENGTH_SHORT).show();

                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                RegisterActivity.this.startActivity(intent);
                            }
                            else {
                                Toast.makeText(getApplicationContext(),
                                        " " + "Time Out." + " ",Toast.LENGTH_SHORT).show();

                                intent = new Intent(RegisterActivity.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                RegisterActivity.this.startActivity(intent);
                            }

                        } catch (Exception e) {
                            // A body that isn't JSON or lacks "success" or "error" ends here; the
                            // second dismiss has no effect on a dialog already closed.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            // Volley calls this when the request is sent, so the values are those stored at that
            // moment, including coordinates that arrived after the tap.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // Dial code and number are joined without a separator, e.g. dial code 44 and
                // 123456789 send 44123456789.
                params.put("KEY_MOBILE",dialCode + mobile);
                params.put("KEY_FULLNAME", fullName);
                params.put("KEY_EMAIL", email);
                params.put("KEY_LATI",latitude);
                params.put("KEY_LOGI",longitude);
                return params;
            }

        };

        // One queue is created lazily and reused for later taps.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(RegisterActivity.this);
        int socketTimeout = 120000;
        // 120000 ms per attempt with one retry; backoff 1 doubles the timeout to 240000 ms for the
        // retry, and the retry sends the same form again.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    private boolean isEmailValid() {
        // Letters, digits and + _ . - before the @ and at least one character of anything after it
        // pass, so "a@b" is accepted.
        Pattern emailPattern = Pattern.compile("^[A-Za-z0-9+_.-]+@(.+)$");
        Matcher emailMatcher = emailPattern.matcher(etEmail.getText().toString());
        if (emailMatcher.matches()) {
            etEmail.setError(null);

        } else {
            etEmail.setError("Enter Valid Email");
            focusField(etEmail);
            return false;
        }
        return true;
    }
    private boolean isMobileValid() {
        // Digits only, at least nine; a leading + or spaces fail. The dial code is added
        // separately at submit.
        Pattern mobilePattern = Pattern.compile("^[0-9]{9,}$");
        Matcher mobileMatcher = mobilePattern.matcher(etPhone.getText().toString());
        if (mobileMatcher.matches()) {
            etPhone.setError(null);

        } else {
            etPhone.setError("Enter Valid Mobile Number");
            focusField(etPhone);
            return false;
        }
        return true;
    }
    private boolean isFullNameValid() {
        // Whitespace-only names count as empty.
        String name = etFullName.getText().toString().trim();
        if (name.isEmpty()) {
            etFullName.setError("Enter Full Name");
            focusField(etFullName);
            return false;
        } else {
            etFullName.setError(null);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker=new NetworkChecker(getApplicationContext());
        hasConnection=networkChecker.isOnline();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        fetchLastLocation();   // looked up while the form is filled in, so that the registration carries it

        SharedPreferences sharedPreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE);
        brand = sharedPreferences.getString("KEY_brand", null);
        baseUrl = sharedPreferences.getString("KEY_url", null);

        toolbar=findViewById(R.id.tool_bar1);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ivCountry=findViewById(R.id.iv_country);
        tvCountry=findViewById(R.id.tv_country);
        tvDialCode=findViewById(R.id.tv_dail_code);
        etPhone=findViewById(R.id.et_phone);

        etFullName = findViewById(R.id.et_full_name);
        etEmail = findViewById(R.id.et_email);

        submitButton=findViewById(R.id.btn_submit);


        // Read once here, so these must be set in FakeActivity before this screen opens.
        country = FakeActivity.country;
        dialCode = FakeActivity.dialCode;

        // The flag image is chosen by the lowercased country value.
        Picasso.get()
                .load("https://cdn.example/img/flags/" + country.toLowerCase() + ".png")
                .into(ivCountry);
        tvCountry.setText(country);
        tvDialCode.setText(dialCode);


        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.setBackgroundResource(R.drawable.edit_text_focused);
                }else{
                    view.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.setBackgroundResource(R.drawable.edit_text_focused);
                }else{
                    view.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });
        etFullName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    view.setBackgroundResource(R.drawable.edit_text_focused);
                }else{
                    view.setBackgroundResource(R.drawable.edit_text_normal);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Checks run in form order and stop at the first failure, so only that field gets
                // an error and focus.
                if(!isEmailValid()){
                    return;
                }
                if(!isMobileValid()){
                    return;
                }
                if(!isFullNameValid()){
                    return;
                }
                // hasConnection was read once in onCreate; a change in connectivity afterwards is
                // not seen here.
                if(hasConnection == true){
                    submitRegistration();
                }else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        etFullName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the last field submits through the same validation path as the button.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued requests are processed once the
        // activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
