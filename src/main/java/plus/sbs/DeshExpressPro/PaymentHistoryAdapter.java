/*
 * Shows a scrolling list of payment history entries, with a spinner row wherever the list holds
 * null, and asks a listener for more entries when scrolling nears the end. The scroll listener
 * sets a loading flag that blocks further requests until the caller calls resetLoading. Each entry
 * row picks its icon and colours by matching substrings in the entry's type, then fills in its
 * text fields.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentHistoryAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list, which is kept by reference; null
     * entries become progress rows.
     */
    private ArrayList<PaymentHistoryItem> items = new ArrayList<>();

    private OnLoadMoreListener loadMoreListener;
    private boolean loading;
    /**
     * With 20 items, scrolling to position 15 triggers a load (20 <= 15 + 5), while position 14
     * does not.
     */
    private int lastVisibleItem, totalItemCount, loadThreshold = 5;

    /**
     * Used only to resolve the row colours.
     */
    private Context context;

    public PaymentHistoryAdapter(Context context, ArrayList<PaymentHistoryItem> items, RecyclerView recyclerView) {

        this.context = context;
        this.items = items;

        // Only a LinearLayoutManager gets the scroll listener; other layout managers never trigger
        // onLoadMore.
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
                        // Set even when no listener is registered, so no further load requests
                        // fire until resetLoading is called.
                        loading = true;
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a payment row and type 0 a progress row, matching the checks in
        // onCreateViewHolder.
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_payment_history, parent, false);

            viewHolder = new PaymentViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);

            viewHolder = new ProgressViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PaymentViewHolder) {
            PaymentHistoryItem item = items.get(position);
            String addedTo = item.getAddedTo();
            String amount = item.getAmount();
            String balance = item.getBalance();
            String time = item.getTime();
            String note = item.getNote();
            String type = item.getType();

            PaymentViewHolder paymentHolder = (PaymentViewHolder) holder;

            // The three checks are independent and case-sensitive, so the last one that matches
            // decides the styling: a type containing both "transfer" and "return" shows the
            // returned icon. The views are not cleared first, so when none matches, the row keeps
            // whatever icon and colours the reused view already had.
            if (type.contains("transfer")) {
                paymentHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                paymentHolder.paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                paymentHolder.paymentImage.setImageResource(R.drawable.payment);
            }
            if (type.contains("return")) {
                paymentHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                paymentHolder.paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                paymentHolder.paymentImage.setImageResource(R.drawable.returned);
            }
            if (type.contains("Canceled")) {
                paymentHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                paymentHolder.paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                paymentHolder.paymentImage.setImageResource(R.drawable.refund);
            }

            paymentHolder.addedToText.setText(addedTo);
            paymentHolder.amountText.setText(amount);
            paymentHolder.balanceText.setText(balance);
            paymentHolder.noteText.setText(note);
            paymentHolder.timeText.setText(time);

            // The entry is stored on the holder alongside the views it filled.
            paymentHolder.payment = item;
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The caller calls this after adding loaded entries so that the next scroll near the end can
     * request more.
     */
    public void resetLoading() {
        loading = false;
    }

    public class PaymentViewHolder
            extends RecyclerView.ViewHolder {

        public LinearLayout imageLayout;
        public ImageView paymentImage;

        public TextView addedToText, amountText, balanceText, noteText, timeText;
        public PaymentHistoryItem payment;

        public PaymentViewHolder(View itemView) {
            super(itemView);

            imageLayout = (LinearLayout) itemView.findViewById(R.id.image_layout);
            paymentImage = (ImageView) itemView.findViewById(R.id.image_payment_history);
            addedToText = (TextView) itemView.findViewById(R.id.tv_added_to);
            amountText = (TextView) itemView.findViewById(R.id.tv_pay_amount);
            balanceText = (TextView) itemView.findViewById(R.id.tv_pay_balance);
            noteText = (TextView) itemView.findViewById(R.id.tv_pay_note);
            timeText = (TextView) itemView.findViewById(R.id.tv_pay_time);

        }

    }

    /**
     * Holds the spinner shown for null entries; onBindViewHolder sets it to indeterminate.
     */
    public static class ProgressViewHolder
            extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {

            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }

    }

}
