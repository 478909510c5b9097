/*
 * Runs a bill-payment form: it reads the session from shared preferences and the service from the
 * launching intent, then finds out which extra fields the provider needs. The provider comes
 * either from intent extras or, when both extras contain "no", from a /billProviders request. When
 * the pay button is pressed, validateAndConfirm sets the amount bounds from the local database,
 * checks the inputs and copies them into fields. showConfirmDialog, and optionally showPinDialog,
 * then calls sendBillPayRequest, which posts the encrypted fields to /billPayReq. Both network
 * methods store their payload in the shared encryptedData field, which getParams reads only when
 * Volley builds the request body.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One screen for one service. The String fields start as "" so the confirm dialog and the request
 * map have a value even for fields the flow never fills, such as pin and nid when they are not
 * required.
 */
public class NewRequestBillPayActivity0 extends AppCompatActivity {
    private String brand = "";
    private String userKey = "";
    private String deviceId = "";
    private String userName = "";
    private String serviceName = "";
    private String baseUrl = "";
    private String providerId = "";
    private String providerName = "";
    private String nid = "";
    private String senderName = "";
    private String pin = "";
    private String accountName = "";
    private String accountNumber = "";
    private String areaName = "";
    private String amount = "";
    private String note = "";
    private String mobile = "";
    private String serviceRequestFields = "";
    private String providerRequestFields = "";
    private String encryptedData = "";

    /**
     * The flags (pinRequired, nidRequired, senderNameRequired, accountNameRequired,
     * areaNameRequired) come from the database or the provider JSON. The dialogs test the first
     * three for == 1; the name and area checks test > 0. A minAmount or maxAmount of 0 means that
     * bound is not set, and the validators then only need a usable amount.
     */
    private int userLevel, userId, serviceId, pinRequired, nidRequired, senderNameRequired, lockStatus, accountNameRequired, areaNameRequired, minAmount, maxAmount;

    private Boolean isOnline = false;

    private Toolbar toolbar;
    private String[] providerNames; private String[] providerCodes;
    private SbsDatabaseHelper serviceDatabase;
    private NetworkChecker connectionChecker;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;

    private EditText accountNumberInput,accountNameInput, areaNameInput, amountInput, noteInput, customerInput;
    private TextInputLayout accountNumberLayout, accountNameLayout, areaNameLayout, amountLayout;

    private Button payButton;

    /**
     * The soft-input mode is changed only when the view actually takes focus, so a view that
     * refuses focus leaves the keyboard state as it was.
     */
    private void requestFocusAndShowKeyboard(View view){
        if(view.requestFocus()){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Rejects null, empty or whitespace-only text, and the literal four-character text "null".
     */
    private boolean isValidText(String str) {

        return str != null && !str.trim().isEmpty() && str.trim().length() > 0 && !str.equals("null") ;
    }

    private class ViewTextWatcher implements TextWatcher {

        private View view;
        private ViewTextWatcher(View view){
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            view.getId();

        }
    }

    /**
     * Upper-bound check, run after validateMinAmount. When maxAmount > 0, an empty field counts as
     * 0 and passes here. For example, with maxAmount 5000, "6000" sets "Maximum Amount 5000",
     * moves focus to the field and returns false.
     */
    private boolean validateMaxAmount(){
        int enteredAmount = 0;
        // A non-empty field is parsed as written, not trimmed; the trim is used only for the
        // emptiness test.
        if(maxAmount > 0){
            if(isValidText(amountInput.getText().toString().trim())){
                enteredAmount = Integer.parseInt(amountInput.getText().toString());
            }
            if(enteredAmount <= maxAmount){
                amountLayout.setErrorEnabled(false);
            }else{
                amountLayout.setError("Maximum Amount "+maxAmount);
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }
        }else{
            // With no upper bound set, any non-blank text passes this check.
            if(isValidText(amountInput.getText().toString().trim())){
                return true;
            }else{
                amountLayout.setError("Enter valid Amount");
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Lower-bound check. For example, with minAmount 10, an empty field becomes 0 and "9" stays 9,
     * and both fail with "Minimum Amount 10". "10" passes, clears the error and falls through to
     * return true.
     */
    private boolean validateMinAmount(){
        int enteredAmount = 0;
        // A positive minAmount is the only case where the entered number is compared against a
        // configured bound.
        if(minAmount > 0){
            if(isValidText(amountInput.getText().toString().trim())){
                enteredAmount = Integer.parseInt(amountInput.getText().toString());
            }
            if(enteredAmount >= minAmount){
                amountLayout.setErrorEnabled(false);
            }else{
                amountLayout.setError("Minimum Amount "+minAmount);
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }
        }else{
            // With no lower bound set, the text must be non-blank and parse to a value above 0, so
            // "0" is rejected.
            if(isValidText(amountInput.getText().toString().trim()) && Integer.parseInt(amountInput.getText().toString()) > 0){
                return true;
            }else{
                amountLayout.setError("Enter valid Amount1");
                requestFocusAndShowKeyboard(amountInput);
                return false;
            }
        }

        return true;
    }

    /**
     * Called last in the flow, from the confirm or PIN dialog, once validateAndConfirm has filled
     * the fields. Any field that was not collected is sent as it stands, for example "N/A" for the
     * account name or "" for the PIN.
     */
    private void sendBillPayRequest(){

        // The map's toString form, not JSON, is what gets encrypted. The keys here are therefore
        // only labels inside that text and are not separate POST parameters.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("KEY_USERNAME", userName);
        parameters.put("KEY_USERLEVEL", String.valueOf(userLevel));
        parameters.put("KEY_SERVICE", String.valueOf(serviceId));
        parameters.put("KEY_PROVIDER", providerId);
        parameters.put("KEY_AC_TITLE", accountName);
        parameters.put("KEY_AC_AREA", areaName);
        parameters.put("KEY_RECEIVER", accountNumber);
        parameters.put("KEY_AMOUNT", amount);
        parameters.put("KEY_NOTE", note);
        parameters.put("KEY_MOBILE", mobile);
        parameters.put("KEY_PIN", pin);
        parameters.put("KEY_NID", nid);
        parameters.put("KEY_SENDER", senderName);
        // If encryption throws, a toast shows the exception, but the request below is still built
        // and sent with whatever encryptedData already holds.
        try {
            CryptoHelper c = new CryptoHelper();
            encryptedData = CryptoHelper.encode(c.encrypt(parameters.toString()));
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }

        // The progress dialog cannot be cancelled, so each response and error path below must
        // dismiss it.
        progressDialog.show();

        // The reply body is decrypted before it is parsed as JSON. Its "success" code selects the
        // branch: 1 means done, 0 means rejected with a message, and 2, 3 or any other value means
        // the session is ended.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl+"/billPayReq", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {

                    CryptoHelper c = new CryptoHelper();

                    JSONObject obj = new JSONObject(new String(c.decrypt(response)));
                    int success = obj.getInt("success");
                    Intent intent;

                    // On success the server's "error" text is shown as the message. SecondActivity
                    // then starts with the user key in a new, cleared task, which removes this
                    // screen from the back stack.
                    if(success == 1){
                        String error = obj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, SecondActivity.class);
                        intent.putExtra("KEY_userKey", userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 0){
                        // A rejection only shows the server's message. The form stays open with
                        // its inputs, so the user can edit them and try again.
                        String error = obj.getString("error");
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    }else if(success == 2){
                        // Codes 2, 3 and any unknown code all clear the task and open FakeActivity
                        // without the user key. They differ only in the toast text.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 3){
                        // Code 3 shows a blocked-IP message before it leaves the screen.
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_LONG).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }catch (Exception e){
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            // Only these three values are sent as form parameters; the request data travels inside
            // KEY_DATA. This runs when Volley prepares the request, so encryptedData is read at
            // send time, not at the moment the request is queued.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };

        // The first attempt waits 120000 ms, Volley allows one retry, and the backoff multiplier
        // 1f keeps the retry at the same timeout. A slow server can therefore hold the progress
        // dialog for about four minutes.
        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        stringRequest.setRetryPolicy(policy);

        // The queue is created on first use and shared by both requests, and onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Runs from onCreate only when the intent gave no real provider. It sends the user id, name,
     * level and service id the same way sendBillPayRequest does, and fills providerId,
     * providerName and providerRequestFields from the reply.
     */
    private void loadProviders(){

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("KEY_USERID", String.valueOf(userId));
        parameters.put("KEY_USERNAME", userName);
        parameters.put("KEY_USERLEVEL", String.valueOf(userLevel));
        parameters.put("KEY_SERVICE", String.valueOf(serviceId));
        try {
            CryptoHelper c = new CryptoHelper();
            encryptedData = CryptoHelper.encode(c.encrypt(parameters.toString()));
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        progressDialog.show();

        // The reply codes here work the same way as in the payment request, except that code 0
        // only shows a time-out toast and keeps the screen open.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, baseUrl + "/billProviders", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();

                try {

                    CryptoHelper c = new CryptoHelper();

                    JSONObject obj = new JSONObject(new String(c.decrypt(response)));
                    int success = obj.getInt("success");
                    Intent intent;

                    if(success == 1){

                        // The entries are read in order, and each one overwrites the three
                        // provider fields. After the loop they hold the last entry, so three
                        // entries leave the third provider selected. An empty array leaves the
                        // values from the intent in place.
                        JSONArray arr = obj.getJSONArray("billPay");

                        providerNames = new String[arr.length()];
                        providerCodes = new String[arr.length()];

                        JSONObject ob;

                        // The providerNames and providerCodes arrays are sized to the entry count
                        // but are not written inside this loop.
                        for (int i = 0; i < arr.length(); i++) {
                            ob = arr.getJSONObject(i);

                            providerId = ob.getString("comCode");
                            providerName = ob.getString("operator");
                            providerRequestFields = ob.getString("req_fields");

                        }

                        // The label is set even when the array was empty, and in that case it
                        // shows the name taken from the intent.
                        TextView tv = (TextView) findViewById(R.id.tv_provider);
                        tv.setText("Provider Name: "+providerName);

                        // req_fields is itself a JSON string. Its "ac_name" and "area_name"
                        // integers decide which optional inputs appear, and validateAndConfirm
                        // later checks those inputs only when the matching flag is above 0.
                        if(isValidText(providerRequestFields)){

                            try {
                                JSONObject o = new JSONObject(providerRequestFields);

                                if(o.has("ac_name")){
                                    accountNameRequired = (int) o.getInt("ac_name");
                                }
                                if(o.has("area_name")){
                                    areaNameRequired = (int) o.getInt("area_name");
                                }

                            } catch (Throwable t) {
                                System.out.println("Throwable =================>>> "+t);
                            }

                            // A flag of 0 does not hide the layout here; the layout keeps the
                            // visibility it has in the XML.
                            if(accountNameRequired > 0){
                                accountNameLayout.setVisibility(View.VISIBLE);
                            }
                            if(areaNameRequired > 0){
                                areaNameLayout.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // Without usable req_fields, both optional inputs are hidden, but any
                            // flag values set earlier stay as they were.
                            accountNameLayout.setVisibility(View.GONE);
                            areaNameLayout.setVisibility(View.GONE);
                        }

                    }else if(success == 0){
                        // Codes 0 and 2 both say "Time Out"; only code 2 leaves the screen.
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                    }else if(success == 2){
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(success == 3){
                        Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                        intent = new Intent(NewRequestBillPayActivity0.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }catch (Exception e){
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), volleyError.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };


        int socketTimeout = 120000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        stringRequest.setRetryPolicy(policy);

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * First step after a valid form. It shows the collected values read-only, and confirming
     * either sends the request or opens the PIN dialog.
     */
    private void showConfirmDialog(){
        final Dialog dialog = new Dialog(NewRequestBillPayActivity0.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_bill_dialog1);
        // The dialog cannot be cancelled, so it closes only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.show();


        TextView txtProvider = (TextView) dialog.findViewById(R.id.text_provider);
        TextView txtAccNumber = (TextView) dialog.findViewById(R.id.text_acc_number);
        TextView txtAccName = (TextView) dialog.findViewById(R.id.text_acc_name);
        TextView txtAreaName = (TextView) dialog.findViewById(R.id.text_area_name);
        TextView txtAmount = (TextView) dialog.findViewById(R.id.text_amount);
        TextView txtNote = (TextView) dialog.findViewById(R.id.text_desc);
        TextView txtMobile = (TextView) dialog.findViewById(R.id.text_mobile);

        Button buttonConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button buttonCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        txtProvider.setText(providerName);
        txtAccNumber.setText(accountNumber);
        txtAccName.setText(accountName);
        txtAreaName.setText(areaName);
        txtAmount.setText(amount);
        txtNote.setText(note);
        txtMobile.setText(mobile);

        // The label "Next" tells the user that another dialog follows. It uses the same condition
        // as the branch in onClick below, so the label and the action agree.
        if(pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1){ buttonConfirm.setText("Next"); }

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                // The dialog is dismissed before the next step, so only one dialog is on screen at
                // a time.
                if(pinRequired == 1 || nidRequired == 1 || senderNameRequired == 1) {

                    showPinDialog();

                } else {
                    sendBillPayRequest();
                }

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Second step, shown only when the service needs a PIN, an NID or a sender name. Each section
     * is made visible only when its flag is 1.
     */
    private void showPinDialog(){
        final Dialog dialog = new Dialog(NewRequestBillPayActivity0.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        LinearLayout llPin = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        LinearLayout llNID = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        LinearLayout llSenderName = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);

        final EditText edtPIN = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText edtNID = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText edtSenderName = (EditText) dialog.findViewById(R.id.et_NID_name);

        Button buttonConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        Button buttonCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // DigitsKeyListener with (false, false) accepts only unsigned whole digits, with no sign
        // and no decimal point, in both the PIN and the NID fields.
        edtPIN.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtPIN.setKeyListener(DigitsKeyListener.getInstance(false, false));

        edtNID.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtNID.setKeyListener(DigitsKeyListener.getInstance(false, false));

        edtPIN.requestFocus();

        // The sections start with their XML visibility and are only ever switched to visible here;
        // a flag other than 1 leaves them unchanged.
        if(pinRequired == 1){ llPin.setVisibility(View.VISIBLE); }
        if(nidRequired == 1){ llNID.setVisibility(View.VISIBLE); }
        if(senderNameRequired == 1){ llSenderName.setVisibility(View.VISIBLE); }

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only fields whose flag is 1 are copied, so a field that is not required keeps
                // its earlier value (initially "") when it is sent. These inputs are not checked
                // for emptiness before sending.
                if(pinRequired == 1) { pin = edtPIN.getText().toString(); }
                if(nidRequired == 1) { nid = edtNID.getText().toString(); }
                if(senderNameRequired == 1) { senderName = edtSenderName.getText().toString(); }

                // Nothing here prevents sending the same payment twice, because the dialog is
                // closed before sendBillPayRequest runs.
                dialog.dismiss();

                sendBillPayRequest();

            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Only emptiness after trimming is checked, so any non-blank text counts as a valid account
     * number.
     */
    private boolean validateAccountNumber(){

        if(accountNumberInput.getText().toString().trim().isEmpty()){
            accountNumberLayout.setError("Enter Account Number/ID");
            requestFocusAndShowKeyboard(accountNumberInput);
            return false;
        }else{
            accountNumberLayout.setErrorEnabled(false);
        }
        return true;

    }

    private boolean validateAccountName(){

        if(accountNameInput.getText().toString().trim().isEmpty()){
            accountNameLayout.setError("Enter Account Name");
            requestFocusAndShowKeyboard(accountNameInput);
            return false;
        }else{
            accountNameLayout.setErrorEnabled(false);
        }
        return true;

    }

    private boolean validateAreaName(){

        if(areaNameInput.getText().toString().trim().isEmpty()){
            areaNameLayout.setError("Enter Area Name");
            requestFocusAndShowKeyboard(areaNameInput);
            return false;
        }else{
            areaNameLayout.setErrorEnabled(false);
        }
        return true;

    }

    /**
     * Stopping the queue halts dispatch of any request still waiting when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue may still be null if no request was ever made, so it is checked first.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Public with a View parameter so a layout onClick attribute can call it; it simply closes the
     * screen.
     */
    public void cancelBillPay(View view){
        finish();
    }

    /**
     * Runs on each pay press while online. It first reloads the amount bounds, then checks the
     * provider and the inputs in a fixed order and stops at the first failure. Only when all
     * checks pass does it copy the inputs into fields and open the confirm dialog.
     */
    public void validateAndConfirm(){

        // Each mode row for this service updates minAmount and maxAmount, so the last row that
        // matches decides the bounds. If no row or key matches, the bounds from an earlier press
        // or the default 0 stay in place.
        Cursor modeCursor = serviceDatabase.queryModes(String.valueOf(serviceId));
        if(modeCursor.getCount() > 0){
            while(modeCursor.moveToNext()){
                int type = modeCursor.getInt(0);
                // Text of 4 characters or fewer is not parsed at all, which also skips an empty
                // string.
                if(serviceRequestFields.length() > 4){
                    try {
                        JSONObject amountRanges = new JSONObject(serviceRequestFields);

                        // A range keyed by the mode type wins over the "-1" fallback. For example,
                        // with {"1":{"min":10,"max":5000},"-1":{"min":50,"max":1000}}, type 1
                        // gives 10–5000 and type 2 falls back to 50–1000. A range missing min or
                        // max is ignored.
                        if(amountRanges.has(String.valueOf(type))){
                            JSONObject range = amountRanges.optJSONObject(String.valueOf(type));
                            if(range.has("min") && range.has("max")){ minAmount = range.getInt("min"); maxAmount  = range.getInt("max"); }
                        }else if(amountRanges.has("-1")){
                            JSONObject range = amountRanges.optJSONObject("-1");
                            if(range.has("min") && range.has("max")){ minAmount = range.getInt("min"); maxAmount  = range.getInt("max"); }
                        }

                    } catch (Throwable t) {
                        System.out.println("Throwable =================>>> "+t);
                    }
                }
            }
        }
        modeCursor.close();

        // Uses the same "no" marker as onCreate, so a provider that was never resolved stops the
        // payment here. A numeric id below 1 is also rejected.
        if(providerId.contains("no") || Integer.parseInt(providerId) < 1){ Toast.makeText(getApplicationContext(), "No Provider.", Toast.LENGTH_SHORT).show(); return; }

        // The minimum check runs before the maximum check, so with both bounds at 0 an empty or
        // "0" amount is caught by the "> 0" rule in validateMinAmount.
        if(!validateAccountNumber()){ return; }
        if(!validateMinAmount()){ return; }
        if(!validateMaxAmount()){ return; }
        if(accountNameRequired > 0){ if(!validateAccountName()){ return; } }
        if(areaNameRequired > 0){ if(!validateAreaName()){ return; } }

        // The values are copied only after every check has passed. The dialogs and the request
        // read these fields, not the EditTexts.
        accountNumber = accountNumberInput.getText().toString();
        amount = amountInput.getText().toString();
        note = noteInput.getText().toString();
        mobile = customerInput.getText().toString();

        // Fields the provider does not ask for are sent as "N/A" rather than left empty.
        if(accountNameRequired > 0){
            accountName = accountNameInput.getText().toString();
        }else{
            accountName = "N/A";
        }

        if(areaNameRequired > 0){
            areaName = areaNameInput.getText().toString();
        }else{
            areaName = "N/A";
        }

        // An empty customer mobile number is also replaced with "N/A".
        if(mobile.length() < 1){ mobile = "N/A"; }

        showConfirmDialog();

    }

    /**
     * The setup order matters: preferences and intent extras must be read before the tabs, the
     * toolbar, the requirement query and the provider decision use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_bill_pay_0);

        serviceDatabase = new SbsDatabaseHelper(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        // Connectivity is checked only once, here. The pay button and the provider load both rely
        // on this stored value, so a connection change after start is not seen.
        connectionChecker = new NetworkChecker(getApplicationContext());
        isOnline = connectionChecker.isOnline();

        // baseUrl from "KEY_url" is the prefix for both endpoints, and userName, userLevel,
        // deviceId and userId travel in every request.
        SharedPreferences pref; pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        userId = pref.getInt("KEY_id", 0);
        userName = pref.getString("KEY_userName", null);
        userLevel = pref.getInt("KEY_type", 0);
        deviceId = pref.getString("KEY_deviceId", null);
        brand = pref.getString("KEY_brand", null);
        pref.getString("KEY_balance", null);
        baseUrl = pref.getString("KEY_url", null);
        lockStatus = pref.getInt("KEY_lock", 0);

        // "KEY_providerId" and "KEY_providerName" must both be present, because they are later
        // tested with contains and shown as text.
        Intent intent = getIntent();
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        providerId = intent.getStringExtra("KEY_providerId");
        providerName = intent.getStringExtra("KEY_providerName");

//        Tabs
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        // setup() is required before adding tabs to a TabHost that is found by id rather than used
        // through a TabActivity. The first tab holds the form and the second holds the reports.
        tabs.setup();
        TabHost.TabSpec spec1 = tabs.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);
        tabs.addTab(spec1);
        TabHost.TabSpec spec2 = tabs.newTabSpec("Reports");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Reports");
        tabs.addTab(spec2);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView image = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        // The lock flag from preferences picks the toolbar icon: 1 shows the secure image, and any
        // other value shows the no-security image.
        if(lockStatus == 1){ image.setImageResource(R.drawable.secure); }else{ image.setImageResource(R.drawable.no_security); }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // The home button goes to SecondActivity with the user key in a cleared task, rather than
        // simply finishing this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(NewRequestBillPayActivity0.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });

//        TextInputLayout
        accountNumberLayout = (TextInputLayout) findViewById(R.id.input_layout_acc_no);
        accountNameLayout = (TextInputLayout) findViewById(R.id.input_layout_acc_name);
        areaNameLayout = (TextInputLayout) findViewById(R.id.input_layout_area_name);
        amountLayout = (TextInputLayout) findViewById(R.id.input_layout_amount);
        TextInputLayout noteLayout = (TextInputLayout) findViewById(R.id.input_layout_desc);

//        EditText
        accountNumberInput = (EditText) findViewById(R.id.input_acc_no);
        accountNameInput = (EditText) findViewById(R.id.input_acc_name);
        areaNameInput = (EditText) findViewById(R.id.input_area_name);
        amountInput = (EditText) findViewById(R.id.input_amount);
        noteInput = (EditText) findViewById(R.id.input_desc);
        customerInput = (EditText) findViewById(R.id.input_customer);

//        Buttons
        payButton = (Button) findViewById(R.id.btn_bill_pay);

        // These watchers do not change the text or its errors; validation happens only when pay is
        // pressed.
        accountNumberInput.addTextChangedListener(new ViewTextWatcher(accountNumberInput));
        accountNameInput.addTextChangedListener(new ViewTextWatcher(accountNameInput));
        areaNameInput.addTextChangedListener(new ViewTextWatcher(areaNameInput));
        amountInput.addTextChangedListener(new ViewTextWatcher(amountInput));

        // Both objects are created only for what their constructors do, with this activity and the
        // user key, and no reference to them is kept.
        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);

        // Reads the PIN, NID and sender-name flags and the amount-range JSON for this service.
        // With several rows, the last one wins. With no rows, only a toast is shown and the flags
        // stay 0.
        Cursor c = serviceDatabase.queryRequirementsByType(String.valueOf(serviceId));
        if(c.getCount() > 0) {
            while (c.moveToNext()) {
                pinRequired = c.getInt(0);
                nidRequired = c.getInt(1);
                senderNameRequired = c.getInt(2);
                // Column 3 holds the JSON string that validateAndConfirm later parses for min and
                // max bounds per mode.
                serviceRequestFields = c.getString(3);
            }
        }else{
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }
        c.close();

        // Pressing Done or Next on the customer field, the last input, acts as a tap on pay, so it
        // goes through the same online check and validation.
        customerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    payButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // When offline, validation never runs, so no dialog or request can start.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isOnline){
                    validateAndConfirm();
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Both extras must contain "no" to trigger the server lookup. Otherwise the intent's
        // provider is used as given, along with its "KEY_reqFields".
        if(providerId.contains("no") && providerName.contains("no")){
            if(isOnline) {
                loadProviders();
            } else {
                Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }else{
            TextView tv = (TextView) findViewById(R.id.tv_provider);
            tv.setText("Provider Name: "+providerName);

            // Same req_fields handling as in loadProviders, but here the JSON comes straight from
            // the intent, so the optional inputs are set up without a network call.
            providerRequestFields = intent.getStringExtra("KEY_reqFields");
            if(isValidText(providerRequestFields)){

                try {
                    JSONObject o = new JSONObject(providerRequestFields);

                    if(o.has("ac_name")){
                        accountNameRequired = (int) o.getInt("ac_name");
                    }
                    if(o.has("area_name")){
                        areaNameRequired = (int) o.getInt("area_name");
                    }

                } catch (Throwable t) {
                    System.out.println("Throwable =================>>> "+t);
                }

                if(accountNameRequired > 0){
                    accountNameLayout.setVisibility(View.VISIBLE);
                }
                if(areaNameRequired > 0){
                    areaNameLayout.setVisibility(View.VISIBLE);
                }
            }else{
                // A missing or "null" field description hides both optional inputs. Their flags
                // stay 0, so validateAndConfirm sends "N/A" for both.
                accountNameLayout.setVisibility(View.GONE);
                areaNameLayout.setVisibility(View.GONE);
            }

        }

    }

}
