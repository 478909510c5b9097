/*
 * Lists the card amounts offered for one operator, lets the user pick an amount, asks for a card
 * type and PIN, and buys the card through an encrypted POST request. onCreate reads the login data
 * from shared preferences and the chosen service and operator from the intent, then loads the
 * amounts. A tap on an amount opens showPinDialog, which calls buyCard; a successful purchase
 * opens a result dialog that leads to printReceipt or shareReceipt. The purchased card's fields,
 * encryptedData and the printer's output stream are instance fields shared across these steps. A
 * background task started in onCreate tries to connect to a saved paired Bluetooth printer, so
 * printing works only once that connection has set mOutStream.
 */
package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestCardActivity3 extends AppCompatActivity {
    /**
     * posId is printed on the receipt, and userLevel and serviceId go into the buy request.
     * cardType holds the id of the checked radio button, which showPinDialog sets to the card-mode
     * id read from the database, so it is sent to the server unchanged.
     */
    private int posId, userLevel, serviceId, cardType;
    /**
     * These parallel arrays are filled from the getcardAmount response. Index i matches position i
     * in the recycler because amountItems gets one entry per array element, in the same order,
     * during the single load in onCreate.
     */
    private String[] amountIds, amountValues;
    private TextInputLayout pinInputLayout;
    private EditText pinEditText;
    private AlertDialog pinDialog;
    private ProgressDialog progressDialog;
    private RadioGroup radioGroup;
    private Toolbar toolbar;
    /**
     * selectedAmountId is set by a tap on an amount, and pin and cardTypeName by the PIN dialog.
     * buyCard reads selectedAmountId and pin, and the result dialog shows cardTypeName.
     */
    private String selectedAmountId, pin, cardTypeName, brand = "";
    /**
     * encryptedData is written just before each request is queued and read later in that request's
     * getParams. It therefore always carries the payload of the most recently built request.
     */
    private String userKey = "", userName = "", deviceId = "", serviceName = "",
            countryName = "", opName = "", baseUrl = "", encryptedData = "";
    /**
     * opId's default is replaced by the intent extra in onCreate. The card fields from operator to
     * usageDesc are filled only by a successful buyCard response; the result dialog, printReceipt
     * and shareReceipt read them.
     */
    private String opId = "0", operator = "", amount = "", serial = "", cardPin = "", expireDate = "",
            buyDate = "", usageDesc = "";
    private Integer[] radioIds;
    private String[] radioLabels;
    /**
     * Both lists are cleared and refilled each time showPinDialog runs, so reopening the dialog
     * does not duplicate radio buttons.
     */
    private List<Integer> radioIdList = new ArrayList<>();
    private List<String> radioLabelList = new ArrayList<>();
    private NetworkChecker networkChecker;
    /**
     * Set in onCreate and again in each showPinDialog call. The PIN dialog's buttons read the
     * value captured when the dialog opened.
     */
    private Boolean hasInternet = false;
    private RecyclerView amountRecyclerView;
    private GridLayoutManager gridLayoutManager;
    private BluetoothAdapter bta;
    private BluetoothSocket mbtSocket;
    private BluetoothDevice mDevice;

    /**
     * Stays null unless connectBonded opened a socket successfully; printReceipt uses null to mean
     * that no printer is available.
     */
    private OutputStream mOutStream;
    private SharedPreferences prefs;
    private SbsDatabaseHelper dbHelper;
    /**
     * serverBrand, address and operatorName come from preferences in onCreate and are used only
     * for the printed and shared receipt.
     */
    private String prefsName = "MyPref", serverBrand = "", address = "", operatorName = "";
    /**
     * A value of 1 shows the secure icon in the toolbar; any other value shows the no-security
     * icon.
     */
    private int lockState;
    private RechargeAmountAdapter amountAdapter;
    private ArrayList<StringValue> amountItems;
    /**
     * Created lazily by the first request, shared by both requests, and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Opens an RFCOMM socket to the given device and keeps its output stream. connect() blocks
     * until it connects or fails, so this runs on PrinterConnectTask's background thread. Any
     * failure leaves mOutStream null.
     */
    private void connectBonded(BluetoothDevice mDevice) {

        try {
            // The socket is looked up on the device by this fixed service UUID, so the printer
            // must advertise a matching service record.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            mbtSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
            mbtSocket.connect();
            mOutStream = mbtSocket.getOutputStream();
        } catch (Exception ex) {

            // A null stream tells printReceipt to show "Please Set Printer" instead of writing.
            mOutStream = null;
        }
    }

    //show soft keyboard
    private void showSoftKeyboard(View view) {
        // The input mode is changed only if the view actually took focus.
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Searches the paired devices for one whose string form (the device's hardware address on
     * Android) equals deviceID and whose name equals deviceName. Both must match; the first match
     * is connected and the loop stops. An exception during the search ends it without a
     * connection.
     */
    private void connectBonded(String deviceID, String deviceName) {

        try {
            Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
            // With no paired devices nothing is tried, and mOutStream keeps its current value.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String theDeviceID = String.valueOf(device);
                    if (theDeviceID.equals(deviceID)) {
                        // A paired device with a null name throws here, and the outer catch ends
                        // the whole search.
                        if (device.getName().equals(deviceName)) {
                            mDevice = device;
                            connectBonded(mDevice);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only for a non-null string that is not blank and is not exactly "null". For example, "
     * " and "null" give false, but " null " gives true because the "null" comparison uses the
     * untrimmed text.
     */
    private boolean isNonEmpty(String find) {
        return find != null && !find.trim().isEmpty()
                && find.trim().length() > 0 && !(find.equals("null"));
    }

    /**
     * Connects only when both printer keys were saved, the device has a Bluetooth adapter and the
     * adapter is enabled. The local deviceId shadows the field of the same name, so the server
     * device id stays untouched.
     */
    private void connectSavedPrinter() {
        if (prefs.contains("printer_id") && prefs.contains("printer_name")) {
            String deviceId = prefs.getString("printer_id", "");
            String deviceName = prefs.getString("printer_name", "");
            // Returns null on hardware without Bluetooth, so the check below skips the connection.
            bta = BluetoothAdapter.getDefaultAdapter();
            if (bta != null) {
                if (bta.isEnabled()) {
                    connectBonded(deviceId, deviceName);
                }
            }
        }
    }

    /**
     * Printer connect task
     */
    private final class PrinterConnectTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs the blocking printer lookup and connect off the main thread. The "ok" result
         * carries no information.
         */
        @Override
        protected String doInBackground(Void... params) {
            connectSavedPrinter();
            return "ok";
        }

        /**
         * Nothing is reported here; the outcome is visible only through mOutStream.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Writes the receipt line by line to the printer stream. The alignment and print-mode commands
     * from PrinterCommands are re-sent before each line, and the text uses the platform default
     * charset. If a write fails partway, the lines already sent stay printed and the same "Please
     * Set Printer" toast appears.
     */
    private void printReceipt() {
        if (mOutStream != null) {
            Toast.makeText(NewRequestCardActivity3.this, "Printing...", Toast.LENGTH_SHORT).show();
            // Day-first date with a 12-hour clock and an AM/PM marker.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy hh:mm a");
            Date date = new Date();
            try {
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                mOutStream.write(PrinterCommands.ESC_MODE_BOLD);
                mOutStream.write(serverBrand.getBytes());
                mOutStream.write("\n".getBytes());
                // The address line is skipped for null, blank or the literal "null", so the header
                // can be the brand alone.
                if (isNonEmpty(address)) {
                    mOutStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    mOutStream
                            .write(PrinterCommands.ESC_MODE_DOUBLE);
                    mOutStream.write(address.getBytes());
                    mOutStream.write("\n".getBytes());
                }
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("Date & Time: " + dateFormat.format(date)).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("POS ID: " + posId).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                // This is the logged-in user's full name from preferences; the card's operator is
                // printed later under Details.
                mOutStream.write(("Operator Name: " + operatorName).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write("Details".getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(operator.getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("PIN: " + cardPin).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("Amount: " + amount).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("Refer ID: " + serial).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("Ex Date: " + expireDate).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("Buy Date: " + buyDate).getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                mOutStream.write("\n".getBytes());
                mOutStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                mOutStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                mOutStream.write(("Use: " + usageDesc).getBytes());
                mOutStream.write("\n\n\n".getBytes());

            } catch (Exception e) {
                // Reached when a write to a stream that once connected fails, for example after
                // the printer disconnects.
                Toast.makeText(NewRequestCardActivity3.this, "Please Set Printer", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reached when no printer connection was made at creation. This screen does not try to
            // connect again.
            Toast.makeText(NewRequestCardActivity3.this, "Please Set Printer", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the purchase fields, encrypts their map toString (a "{key=value, ...}" form with no
     * fixed key order), encodes the result and POSTs it to baseUrl + "/buyCard" along with the
     * user key and device id. The decrypted JSON "success" code chooses the path: 1 shows the
     * card, 0 shows the server's error, and any other value toasts and restarts the app at
     * FakeActivity with the task cleared.
     */
    private void buyCard() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userLevel));
        params.put("KEY_SERVICE", String.valueOf(serviceId));
        params.put("KEY_OPERATOR", opId);
        params.put("KEY_AMOUNT", selectedAmountId);
        params.put("KEY_TYPE", String.valueOf(cardType));
        params.put("KEY_PIN", pin);
        try {
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        // Shown before the request is queued; the success, error and catch paths all dismiss it.
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                baseUrl + "/buyCard",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            // decrypt returns bytes, which are turned into text with the default
                            // charset before JSON parsing.
                            String decryptedResponse = new String(cryptoHelper.decrypt(response));
                            // Parsing json object response
                            JSONObject jsonObject = new JSONObject(decryptedResponse);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                // optJSONObject returns null when "card" is missing; the next
                                // getString then throws and the catch below shows it as a toast.
                                JSONObject card = jsonObject.optJSONObject("card");
                                operator = card.getString("operator");
                                amount = card.getString("amount");
                                serial = card.getString("serial");
                                cardPin = card.getString("pin");
                                buyDate = card.getString("buy_date");
                                expireDate = card.getString("expire_date");
                                usageDesc = card.getString("usage_desc");
                                Toast.makeText(getApplicationContext(), "Buy card successfully", Toast.LENGTH_SHORT)
                                        .show();
                                // Not cancelable, so only the OK, Print or Send buttons close it.
                                final Dialog dialog = new Dialog(NewRequestCardActivity3.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_prepaidcard);
                                dialog.setCancelable(false);
                                dialog.show();

                                TextView tv_operator = (TextView) dialog.findViewById(R.id.text_operator);
                                TextView tv_type = (TextView) dialog.findViewById(R.id.text_type);
                                TextView tv_amount = (TextView) dialog.findViewById(R.id.text_amount);
                                TextView tv_serial = (TextView) dialog.findViewById(R.id.text_serial);
                                TextView tv_pin = (TextView) dialog.findViewById(R.id.text_pin);
                                TextView tv_expire_date = (TextView) dialog.findViewById(R.id.tv_expire_date);
                                TextView tv_use = (TextView) dialog.findViewById(R.id.tv_use);

                                tv_operator.setText(operator);
                                tv_type.setText(cardTypeName);
                                tv_amount.setText(amount);
                                tv_serial.setText(serial);
                                tv_pin.setText(cardPin);
                                tv_expire_date.setText(expireDate);
                                tv_use.setText(usageDesc);

                                final Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                                final Button btn_print = (Button) dialog.findViewById(R.id.btn_print);
                                final Button btn_send = (Button) dialog.findViewById(R.id.btn_send);

                                SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
                                prefs.getString("KEY_server_brand", "");
                                prefs.getString("KEY_address", "");

                                // Returns to SecondActivity as a fresh task, carrying the user key
                                // so that screen keeps the session.
                                btn_ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(NewRequestCardActivity3.this, SecondActivity.class);
                                        intent.putExtra("KEY_userKey", userKey);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                });
                                btn_print.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog is dismissed before printing; afterwards this
                                        // activity stays open with its amount list.
                                        dialog.dismiss();
                                        printReceipt();
                                    }
                                });
                                btn_send.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        shareReceipt();
                                    }
                                });
                            } else if (success == 0) {
                                // Code 0 carries a readable "error" message from the server.
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                // Code 2 clears the task and starts FakeActivity, so back
                                // navigation cannot return here.
                                Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(),
                                        " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                                // Code 3 takes the same exit path as code 2, with a different
                                // message.
                                Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                // Any unexpected code is treated like code 2.
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Covers decryption, JSON and missing-field failures. Dismissing again
                            // is harmless after the dismiss at the top.
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Called for network failures and for a timeout after the retry below.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT)
                                .show();
                    }
                }) {
            // Volley calls this when it builds the request body, so it reads encryptedData as it
            // stands at that moment.
            @Override
            protected Map<String, String> getParams() {
                // POST parameters
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };
        // Created on first use with the activity context and reused by later requests.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // 120000 ms timeout, one retry, backoff multiplier 1.0. The retry also waits 120 s, so an
        // unanswered request reaches the error listener after about 240 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Requests the amounts for the current user and operator, using the same encryption, endpoint
     * layout and success codes as buyCard. On success it fills amountIds and amountValues, appends
     * one StringValue per amount to amountItems and attaches a new adapter to the recycler.
     */
    private void loadCardAmounts() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_OPERATOR", opId);
        try {
            encryptedData = CryptoHelper.encode(new CryptoHelper().encrypt(params.toString()));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                baseUrl + "/getcardAmount",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            String decryptedResponse = new String(cryptoHelper.decrypt(response));
                            // Parsing json object response
                            JSONObject jsonObject = new JSONObject(decryptedResponse);
                            int success = jsonObject.getInt("success");
                            if (success == 1) {
                                JSONArray amountArray = jsonObject.getJSONArray("amount");
                                // Sized from the response, so an empty array leaves an empty grid
                                // with nothing to tap.
                                amountIds = new String[amountArray.length()];
                                amountValues = new String[amountArray.length()];
                                for (int i = 0; i < amountArray.length(); i++) {
                                    JSONObject amountObject = amountArray.getJSONObject(i);
                                    amountIds[i] = amountObject.getString("id");
                                    amountValues[i] = amountObject.getString("amount");
                                    // Appended in response order, which keeps recycler position i
                                    // paired with amountIds[i].
                                    amountItems.add(new StringValue(amountValues[i]));
                                }
                                // A new adapter is attached on each success; notifyDataSetChanged
                                // redraws the grid with the filled list.
                                amountAdapter = new RechargeAmountAdapter(
                                        NewRequestCardActivity3.this,
                                        amountItems);
                                amountRecyclerView.setAdapter(amountAdapter);
                                amountAdapter.notifyDataSetChanged();
                                TextView tv_amount = (TextView) findViewById(R.id.tv_amount);
                                // With countryName "A" and opName "B" the title is "A > B > Choose
                                // Amount:". A null, blank or "null" country gives "B > Choose
                                // Amount:".
                                String amountTitle = isNonEmpty(countryName)
                                        ? countryName + " > " + opName + " > Choose Amount:"
                                        : opName + " > Choose Amount:";
                                tv_amount.setText(amountTitle);
                            } else if (success == 0) {
                                String error = jsonObject.getString("error");
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                            } else if (success == 2) {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (success == 3) {
                                Toast.makeText(getApplicationContext(),
                                        " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(NewRequestCardActivity3.this, FakeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT)
                                .show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // POST parameters
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);

                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Share receipt
     */
    private void shareReceipt() {
        // Plain-text copy of the card data from the last successful purchase, headed by the brand.
        // Unlike the printed receipt, it has no address, date, POS id or operator name.
        String shareBody = serverBrand + "\nOperator: " + operator + "\nAmount: " + amount +
                "\nRefer ID: " + serial + "\nPIN: " + cardPin + "\nEx Date: " + expireDate +
                "\nBuy Date: " + buyDate + "\nUse: " + usageDesc;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The chooser lets the user pick any app that accepts text/plain.
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Rechecks connectivity and rebuilds the card-mode list for the current service from the local
     * database. If online, it shows a PIN dialog with one radio button per mode; otherwise it only
     * shows a toast. A valid PIN from either the Yes button or the keyboard's Done action stores
     * pin, cardType and cardTypeName and calls buyCard.
     */
    private void showPinDialog() {
        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isOnline();
        radioIdList.clear();
        radioLabelList.clear();
        //query cards mode data
        Cursor cardModes = dbHelper.queryModes(String.valueOf(serviceId));
        int count = cardModes.getCount();
        // With no modes there are no radio buttons. getCheckedRadioButtonId then returns -1,
        // cardTypeName becomes "" and -1 is sent as the card type.
        if (count > 0) {
            while (cardModes.moveToNext()) {
                int id = cardModes.getInt(0);
                String title = cardModes.getString(1);
                radioIdList.add(id);
                radioLabelList.add(title);
            }
        }
        if (hasInternet) {
            LayoutInflater li = getLayoutInflater();
            // Get the dialog view
            final View dialogView = li.inflate(R.layout.dialog_card_pin, null);
            // Create an AlertDialog Builder
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            // Set the dialog view
            builder.setView(dialogView);
            // Not cancelable, so the dialog closes only through No, Yes or the Done key.
            builder.setCancelable(false);
            // Get the radio button group
            radioGroup = (RadioGroup) dialogView.findViewById(R.id.radiogroup);
            if (radioIdList.size() > 0) {
                radioIds = radioIdList.toArray(new Integer[radioIdList.size()]);
                radioLabels = radioLabelList.toArray(new String[radioLabelList.size()]);
                for (int n = 0; n < radioIds.length; n++) {
                    RadioButton radio =
                            new RadioButton(NewRequestCardActivity3.this);
                    // Using the mode id as the view id lets getCheckedRadioButtonId return the
                    // mode id directly.
                    radio.setId(radioIds[n]);
                    radio.setText(radioLabels[n]);

                    // Mode id 1 is preselected when present.
                    if (radioIds[n] == 1) {
                        radio.setChecked(true);
                    } else {
                        radio.setChecked(false);
                    }
                    // A single mode is checked and disabled, so the dialog shows it as fixed.
                    if (radioIds.length == 1) {
                        radio.setChecked(true);
                        radio.setEnabled(false);
                    }
                    RadioGroup.LayoutParams params1 = new
                            RadioGroup.LayoutParams
                            (ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.setMargins(0, 0, 20, 0);
                    radioGroup.addView(radio, params1);
                }
                // If no mode has id 1, the first one is checked. For example, with modes 3 and 5,
                // mode 3 is selected.
                if (radioGroup.getCheckedRadioButtonId() == -1) radioGroup.check(radioIds[0]);
            }

            //pin
            pinEditText = (EditText) dialogView.findViewById(R.id.et_pin);
            pinInputLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_pin);
            // Revalidates after each edit, so the error clears as soon as the field is not blank.
            pinEditText.addTextChangedListener(new PinTextWatcher(pinEditText));

            pinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Posting delays showSoftInput until the view is ready. It runs on both focus
                    // gain and focus loss, because hasFocus is not checked.
                    pinEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm =
                                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(pinEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
            pinEditText.requestFocus();

            pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key repeats the Yes button's steps. Returning false leaves the key
                    // event unconsumed when the PIN is blank.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!validatePin()) {
                            return false;
                        }
                        pin = pinEditText.getText().toString();
                        // The dialog closes before the request, so the progress dialog shown by
                        // buyCard is not hidden behind it.
                        pinDialog.cancel();
                        cardType = radioGroup.getCheckedRadioButtonId();
                        RadioButton radioButton =
                                (RadioButton) dialogView.findViewById(cardType);
                        cardTypeName = radioButton != null ? radioButton.getText().toString() : "";
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        if (hasInternet) {
                            buyCard();
                        } else {
                            Toast
                                    .makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Add action buttons
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancels without storing anything and hides the soft keyboard again.
                            pinDialog.cancel();
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        }
                    }
            );
            // A listener set through the builder would close the dialog on every click. Replacing
            // it on the button after show() keeps the dialog open when the PIN is blank.
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // empty; the click is handled by the listener set after show()
                        }
                    }
            );
            // Create the alert dialog
            pinDialog = builder.create();
            // Show the alert dialog
            pinDialog.show();
            // getButton returns null until the dialog has been shown, so this must follow show().
            pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A blank PIN leaves the dialog open with the error showing.
                            if (!validatePin()) {
                                return;
                            }
                            cardType = radioGroup.getCheckedRadioButtonId();
                            RadioButton radioButton =
                                    (RadioButton) dialogView.findViewById(cardType);
                            cardTypeName = radioButton != null ? radioButton.getText().toString() : "";
                            pin = pinEditText.getText().toString();
                            pinDialog.cancel();
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            // Uses the connectivity captured when the dialog opened, not a fresh
                            // check.
                            if (hasInternet) {
                                buyCard();
                            } else {
                                Toast
                                        .makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
        } else {
            // Offline, no dialog is built, so the chosen amount waits until the user taps again.
            Toast
                    .makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Only rejects an empty or whitespace-only PIN; no length or format check is made. On failure
     * it shows "Enter PIN" and keeps the keyboard up; otherwise it clears the error.
     */
    private boolean validatePin() {
        if (pinEditText.getText().toString().trim().isEmpty()) {
            pinInputLayout.setError("Enter PIN");
            showSoftKeyboard(pinEditText);
            return false;
        } else {
            pinInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_card_3);
        dbHelper = new SbsDatabaseHelper(this);
        amountItems = new ArrayList<>();
        getSharedPreferences(prefsName, MODE_PRIVATE).edit();

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        // Login data saved in shared preferences, shared by this app's screens under "MyPref".
        posId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", null);
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", null);
        brand = prefs.getString("KEY_brand", null);
        baseUrl = prefs.getString("KEY_url", null);
        lockState = prefs.getInt("KEY_lock", 0);
        serverBrand = prefs.getString("KEY_server_brand", "");
        address = prefs.getString("KEY_address", "");
        operatorName = prefs.getString("KEY_fullName", "");

        Intent intent = getIntent();
        // Missing extras give null strings, or 0 for serviceId; opId then replaces its "0"
        // default.
        userKey = intent.getStringExtra("KEY_userKey");
        serviceId = intent.getIntExtra("KEY_serviceId", 0);
        serviceName = intent.getStringExtra("KEY_serviceName");
        opId = intent.getStringExtra("KEY_opId");
        countryName = intent.getStringExtra("KEY_countryName");
        opName = intent.getStringExtra("KEY_opName");

        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        // The first tab is labelled with the service name, and the second tab holds the reports.
        TabHost.TabSpec requestTab = tabHost.newTabSpec(serviceName);
        requestTab.setContent(R.id.tab1);
        requestTab.setIndicator(serviceName);
        tabHost.addTab(requestTab);

        TabHost.TabSpec reportTab = tabHost.newTabSpec("Reports");
        reportTab.setContent(R.id.tab2);
        reportTab.setIndicator("Reports");
        tabHost.addTab(reportTab);

        // Find the toolbar view inside the activity layout
        toolbar =
                (Toolbar) findViewById(R.id.tool_bar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageViewSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        if (lockState == 1) {
            imageViewSecure.setImageResource(R.drawable.secure);
        } else {
            imageViewSecure.setImageResource(R.drawable.no_security);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow returns to SecondActivity as a fresh task, as the result dialog's OK
        // button does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRequestCardActivity3.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // Not cancelable, so the user waits for each request to finish or fail.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isOnline();

        // Both are constructed with this activity and the user key, and no reference to either is
        // kept.
        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);

        //RecyclerView Layout
        gridLayoutManager = new GridLayoutManager(this, 3);
        amountRecyclerView = (RecyclerView)
                findViewById(R.id.recycler_view_card_amount);
        amountRecyclerView.setHasFixedSize(true);
        amountRecyclerView.setLayoutManager(gridLayoutManager);

        // Without a connection the grid stays empty and nothing can be tapped; the user has to
        // reopen the screen.
        if (hasInternet) {
            loadCardAmounts();
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }

        amountRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position maps to the server's amount id through the parallel array filled in
                // loadCardAmounts.
                selectedAmountId = amountIds[position];
                showPinDialog();
            }
        }));

        //printer setup
        PrinterConnectTask connectTask = new PrinterConnectTask();
        // Started on each creation; the connection result shows up only in mOutStream.
        connectTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so queued requests are not processed after the
        // activity is gone.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Revalidates the PIN field after every change, so its error state follows the text as it is
     * typed.
     */
    private class PinTextWatcher implements TextWatcher {
        private View view;

        private PinTextWatcher(View view) {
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

            // Only the PIN field's id triggers validation; any other view id is ignored.
            switch (view.getId()) {
                case R.id.et_pin:
                    validatePin();
                    break;
            }
        }
    }
}
