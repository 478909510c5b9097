/*
 * Shows received-payment history rows in a RecyclerView with endless scrolling. A null entry in
 * the item list stands for a loading row: getItemViewType maps it to type 0, onCreateViewHolder
 * inflates a progress layout for it and onBindViewHolder sets its bar spinning. While the user
 * scrolls, the listener added in the constructor calls the OnLoadMoreListener once the last
 * visible row is within five of the end. It then blocks further calls until the owner calls
 * resetLoading.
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

public class ReceivedHistoryAdapter extends RecyclerView.Adapter {

    private OnLoadMoreListener loadMoreListener;
    /**
     * True from the moment a load is requested until resetLoading is called, so one burst of
     * scrolling cannot fire onLoadMore many times.
     */
    private boolean isLoading;
    private int lastVisibleItem, totalItemCount;
    private Context context;
    private ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * How many rows before the end trigger a load.
     */
    private int visibleThreshold = 5;

   public ReceivedHistoryAdapter(Context context,
                       ArrayList<HistoryItem> items,
                       RecyclerView recyclerView) {
        this.context = context;
        this.items = items;

        // The load trigger is attached only when the layout manager is a LinearLayoutManager, and
        // a GridLayoutManager counts as one. With any other manager onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    // Example: with 20 rows and row 15 as the last visible, 20 <= 15 + 5 holds and
                    // a load is requested; with row 14 last visible it does not.
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Ask for more items once the end of the list comes near
                    if (!isLoading
                            && ( totalItemCount <= (lastVisibleItem +visibleThreshold))) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // isLoading is set even when no listener is registered yet, so a trigger
                        // before setOnLoadMoreListener blocks loading until resetLoading is
                        // called. Register the listener before the list can scroll to its end.
                        isLoading = true;
                    }
                }
            });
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
        // Type 1 is a data row; a null entry gets type 0 and is shown as a progress row.
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_row_received_history, parent, false);
            vh = new ReceivedViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.progress_item, parent, false);
            vh = new ReceivedHistoryProgressHolder(v);
        }
        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Branches on the holder class rather than the type code; both come from the same null
        // check, so they agree.
        if (holder instanceof ReceivedViewHolder) {

            HistoryItem historyItem = items.get(position);
            String addedBy = historyItem.getAddedBy();
            String payAmount = historyItem.getPayAmount();
            String payBalance = historyItem.getPayBalance();
            String payTime = historyItem.getPayTime();


            String payNote = historyItem.getPayNote();


            String type = historyItem.getType();
            // The three checks are separate ifs, not else-if, and they are case-sensitive. A type
            // containing both "transfer" and "return" ends with the return colours and icon,
            // because that block runs later. A type matching none of them leaves the image and
            // layout as the reused holder had them.
            if (type.contains("transfer")) {
                ((ReceivedViewHolder) holder).imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                ((ReceivedViewHolder) holder).paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.transfer_color));
                ((ReceivedViewHolder) holder).paymentImage.setImageResource(R.drawable.payment);
            }

            if (type.contains("return")) {
                ((ReceivedViewHolder) holder).imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                ((ReceivedViewHolder) holder).paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.returned_color));
                ((ReceivedViewHolder) holder).paymentImage.setImageResource(R.drawable.returned);
            }


            if (type.contains("Canceled")) {
                ((ReceivedViewHolder) holder).imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                ((ReceivedViewHolder) holder).paymentImage.setBackgroundColor(ContextCompat.getColor(context, R.color.refund_color));
                ((ReceivedViewHolder) holder).paymentImage.setImageResource(R.drawable.refund);
            }


            ((ReceivedViewHolder) holder).addedBy.setText(addedBy);
            ((ReceivedViewHolder) holder).payAmount.setText(payAmount);
            ((ReceivedViewHolder) holder).payBalance.setText(payBalance);
            ((ReceivedViewHolder) holder).payNote.setText(payNote);
            ((ReceivedViewHolder) holder).payTime.setText(payTime);

            ((ReceivedViewHolder) holder).item = historyItem;


        } else {
            ((ReceivedHistoryProgressHolder) holder).progressBar.setIndeterminate(true);
        }
    }


    /**
     * Must be called once a requested load has been handled, whether or not it added rows; until
     * then the scroll trigger stays off.
     */
    public void resetLoading() {
        isLoading = false;
    }


    /**
     * Static because it uses nothing from the adapter; progress_item must contain progressBar1.
     */
    public static class ReceivedHistoryProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ReceivedHistoryProgressHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);

        }
    }


    public class ReceivedViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout imageLayout;
        public ImageView paymentImage;
        public TextView addedBy;
        public TextView payAmount;
        public TextView payBalance;
        public TextView payNote;
        public TextView payTime;
        public HistoryItem item;


        public ReceivedViewHolder(View v) {
            super(v);

            imageLayout = (LinearLayout) v.findViewById(R.id.image_layout);

            paymentImage = (ImageView) v.findViewById(R.id.image_payment_history);

            addedBy = (TextView) v.findViewById(R.id.tv_added_by);
            payAmount = (TextView) v.findViewById(R.id.tv_pay_amount);
            payBalance = (TextView) v.findViewById(R.id.tv_pay_balance);
            payNote = (TextView) v.findViewById(R.id.tv_pay_note);
            payTime = (TextView) v.findViewById(R.id.tv_pay_time);

        }
    }


}
