/*
 * Shows one complaint's message thread and lets the user post a reply to it. onCreate sets up two
 * tabs and reads session values from the "MyPref" preferences, plus the user key and complaint id
 * from the launching intent. It then calls loadComplain, which encrypts the request fields, POSTs
 * them to the "/complainView" endpoint and fills the list through addMessage. The send button
 * calls sendReply, which POSTs the typed text to "/complainReplay" and, on success, restarts this
 * activity so the thread is fetched again. Both requests share one lazily created Volley queue,
 * and onDestroy stops it.
 */
package plus.sbs.DeshExpressPro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String brand;
    private String userName;
    private String userKey;
    private String deviceId;
    private String complainId;
    private String url;
    /**
     * Sent as KEY_USERLEVEL in its decimal string form; it is 0 when the preferences hold no
     * KEY_type.
     */
    private int userType;
    /**
     * Only the value 1 selects the secure toolbar icon; any other value, including the default 0,
     * selects the other icon.
     */
    private int lockState;
    private EditText messageEdit;
    private ProgressDialog progressDialog;
    /**
     * Written by loadComplain or sendReply just before a request is queued. Each request's
     * getParams reads this field when Volley actually sends the request, not when the request
     * object is built.
     */
    private String encryptedData;
    private NetworkChecker connectionChecker;
    private Boolean hasInternet = false;

    private String complainTitle;
    private ListView messagesContainer;
    private ImageButton sendButton;
    /**
     * Set by the send button's click handler and read by sendReply when it builds the MESSAGE
     * field.
     */
    private String messageText;
    private ChatAdapter chatAdapter;
    /**
     * Collects every message parsed by loadComplain, in server order; the adapter is then fed from
     * this list one item at a time.
     */
    private ArrayList<ChatMessage> chatItems;

    /**
     * These four parallel arrays are sized to the response's data array, and index i in each holds
     * one field of message i.
     */
    private String[] senders;
    private String[] times;
    private String[] messages;
    private String[] positions;
    /**
     * Created on the first request and reused by every later request from this activity; onDestroy
     * stops it.
     */
    private RequestQueue requestQueue;


    /**
     * Selects the last row so the list shows the newest message; addMessage calls it after each
     * item it adds.
     */
    private void scrollToBottom(){
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Puts the user name, user level and complaint id into a HashMap and encrypts the map's
     * toString() form, which looks like {KEY_USERNAME=..., COMPLAINID=...} with no fixed key
     * order. The request then posts that payload together with the user key and device id. The
     * non-cancelable progress dialog shown here is dismissed on the response, parse-failure and
     * network-error paths alike.
     */
    private void loadComplain(){
        final Map<String, String> params  = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("COMPLAINID", complainId);
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(params.toString()));
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url+"/complainView",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // The body is decrypted before it is parsed, so a decryption error or
                        // malformed JSON both end in the catch below, which shows the exception
                        // text.
                        try{
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            // The value of success selects the outcome: 1 carries the thread, 0
                            // carries a server error message to toast, and 2, 3 or any other value
                            // opens FakeActivity with the task cleared.
                            switch (success){
                                case 1:
                                    // The expected shape is complain.title plus complain.data, an
                                    // array of objects that each have sender, time, msg and
                                    // position. A missing key throws JSONException and lands in
                                    // the catch.
                                    JSONObject jsonObjectComplain = jsonObject.getJSONObject("complain");
                                    complainTitle = jsonObjectComplain.getString("title");
                                    JSONArray jsonArrayComplain = jsonObjectComplain.getJSONArray("data");
                                    if (!jsonArrayComplain.equals(null)){
                                        senders = new String[jsonArrayComplain.length()];
                                        times = new String[jsonArrayComplain.length()];
                                        messages = new String[jsonArrayComplain.length()];
                                        positions = new String[jsonArrayComplain.length()];
                                        for (int i=0; i<jsonArrayComplain.length(); i++){
                                            JSONObject messageObject = jsonArrayComplain.getJSONObject(i);
                                            senders[i] = messageObject.getString("sender");
                                            times[i] = messageObject.getString("time");
                                            messages[i] = messageObject.getString("msg");
                                            positions[i] = messageObject.getString("position");
                                            ChatMessage chatMessage = new ChatMessage(senders[i], times[i], messages[i], positions[i]);
                                            chatItems.add(chatMessage);
                                        }
                                        // A fresh adapter over an empty list is attached, and then
                                        // each item of chatItems goes through addMessage. Every
                                        // add therefore notifies the list and scrolls it to the
                                        // bottom, so the last message ends up visible.
                                        chatAdapter =  new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
                                        messagesContainer.setAdapter(chatAdapter);
                                        for(int i=0; i<chatItems.size(); i++) {
                                            ChatMessage chatMessage = chatItems.get(i);
                                            addMessage(chatMessage);
                                        }

                                    }
                                    break;
                                case 0:
                                    String error = jsonObject.getString("error");
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent2 = new Intent(ChatActivity.this, FakeActivity.class);
                                    // NEW_TASK combined with CLEAR_TASK removes this activity and
                                    // the rest of the back stack, so pressing Back cannot return
                                    // here.
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent2);
                                    break;
                                case 3:
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent3 = new Intent(ChatActivity.this, FakeActivity.class);
                                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent3);
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                            }
                        } catch (Exception e){
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure or timeout only closes the dialog and toasts Volley's
                        // error text; the list keeps whatever it already showed.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Only three form fields go over the wire: the user key and device id in clear, and
            // the encrypted payload. User name, level and complaint id travel only inside
            // KEY_DATA.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(ChatActivity.this);
        // Each attempt gets a 120000 ms (two-minute) timeout, with Volley's default retry count
        // and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        requestQueue.add(stringRequest);
    }

    /**
     * Follows the same encrypt-and-POST pattern as loadComplain, with MESSAGE added to the
     * payload. No progress dialog is shown; the click handler hides the send button as the busy
     * state, and both listeners make it visible again.
     */
    private void sendReply(){
        final Map<String, String> params  = new HashMap<String, String>();
        params.put("KEY_USERNAME", userName);
        params.put("KEY_USERLEVEL", String.valueOf(userType));
        params.put("COMPLAINID", complainId);
        params.put("MESSAGE", messageText);

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            encryptedData = CryptoHelper.encode(cryptoHelper.encrypt(params.toString()));
        }catch (Exception ex){
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url+"/complainReplay",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        sendButton.setVisibility(View.VISIBLE);
                        try{
                            CryptoHelper cryptoHelper = new CryptoHelper();
                            response = new String(cryptoHelper.decrypt(response));
                            JSONObject jsonObject = new JSONObject(response);
                            int success = jsonObject.getInt("success");
                            switch (success){
                                case 1:
                                    // reopen this screen so the new reply is loaded
                                    Intent intent1 = new Intent(ChatActivity.this, ChatActivity.class);
                                    // Only the user key and complaint id are forwarded, because
                                    // the new instance rereads every other value from preferences
                                    // in its own onCreate.
                                    intent1.putExtra("KEY_userKey", userKey);
                                    intent1.putExtra("KEY_complainId", complainId);
                                    // NO_ANIMATION makes the restart look like an in-place
                                    // refresh, and finish() removes the old instance so it does
                                    // not remain beneath the new one.
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent1);
                                    finish();
                                    break;
                                case 0:
                                    String error = jsonObject.getString("error");
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                    break;
                                case 2:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent2 = new Intent(ChatActivity.this, FakeActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent2);
                                    break;
                                case 3:
                                    Toast.makeText(getApplicationContext(), " Ops! Your IP was blocked! ", Toast.LENGTH_SHORT).show();
                                    Intent intent3 = new Intent(ChatActivity.this, FakeActivity.class);
                                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent3);
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), " Time Out. ", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ChatActivity.this, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    break;
                            }
                        } catch (Exception e){
                            Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The button is restored before the toast, so after a network failure the
                        // user can retry with the text still in the field.
                        sendButton.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(),error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("KEY_USERKEY", userKey);
                params.put("KEY_DEVICE", deviceId);
                params.put("KEY_DATA", encryptedData);
                return params;
            }
        };

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(ChatActivity.this);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        requestQueue.add(stringRequest);
    }

    /**
     * Appends one message to the adapter, refreshes the list and scrolls to the end. In this file
     * chatAdapter is assigned only in loadComplain's success branch, so that branch must have run
     * before this method is called.
     */
    public void addMessage(ChatMessage chatMessage) {
        chatAdapter.add(chatMessage);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // setup() must run before addTab on a TabHost found by id. Each tab shows the child view
        // named in setContent.
        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("View Complain");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("View Complain");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        //get local info
        SharedPreferences sharedPreferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Missing string keys come back null and missing int keys come back 0. For example, an
        // absent KEY_url makes the request URL the string "null/complainView".
        brand = sharedPreferences.getString("KEY_brand", null);
        userName = sharedPreferences.getString("KEY_userName", null);
        userType = sharedPreferences.getInt("KEY_type", 0);
        deviceId = sharedPreferences.getString("KEY_deviceId", null);
        url = sharedPreferences.getString("KEY_url", null);
        lockState = sharedPreferences.getInt("KEY_lock", 0);
        Intent intent = getIntent();
        // The user key and complaint id come from the launching intent, not from preferences. They
        // are forwarded whenever this screen restarts itself, and the user key also goes with the
        // home navigation.
        userKey = intent.getStringExtra("KEY_userKey");
        complainId = intent.getStringExtra("KEY_complainId");

        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        // A lockState of 1 shows the secure drawable; for example, 0 or 2 both show no_security.
        int source = lockState==1?R.drawable.secure:R.drawable.no_security;
        imageView.setImageResource(source);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home arrow does not pop the back stack: it starts SecondActivity with the task
        // cleared and passes the user key along.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // The dialog is built before loadComplain runs, because that method shows it immediately.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        connectionChecker = new NetworkChecker(getApplicationContext());
        hasInternet = connectionChecker.isOnline();

        // HistoryReportGrid is constructed with this activity and the user key, and the instance
        // is not kept by this class.
        new HistoryReportGrid(this,userKey);

        // chatItems must exist before loadComplain is called, because its response appends to this
        // list.
        chatItems = new ArrayList<>();
        messagesContainer = findViewById(R.id.messagesContainer);
        messageEdit = findViewById(R.id.messageEdit);
        sendButton = findViewById(R.id.chatSendButton);
        // The request is queued here, before the send listener is attached; Volley delivers the
        // response later on the main thread.
        loadComplain();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageText = messageEdit.getText().toString();
                // Empty input returns at once, and nothing is sent.
                if (TextUtils.isEmpty(messageText)) {
                    return;
                }
                // Hiding the button blocks a second tap while a reply is in flight. sendReply's
                // listeners make it visible again.
                sendButton.setVisibility(View.INVISIBLE);
                sendReply();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue's dispatchers when the activity is destroyed; nothing happens if
        // no request was ever made.
        if (requestQueue != null) requestQueue.stop();
    }
}
