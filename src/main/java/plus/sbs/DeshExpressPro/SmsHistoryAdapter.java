/*
 * Shows sent-SMS history rows in a RecyclerView with endless scrolling. Null entries become
 * progress rows, and a scroll listener asks the OnLoadMoreListener for more once the end is within
 * five rows, then waits for resetLoading. Each data row shows the receiver, cost, text, a status
 * label coloured by code, and an operator image or letter drawable. Tapping a row opens a details
 * dialog built from the SmsItem that the last bind stored in the holder. SmsViewHolder is an inner
 * class because its click handler uses the adapter's context.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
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

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.util.ArrayList;

public class SmsHistoryAdapter extends RecyclerView.Adapter {

    private OnLoadMoreListener loadMoreListener;
    /**
     * Set when a load is requested and cleared only by resetLoading, so onLoadMore fires once per
     * request.
     */
    private boolean isLoading;
    private int lastVisibleItem, totalItemCount;
    private Context context;
    private ArrayList<SmsItem> items = new ArrayList<>();
    private int visibleThreshold = 5;
    /**
     * Holds <external storage>/Android/data/<package>/images, computed once here and read on every
     * bind.
     */
    private String imagesDirectory;

    public SmsHistoryAdapter(Context context,
                             ArrayList<SmsItem> items,
                             RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        imagesDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";

        // Only a LinearLayoutManager or one of its subclasses gets the scroll listener; otherwise
        // no load is ever requested.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    // Example: with 30 rows and row 25 as the last visible, 30 <= 25 + 5 holds and
                    // a load is requested; with row 24 last visible it waits.
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Ask for more items once the end of the list comes near
                    if (!isLoading
                            && ( totalItemCount <= (lastVisibleItem +visibleThreshold))) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so setOnLoadMoreListener must
                        // be called before the first scroll that reaches the end, or resetLoading
                        // must be called afterward.
                        isLoading = true;
                    }
                }
            });
        }
    }


    /**
     * Returns true only for a non-null string that is not blank and is not exactly "null". The
     * last check compares the untrimmed string, so " null " passes while "null" does not.
     * onBindViewHolder uses it to skip the image step for a missing operator name.
     */
    private boolean isValidText(String word) {
        if (word != null && !word.trim().isEmpty()) {
            if (word.trim().length() > 0 && !word.equals("null")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }


    @Override
    public int getItemViewType(int position) {
        // Type 1 for a data row; a null entry gets type 0 and is shown as a progress row.
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_row_history_sms, parent, false);
            vh = new SmsViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.progress_item, parent, false);
            vh = new SmsHistoryProgressHolder(v);
        }
        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder class follows from getItemViewType, so an SmsViewHolder always sits on a
        // non-null item.
        if (holder instanceof SmsViewHolder) {

            SmsItem smsItem = items.get(position);


            String smsNumber = smsItem.getReceiver();
            String smsCost = smsItem.getCost();
            String smsText = smsItem.getText();
            // Status codes 0 to 5 are handled below, and codes 3 and 5 both show "Cancel".
            int smsStatus = smsItem.getStatus();


            String smsTime = smsItem.getTime();
            String operatorName = smsItem.getOperatorName();


            ((SmsViewHolder) holder).smsNumber.setText(smsNumber);
            ((SmsViewHolder) holder).smsCost.setText(smsCost);
            ((SmsViewHolder) holder).smsText.setText(smsText);


            // smsTime is set only inside these branches, so for a code outside 0 to 5 the time and
            // status views keep what the reused holder showed before. Code 4 uses a text size of
            // 11 sp and the others use 10 sp.
            if (smsStatus == 0) {
                ((SmsViewHolder) holder).smsTime.setText(smsTime);
                ((SmsViewHolder) holder).smsStatus.setText("PENDING");
                ((SmsViewHolder) holder).smsStatus.setTextSize(10);
                ((SmsViewHolder) holder).smsStatus.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }
            if (smsStatus == 1) {
                ((SmsViewHolder) holder).smsTime.setText(smsTime);
                ((SmsViewHolder) holder).smsStatus.setText("Process");
                ((SmsViewHolder) holder).smsStatus.setTextSize(10);
                ((SmsViewHolder) holder).smsStatus.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }
            if (smsStatus == 2) {
                ((SmsViewHolder) holder).smsTime.setText(smsTime);
                ((SmsViewHolder) holder).smsStatus.setText("Failed");
                ((SmsViewHolder) holder).smsStatus.setTextSize(10);
               ((SmsViewHolder) holder).smsStatus.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }
            if (smsStatus == 3) {
                ((SmsViewHolder) holder).smsTime.setText(smsTime);
                ((SmsViewHolder) holder).smsStatus.setText("Cancel");
                ((SmsViewHolder) holder).smsStatus.setTextSize(10);
                ((SmsViewHolder) holder).smsStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }
            if (smsStatus == 4) {
                ((SmsViewHolder) holder).smsTime.setText(smsTime);
                ((SmsViewHolder) holder).smsStatus.setText("Complete");
                ((SmsViewHolder) holder).smsStatus.setTextSize(11);
                ((SmsViewHolder) holder).smsStatus.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }
            if (smsStatus == 5) {
                ((SmsViewHolder) holder).smsTime.setText(smsTime);
                ((SmsViewHolder) holder).smsStatus.setText("Cancel");
                ((SmsViewHolder) holder).smsStatus.setTextSize(10);
                ((SmsViewHolder) holder).smsStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));
            }

            ((SmsViewHolder) holder).imageLayout.setBackground(null);
            ((SmsViewHolder) holder).smsImage.setBackground(null);
            ((SmsViewHolder) holder).smsImage.setImageDrawable(null);
            // The three resets above run before this check because holders are recycled. Without
            // them, a row with a blank operator name or a missing image would keep the previous
            // row's picture or colour. A name that fails isValidText leaves the image empty.
            if (isValidText(operatorName)) {
                // Only lower-cases the name and removes spaces: "Air Tel" looks for airtel.png,
                // while hyphens and underscores stay in the file name.
                String imageName = operatorName.toLowerCase().replaceAll(" ", "");
                String imagePathStr = imagesDirectory + "/" + imageName + ".png";
                File imageFile = new File(imagePathStr);
                // A file that is found is decoded and shown without the coloured background.
                if (imageFile.exists()) {
                    ((SmsViewHolder) holder).smsImage.setImageBitmap(BitmapFactory.decodeFile(imagePathStr));
                } else {

                    // No stored image: draw the first letters of the operator name instead
                    String letters = smsItem.getOperatorName().replaceAll(" ", "");
                    // Takes at most three characters of the name without spaces, so "Air Tel"
                    // gives "Air".
                    letters = letters.substring(0, Math.min(3, letters.length()));
                    TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
                    builder.textColor(Color.WHITE);
                    builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    builder.bold();
                    // Fill colour 0 is transparent, so the letters show over the sms_color
                    // background that the next lines set on both the layout and the image view.
                    TextDrawable drawable = builder.endConfig().buildRect(letters, 0);
                    ((SmsViewHolder) holder).imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
                    ((SmsViewHolder) holder).smsImage.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
                    ((SmsViewHolder) holder).smsImage.setImageDrawable(drawable);
                }
            }

            ((SmsViewHolder) holder).item = smsItem;


        } else {
            ((SmsHistoryProgressHolder) holder).progressBar.setIndeterminate(true);
        }
    }


    /**
     * Must be called after each requested load has been handled; until then the scroll trigger
     * stays off.
     */
    public void resetLoading() {
        isLoading = false;
    }


    /**
     * Static because it uses nothing from the adapter.
     */
    public static class SmsHistoryProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public SmsHistoryProgressHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

        }
    }


    public class SmsViewHolder extends RecyclerView.ViewHolder {


        public LinearLayout imageLayout;
        public ImageView smsImage;
        public TextView smsNumber;
        public TextView smsCost;
        public TextView smsText;
        public TextView smsTime;
        public TextView smsStatus;
        /**
         * Reassigned on every bind. The click listener reads it, so a tap shows the row's current
         * item rather than the one the holder was first bound to.
         */
        public SmsItem item;


        public SmsViewHolder(View v) {
            super(v);


            imageLayout = (LinearLayout) v.findViewById(R.id.image_layout);

            smsImage = (ImageView) v.findViewById(R.id.image_sms_history);

            smsNumber = (TextView) v.findViewById(R.id.tv_sms_number);
            smsCost = (TextView) v.findViewById(R.id.tv_sms_cost);
            smsText = (TextView) v.findViewById(R.id.tv_sms);
            smsTime = (TextView) v.findViewById(R.id.tv_sms_time);
            smsStatus = (TextView) v.findViewById(R.id.tv_sms_status);

            // The listener is attached once per holder when it is created and reads item at tap
            // time, so a tap before the first bind would find item null.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.getActivityDate();
                    String receiver = item.getReceiver();
                    String sender = item.getSender();
                    String smsSender = item.getSmsSender();
                    String text = item.getText();
                    String cost = item.getCost();
                    String date = item.getDate();
                    String ip = item.getIp();
                    int status = item.getStatus();
                    // Uses the context given to the adapter's constructor, which must be able to
                    // host a dialog, such as an Activity.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_details_sms);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    // Back presses and outside touches do not close the dialog; only btnClose
                    // does.
                    dialog.setCancelable(false);
                    dialog.show();
                    // After show, the window attributes are set to full width and content height,
                    // which overrides the MATCH_PARENT height set before show.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    lp.copyFrom(window.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                    // Every view is looked up in dialog_details_sms. A missing id there yields
                    // null, and the setText calls below then throw.
                    TextView dialogSender, dialogSmsSender, dialogSmsReceiver, dialogSmsText, dialogSmsCost, dialogSmsStatus, dialogSmsDate, dialogSmsIp;
                    Button btnClose;
                    dialogSender = (TextView) dialog.findViewById(R.id.tv_sender);
                    dialogSmsSender = (TextView) dialog.findViewById(R.id.tv_sms_sender);
                    dialogSmsReceiver = (TextView) dialog.findViewById(R.id.tv_sms_receiver);
                    dialogSmsText = (TextView) dialog.findViewById(R.id.tv_sms);
                    dialogSmsCost = (TextView) dialog.findViewById(R.id.tv_sms_cost);
                    dialogSmsStatus = (TextView) dialog.findViewById(R.id.tv_sms_status);
                    dialogSmsDate = (TextView) dialog.findViewById(R.id.tv_sms_date);
                    dialogSmsIp = (TextView) dialog.findViewById(R.id.tv_sms_ip);
                    btnClose = (Button) dialog.findViewById(R.id.btn_sms_close);


                    dialogSender.setText(sender);
                    dialogSmsSender.setText(smsSender);
                    dialogSmsReceiver.setText(receiver);
                    dialogSmsText.setText(text);
                    dialogSmsCost.setText(cost);
                    dialogSmsDate.setText(date);
                    dialogSmsIp.setText(ip);

                    // Uses the same code-to-colour mapping as the row status, but with title-case
                    // "Pending" and no size change. Other codes leave the status view as the
                    // layout defines it.
                    if (status == 0) {

                        dialogSmsStatus.setText("Pending");
                        dialogSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.pending_color));

                    }
                    if (status == 1) {


                        dialogSmsStatus.setText("Process");
                        dialogSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.processed_color));

                    }
                    if (status == 2) {


                        dialogSmsStatus.setText("Failed");
                        dialogSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.failed_color));

                    }
                    if (status == 3) {

                        dialogSmsStatus.setText("Cancel");
                        dialogSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));


                    }
                    if (status == 4) {

                        dialogSmsStatus.setText("Complete");
                        dialogSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.completed_color));


                    }
                    if (status == 5) {

                        dialogSmsStatus.setText("Cancel");
                        dialogSmsStatus.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));


                    }


                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing drops this dialog; a new one is built on every tap.
                            dialog.dismiss();
                        }
                    });

                }
            });
        }
    }


}
