/*
 * Shows a paged RecyclerView of recharge and payment history rows and runs the actions a user can
 * take on one row. Rows are HistoryItem2 objects, and a null entry is drawn as a loading spinner;
 * scrolling near the end fires the OnLoadMoreListener once, and fires it again only after
 * resetLoading is called. Tapping a row copies its fields into its holder and opens an action
 * menu: print to a paired Bluetooth printer, share as text, view details, post a resend or cancel
 * action, or start a new request prefilled from the row. A new recharge goes through an input
 * dialog, local validation and rate lookup in SbsDatabaseHelper, then a confirm dialog, an
 * optional PIN/NID/sender dialog, and finally an encrypted Volley POST. Entered values, limits and
 * dialogs are adapter fields that every holder shares, so each step reads what the previous step
 * stored there.
 */
package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * HistoryViewHolder is a non-static inner class, so every holder reads and writes the adapter
 * fields below directly. One set of dialog views, limits and entered values therefore serves
 * whichever row was tapped last. Values that are not reassigned in a later flow keep what an
 * earlier flow left in them.
 */
public class RechargeHistoryAdapter extends RecyclerView.Adapter {
    /**
     * VIEW_ITEM is returned for a real row and VIEW_PROG for a null placeholder.
     * onCreateViewHolder picks the layout from this value, and onBindViewHolder tells the two
     * apart by holder class.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    private Context context;
    private SbsDatabaseHelper database;
    /**
     * The constructor replaces this list with the caller's list object. Items the caller adds or
     * removes later appear here once the caller notifies the adapter.
     */
    private ArrayList<HistoryItem2> items = new ArrayList<>();
    private int totalItemCount,lastVisibleItem;
    /**
     * This is how many rows before the end of the list the next page is requested. With 20 items
     * and the last visible position at 15, 20 <= 15 + 5 holds, so onLoadMore fires.
     */
    private int preloadThreshold = 5;
    /**
     * This flag is true from the moment a load is fired until resetLoading clears it. It keeps
     * repeated scroll events from firing onLoadMore again while a page is on its way.
     */
    private boolean loading;
    private OnLoadMoreListener loadMoreListener;
    private String imagesDirectory;
    private ProgressDialog progressDialog;
    private NetworkChecker networkChecker;
    private String userKey = "";
    private String deviceId = "";
    /**
     * This is read once in the constructor. The confirm step checks this snapshot rather than the
     * current network state.
     */
    private Boolean isOnline = false;
    private String requestData = "";
    private SharedPreferences prefs;
    private String SHARED_PREF_NAME = "MyPref";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket;
    private BluetoothDevice bluetoothDevice;
    private OutputStream printerStream;
    private RequestQueue requestQueue;
    /**
     * These lists are cleared and refilled from the database each time a dialog is built, then
     * turned into the arrays below. The type lists and the recent-number list are cleared before
     * each use.
     */
    private List<Integer> typeIdList = new ArrayList();
    private List<String> typeNameList = new ArrayList();
    private List<String> prefixList = new ArrayList();
    private List<String> recentNumberList = new ArrayList();
    private List<String> historyNumberList = new ArrayList();
    private AlertDialog inputDialog;
    private View dialogView;
    private RadioGroup typeGroup;
    private RadioButton selectedRadio;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private TextInputLayout numberLayout, amountLayout;
    private Integer[] typeIds;
    private String[] typeNames, prefixArray, recentNumbers, historyNumbers;
    /**
     * A minAmount or maxAmount of 0 means no configured range. The amount validators then only
     * check that an amount was entered and is positive. The values are kept between validations
     * and overwritten only when the service config has a matching min/max pair.
     */
    private int userId = 0,userLevel=0, historyCount = 0,minAmount=0,maxAmount=0;
    private String brandName="", address="", fullName="";
    private String userName = "",countryId="",operatorId="",amount="",number="",typeName="",typeId="",pin="",nid="",senderName="";
    private String currency="", serviceConfigJson = "",encryptedData="";
    /**
     * minDigits defaults to 1, and maxDigits of 0 means no upper limit, because validateMaxDigits
     * passes whenever maxDigits is not positive. The three required flags equal 1 when the service
     * needs a PIN, an NID or a sender name.
     */
    private int pinRequired=0,nidRequired=0,senderNameRequired=0,selectedTypeId=0,minDigits=1,maxDigits=0;
    private String rulesJson = "",operatorCode="",serverUrl="",selectedTypeName="";
    /**
     * This holds the rate-adjusted cost from validateAndLoadRates, which showConfirmDialog then
     * formats for display.
     */
    private double totalCost = 0;

    /**
     * The constructor needs a RecyclerView that already has its layout manager set, because the
     * scroll trigger is attached only when a LinearLayoutManager is present. It also reads the
     * logged-in user's profile and server settings from SharedPreferences and starts a background
     * printer connection.
     */
    public RechargeHistoryAdapter(Context context, ArrayList<HistoryItem2> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        // This is where service logos are looked up as "<name>.png" under the app's directory on
        // external storage. onBindViewHolder falls back to a lettered tile when a file is missing.
        imagesDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
        database = new SbsDatabaseHelper(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);
        networkChecker = new NetworkChecker(context);
        isOnline = networkChecker.isOnline();
        // With any other layout manager, no scroll listener is attached, so onLoadMore is never
        // fired by this adapter.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem= linearLayoutManager.findLastVisibleItemPosition();
                    // The check runs on every scroll callback, including small ones. The loading
                    // flag is what stops it from firing again on each pixel until resetLoading is
                    // called.
                    if (!loading && totalItemCount <= lastVisibleItem + preloadThreshold) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // The flag is set even when no listener is registered. In that case
                        // nothing clears it unless resetLoading is called.
                        loading = true;
                    }
                }
            });
        }

        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        // These are the same preferences the printer lookup reads later. Brand, address and full
        // name go on printed receipts, while user id, name, level, device id and server URL go
        // into each request.
        prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        brandName = prefs.getString("KEY_server_brand", "");
        address = prefs.getString("KEY_address", "");
        fullName = prefs.getString("KEY_fullName", "");
        userId = prefs.getInt("KEY_id", 0);
        userName = prefs.getString("KEY_userName", "");
        userLevel = prefs.getInt("KEY_type", 0);
        deviceId = prefs.getString("KEY_deviceId", "");
        serverUrl = prefs.getString("KEY_url", "");
        prefs.getInt("KEY_lock", 0);
        currency = prefs.getString("KEY_currency", "");
        // The user key comes from a static field on HistoryFlexiActivity, so that activity must
        // have set it before this adapter is built.
        userKey = HistoryFlexiActivity.userKey;
        // Opening a Bluetooth socket blocks, so it runs on an AsyncTask worker thread rather than
        // during list setup on the UI thread.
        new PrinterConnectTask().execute();
    }

    /**
     * This task only calls autoConnectPrinter off the UI thread. Its result string is fixed and
     * nothing runs on completion, so printing finds out whether the connection worked by checking
     * printerStream.
     */
    private final class PrinterConnectTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            autoConnectPrinter();
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * The printer is tried only when both a saved printer id and a saved printer name exist, and
     * only when the device has a Bluetooth adapter that is switched on. Otherwise printerStream
     * stays null and printing shows "Please Set Printer".
     */
    private void autoConnectPrinter() {
        String printerId;
        String printerName;
        if (prefs.contains("printer_id") && prefs.contains("printer_name")) {
            printerId = prefs.getString("printer_id", "");
            printerName = prefs.getString("printer_name", "");
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if ((this.bluetoothAdapter != null) && this.bluetoothAdapter.isEnabled()) {
                connectPairedPrinter(printerId, printerName);
            }
        }
    }

    /**
     * This opens an RFCOMM socket to the device with a fixed service UUID and keeps its output
     * stream for receipts. Any failure leaves printerStream null and closes the socket, which is
     * the state printReceipt checks before writing.
     */
    private void connectPrinterSocket(BluetoothDevice device) {
        try {
            this.bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            this.bluetoothSocket.connect();
            this.printerStream = this.bluetoothSocket.getOutputStream();
        } catch (Exception exception) {
            this.printerStream = null;
            closeSocket();
        }
    }

    // the printer socket and the request queue go with the screen that shows the list
    void release() {
        closeSocket();
        if (requestQueue != null) requestQueue.stop();
    }

    private void closeSocket() {
        try {
            if (this.bluetoothSocket != null) this.bluetoothSocket.close();
        } catch (Exception ex) {
        }
    }

    /**
     * This walks the bonded (paired) devices and connects to the first one whose string form
     * equals the saved id and whose name equals the saved name. Exceptions from the adapter or
     * from a device with no name are swallowed, leaving no printer connected.
     */
    private void connectPairedPrinter(String printerId, String printerName) {
        Iterator<BluetoothDevice> iterator;
        BluetoothDevice btDevice;
        try {
            Set<BluetoothDevice> set = this.bluetoothAdapter.getBondedDevices();
            if (set.size() > 0) {
                iterator = set.iterator();
                while (iterator.hasNext()) {
                    btDevice = iterator.next();
                    // BluetoothDevice.toString returns the device's hardware address, so the saved
                    // printer_id is compared as an address string.
                    if (!String.valueOf(btDevice).equals(printerId)) {
                        continue;
                    }
                    if (!btDevice.getName().equals(printerName)) {
                        continue;
                    }
                    this.bluetoothDevice = btDevice;
                    connectPrinterSocket(this.bluetoothDevice);
                    break;
                }
            }
        } catch (Exception exception) {

        }
    }

    /**
     * A value counts as filled when it is not null, not blank after trimming, and not the literal
     * text "null". For example, "  " and "null" both give false, while " 5 " gives true.
     */
    private boolean isFilled(String value) {
        return value != null && !value.trim().isEmpty() && value.trim().length() > 0 && !value.equals("null");
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the list stands for the loading placeholder row, and any other entry is
        // a real history row.
        return items.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public void setLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.loadMoreListener = onLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each view type gets its own layout and holder class. onBindViewHolder relies on this
        // when it checks the holder type.
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_row_history_recharge, viewGroup, false);
            return new HistoryViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only the row's display fields are bound here. The holder keeps a reference to the item,
        // and the click listener copies the remaining fields out of it when the row is tapped.
        if (holder instanceof HistoryViewHolder) {
            HistoryItem2 historyItem = this.items.get(position);
            String number = historyItem.getNumber();
            String amount = historyItem.getAmount();
            String cost = historyItem.getCost();
            String balance = historyItem.getBalance();
            String transactionId = historyItem.getTransactionId();
            int status = historyItem.getStatus();
            historyItem.getServiceId();
            String imageName = historyItem.getServiceName();
            String timeAgo = historyItem.getTime();
            HistoryViewHolder historyHolder=(HistoryViewHolder)holder;
            historyHolder.numberView.setText(number);
            historyHolder.amountView.setText(amount);
            historyHolder.costView.setText(cost);
            historyHolder.balanceView.setText(balance);

            // Status codes map to labels as follows: 0 PENDING, 1 Process, 2 Failed, 3 or 5
            // Cancel, 4 Complete. The transaction id is shown only from 2 upward. Any other code
            // sets none of the status, time or id views, so they keep whatever a previous bind of
            // this recycled holder put there.
            if (status == 0) {
                historyHolder.transactionIdView.setVisibility(View.GONE);
                historyHolder.timeView.setText(timeAgo);
                historyHolder.statusView.setText("PENDING");
                historyHolder.statusView.setTextSize(10);
                historyHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }
            if (status == 1) {
                historyHolder.transactionIdView.setVisibility(View.GONE);
                historyHolder.timeView.setText(timeAgo);
                historyHolder.statusView.setText("Process");
                historyHolder.statusView.setTextSize(10);
                historyHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }
            if (status == 2) {
                historyHolder.transactionIdView.setVisibility(View.VISIBLE);
                historyHolder.transactionIdView.setText(transactionId);
                historyHolder.timeView.setText(timeAgo);
                historyHolder.statusView.setText("Failed");
                historyHolder.statusView.setTextSize(10);
                historyHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }
            if (status == 3 || status == 5) {
                historyHolder.transactionIdView.setVisibility(View.VISIBLE);
                historyHolder.transactionIdView.setText(transactionId);
                historyHolder.timeView.setText(timeAgo);
                historyHolder.statusView.setText("Cancel");
                historyHolder.statusView.setTextSize(10);
                historyHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }
            // Complete is the only status drawn at text size 11, while the others use 10.
            if (status == 4) {
                historyHolder.transactionIdView.setVisibility(View.VISIBLE);
                historyHolder.transactionIdView.setText(transactionId);
                historyHolder.timeView.setText(timeAgo);
                historyHolder.statusView.setText("Complete");
                historyHolder.statusView.setTextSize(11);
                historyHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            // Recycled holders may still carry the previous row's logo or letter tile, so both
            // backgrounds and the image are cleared before a new one is chosen. A row with no
            // service name ends up with an empty image.
            historyHolder.imageLayout.setBackground(null);
            historyHolder.historyImage.setBackground(null);
            historyHolder.historyImage.setImageDrawable(null);
            if (isFilled(imageName)) {
                // The file name is the lowercased service name with every space removed. For
                // example, "Top Up" becomes "topup.png" inside imagesDirectory.
                String filename = imageName.toLowerCase().replaceAll(" ", "");
                String filepath = imagesDirectory + "/" + filename + ".png";
                File imagefile = new File(filepath);
                if (imagefile.exists()) {
                    Bitmap bMap = BitmapFactory.decodeFile(filepath);
                    historyHolder.historyImage.setImageBitmap(bMap);
                } else {
                    // The fallback tile shows up to three characters of the space-stripped service
                    // name. "Top Up" gives "Top", and "AB" stays "AB".
                    String letters = historyItem.getServiceName().replaceAll(" ", "");
                    letters = letters.substring(0, Math.min(3, letters.length()));
                    TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
                    builder.textColor(Color.WHITE);
                    builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    builder.bold();
                    // A color of 0 is fully transparent in ARGB, so the default_color backgrounds
                    // set on both views show behind the white letters.
                    TextDrawable drawable = builder.endConfig().buildRect(letters, 0);
                    historyHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.default_color));
                    historyHolder.historyImage.setBackgroundColor(ContextCompat.getColor(context, R.color.default_color));
                    historyHolder.historyImage.setImageDrawable(drawable);
                }
            }
            // The click listener reads this reference to get the data of the row currently bound
            // to the holder.
            historyHolder.item = historyItem;
        } else {
           ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * This is the holder for the null placeholder row. It only exposes the spinner, which
     * onBindViewHolder sets to indeterminate.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            this.progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The owner must call this after appending a page. Until then, the scroll listener fires no
     * further onLoadMore calls.
     */
    public void resetLoading() {
        this.loading = false;
    }


    @Override
    public int getItemCount() {
        // The count includes null placeholder rows, because they occupy positions in the same
        // list.
        return items.size();
    }

    /**
     * On a tap, the holder's String fields take a snapshot of its item. The holder's number,
     * amount and senderName hold the history values, while RechargeHistoryAdapter.this.number,
     * amount and senderName hold what the user enters for a new request. countryId and operatorId
     * exist only on the adapter, so the tap writes them there.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout imageLayout;
        public ImageView historyImage;
        public TextView numberView, amountView, costView,balanceView, transactionIdView, timeView, statusView;
        public HistoryItem2 item;
        public String serviceType = "", serviceName = "", vendorName = "", senderName = "",number = "", amount = "", cost = "", transactionId = "",updateTime = "";
        public String ipAddress = "", requestTime = "", countryName = "",categoryId="",operatorName="",referenceId;
        public String[] actionLabels = null;
        int serviceId,status;

        public HistoryViewHolder(View view) {
            super(view);
            imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            historyImage = (ImageView) view.findViewById(R.id.image_history);
            numberView =  view.findViewById(R.id.tv_number);
            amountView =  view.findViewById(R.id.tv_amount);
            costView = view.findViewById(R.id.tv_cost);
            balanceView = view.findViewById(R.id.tv_bal);
            transactionIdView =  view.findViewById(R.id.tv_tId);
            timeView =  view.findViewById(R.id.tv_time);
            statusView =  view.findViewById(R.id.tv_status);

            // The listener reads the item bound at the time of the tap, not at the time the holder
            // was created. That item's fields then feed every action in the menu.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serviceType = HistoryViewHolder.this.item.getServiceType();
                    serviceName = HistoryViewHolder.this.item.getServiceName();
                    vendorName = HistoryViewHolder.this.item.getVendorName();
                    senderName = HistoryViewHolder.this.item.getSenderName();
                    number = HistoryViewHolder.this.item.getNumber();
                    amount = HistoryViewHolder.this.item.getAmount();
                    cost = HistoryViewHolder.this.item.getCost();
                    transactionId = HistoryViewHolder.this.item.getTransactionId();
                    updateTime = HistoryViewHolder.this.item.getUpdateTime();
                    ipAddress = HistoryViewHolder.this.item.getIpAddress();
                    requestTime = HistoryViewHolder.this.item.getRequestTime();
                    serviceId=HistoryViewHolder.this.item.getServiceId();
                    status=HistoryViewHolder.this.item.getStatus();
                    referenceId=HistoryViewHolder.this.item.getReferenceId();
                    categoryId=HistoryViewHolder.this.item.getCategoryId();
                    countryId = HistoryViewHolder.this.item.getCountryId();
                    countryName = HistoryViewHolder.this.item.getCountryName();
                    operatorId = HistoryViewHolder.this.item.getOperatorId();
                    operatorName = HistoryViewHolder.this.item.getOperatorName();
                    // An operator name that is null, blank or "null" is replaced, so receipts and
                    // the recharge dialog header show "Unknown" instead.
                    if (!isFilled(operatorName)) {
                        operatorName = "Unknown";
                    }
                    // Rows with status above 2 (cancelled or complete) get four actions. Pending,
                    // processing and failed rows also get Resend and Cancel. Choices are matched
                    // by label text, so the labels here must match the string checks below.
                    if(HistoryViewHolder.this.status>2) {
                        actionLabels = new String[]{"Send", "Print", "Share", "View Details"};
                    }else {
                        actionLabels = new String[]{"Send", "Print", "Share", "Resend", "Cancel", "View Details"};
                    }
                    AlertDialog.Builder optionsDialog = new AlertDialog.Builder(context);
                    optionsDialog.setTitle("Actions");
                    optionsDialog.setItems(actionLabels,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String selectedText = actionLabels[which];
                                    if (selectedText.equals("Send")) {
                                        // Category 6 opens the mobile banking request screen
                                        // prefilled with this row's service, country, number and
                                        // amount. Every other category opens the in-place recharge
                                        // dialog. parseInt needs categoryId to be a numeric
                                        // string.
                                        if(Integer.parseInt(categoryId)==6){
                                        Intent intent = new Intent(context, NewRequestMBankingActivity0.class);
                                        intent.putExtra("KEY_userKey", userKey);
                                        intent.putExtra("KEY_serviceId", HistoryViewHolder.this.serviceId);
                                        intent.putExtra("KEY_serviceName", serviceName);
                                        intent.putExtra("KEY_countryId", String.valueOf(countryId));
                                        intent.putExtra("KEY_catId", categoryId);
                                        intent.putExtra("KEY_number", number);
                                        intent.putExtra("KEY_amount", amount);
                                        context.startActivity(intent);
                                        }else {
                                            showRechargeDialog();
                                        }
                                    }
                                    if (selectedText.equals("Print")) {
                                        printReceipt();
                                    }
                                    if (selectedText.equals("Share")) {
                                        shareDetails();
                                    }
                                    if (selectedText.equals("View Details")) {
                                        showDetailsDialog();
                                    }
                                    // Resend and Cancel both post to the same req_action endpoint
                                    // and differ only in the action string sent with the row's
                                    // reference id.
                                    if (selectedText.equals("Resend")) {
                                        sendRequestAction("resend");
                                    }
                                    if (selectedText.equals("Cancel")) {
                                        sendRequestAction("cancel");
                                    }
                                }
                            }
                    );
                    AlertDialog historyOptionDialog = optionsDialog.create();
                    historyOptionDialog.show();
                }
            });
        }

        /**
         * This writes a receipt straight to the Bluetooth printer stream. Each line is preceded by
         * alignment and mode constants from PrinterCommands and followed by a newline. The header
         * uses the stored brand and address, and the body uses the holder's snapshot of the tapped
         * row. With no connected stream, the method only shows a toast and returns.
         */
        private void printReceipt() {
            String nl = "\n";
            if (printerStream != null) {
                Toast.makeText(context, "Printing...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Please Set Printer", Toast.LENGTH_SHORT).show();
                return;
            }
            // The printed "Date & Time" is when the receipt is printed, in day/month/year order
            // with a 12-hour clock and AM/PM marker. Request and update times appear separately.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            Date date = new Date();
            String text;
            try {
                printerStream.write(nl.getBytes());
                printerStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                printerStream.write(PrinterCommands.ESC_MODE_BOLD);
                printerStream.write(brandName.getBytes());
                printerStream.write(nl.getBytes());
                // The address line is skipped when the stored address is not filled, so a blank or
                // "null" value prints nothing.
                if (isFilled(address)) {
                    printerStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(address.getBytes());
                    printerStream.write(nl.getBytes());
                }

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "- - - - - - - - - - - - - - - - - - - - -";
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "Date & Time: " + dateFormat.format(date);
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "POS ID: " + vendorName;
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                // This line prints the logged-in user's full name from preferences under the label
                // "Operator Name". The mobile operator prints a few lines further down.
                text = "Operator Name: " + fullName;
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "- - - - - - - - - - - - - - - - - - - - -";
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                // The section heading depends on the category: 6 prints "Details of Mobile
                // Banking" and any other number prints "Details of Recharge". A non-numeric
                // categoryId throws here, which the catch below reports as "Please Set Printer".
                if (Integer.parseInt(categoryId) == 6) {
                    text = "Details of Mobile Banking";
                } else {
                    text = "Details of Recharge";
                }
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "- - - - - - - - - - - - - - - - - - - - -";
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                printerStream.write(operatorName.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                printerStream.write(number.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                printerStream.write(serviceType.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "Amount: " + amount;
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "Refer ID: " + referenceId;
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());
                // Transaction ids of three characters or fewer are left off. For example, "N/A" or
                // "0" does not print, but "AB1234" does.
                if (transactionId.length() > 3) {
                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    text = "TRXID: " + transactionId;
                    printerStream.write(text.getBytes());
                    printerStream.write(nl.getBytes());
                }

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "Update Time: " + updateTime;
                printerStream.write(text.getBytes());
                printerStream.write(nl.getBytes());

                printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                text = "- - - - - - - - - - - - - - - - - - - - -";
                printerStream.write(text.getBytes());
                // Three newlines after the last rule leave blank space below the receipt.
                printerStream.write("\n\n\n".getBytes());
            } catch (Exception ex) {
                Toast.makeText(context, "Please Set Printer", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * This shows a full-width details dialog for the tapped row from the holder's snapshot
         * fields. It is not cancelable, so only its Close, Print or Send buttons dismiss it.
         */
        private void showDetailsDialog() {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_details_flexi);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.setCancelable(false);
            dialog.show();
            // The window size is set again after show(), keeping full width but wrapping height.
            // This overrides the MATCH_PARENT height applied before the dialog was shown.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            TextView serviceView = dialog.findViewById(R.id.tv_service);
            TextView senderView = dialog.findViewById(R.id.tv_sender);
            TextView numberView = dialog.findViewById(R.id.tv_number);
            TextView amountView = dialog.findViewById(R.id.tv_amount);
            TextView typeView = dialog.findViewById(R.id.tv_type);
            TextView costView = dialog.findViewById(R.id.tv_cost);
            TextView statusView = dialog.findViewById(R.id.tv_status);
            TextView requestTimeView = dialog.findViewById(R.id.tv_req_time);
            TextView dateView = dialog.findViewById(R.id.tv_date);
            TextView tidView = dialog.findViewById(R.id.tv_tid);
            TextView ipView = dialog.findViewById(R.id.tv_ip);
            Button closeButton = dialog.findViewById(R.id.btn_close);
            Button printButton = dialog.findViewById(R.id.btn_print);
            Button sendButton = dialog.findViewById(R.id.btn_send);

            serviceView.setText(serviceName + " Request Details");
            senderView.setText(senderName);
            numberView.setText(number);
            amountView.setText(amount);
            typeView.setText(serviceType);
            costView.setText(cost);
            requestTimeView.setText(requestTime);
            dateView.setText(updateTime);
            tidView.setText(transactionId);
            ipView.setText(ipAddress);

            // This uses the same status mapping as the list row. Any status outside 0–5 leaves the
            // layout's default status text.
            if (status == 0) {
                statusView.setText("Pending");
                statusView.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }
            if (status == 1) {
                statusView.setText("Process");
                statusView.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }
            if (status == 2) {
                statusView.setText("Failed");
                statusView.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }
            if (status == 3 || status == 5) {
                statusView.setText("Cancel");
                statusView.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }
            if (status == 4) {
                statusView.setText("Complete");
                statusView.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // Print and Send dismiss the dialog first and then reuse the same receipt and share
            // paths as the action menu, so they print or share the same snapshot.
            printButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                    printReceipt();
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                    shareDetails();
                }
            });
        }

        //START SHARE
        private void shareDetails() {
            String nl = "\n";
            StringBuilder msgShare = new StringBuilder();
            msgShare.append(brandName);
            msgShare.append(nl + "Number: " + number);
            msgShare.append(nl + "Amount: " + amount);
            msgShare.append(nl + "Type: " + serviceType);
            msgShare.append(nl + "Refer ID: " + referenceId);
            if (transactionId.length() > 3) {
                msgShare.append(nl + "TRXID: " + transactionId);
            }
            msgShare.append(nl + "Req Time: " + requestTime);
            msgShare.append(nl + "Update Time: " + updateTime);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msgShare.toString());
            // Wrapping the send intent in a chooser makes the user pick a target app each time.
            Intent chooser = Intent.createChooser(sendIntent, "Share");
            context.startActivity(chooser);
        }

        /**
         * This posts a resend or cancel action for the row's reference id. The payload is a map
         * holding user name, level, reference id and action. Its HashMap toString form, such as
         * "{KEY_ACTION=cancel, ...}" in no fixed key order, is encrypted with CryptoHelper. The
         * result is sent with the user key and device id.
         */
        private void sendRequestAction(String action) {

            Map<String, String> uploadmap2 = new HashMap();
            uploadmap2.put("KEY_USERNAME", userName);
            uploadmap2.put("KEY_USERLEVEL", String.valueOf(userLevel));
            uploadmap2.put("KEY_REQID", referenceId);
            uploadmap2.put("KEY_ACTION", action);

            // encryptedData is the shared field that getParams reads when Volley builds the body.
            // It is reset and refilled before the request is queued.
            encryptedData = "";
            try {
                CryptoHelper crypto = new CryptoHelper();
                String str = uploadmap2.toString();
                byte[] encString = crypto.encrypt(str);
                encryptedData = CryptoHelper.encode(encString);
            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
            String url = serverUrl + "/req_action";

            // The same progress dialog is shared by all requests. Every response and error path
            // below dismisses it.
            progressDialog.show();
            Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                // The req_action response is parsed as plain JSON, whereas the
                                // recharge response in sendRechargeRequest is decrypted first.
                                JSONObject obj = new JSONObject(response);
                                int success = obj.getInt("success");
                                String resMsg = "";
                                Intent intent;
                                // success 1 shows the server message and reopens the history
                                // screen with empty number, date and service filters, so the list
                                // reloads. 0 only shows the message. 2, 3 and any other value show
                                // a timeout or IP-blocked message and restart on FakeActivity with
                                // the task cleared.
                                if (success == 1) {
                                    resMsg = obj.getString("error");
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                    intent = new Intent(context, HistoryFlexiActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    intent.putExtra("KEY_number", "");
                                    intent.putExtra("KEY_from", "");
                                    intent.putExtra("KEY_to", "");
                                    intent.putExtra("KEY_service", "");
                                    context.startActivity(intent);
                                } else if (success == 0) {
                                    resMsg = obj.getString("error");
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                } else if (success == 2) {
                                    resMsg = " Time Out. ";
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                    intent = new Intent(context, FakeActivity.class);
                                    // NEW_TASK with CLEAR_TASK removes every existing activity in
                                    // the task, so the user cannot go back into the history
                                    // screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else if (success == 3) {
                                    resMsg = " Ops! Your IP was blocked! ";
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                    intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else {
                                    resMsg = " Time Out. ";
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                    intent = new Intent(context, FakeActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                }
                            } catch (Exception ex) {
                                progressDialog.dismiss();
                                Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError volleyError) {
                            progressDialog.dismiss();
                            Toast.makeText(context, volleyError.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                // Volley calls this when it builds the request body, so it reads the user key,
                // device id and encryptedData as they are at that moment.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap();
                    params.put("KEY_USERKEY", userKey);
                    params.put("KEY_DEVICE",deviceId);
                    params.put("KEY_DATA",encryptedData);
                    return params;
                }
            };
            // The queue is created on first use and then shared by both request types. release
            // stops it when the screen goes away.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            // This sets a 120-second timeout, one retry and a multiplier of 1.0. Volley adds
            // timeout × multiplier before the retry, so the second attempt waits up to 240
            // seconds.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
            requestQueue.add(stringRequest);
        }

        /**
         * This builds the recharge input dialog for the tapped row's service. It adds one radio
         * button per rate type stored for that service, prefills number and amount from the row,
         * and attaches recent-number suggestions. OK runs validateAndLoadRates, which continues
         * the flow if validation passes.
         */
        private void showRechargeDialog() {
            int i;
            typeIdList.clear();
            typeNameList.clear();

            // Each mode row supplies a type id in column 0 and a display name in column 1. Both
            // lists were cleared above, so types from an earlier service do not carry over.
            Cursor modeCursor = database.queryModes(String.valueOf(serviceId));
            if (modeCursor.getCount() > 0) {
                while (modeCursor.moveToNext()) {
                    int id = modeCursor.getInt(0);
                    String name = modeCursor.getString(1);
                    typeIdList.add(id);
                    typeNameList.add(name);
                }
            }
            modeCursor.close();

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh view is inflated for every dialog, so typeGroup and the inputs always point
            // to this dialog's widgets. validateAndLoadRates reads them through these fields.
            dialogView = layoutInflater.inflate(R.layout.dialog_number_recharge, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);

            TextView operatorNameView = (TextView) dialogView.findViewById(R.id.opt_name);
            operatorNameView.setText(countryName + " > " + operatorName);

            //Rate Type Button view
            typeGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);

            if (typeIdList.size() > 0) {

                typeIds = typeIdList.toArray(new Integer[typeIdList.size()]);
                typeNames = typeNameList.toArray(new String[typeNameList.size()]);
                for (i = 0; i < typeIds.length; i++) {
                    selectedRadio = new RadioButton(context);
                    selectedRadio.setTextSize(11);
                    selectedRadio.setTextColor(context.getResources().getColor(R.color.navigationBarColor));
                    // The radio button's view id is the type id itself. validateAndLoadRates later
                    // reads it back as selectedTypeId and uses it as the config key and the typeId
                    // sent to the server.
                    selectedRadio.setId(typeIds[i]);
                    selectedRadio.setText(typeNames[i]);
                    // The type whose name matches the row's serviceType is preselected, so
                    // repeating a request keeps the same type by default.
                    if (typeNames[i].equals(serviceType)) {
                        selectedRadio.setChecked(true);
                    } else {
                        selectedRadio.setChecked(false);
                    }
                    // When only one type exists, it is checked and disabled, so the user cannot
                    // leave it unselected.
                    if (typeIds.length == 1) {
                        selectedRadio.setChecked(true);
                        selectedRadio.setEnabled(false);
                    }
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 20, 0);
                    typeGroup.addView(selectedRadio, params);
                }
            }

            numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
            numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
            // These inputs accept digits only, with no sign and no decimal point. This is what
            // lets the later Integer.parseInt calls work on non-empty amounts.
            numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
            numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

            amountLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_amount);

            amountInput = (EditText) dialogView.findViewById(R.id.input_amount);
            amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            amountInput.addTextChangedListener(new NumberTextWatcher(amountInput));
            amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

            // These are the holder's history values, not the adapter's entered ones. What the user
            // finally types is copied into the adapter fields in validateAndLoadRates.
            numberInput.setText(number);
            amountInput.setText(amount);
            TextView amountNoteText = (TextView) dialogView.findViewById(R.id.tv_custom_amount_note);
            amountNoteText.setText("[ Make sure given amount is valid. ]");

            //recent mobile numbers
            recentNumberList.clear();
            // Column 0 of each row is a stored number. The suggestion adapter is attached only
            // when at least one number exists.
            Cursor numberCursor = database.queryNumbers();
            if (numberCursor.getCount() > 0) {
                while (numberCursor.moveToNext()) {
                    String name = numberCursor.getString(0);
                    recentNumberList.add(name);
                }
                if (recentNumberList != null) {
                    recentNumbers = recentNumberList.toArray(new String[recentNumberList.size()]);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, recentNumbers);
                    // Suggestions appear only after five characters have been typed.
                    numberInput.setThreshold(5);
                    numberInput.setAdapter(adapter);
                }
            }
            numberCursor.close();

            // On the keyboard, Done or Next in the number field moves focus to the amount field.
            // In the amount field, the same keys run the same validation as the OK button.
            numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                        amountInput.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                        validateAndLoadRates();
                        return true;
                    }
                    return false;
                }
            });

            // The listener here is empty, because AlertDialog closes itself after a builder button
            // handler runs. The real handler is attached after show() so that a failed validation
            // keeps the dialog open.
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            // The dialog is not cancelable by back or outside touch, so this button is the way out
            // without submitting. It also hides the soft keyboard.
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    inputDialog.cancel();
                    inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });

            // create an alert dialog
            inputDialog = dialogBuilder.create();
            inputDialog.show();
            // getButton returns the button only after show(). Replacing its click listener stops
            // the automatic dismiss, and validateAndLoadRates cancels the dialog itself once every
            // check passes.
            Button okButton = inputDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateAndLoadRates();
                }
            });
        }

        /**
         * Both the number and amount inputs get this watcher, but on any change it rewrites only
         * the number field's hint with the current number length. Typing an amount therefore
         * refreshes the number hint too.
         */
        private class NumberTextWatcher implements TextWatcher {

            private NumberTextWatcher(View view) {
            }

            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // For an 11-digit number, the hint reads "Mobile Number" followed by spaces and
                // 11.
                numberLayout.setHint("Mobile Number         " + numberInput.getText().toString().length());
            }

            public void afterTextChanged(Editable editable) {
            }
        }

        /**
         * This runs the whole recharge check. It loads requirement flags and config for the
         * service, reads the chosen type, sets the amount range and digit limits, and runs the
         * four validators. It then closes the input dialog, works out operator and country codes,
         * looks up the rate to compute totalCost, and opens the confirm dialog. Any failed
         * validator returns early with an error shown on the input.
         */
        private void validateAndLoadRates() {
            int i;
            // Column 0 is the PIN flag, 1 the NID flag, 2 the sender-name flag and 3 the JSON
            // amount config. With several rows, the last one wins.
            Cursor serviceCursor = database.queryRequirementsByType(String.valueOf(serviceId));
            if (serviceCursor.getCount() > 0) {
                while (serviceCursor.moveToNext()) {
                    pinRequired = serviceCursor.getInt(0);
                    nidRequired = serviceCursor.getInt(1);
                    senderNameRequired = serviceCursor.getInt(2);
                    serviceConfigJson = serviceCursor.getString(3);
                }
            } else {
                Toast.makeText(context, "Service Not Available.", Toast.LENGTH_LONG).show();
            }
            serviceCursor.close();
            // The values typed by the user go into the adapter fields, which the confirm dialog
            // and the request payload read later. The holder's own number and amount keep the
            // history values.
            RechargeHistoryAdapter.this.number = numberInput.getText().toString();
            RechargeHistoryAdapter.this.amount = amountInput.getText().toString();
            selectedTypeId = typeGroup.getCheckedRadioButtonId();
            selectedRadio = dialogView.findViewById(selectedTypeId);
            // getCheckedRadioButtonId returns -1 when nothing is checked, and no view has that id,
            // so the lookup gives null and the method stops here.
            if (selectedRadio == null) {
                Toast.makeText(context, "Select Type.", Toast.LENGTH_SHORT).show();
                return;
            }
            selectedTypeName = selectedRadio.getText().toString();

            typeId = String.valueOf(selectedTypeId);
            typeName = selectedTypeName;
            // Configs of four characters or fewer, such as "{}", are treated as wrong and skip the
            // range lookup. minAmount and maxAmount then keep their previous values.
            if (serviceConfigJson.length() > 4) {

                try {
                    JSONObject configJsonObject = new JSONObject(serviceConfigJson);
                    // The range is looked up by the selected type id first and by "-1" as a
                    // fallback for all types. For example, {"3":{"min":10,"max":1000}} with type 3
                    // gives a range of 10 to 1000. An entry missing either min or max leaves the
                    // range unchanged.
                    if (configJsonObject.has(String.valueOf(selectedTypeId))) {
                        JSONObject rangeObject = configJsonObject.optJSONObject(String.valueOf(selectedTypeId));
                        if((rangeObject.has("min"))&&(rangeObject.has("max"))){
                            minAmount = rangeObject.getInt("min");
                            maxAmount = rangeObject.getInt("max");
                        }
                    } else {
                        if (configJsonObject.has("-1")) {
                            JSONObject rangeObject = configJsonObject.optJSONObject("-1");
                            if((rangeObject.has("min"))&&(rangeObject.has("max"))){
                                minAmount = rangeObject.getInt("min");
                                maxAmount = rangeObject.getInt("max");
                            }
                        }
                    }
                } catch (Throwable tx) {
                    System.out.println("Throwable =================>>> "+tx);
                }
            } else {
                Toast.makeText(context, "Service Configuration Wrong ", Toast.LENGTH_SHORT).show();
            }

            //number length limitation
            Cursor rulesCursor = database.queryNsetByType(String.valueOf(serviceId));
            if (rulesCursor.getCount() > 0) {
                while (rulesCursor.moveToNext()) {
                    rulesJson = rulesCursor.getString(0);
                    if (rulesJson.length() > 4) {
                        try {
                            JSONObject ruleObject = new JSONObject(rulesJson);
                            // A missing min_len resets minDigits to 1. A missing max_len leaves
                            // maxDigits as it was, which is 0 (no limit) unless an earlier rule
                            // set it.
                            if(ruleObject.has("min_len")){
                                minDigits = ruleObject.getInt("min_len");
                            }else {
                                minDigits = 1;
                            }
                            if(ruleObject.has("max_len")){maxDigits = ruleObject.getInt("max_len");}
                        }catch (Throwable tx) {

                        }
                    }
                }
            }
            rulesCursor.close();

            // The checks run in this order: minimum digits, maximum digits, minimum amount,
            // maximum amount. Each failing validator marks its input and stops the flow, so only
            // the first problem is shown.
            if(!validateMinDigits()) {
                return;
            }
            if(!validateMaxDigits()) {
                return;
            }
            if(!validateMinAmount()) {
                return;
            }
            if(!validateMaxAmount()) {
                return;
            }
            // The input dialog is closed only after all checks pass, so from here on the entered
            // values are final.
            inputDialog.cancel();
            // If any row for the service has cid "-2", both countryId and operatorId become "-2".
            // The operator is then found from the number's prefix. Otherwise they keep the values
            // copied from the tapped row.
            Cursor cidCursor=database.queryCidByType(String.valueOf(serviceId));
            if (cidCursor.getCount() > 0) {
                while (cidCursor.moveToNext()) {
                    String cid = cidCursor.getString(0);
                    if(cid.equals("-2")){
                        countryId="-2";
                        operatorId="-2";
                    }
                }
            }
            cidCursor.close();
            // With the "-2" marker, operatorCode is the longest stored prefix for this service and
            // type that the number starts with. If no prefix matches, operatorCode stays empty.
            // Any other country uses "-1" as the operator code.
            if(countryId.equals("-2")) {
                prefixList.clear();
                operatorCode = "";
                Cursor numberPrefixCursor = database.queryPrefixes(String.valueOf(serviceId), typeId);
                if (numberPrefixCursor.getCount() > 0) {
                    while (numberPrefixCursor.moveToNext()) {
                        String prefix = numberPrefixCursor.getString(0);
                        prefixList.add(prefix);
                    }

                    prefixArray = prefixList.toArray(new String[prefixList.size()]);
                    int length = RechargeHistoryAdapter.this.number.length();
                    // drop trailing digits until the rest matches a known prefix
                    String inputValue = RechargeHistoryAdapter.this.number;
                    int prefixFound = 0;
                    // Each pass drops one trailing digit before comparing, so the full number
                    // itself is never tried. For "01712345678" with prefix "017", the passes test
                    // "0171234567", then "017123456", and so on, and match "017" on the eighth
                    // pass.
                    for (i = 0; i < length; i++) {
                        if (prefixFound == 0) {
                            inputValue = inputValue.substring(0, inputValue.length() - 1);
                            for (int l = 0; l < prefixArray.length; l++) {
                                if (prefixArray[l].equals(inputValue)) {
                                    operatorCode = inputValue;
                                    prefixFound = 1;
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
                numberPrefixCursor.close();

            }else {
                operatorCode="-1";
            }
            // The rate lookup is keyed by service, type, prefix code, country and operator. With
            // no matching row, the user gets "Rate Not Available." and no confirm dialog.
            Cursor rateCursor= database.queryRateDetails(String.valueOf(serviceId), typeId, operatorCode,countryId,operatorId);
            if (rateCursor.getCount()>0){
                double rate=0;
                double bonus=0;
                double charge=0;
                double serviceCost=0.00;
                while (rateCursor.moveToNext()){
                    rate= rateCursor.getDouble(0);
                    bonus= rateCursor.getDouble(1);
                    charge= rateCursor.getDouble(2);
                    rateCursor.getInt(3);
                    // The amount is treated as a whole quantity. The validators have already
                    // checked it is non-empty, and the digit-only input guarantees it parses.
                    int qty=Integer.parseInt(RechargeHistoryAdapter.this.amount);
                    //rate calculation
                    serviceCost=(rate*qty);
                    // Bonus is subtracted and charge added, both as percentages of rate × amount.
                    // For example, rate 1.0, amount 100, bonus 2 and charge 1 give a cost of 100 −
                    // 2 + 1 = 99. With several rows, the last row's result is kept.
                    totalCost=serviceCost-((bonus*serviceCost)/100)+((charge*serviceCost)/100);
                }
                showConfirmDialog();

            }else {
                Toast.makeText(context, "Rate Not Available.", Toast.LENGTH_SHORT).show();
            }
            rateCursor.close();
        }

        /**
         * Only when a range is configured (minAmount > 0) is the amount compared with maxAmount,
         * with an empty amount counting as 0. Without a range, it passes whenever the amount field
         * is filled.
         */
        private boolean validateMaxAmount() {
            boolean valid;
            if(minAmount>0) {
                int enteredAmount;
                if (isFilled(amountInput.getText().toString().trim())) {
                    enteredAmount = Integer.parseInt(amountInput.getText().toString());
                } else {
                    enteredAmount = 0;
                }
                if (enteredAmount <= maxAmount) {
                    amountLayout.setErrorEnabled(false);
                    valid = true;
                } else {
                    amountLayout.setError("Maximum Amount " + maxAmount);
                    focusAndShowKeyboard(amountInput);
                    valid = false;
                }
            }else {
                // Without a configured range, this check does not compare the amount against any
                // value. validateMinAmount, which runs first, has already required a positive
                // number.
                if (isFilled(amountInput.getText().toString().trim())) {
                    valid = true;
                } else {
                    amountLayout.setError("Enter valid Amount");
                    focusAndShowKeyboard(amountInput);
                    valid = false;
                }
            }
            return valid;
        }

        /**
         * With a range, an empty amount counts as 0 and fails any positive minimum. For example,
         * with minAmount 10, an amount of 5 shows "Minimum Amount 10".
         */
        private boolean validateMinAmount() {
            boolean valid;
            if(minAmount>0) {
                int enteredAmount;
                if (isFilled(amountInput.getText().toString().trim())) {
                    enteredAmount = Integer.parseInt(amountInput.getText().toString());
                } else {
                    enteredAmount = 0;
                }
                if (enteredAmount >= minAmount) {
                    amountLayout.setErrorEnabled(false);
                    valid = true;
                } else {
                    amountLayout.setError("Minimum Amount " + minAmount);
                    focusAndShowKeyboard(amountInput);
                    valid = false;
                }
            }else {
                // Without a range, the amount must be filled and greater than zero. For example,
                // "0" fails with "Enter valid Amount".
                if ((isFilled(amountInput.getText().toString().trim()))&&(Integer.parseInt(amountInput.getText().toString())>0)) {
                    valid = true;
                } else {
                    amountLayout.setError("Enter valid Amount");
                    focusAndShowKeyboard(amountInput);
                    valid = false;
                }
            }
            return valid;
        }

        /**
         * This compares the raw number length with minDigits, which is at least 1 unless a rule
         * sets it lower. So an empty number fails with "Minimum 1 digit".
         */
        private boolean validateMinDigits() {
            boolean validate;
            if (numberInput.getText().toString().length()<minDigits) {
                numberLayout.setError("Minimum "+minDigits+" digit");
                focusAndShowKeyboard(numberInput);
                validate = false;
            } else {
                numberLayout.setErrorEnabled(false);
                validate = true;
            }

            return validate;
        }

        /**
         * The upper limit applies only when a rule has set a positive max_len. For example, with
         * maxDigits 11, a 12-digit number fails with "Maximum 11 digit".
         */
        private boolean validateMaxDigits() {
            boolean validate;
            if (maxDigits>0) {
                if (numberInput.getText().toString().length()>maxDigits) {
                    numberLayout.setError("Maximum "+maxDigits+" digit");
                    focusAndShowKeyboard(numberInput);
                    validate = false;
                } else {
                    numberLayout.setErrorEnabled(false);
                    validate = true;
                }
            }else {
                validate = true;
            }
            return validate;
        }

        /**
         * The keyboard is forced open only if the field actually took focus. This uses the input
         * dialog's window, so it applies only while that dialog exists.
         */
        private void focusAndShowKeyboard(View view) {
            if (view.requestFocus()) {
                inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        /**
         * This shows the country, operator, entered amount, type, number and totalCost before
         * submitting. When a PIN, NID or sender name is required, the confirm button reads "Next"
         * and opens the PIN dialog. Otherwise it sends the request directly.
         */
        private void showConfirmDialog() {
            // The "#.##" pattern keeps at most two decimals and drops trailing zeros. For example,
            // 99.456 shows as "99.46" and 99.0 as "99", followed by the currency.
            DecimalFormat formatRate = new DecimalFormat("#.##");
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm_international);
            dialog.setCancelable(false);
            dialog.show();
            TextView textCountry = (TextView) dialog.findViewById(R.id.text_country);
            TextView textOperator = (TextView) dialog.findViewById(R.id.text_operator);
            TextView textAmount = (TextView) dialog.findViewById(R.id.text_amount);
            TextView textType = (TextView) dialog.findViewById(R.id.text_type);
            TextView textCost = (TextView) dialog.findViewById(R.id.text_cost);
            TextView textNumber = (TextView) dialog.findViewById(R.id.text_number);

            textCountry.setText(countryName);
            textOperator.setText(operatorName);
            textAmount.setText(RechargeHistoryAdapter.this.amount);
            textType.setText(typeName);
            textNumber.setText(RechargeHistoryAdapter.this.number);
            textCost.setText(formatRate.format(totalCost)+" "+currency);

            Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

            if((pinRequired ==1)||(nidRequired ==1)||(senderNameRequired ==1)){
                confirmButton.setText("Next");
            }
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if((pinRequired ==1)||(nidRequired ==1)||(senderNameRequired ==1)){
                        showPinDialog();
                    }else {
                        // The online check uses the snapshot taken when the adapter was built, not
                        // the network state at the moment of the tap.
                        if(isOnline) {
                            sendRechargeRequest();
                        }else {
                            Toast.makeText(context,"No Internet Connection.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        /**
         * This collects a PIN, NID or sender name before sending. The PIN field is shown whenever
         * it is required, while NID and sender name appear only for amounts above 4999. The
         * keyboard's Done or Next moves through the visible fields in that order, and the last
         * visible field triggers the confirm button.
         */
        private void showPinDialog() {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirm_dialog2);
            dialog.setCancelable(false);
            dialog.show();
            LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
            LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
            LinearLayout senderNameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
            EditText pinText = (EditText) dialog.findViewById(R.id.et_pinRequired);
            EditText nidText = (EditText) dialog.findViewById(R.id.et_NID);
            EditText nameText = (EditText) dialog.findViewById(R.id.et_NID_name);
            Button confirmButton = (Button) dialog.findViewById(R.id.btn_confirm);
            Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
            pinText.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinText.setKeyListener(DigitsKeyListener.getInstance(false, false));
            nidText.setInputType(InputType.TYPE_CLASS_NUMBER);
            nidText.setKeyListener(DigitsKeyListener.getInstance(false, false));
            pinText.requestFocus();
            // The entered amount is parsed once here and reused by every visibility check and by
            // the confirm handler.
            int amountInt = Integer.parseInt(RechargeHistoryAdapter.this.amount);
            if (pinRequired ==1) {
                pinLayout.setVisibility(View.VISIBLE);
                // The non-short-circuit & evaluates both sides, but the result is the same as &&.
                // For example, amount 5000 with nidRequired 1 makes the PIN field move focus to
                // the NID field. Amount 4999 makes it submit instead.
                if((amountInt > 4999) & (nidRequired ==1)){
                    pinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE ||
                                    actionId == EditorInfo.IME_ACTION_NEXT) {
                                nidText.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                }else {
                    pinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                                confirmButton.performClick();
                                return true;
                            }
                            return false;
                        }
                    });
                }

            }
            // NID is asked for only above 4999. Its next step is the sender name when that is also
            // required, and otherwise the submit.
            if ((amountInt > 4999) & (nidRequired ==1)) {
                nidLayout.setVisibility(View.VISIBLE);
                if((amountInt > 4999) & (senderNameRequired ==1)){
                    nidText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE ||
                                    actionId == EditorInfo.IME_ACTION_NEXT) {
                                nameText.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                }else {
                    nidText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE
                                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                                confirmButton.performClick();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }

            if ((amountInt > 4999) & (senderNameRequired ==1)) {
                senderNameLayout.setVisibility(View.VISIBLE);
                nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_NEXT) {
                            confirmButton.performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }

            // Each field is copied only when it was shown. A field that was not shown keeps its
            // earlier value, which is empty until some earlier request set it. The request is sent
            // without checking whether the shown fields were filled.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pinRequired ==1) {
                        pin= pinText.getText().toString();
                    }
                    if ((amountInt > 4999) & (nidRequired ==1)) {
                        nid= nidText.getText().toString();
                    }
                    if ((amountInt > 4999) & (senderNameRequired ==1)) {
                        RechargeHistoryAdapter.this.senderName= nameText.getText().toString();
                    }
                    dialog.dismiss();
                    sendRechargeRequest();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        /**
         * This sends the recharge as one encrypted payload holding user id, name, level, service,
         * entered number and amount, type, country, operator, PIN, NID and sender name. It uses
         * the same CryptoHelper path, user key, device id and retry policy as sendRequestAction,
         * but posts to "/request". The response is decrypted before it is read.
         */
        private void sendRechargeRequest() {
            Map<String, String> uploadmap = new HashMap();
            uploadmap.put("KEY_USERID", String.valueOf(userId));
            uploadmap.put("KEY_USERNAME", userName);
            uploadmap.put("KEY_USERLEVEL", String.valueOf(userLevel));
            uploadmap.put("KEY_SERVICE", String.valueOf(serviceId));
            uploadmap.put("KEY_NUMBER", RechargeHistoryAdapter.this.number);
            uploadmap.put("KEY_AMOUNT", RechargeHistoryAdapter.this.amount);
            uploadmap.put("KEY_TYPE", typeId);
            uploadmap.put("KEY_COUNTRY", countryId);
            uploadmap.put("KEY_OPERATOR", operatorId);
            uploadmap.put("KEY_PIN", pin);
            uploadmap.put("KEY_NID", nid);
            uploadmap.put("KEY_SENDER", RechargeHistoryAdapter.this.senderName);
            encryptedData = "";
            try {
                CryptoHelper crypto = new CryptoHelper();
                String str = uploadmap.toString();
                byte[] encString = crypto.encrypt(str);
                encryptedData = CryptoHelper.encode(encString);
            } catch (Exception e) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }

            String url = serverUrl + "/request";
            progressDialog.show();
            Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                CryptoHelper cryptoHelper = new CryptoHelper();
                                // The recharge response arrives encrypted and is decrypted with
                                // CryptoHelper into JSON with a "success" code and an "error"
                                // message. Decryption or parse failures fall into the catch and
                                // show the exception text.
                                byte[] encResponse = cryptoHelper.decrypt(response);
                                String responseStr = new String(encResponse);
                                JSONObject obj = new JSONObject(responseStr);
                                int success = obj.getInt("success");
                                String resMsg = "";
                                Intent intent;
                                // On success, the server message is shown and the entered number
                                // is saved to the recent list. The app then restarts on
                                // SecondActivity with the task cleared. Codes 0, 2, 3 and any
                                // other value are handled as in sendRequestAction.
                                if (success == 1) {
                                    resMsg = obj.getString("error");
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();

                                    //start save data
                                    if(recentNumbers!=null) {
                                        // Any existing copy of the number is deleted first, so the
                                        // insert below stores it only once.
                                        for (String recentNumber : recentNumbers) {
                                            if (recentNumber.equals(RechargeHistoryAdapter.this.number)) {
                                                database.deleteNumber(recentNumber);
                                            }
                                        }
                                    }
                                    // The stored numbers are collected into historyNumberList, and
                                    // historyCount is taken from that list's size.
                                    Cursor numberCursor = database.queryNumbers();
                                    if (numberCursor.getCount() > 0) {
                                        while (numberCursor.moveToNext()) {
                                            String name = numberCursor.getString(0);
                                            historyNumberList.add(name);
                                        }
                                        historyNumbers = historyNumberList.toArray(new String[historyNumberList.size()]);
                                        historyCount=historyNumbers.length;
                                    }
                                    numberCursor.close();
                                    // Once the count reaches 50 or more, the first number the
                                    // query returned is deleted before the new one is inserted,
                                    // which keeps the saved list near 50 entries.
                                    if(historyCount>49){
                                        database.deleteNumber(historyNumbers[0]);
                                    }
                                    database.insertNumber(RechargeHistoryAdapter.this.number);
                                    //end save data
                                    intent = new Intent(context, SecondActivity.class);
                                    intent.putExtra("KEY_userKey", userKey);
                                    // Clearing the task leaves SecondActivity as the only screen,
                                    // so Back does not return to the history or dialogs.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                } else if (success == 0) {
                                    resMsg = obj.getString("error");
                                    Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    if (success == 2) {
                                        resMsg = " Time Out. ";
                                        Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                        intent = new Intent(context, FakeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    } else if (success == 3) {
                                        resMsg = " Ops! Your IP was blocked! ";
                                        Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                        intent = new Intent(context, FakeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    } else {
                                        resMsg = " Time Out. ";
                                        Toast.makeText(context, resMsg, Toast.LENGTH_SHORT).show();
                                        intent = new Intent(context, FakeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    }
                                }
                            }catch (Exception ex) {
                                progressDialog.dismiss();
                                Toast.makeText(context, ex.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError volleyError) {
                            progressDialog.dismiss();
                            Toast.makeText(context,volleyError.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap();
                    params.put("KEY_USERKEY", userKey);
                    params.put("KEY_DEVICE",deviceId);
                    params.put("KEY_DATA",encryptedData);
                    return params;
                }
            };
            // This shares the adapter's lazily created queue with sendRequestAction. The
            // 120-second timeout allows one retry, so a slow response can take up to six minutes
            // in total before the error toast.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1, 1.0f));
            requestQueue.add(stringRequest);
        }
    }
}
