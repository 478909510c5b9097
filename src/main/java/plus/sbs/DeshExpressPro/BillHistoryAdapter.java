/*
 * Shows bill-payment history rows in a RecyclerView, opens a detail dialog for a tapped row, and
 * prints or shares that bill. The constructor reads branding and operator strings from shared
 * preferences once, then starts a background task that connects to a saved Bluetooth printer. Its
 * output stream is later used by the holder's print method. Scrolling near the end of the list
 * calls the load-more listener once and then blocks further calls until resetLoading is invoked. A
 * null entry in the item list is drawn as a progress row instead of a bill row. Tapping a row
 * copies that item's fields into the holder, and printBill and shareBill read those copies.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import static plus.sbs.DeshExpressPro.PrinterCommands.ESC_ALIGN_CENTER;
import static plus.sbs.DeshExpressPro.PrinterCommands.ESC_ALIGN_LEFT;
import static plus.sbs.DeshExpressPro.PrinterCommands.ESC_MODE_BOLD;
import static plus.sbs.DeshExpressPro.PrinterCommands.ESC_MODE_DOUBLE;

/**
 * Adapter over a raw RecyclerView.Adapter, so each holder is cast by its runtime type in
 * onBindViewHolder rather than by a generic parameter.
 */
public class BillHistoryAdapter extends RecyclerView.Adapter {
    /**
     * Replaced by the caller's list in the constructor, so later changes the caller makes to that
     * list are what the adapter draws.
     */
    private ArrayList<BillHistoryItem> items = new ArrayList();
    private OnLoadMoreListener loadMoreListener;
    private Context context;

    /**
     * Set when a load-more request fires and cleared only by resetLoading, which keeps one scroll
     * burst from sending repeated requests.
     */
    private boolean isLoading;
    private int totalItemCount, lastVisibleItem;
    /**
     * Number of rows from the end at which a load is requested; with 20 items and last visible
     * position 15, 20 <= 15 + 5 fires the request.
     */
    private int loadMoreThreshold = 5;
    /**
     * Folder holding provider logos as lowercase, space-free names with a .png suffix, looked up
     * per row in onBindViewHolder.
     */
    private String imageDirectory;

    /**
     * Runs the blocking Bluetooth connect off the main thread; the result string is not used, and
     * the empty onPostExecute does nothing with it.
     */
    private final class LoadPrinterTask
            extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPostExecute(String msg) {

        }

        @Override
        protected String doInBackground(Void... param) {
            connectPrinter();
            return "ok";
        }
    }

    /**
     * Order matters here: preferences is assigned before LoadPrinterTask starts, because
     * connectPrinter reads it on the background thread.
     */
    public BillHistoryAdapter(Context context, ArrayList<BillHistoryItem> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + context.getPackageName() + "/images";

        // Paging is wired only for a LinearLayoutManager, since the check needs
        // findLastVisibleItemPosition; with any other layout manager onLoadMore is never called
        // from here.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Both counts are read fresh on every scroll event, so the check below uses
                    // the current layout state, including any progress row.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    if (!isLoading && totalItemCount <= (lastVisibleItem + loadMoreThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();

                        }
                        // The flag is raised even when no listener is registered, so loading stays
                        // blocked until resetLoading is called.
                        isLoading = true;
                    }
                }
            });
        }

        //Shared Preferance Purpose at Here
        SharedPreferences sharedpreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Kept as a field so connectPrinter can read the saved printer id and name later; brand,
        // address and operatorName are read only here, so later preference changes reach the
        // printout only through a new adapter.
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        brand = preferences.getString("KEY_server_brand", "");
        address = preferences.getString("KEY_address", "");
        operatorName = preferences.getString("KEY_fullName", "");

        // Fire-and-forget; until the connection finishes, outputStream stays null and printing
        // shows the "Please Set Printer" toast.
        new LoadPrinterTask().execute();
    }

    /**
     * Written on the background task's thread and read on the main thread by printBill; it is null
     * whenever no connection has succeeded.
     */
    private OutputStream outputStream;
    private BluetoothSocket bluetoothSocket;
    private BluetoothDevice bluetoothDevice;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Opens an RFCOMM socket with a fixed service UUID and keeps its output stream; any failure
     * leaves outputStream null and closes the half-open socket.
     */
    private void connectSocket(BluetoothDevice device) {
        try {
            bluetoothSocket = device
                    .createRfcommSocketToServiceRecord(
                            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));

            // connect() blocks until the link is made or fails, which is why this runs from
            // LoadPrinterTask rather than the UI thread.
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
        } catch (Exception ex) {
            outputStream = null;
            closeSocket();
        }

    }

    /**
     * Errors while closing are swallowed, so this can be called on a socket that never connected.
     */
    void closeSocket() {
        try {
            if (bluetoothSocket != null) bluetoothSocket.close();
        } catch (Exception ex) {
        }
    }

    SharedPreferences preferences;
    private String prefsName = "MyPref";

    /**
     * Header lines for the printout and share text; an empty brand still prints a blank centred
     * line.
     */
    private String brand = "", address = "", operatorName = "";

    // Connect to the saved printer among the paired devices
    private void connectBondedDevice(String printerId, String printerName) {
        // Any exception, including a null adapter or a device with a null name, ends the search
        // silently and leaves no connection.
        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {
                BluetoothDevice device;
                for (Iterator<BluetoothDevice> iterator = pairedDevices
                        .iterator(); iterator.hasNext(); ) {
                    device = iterator.next();
                    // A device matches only when both its string form, which for an Android
                    // BluetoothDevice is its hardware address, and its name equal the saved
                    // values; the first match is connected and the loop stops.
                    if (String.valueOf(device).equals(printerId) && device.getName().equals(printerName)) {
                        bluetoothDevice = device;
                        connectSocket(bluetoothDevice);
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True only for non-null text that is not blank and is not the literal word "null"; for
     * example "  " and "null" give false, "DESCO" gives true.
     */
    private boolean isValidText(String param) {
        return (param != null && !param.trim().isEmpty() && param.trim().length() > 0 && !param.equals("null"));
    }

    /**
     * Does nothing unless both printer keys were saved, and returns early when the device has no
     * Bluetooth adapter or it is turned off.
     */
    private void connectPrinter() {
        if (preferences.contains("printer_id") && preferences.contains("printer_name")) {
            String printerId = preferences.getString("printer_id", "");
            String printerName = preferences.getString("printer_name", "");

            bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return;
            }
            connectBondedDevice(printerId, printerName);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty so the RecyclerView shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    public void setLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.loadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a bill row and type 0 a progress row; a caller shows a loading spinner by
        // adding null to the list.
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any type other than 1 inflates the progress layout, so only the two values from
        // getItemViewType are expected.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_row_bill_history, viewGroup, false);
            viewHolder = new BillViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
            viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are checked by class because the adapter is not generic; anything that is not a
        // BillViewHolder is taken to be a ProgressViewHolder.
        if (holder instanceof BillViewHolder) {
            BillHistoryItem item = items.get(position);
            String providerName = item.getProviderName();
            String billAmount = item.getAmount();
            String totalCost = item.getCost();
            String billBal = item.getBalance();
            String trxId = item.getTrxId();
            int status = item.getStatus();
            String requestTime = item.getRequestTime();
            String imageName = item.getImageName();

            BillViewHolder viewHolder = (BillViewHolder) holder;
            viewHolder.titleView.setText(providerName);
            viewHolder.amountView.setText(billAmount);
            viewHolder.costView.setText(totalCost);
            viewHolder.balanceView.setText(billBal);

            // Status codes map to labels: 0 pending, 1 process, 2 failed, 3 or 5 cancel, 4
            // complete. Only failed, cancel and complete show the transaction id, and complete
            // uses a slightly larger text size. Other codes set no status text here.
            if (status == 0) {
                // Pending
                viewHolder.tIdView.setVisibility(View.GONE);
                viewHolder.timeView.setText(requestTime);
                viewHolder.statusView.setText("PENDING");
                viewHolder.statusView.setTextSize(10);
                viewHolder.statusView.setTextColor(ContextCompat.getColor(this.context, R.color.pending_color));
            }
            if (status == 1) {
                // Process
                viewHolder.tIdView.setVisibility(View.GONE);
                viewHolder.timeView.setText(requestTime);
                viewHolder.statusView.setText("Process");
                viewHolder.statusView.setTextSize(10);
                viewHolder.statusView.setTextColor(ContextCompat.getColor(this.context, R.color.processed_color));
            }
            if (status == 2) {
                // Failed
                viewHolder.tIdView.setVisibility(View.VISIBLE);
                viewHolder.tIdView.setText(trxId);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setText(requestTime);
                viewHolder.statusView.setText("Failed");
                viewHolder.statusView.setTextSize(10);
                viewHolder.statusView.setTextColor(ContextCompat.getColor(this.context, R.color.failed_color));
            }
            if (status == 3 || status == 5) {
                //Cancel
                viewHolder.tIdView.setVisibility(View.VISIBLE);
                viewHolder.tIdView.setText(trxId);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setText(requestTime);
                viewHolder.statusView.setText("Cancel");
                viewHolder.statusView.setTextSize(10);
                viewHolder.statusView.setTextColor(ContextCompat.getColor(this.context, R.color.canceled_color));
            }
            if (status == 4) {
                //Completed
                viewHolder.tIdView.setVisibility(View.VISIBLE);
                viewHolder.tIdView.setText(trxId);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setText(requestTime);
                viewHolder.statusView.setText("Complete");
                viewHolder.statusView.setTextSize(11);
                viewHolder.statusView.setTextColor(ContextCompat.getColor(this.context, R.color.completed_color));
            }

            // Backgrounds and the drawable are cleared first because holders are reused; without
            // this a recycled row could keep the previous bill's logo or coloured box.
            viewHolder.layout.setBackground(null);
            viewHolder.image.setBackground(null);
            viewHolder.image.setImageDrawable(null);
            if (isValidText(imageName)) {

                // The file name is the lowercased image name with spaces removed; "Dhaka Power"
                // becomes imageDirectory + "/dhakapower.png".
                imageName = imageName.toLowerCase().replaceAll(" ", "");
                imageName = imageDirectory + "/" + imageName + ".png";
                File file = new File(imageName);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageName);
                    viewHolder.image.setImageBitmap(bitmap);

                } else {

                    // Taken again from the item so the original case is kept; "Dhaka Power" gives
                    // "DhakaPower", then the first three characters "Dha".
                    String shortName = item.getImageName().replaceAll(" ", "");
                    // Math.min keeps substring in range for names shorter than three characters;
                    // "AB" stays "AB".
                    shortName = shortName.substring(0, Math.min(3, shortName.length()));

                    // Build a text drawable from the first letters of the name
                    TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
                    builder.textColor(Color.WHITE);
                    builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    builder.bold();
                    TextDrawable drawable = builder.endConfig()
                            .buildRect(shortName, 0);
                    // The letter tile sits on a colour filling both the image and its container,
                    // since buildRect is given 0 as its colour argument.
                    viewHolder.layout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.billpay_color));
                    viewHolder.image.setBackgroundColor(ContextCompat.getColor(this.context, R.color.billpay_color));

                    viewHolder.image.setImageDrawable(drawable);

                }
            }

            // Kept so the click handler reads the bill currently bound to this holder, not the one
            // it was created with.
            viewHolder.item = item;
        } else
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);

    }

    /**
     * Holder for the null-entry row; binding only switches its bar to indeterminate mode.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Non-static so its dialog, print and share code can use the adapter's context, output stream,
     * header strings and isValidText.
     */
    public class BillViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;

        public TextView titleView, amountView, costView, balanceView, tIdView, timeView, statusView;
        public ImageView image;
        public BillHistoryItem item;

        /**
         * Snapshot of the tapped bill, filled in the click handler; printBill and shareBill read
         * these fields, so they show whatever row was last tapped on this holder.
         */
        public String referId = "", posId = "",
                sender = "", provider = "", area = "", accountName = "", accountId = "", amount = "",
                cost = "", trxId = "", billNo = "", updateTime = "", ipAddress = "";

        public int status = 0;

        public BillViewHolder(View v) {
            super(v);

            layout = (LinearLayout) v.findViewById(R.id.image_layout);
            image = (ImageView) v.findViewById(R.id.image_bill_history);
            titleView = (TextView) v.findViewById(R.id.tv_bill_title);
            amountView = (TextView) v.findViewById(R.id.tv_bill_amount);
            costView = (TextView) v.findViewById(R.id.tv_bill_cost);
            balanceView = (TextView) v.findViewById(R.id.tv_bill_bal);
            tIdView = (TextView) v.findViewById(R.id.tv_bill_tId);
            timeView = (TextView) v.findViewById(R.id.tv_bill_time);
            statusView = (TextView) v.findViewById(R.id.tv_bill_status);

            // One listener is set per holder at creation, and it reads the item field at click
            // time, which makes it follow rebinding.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    referId = item.getReferId();
                    posId = item.getPosId();
                    sender = item.getSender();
                    provider = item.getProviderName();
                    area = item.getArea();
                    accountName = item.getAccountName();
                    accountId = item.getAccountId();
                    amount = item.getAmount();
                    cost = item.getCost();
                    trxId = item.getTrxId();
                    billNo = item.getBillNo();
                    updateTime = item.getUpdateTime();
                    ipAddress = item.getIpAddress();
                    status = item.getStatus();

                    // Not cancellable by back press or outside touch, so it closes only through
                    // its close, print or share buttons.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_details_bill);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    dialog.setCancelable(false);
                    dialog.show();

                    //Grab the window of the dialog, and change the width
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // The attributes are changed after show(), keeping full width but replacing
                    // the full-height layout set above with wrap-content height.
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
//This makes the dialog take up the full width
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                    TextView senderView = (TextView) dialog.findViewById(R.id.tv_sender);
                    TextView providerView = (TextView) dialog.findViewById(R.id.tv_provider);
                    TextView areaView = (TextView) dialog.findViewById(R.id.tv_area);
                    TextView accountNameView = (TextView) dialog.findViewById(R.id.tv_acc_name);
                    TextView accountIdView = (TextView) dialog.findViewById(R.id.tv_acc_id);
                    TextView billAmountView = (TextView) dialog.findViewById(R.id.tv_bill_amount);
                    TextView costView = (TextView) dialog.findViewById(R.id.tv_bill_cost);
                    TextView statusView = (TextView) dialog.findViewById(R.id.tv_bill_status);
                    TextView tIdView = (TextView) dialog.findViewById(R.id.tv_bill_tid);
                    TextView billNoView = (TextView) dialog.findViewById(R.id.tv_bill_no);
                    TextView dateView = (TextView) dialog.findViewById(R.id.tv_bill_date);
                    TextView ipView = (TextView) dialog.findViewById(R.id.tv_bill_ip);
                    Button close = (Button) dialog.findViewById(R.id.btn_close);
                    Button print = (Button) dialog.findViewById(R.id.btn_print);
                    Button send = (Button) dialog.findViewById(R.id.btn_send);

                    senderView.setText(sender);
                    providerView.setText(provider);
                    areaView.setText(area);
                    accountNameView.setText(accountName);
                    accountIdView.setText(accountId);
                    billNoView.setText(billNo);
                    billAmountView.setText(amount);
                    costView.setText(cost);
                    tIdView.setText(trxId);
                    dateView.setText(updateTime);
                    ipView.setText(ipAddress);

                    // Same status-to-label mapping as the list row, with "Pending" in mixed case
                    // here; unknown codes leave the layout's default text.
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


                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // The dialog is dismissed before printing, and the printout is built from the
                    // field snapshot taken when the row was tapped.
                    print.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            printBill();
                        }
                    });

                    send.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            shareBill();
                        }
                    });
                }
            });
        }

        /**
         * Writes an ESC/POS-style receipt to the connected printer; each line resets alignment and
         * mode before its text. On success it returns early; with no stream or any write error it
         * falls through to the "Please Set Printer" toast.
         */
        private void printBill() {
            if (outputStream != null) {
                Toast.makeText(context, "Printing...", Toast.LENGTH_SHORT).show();
                // The printed date is the moment of printing, formatted like "05/03/2021 02:15
                // PM"; the bill's own time is printed separately as Update Time.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                Date date = new Date();

                try {
                    // Bytes use the platform default charset from getBytes(), so non-ASCII text
                    // prints as whatever the printer makes of those bytes.
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_CENTER);
                    outputStream.write(ESC_MODE_BOLD);
                    outputStream.write(brand.getBytes());
                    outputStream.write("\n".getBytes());

                    // The address line is skipped when blank or "null", so an unset address leaves
                    // no empty line.
                    if (isValidText(address)) {
                        outputStream.write(ESC_ALIGN_CENTER);
                        outputStream.write(ESC_MODE_DOUBLE);
                        outputStream.write(address.getBytes());
                        outputStream.write("\n".getBytes());
                    }

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("Date & Time: " + sdf.format(date)).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("POS ID: " + posId).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("Operator Name: " + operatorName).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write("Details of BillPay".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(provider.getBytes());
                    outputStream.write("\n".getBytes());

                    // Account name is left out when invalid or containing "N/A"; the same rule is
                    // used for the bill number below and in shareBill.
                    if (isValidText(accountName) && !accountName.contains("N/A")) {
                        outputStream.write(ESC_ALIGN_LEFT);
                        outputStream.write(ESC_MODE_DOUBLE);
                        outputStream.write(("Account Name: " + accountName).getBytes());
                        outputStream.write("\n".getBytes());

                    }
                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("Account ID: " + accountId).getBytes());
                    outputStream.write("\n".getBytes());

                    if (isValidText(billNo) && !billNo.contains("N/A")) {
                        outputStream.write(ESC_ALIGN_LEFT);
                        outputStream.write(ESC_MODE_DOUBLE);
                        outputStream.write(("Bill No: " + billNo).getBytes());
                        outputStream.write("\n".getBytes());
                    }
                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("Amount: " + amount).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("Refer ID: " + referId).getBytes());
                    outputStream.write("\n".getBytes());

                    // A transaction id of three or fewer characters, such as "N/A" or "-", is
                    // treated as absent and not printed.
                    if (trxId.length() > 3) {
                        outputStream.write(ESC_ALIGN_LEFT);
                        outputStream.write(ESC_MODE_DOUBLE);
                        outputStream.write(("TRXID: " + trxId).getBytes());
                        outputStream.write("\n".getBytes());
                    }

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write(("Update Time: " + updateTime).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(ESC_ALIGN_LEFT);
                    outputStream.write(ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    // Three newlines feed paper past the cutter so the last line is not torn off.
                    outputStream.write("\n\n\n".getBytes());

                    // Returning here is what prevents the error toast after a completed printout;
                    // an exception mid-receipt skips it and leaves a partial printout.
                    return;
                } catch (Exception ignored) {
                }
            }
            Toast.makeText(context, "Please Set Printer", Toast.LENGTH_SHORT).show();
        }

        /**
         * Builds a plain-text summary with the same conditional rules as the printout but without
         * address, POS ID, operator or print time, and hands it to the system share chooser.
         */
        private void shareBill() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(brand);
            stringBuilder.append("\nProvider: " + provider);

            if (isValidText(accountName) && !accountName.contains("N/A")) {
                stringBuilder.append("\nAccount Name: " + accountName);
            }

            stringBuilder.append("\nAccount ID: " + accountId);

            if (isValidText(billNo) && !billNo.contains("N/A")) {
                stringBuilder.append("\nBill No: " + billNo);
            }

            stringBuilder.append("\nAmount: " + amount);

            stringBuilder.append("\nRefer ID: " + referId);

            if (trxId.length() > 3) {
                stringBuilder.append("\nTRXID: " + trxId);
            }

            stringBuilder.append("\nUpdate Time: " + updateTime);

            String shareBody = stringBuilder.toString();
            // ACTION_SEND with text/plain lets any app that accepts shared text receive the body;
            // the chooser is titled "Share".
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            context.startActivity(Intent.createChooser(sharingIntent, "Share"));
        }
    }

    /**
     * Must be called by the owner once a load-more request has finished, or the scroll listener
     * will never request another page.
     */
    public void resetLoading() {
        isLoading = false;
    }
}
