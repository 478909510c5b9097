/*
 * Shows a paged list of balance card records in a RecyclerView and lets the user view, print or
 * share the details of a tapped card. Null entries in the list become progress rows, and a scroll
 * listener asks the load-more listener for the next page when the end of the list comes near. The
 * constructor reads the brand, address and operator name from shared preferences and starts a
 * background task that opens an RFCOMM socket to a saved, paired Bluetooth printer. Each card
 * row's holder opens a details dialog. The dialog's print button writes receipt lines to that
 * socket's output stream, and its share button sends the same details as plain text. The PIN is
 * masked on screen, on paper and in shared text.
 */
package plus.sbs.DeshExpressPro;

import android.annotation.SuppressLint;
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
import java.util.Set;
import java.util.UUID;

public class BalanceCardAdapter extends RecyclerView.Adapter {
    /**
     * Refreshed from the layout manager on every scroll event and read only inside the scroll
     * listener.
     */
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * May hold null entries; getItemViewType maps a null to the progress row type.
     */
    private ArrayList<BalanceCard> items = new ArrayList();
    private OnLoadMoreListener listener;
    /**
     * Set after each load request and cleared only by resetLoading, so at most one request is
     * outstanding at a time.
     */
    private boolean loading;
    /**
     * With 40 items, a last visible position of 35 gives 40 <= 40 and fires a load, while position
     * 34 gives 40 <= 39 and does not.
     */
    private int loadThreshold = 5;
    private Context context;
    private SharedPreferences prefs;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Written by the background connect task and read by printReceipt on the main thread;
     * outputStream stays null unless a printer connection succeeded.
     */
    private BluetoothSocket socket;
    private BluetoothDevice device;
    private OutputStream outputStream;
    /**
     * These three values are read once in the constructor and default to empty strings, so later
     * preference changes reach only a newly built adapter.
     */
    private String serverBrand = "";
    private String address = "";
    private String operatorName = "";
    /**
     * Built once from external storage and the package name; onBindViewHolder looks for the row
     * image in this folder.
     */
    private String imageDir;
    private String prefsName= "MyPref";

    /**
     * The list is kept by reference, so the owner adds items to the same list and then notifies
     * the adapter.
     */
    public BalanceCardAdapter(Context context, ArrayList<BalanceCard> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                + context.getPackageName() + "/" + "images";

        // With any other layout manager no scroll listener is added, and onLoadMore is never
        // called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Request more items once the end of the list comes near
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // The test fires only while no load is pending, so repeated scroll events near
                    // the end do not send duplicate requests.
                    if (!loading && totalItemCount <= lastVisibleItem + loadThreshold) {
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                        // Set even when no listener is registered, so until resetLoading runs,
                        // further scrolling requests nothing.
                        loading = true;
                    }
                }
            });
        }

        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        serverBrand = prefs.getString("KEY_server_brand","");
        address = prefs.getString("KEY_address","");
        operatorName = prefs.getString("KEY_fullName","");
        // Printer setup runs off the main thread because socket.connect blocks until the link is
        // made or fails.
        new LoadPrinterTask().execute();
    }

    /**
     * On any failure the stream is cleared and the socket closed, which printReceipt later reports
     * as "Please Set Printer".
     */
    private void connectSocket(BluetoothDevice device) {
        try {
            // Serial port profile UUID
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (Exception ex) {
            outputStream = null;
            closeSocket();
        }
    }

    /**
     * A null socket is skipped, and any exception from close is ignored.
     */
    void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Connects only to a bonded device whose string form, the hardware address for
     * BluetoothDevice, and name both match the saved values. The search stops at the first match.
     */
    @SuppressLint("MissingPermission")
    private void connectBondedDevice(String printerId, String printerName)
    {
        try {
            // Any exception, including one from a device whose name is null, ends the search and
            // leaves the printer unconnected.
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if(devices.size() > 0)
            {
                for(BluetoothDevice bondedDevice: devices)
                {
                    if(String.valueOf(bondedDevice).equals(printerId) && bondedDevice.getName().equals(printerName))
                    {
                        device = bondedDevice;
                        connectSocket(device);
                        break;
                    }
                }
            }

        }catch (Exception e){}
    }

    /**
     * Rejects null, blank text and the literal string "null". For example, "   " and "null" give
     * false, and " Main Road " gives true.
     */
    private boolean isValidText(String value) {
        return value != null && !value.trim().isEmpty()
                && value.trim().length() > 0 && !value.equals("null");
    }

    /**
     * Connects only when both printer keys are saved and Bluetooth is present and switched on;
     * otherwise outputStream stays null.
     */
    private void loadPrinterSettings()
    {
        if(prefs.contains("printer_id") && prefs.contains("printer_name"))
        {
            String printerId = prefs.getString("printer_id","");
            String printerName = prefs.getString("printer_name","");

            // getDefaultAdapter returns null on hardware without Bluetooth, which the next check
            // guards against.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
                connectBondedDevice(printerId,printerName);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        ArrayList<BalanceCard> arrayList = this.items;
        return arrayList != null ? arrayList.size() : 0;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.listener = onLoadMoreListener;
    }

    /**
     * Type 1 is a card row and type 0 is the progress row shown for a null entry.
     */
    @Override
    public int getItemViewType(int position) {
        return this.items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets the progress layout.
        if (viewType == 1) {
            return new BalanceCardAdapter.BalanceCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_balance_card_history, parent, false));
        }
        return new BalanceCardAdapter.ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BalanceCardAdapter.BalanceCardViewHolder) {
            // The bound card is also stored on the holder (after the status block) so its click
            // listener reads the row's current card.
            BalanceCard item = this.items.get(position);
            // The number is shown with a leading "0" added, so "1712345678" is displayed as
            // "01712345678".
            String number = item.getNumber();
            String amount = item.getAmount();
            String cost = item.getCost();
            String serial = item.getSerial();
            String createDate = item.getCreateDate();
            String useTime = item.getUseTime();
            String status = item.getStatus();
            ((BalanceCardAdapter.BalanceCardViewHolder) holder).cardNumber.setText("0" + number);
            ((BalanceCardAdapter.BalanceCardViewHolder) holder).amountView.setText(amount);
            ((BalanceCardAdapter.BalanceCardViewHolder) holder).costView.setText(cost);
            ((BalanceCardAdapter.BalanceCardViewHolder) holder).serialView.setText(serial);
            ((BalanceCardAdapter.BalanceCardViewHolder) holder).createDateView.setText(createDate);

            // A status containing "not" in any letter case, such as "Not Used", hides the use time
            // and shows 11sp pending coloring. Any other status shows the use time at 13sp in the
            // completed color. Both branches set visibility because holders are reused across
            // rows.
            if (status.toLowerCase().contains("not")) {
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).statusView.setText(status);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).useTimeView.setVisibility(View.GONE);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).statusView.setTextSize(11);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).statusView.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            } else {
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).useTimeView.setVisibility(View.VISIBLE);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).useTimeView.setText(useTime);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).statusView.setText(status);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).statusView.setTextSize(13);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).statusView.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            String side = "balance card";
            // "balance card" becomes "balancecard", so every row looks for the same file, imageDir
            // + "/balancecard.png".
            String filename = side.replaceAll(" ", "");
            String imagePath = imageDir + "/" + filename + ".png";

            File imgFile = new File(imagePath);

            // When the file exists it is decoded again on every bind. Otherwise a lettered
            // placeholder is drawn on the bank color.
            if(imgFile.exists())
            {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).image.setImageBitmap(bitmap);

            }else {
                TextDrawable.IConfigBuilder textDrawableBuilder = TextDrawable.builder().beginConfig();
                textDrawableBuilder.textColor(Color.WHITE);

                Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                textDrawableBuilder.useFont(tf);
                textDrawableBuilder.bold();
                // A color of 0 is fully transparent, so the bank color set on the image and layout
                // shows behind the white "BC" text.
                TextDrawable textDrawable = textDrawableBuilder.endConfig().buildRect("BC", 0);

                ((BalanceCardAdapter.BalanceCardViewHolder) holder).layout.setBackgroundColor(ContextCompat.getColor(context, R.color.report_bank_color));
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).image.setBackgroundColor(ContextCompat.getColor(context, R.color.report_bank_color));
                ((BalanceCardAdapter.BalanceCardViewHolder) holder).image.setImageDrawable(textDrawable);

            }

            ((BalanceCardAdapter.BalanceCardViewHolder) holder).item = item;

        } else {
            ((BalanceCardAdapter.ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The owner must call this after appending a page; until then the scroll listener requests
     * nothing more.
     */
    public void resetLoading() {
        this.loading = false;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);
            // The progress bar is set indeterminate each time this row is bound.
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Runs loadPrinterSettings in the background; its "ok" result is ignored by the empty
     * onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private final class LoadPrinterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(final String s) {
        }
        @Override
        protected String doInBackground(Void... params) {
            loadPrinterSettings();
            return "ok";
        }
    }

    /**
     * An inner, non-static class, so its click, print and share code reads the adapter's context,
     * stream and preference values directly.
     */
    public class BalanceCardViewHolder extends RecyclerView.ViewHolder {
        public TextView amountView;
        public TextView cardNumber;
        public TextView costView;
        public TextView statusView;
        public TextView useTimeView;
        public TextView serialView;
        public TextView createDateView;
        public ImageView image;
        public LinearLayout layout;
        public BalanceCard item;

        /**
         * These fields are filled from the tapped card at click time, and printReceipt and
         * shareDetails read them afterwards.
         */
        public String posId = "";
        public String receiver = "";
        public String amount = "";
        public String referId = "";
        public String pin;
        public String createDate = "";

        public BalanceCardViewHolder(final View view) {
            super(view);
            this.layout =view.findViewById(R.id.image_layout);
            this.image = (ImageView) view.findViewById(R.id.image_bal_card_history);
            this.cardNumber = (TextView) view.findViewById(R.id.tv_bal_card_number);
            this.amountView = (TextView) view.findViewById(R.id.tv_bal_card_amount);
            this.costView = (TextView) view.findViewById(R.id.tv_bal_card_cost);
            this.serialView = (TextView) view.findViewById(R.id.tv_bal_card_serial);
            this.createDateView = (TextView) view.findViewById(R.id.tv_bal_card_c_date);
            this.useTimeView = (TextView) view.findViewById(R.id.tv_bal_card_use_time);
            this.statusView = (TextView) view.findViewById(R.id.tv_bal_card_status);

            // Copies the card's fields when the row is tapped, so the dialog, print and share all
            // use the card that was tapped, even if the holder is later rebound.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    posId = item.getPosId();
                    receiver = item.getNumber();
                    amount = item.getAmount();
                    referId = item.getSerial();
                    pin = item.getPin();
                    createDate = item.getCreateDate();

                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_details_balance_card);
                    // The dialog is first sized to fill the screen and, after show, its attributes
                    // are changed so the height wraps the content.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Not cancelable, so back or an outside tap does not close it; only the close,
                    // print and share buttons dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                    TextView receiverText = (TextView) dialog.findViewById(R.id.tv_card_receiver);
                    TextView amountText = (TextView) dialog.findViewById(R.id.tv_card_amount);
                    TextView referIdText = (TextView) dialog.findViewById(R.id.tv_card_serial);
                    TextView pinText = (TextView) dialog.findViewById(R.id.tv_card_pin);
                    TextView createDateText = (TextView) dialog.findViewById(R.id.tv_card_create_date);
                    Button closeButton = (Button) dialog.findViewById(R.id.btn_close);
                    Button printButton = (Button) dialog.findViewById(R.id.btn_print);
                    Button shareButton = (Button) dialog.findViewById(R.id.btn_send);

                    receiverText.setText("0"+receiver);
                    amountText.setText(amount);
                    referIdText.setText(referId);
                    // The PIN is read from the card, but only a mask is displayed.
                    pinText.setText("* * * * *");
                    createDateText.setText(createDate);

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog closes before printing starts, so the "Printing..." or
                            // "Please Set Printer" toast shows without it.
                            dialog.dismiss();
                            printReceipt();

                        }
                    });
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            shareDetails();
                        }
                    });
                }
            });


        }
        /**
         * Each line is sent as alignment and print mode bytes, then the text in the platform
         * default charset, then a line feed. The method returns after the last write. Both a null
         * stream and any write exception lead to the toast below.
         */
        private void printReceipt() {

            if(outputStream != null)
            {
                Toast.makeText(context,"Printing...",Toast.LENGTH_SHORT).show();
                // Prints the time of printing, not the card's time, as day/month/year with a
                // 12-hour clock and an AM/PM marker.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                Date date = new Date();
                try {
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    outputStream.write(PrinterCommands.ESC_MODE_BOLD);
                    // The brand heading is centered in bold, and every later line switches back to
                    // the double mode.
                    outputStream.write(serverBrand.getBytes());
                    outputStream.write("\n".getBytes());


                    // The address line is left out when isValidText rejects it, for example when
                    // it is blank or the text "null".
                    if(isValidText(address)) {
                        outputStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                        outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                        outputStream.write(address.getBytes());
                        outputStream.write("\n".getBytes());
                    }

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write(("Date & Time: "+dateFormat.format(date)).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write(("POS ID: " + posId).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write(("Operator Name: "+operatorName).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write("Details of Balance Card".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    // The receiver number gets the same leading "0" as the list row and dialog.
                    outputStream.write(("0"+receiver).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    // As in the dialog, a fixed mask is printed instead of the PIN.
                    outputStream.write("PIN: * * * * *".getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write(("Amount: " + amount).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write(("Refer ID: " + referId).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write(("Create Date: " + createDate).getBytes());
                    outputStream.write("\n".getBytes());

                    outputStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    outputStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    outputStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    // The final rule is followed by three line feeds.
                    outputStream.write("\n\n\n".getBytes());
                    return;

                } catch (Exception e) {
                }
            }
            // Reached when no printer is connected or printing failed
            Toast.makeText(context,"Please Set Printer",Toast.LENGTH_SHORT).show();

        }

        /**
         * Builds the same card details as the receipt but without the date, POS ID and operator
         * lines, and with the PIN masked. It then opens the system chooser titled "Share" for any
         * app that accepts plain text.
         */
        private void shareDetails(){

            final String message = serverBrand + "\n" +
                                   "Receiver: 0"+receiver+"\n"+
                                   "Amount: "+amount +"\n" +
                                   "Refer ID: "+referId+"\n" +
                                   "PIN: * * * * *"+"\n" +
                                   "Create Date: "+createDate;


            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, message);
            // The chooser is started from the context that was passed to the adapter.
            context.startActivity(Intent.createChooser(i, "Share"));
        }
    }
}
