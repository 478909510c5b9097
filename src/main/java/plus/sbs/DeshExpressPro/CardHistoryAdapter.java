/*
 * Shows a scrolling list of prepaid card purchases, with a spinner row wherever the list holds
 * null, and asks a listener for more rows once the user scrolls near the end. The constructor
 * reads shop details from shared preferences and starts a background task. That task looks up a
 * saved, paired Bluetooth printer and opens a socket to it, and every row shares the resulting
 * output stream. Tapping a row opens a details dialog whose buttons either write a receipt to that
 * stream as command bytes plus text, or hand the card's details to the system share sheet. The
 * loading flag blocks repeat load requests until resetLoading is called.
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
import java.util.Set;
import java.util.UUID;

/**
 * Extends the raw RecyclerView.Adapter type, so onBindViewHolder must check and cast each holder
 * itself.
 */
public class CardHistoryAdapter
        extends RecyclerView.Adapter {

    /**
     * Replaced in the constructor by the caller's list, which is kept by reference and not copied;
     * null entries in it become progress rows.
     */
    private ArrayList<PrepaidCard> items = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    /**
     * Stays null until PrinterLoadTask connects successfully; printCard uses null to choose the
     * "Please Set Printer" toast over printing.
     */
    private OutputStream printerStream;

    private OnLoadMoreListener loadMoreListener;
    /**
     * True from the moment a load request fires until resetLoading is called, so further scroll
     * events in between do not call onLoadMore again.
     */
    private boolean loading;
    /**
     * A load fires when the item count is at most the last visible position plus loadThreshold:
     * with 20 items, position 15 triggers it (20 <= 20) but position 14 does not (20 <= 19 is
     * false).
     */
    private int lastVisibleItem, totalItemCount, loadThreshold = 5;

    private Context context;
    /**
     * These values are read once in the constructor, so later preference changes are not seen by
     * an existing adapter.
     */
    private String imageDirectory, serverBrand = "", address = "", operatorName = "";
    private SharedPreferences prefs;
    private String prefName = "MyPref";

    public CardHistoryAdapter(Context context, ArrayList<PrepaidCard> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // Card logos are looked up under this directory as <name>.png.
        imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/data/" + context.getPackageName() +
                "/images";

        // Only a LinearLayoutManager gets the scroll listener; with any other layout manager this
        // adapter never calls onLoadMore.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // asks the listener for more items once scrolling nears the end of the list
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so loading stays blocked until
                        // resetLoading is called.
                        loading = true;
                    }
                }
            });
        }


        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        // Kept in a field because loadPrinter reads the printer keys from it later on the
        // background thread.
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        serverBrand = prefs.getString("KEY_server_brand", "");
        address = prefs.getString("KEY_address", "");
        operatorName = prefs.getString("KEY_fullName", "");

        // The Bluetooth lookup and connect run off the UI thread because connect blocks; printing
        // before the task finishes finds a null stream and shows the toast instead.
        new PrinterLoadTask().execute();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (items != null) ? items.size() : 0;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a card row and type 0 a progress row; onCreateViewHolder relies on these
        // two values.
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_card_history, parent, false);

            viewHolder = new CardHistoryAdapter.CardViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CardHistoryAdapter.CardViewHolder) {
            PrepaidCard card = items.get(position);
            String imageName = card.getImageName();
            String operator = card.getOperator();
            String amount = card.getAmount();
            String cost = card.getCost();
            String balance = card.getBalance();
            String referId = card.getReferId();
            String updateTime = card.getUpdateTime();

            CardHistoryAdapter.CardViewHolder cardHolder = (CardHistoryAdapter.CardViewHolder) holder;
            cardHolder.titleText.setText(operator);
            cardHolder.amountText.setText(amount);
            cardHolder.costText.setText(cost);
            cardHolder.balanceText.setText(balance);
            cardHolder.referIdText.setText(referId);
            cardHolder.updateTimeText.setText(updateTime);

            // Recycled views may still hold the previous row's logo or letter badge, so all three
            // are cleared first; if imageName is not valid text, the image stays empty.
            cardHolder.imageLayout.setBackground(null);
            cardHolder.cardImage.setBackground(null);
            cardHolder.cardImage.setImageDrawable(null);
            if (isValidText(imageName)) {
                // Spaces are removed and the name is lowercased, so "My Card" is looked up as
                // mycard.png.
                String fileName = imageName.toLowerCase().replaceAll(" ", "");
                String filePath = imageDirectory + "/" + fileName + ".png";
                if (new File(filePath).exists()) {
                    Bitmap image = BitmapFactory.decodeFile(filePath);
                    cardHolder.cardImage.setImageBitmap(image);
                } else {
                    // no stored logo: draw up to the first three letters instead
                    String text = card.getImageName().replaceAll(" ", "");
                    // Math.min keeps substring in range: "Ab Cd" becomes "AbCd" and then "AbC",
                    // while "X" stays "X".
                    text = text.substring(0, Math.min(3, text.length()));
                    TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();

                    int color = Color.WHITE;
                    builder.textColor(color);
                    builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    builder.bold();

                    TextDrawable drawable = builder.endConfig().buildRect(text, 0);
                    // The coloured backgrounds go on the layout and the image view, so the badge
                    // letters show over the prepaid card colour.
                    cardHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
                    cardHolder.cardImage.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
                    cardHolder.cardImage.setImageDrawable(drawable);
                }
            }
            // Stored so the click listener reads this row's card at tap time, not the card the
            // holder was created for.
            cardHolder.card = card;
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Callers must call this after appending loaded items; otherwise onLoadMore never fires again.
     */
    public void resetLoading() {
        loading = false;
    }

    /**
     * A non-static inner class, so printCard and shareCard can use the adapter's context, printer
     * stream and shop details.
     */
    public class CardViewHolder
            extends RecyclerView.ViewHolder {

        public LinearLayout imageLayout;
        public ImageView cardImage;
        public TextView titleText, amountText, costText, balanceText, referIdText, updateTimeText;
        public PrepaidCard card;
        /**
         * Filled from the card on each tap, so printCard and shareCard always use the most
         * recently tapped card.
         */
        public String operator = "", amount = "", buyDate = "", ip = "", posId = "",
                sender = "", referId = "", pin = "", exDate = "", use = "";

        public CardViewHolder(View itemView) {
            super(itemView);

            imageLayout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            cardImage = (ImageView) itemView.findViewById(R.id.image_card_history);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            amountText = (TextView) itemView.findViewById(R.id.tv_amount);
            costText = (TextView) itemView.findViewById(R.id.tv_cost);
            balanceText = (TextView) itemView.findViewById(R.id.tv_bal);
            referIdText = (TextView) itemView.findViewById(R.id.tv_sl);
            updateTimeText = (TextView) itemView.findViewById(R.id.tv_update_time);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    operator = card.getOperator();
                    amount = card.getAmount();
                    buyDate = card.getBuyDate();
                    ip = card.getIp();
                    posId = card.getPosId();
                    sender = card.getSender();
                    referId = card.getReferId();
                    pin = card.getPin();
                    exDate = card.getExDate();
                    use = card.getUse();

                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_details_card);
                    // The window is made full screen before show(); after show() the attributes
                    // are replaced with full width and wrap-content height, so the dialog ends up
                    // as tall as its content.
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT);
                    // Back presses and outside touches do not close the dialog; only the close,
                    // print and share buttons dismiss it.
                    dialog.setCancelable(false);
                    dialog.show();


                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);

                    TextView senderText = (TextView) dialog.findViewById(R.id.tv_sender);
                    TextView operatorText = (TextView) dialog.findViewById(R.id.tv_card_operator);
                    TextView serialText = (TextView) dialog.findViewById(R.id.tv_card_serial);
                    TextView pinText = (TextView) dialog.findViewById(R.id.tv_card_pin);
                    TextView buyText = (TextView) dialog.findViewById(R.id.tv_card_buy_date);
                    TextView exText = (TextView) dialog.findViewById(R.id.tv_card_ex_date);
                    TextView ipText = (TextView) dialog.findViewById(R.id.tv_card_ip);
                    TextView amountText = (TextView) dialog.findViewById(R.id.tv_card_amount);
                    TextView useText = (TextView) dialog.findViewById(R.id.tv_use);

                    Button close = (Button) dialog.findViewById(R.id.btn_close);
                    Button print = (Button) dialog.findViewById(R.id.btn_print);
                    Button share = (Button) dialog.findViewById(R.id.btn_send);

                    senderText.setText(sender);
                    operatorText.setText(operator);
                    amountText.setText(amount);
                    serialText.setText(referId);
                    pinText.setText(pin);
                    buyText.setText(buyDate);
                    exText.setText(exDate);
                    ipText.setText(ip);
                    useText.setText(use);

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();
                        }
                    });

                    print.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The dialog is dismissed before printing, so the toasts from
                            // printCard appear over the list.
                            dialog.dismiss();
                            printCard();

                        }
                    });

                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();
                            shareCard();

                        }
                    });

                }
            });

        }

        private void printCard() {

            // A null stream means no printer was connected, so control skips to the final toast.
            if (printerStream != null) {

                Toast.makeText(context, "Printing...", Toast.LENGTH_SHORT).show();

                // Formats the print time as day/month/year on a 12-hour clock with an AM/PM
                // marker.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                Date date = new Date();

                try {
                    // Each receipt line follows the same order: an alignment command, a print-mode
                    // command, the text bytes in the platform default charset, then a newline.
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                    printerStream.write(PrinterCommands.ESC_MODE_BOLD);
                    printerStream.write(serverBrand.getBytes());
                    printerStream.write("\n".getBytes());

                    // The address line is printed only when isValidText accepts it, so an empty or
                    // "null" address leaves no blank line.
                    if (isValidText(address)) {
                        printerStream.write(PrinterCommands.ESC_ALIGN_CENTER);
                        printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                        printerStream.write(address.getBytes());
                        printerStream.write("\n".getBytes());
                    }


                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    printerStream.write("\n".getBytes());


                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Date & Time: " + sdf.format(date)).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("POS ID: " + posId).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Operator Name: " + operatorName).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write("- - - - - - - - - - - - - - - - - - - - -".getBytes());
                    printerStream.write("\n".getBytes());


                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Details of Prepaid Card").getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("- - - - - - - - - - - - - - - - - - - - -").getBytes());
                    printerStream.write("\n".getBytes());


                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write((operator).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("PIN: " + pin).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Amount: " + amount).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Refer ID: " + referId).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Ex Date: " + exDate).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Buy Date: " + buyDate).getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("- - - - - - - - - - - - - - - - - - - - -").getBytes());
                    printerStream.write("\n".getBytes());

                    printerStream.write(PrinterCommands.ESC_ALIGN_LEFT);
                    printerStream.write(PrinterCommands.ESC_MODE_DOUBLE);
                    printerStream.write(("Use: " + use).getBytes());
                    // Extra blank lines follow the last line, and the return skips the "Please Set
                    // Printer" toast after a successful write.
                    printerStream.write("\n\n\n".getBytes());
                    return;

                } catch (Exception e) {
                }
            }
            // reached when no printer is connected or writing to it failed
            Toast.makeText(context, "Please Set Printer", Toast.LENGTH_SHORT).show();
        }

        /**
         * Builds a newline-separated text of the card fields headed by serverBrand and sends it
         * through the system chooser as text/plain.
         */
        private void shareCard() {

            String body = "";
            body += serverBrand;
            body += "\nOperator: " + operator;
            body += "\nAmount: " + amount;
            body += "\nRefer ID: " + referId;
            body += "\nPIN: " + pin;
            body += "\nEx Date: " + exDate;
            body += "\nBuy Date: " + buyDate;
            body += "\nUse: " + use;

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(shareIntent, "Share"));

        }

    }

    public static class ProgressViewHolder
            extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {

            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }

    }

    /**
     * Opens an RFCOMM socket to the device using a fixed service UUID and blocks until it
     * connects; on any failure the stream is set to null and the socket is closed, so printCard
     * falls back to the toast.
     */
    private void connectToDevice(BluetoothDevice device) {

        try {

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
            printerStream = bluetoothSocket.getOutputStream();
        } catch (Exception e) {
            printerStream = null;
            closeSocket();
        }
    }

    /**
     * Errors while closing are ignored so that a failed connect can still be cleaned up.
     */
    void closeSocket() {
        try {
            if (bluetoothSocket != null) bluetoothSocket.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Picks the first paired device whose String.valueOf form equals the stored id and whose name
     * equals the stored name, connects to it and stops searching. Any exception, such as a device
     * with a null name, ends the search and leaves the stream unset.
     */
    private void findAndConnectPrinter(String printerId, String printerName) {

        try {

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (String.valueOf(device).equals(printerId)) {
                        if (device.getName().equals(printerName)) {
                            bluetoothDevice = device;
                            connectToDevice(bluetoothDevice);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Accepts only text that is non-null, not blank after trimming, and not the literal string
     * "null"; for example " " and "null" are rejected and "A" is accepted.
     */
    private boolean isValidText(String text) {

        return text != null && !text.trim().isEmpty() && text.trim().length() > 0 && !text.equals("null") ? true : false;
    }

    /**
     * A connection is tried only when both printer keys are stored and a Bluetooth adapter exists
     * and is enabled; in every other case printerStream stays null.
     */
    private void loadPrinter() {

        if (prefs.contains("printer_id") && prefs.contains("printer_name")) {

            String printerId = prefs.getString("printer_id", "");
            String printerName = prefs.getString("printer_name", "");

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    findAndConnectPrinter(printerId, printerName);
                }
            }
        }
    }

    /**
     * The "ok" result does nothing beyond the default onPostExecute; the connection work itself
     * happens in doInBackground.
     */
    private final class PrinterLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            loadPrinter();
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
        }
    }

}
