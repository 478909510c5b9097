/*
 * Shows a list of complaints in a RecyclerView, where a null entry stands for a loading row with a
 * spinner, and asks a listener for the next page as the user scrolls near the end. The scroll
 * listener added in the constructor sets the loading flag when it fires and then stays quiet until
 * resetLoading clears it, so each further page request needs resetLoading after the previous page
 * is in. Tapping a complaint row opens ChatActivity with the user key held in ComplainActivity and
 * the id of the complaint that row currently shows.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.content.Intent;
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

public class ComplainAdapter extends RecyclerView.Adapter  {

    /**
     * Replaced in the constructor by the caller's own list, not a copy, so later changes to that
     * list show here once the adapter is notified.
     */
    private ArrayList<Complain> items = new ArrayList<>();
    private Context context;
    private OnLoadMoreListener loadMoreListener;
    /**
     * True from the moment a load-more request fires until resetLoading is called; it blocks
     * repeat requests while a page is on its way.
     */
    private boolean loading;
    /**
     * How many rows from the end the last visible row may be before more items are asked for.
     */
    private int threshold = 5;
    private int lastVisibleItem, totalItemCount;


    /**
     * Holder for the spinner row that stands in for a null entry in the list.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    public class ComplainViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind, so the click handler below opens the complaint this holder shows now,
         * not the one it was first created for.
         */
        public Complain complain;
        public TextView senderText, subjectText, statusText, timeText;
        public ImageView complainImage;
        public LinearLayout imageLayout;

        public ComplainViewHolder(View view) {
            super(view);

            imageLayout = view.findViewById(R.id.image_layout);
            complainImage = view.findViewById(R.id.image_complain);
            subjectText = view.findViewById(R.id.tv_sub);
            senderText = view.findViewById(R.id.tv_sender);
            timeText = view.findViewById(R.id.tv_complain_time);
            statusText = view.findViewById(R.id.tv_complain_status);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both values are read at tap time: the complaint last bound to this holder
                    // and the static user key as it stands at that moment.
                    String userKey = ComplainActivity.userKey;
                    String complainId = ComplainViewHolder.this.complain.getId();
                    Intent intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    intent.putExtra("KEY_complainId", complainId);
                    context.startActivity(intent);
                }
            });

        }
    }

    public ComplainAdapter(Context context, ArrayList<Complain> complains, RecyclerView recyclerView) {
        this.context = context;
        items = complains;

        // GridLayoutManager extends LinearLayoutManager, so both qualify; with any other layout
        // manager no scroll listener is added and onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // ask the listener for more items once the end of the list comes near
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example with threshold 5: 20 items and last visible position 15 gives 20 <=
                    // 20, so onLoadMore fires; at position 14 the test is 20 <= 19 and nothing
                    // happens.
                    if (!loading && totalItemCount <= (lastVisibleItem + threshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is attached, so the next trigger also waits
                        // for resetLoading.
                        loading = true;
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is a progress row (type 0) and any complaint object is type 1, matching the
        // two branches of onCreateViewHolder.
        return items.get(position) !=null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_complain, parent, false);
            viewHolder = new ComplainViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            viewHolder = new ProgressViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ComplainViewHolder) {
            final Complain complain = items.get(position);

            String complainId = complain.getId();
            String complainSubject = complain.getSubject();
            String complainMessage = complain.getMessage();
            String complainTime = complain.getTime();
            String complainSender = complain.getSender();
            int complainStatus = complain.getStatus();

            ComplainViewHolder complainViewHolder = (ComplainViewHolder) holder;

            // Every row gets the same colour and drawable, so the icon does not depend on the
            // complaint.
            complainViewHolder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
            complainViewHolder.complainImage.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
            complainViewHolder.complainImage.setImageResource(R.drawable.billpay);


            complainViewHolder.subjectText.setText(complainSubject);
            complainViewHolder.senderText.setText(complainSender);
            complainViewHolder.timeText.setText(complainTime);


            // Status codes 1 to 5 each set their own label, size and colour; Close uses size 11
            // and the others use 10.
            if (complainStatus == 1){
                complainViewHolder.statusText.setText("Open");
                complainViewHolder.statusText.setTextSize(10);
                complainViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.pending_color));
            }

            if (complainStatus == 2){
                complainViewHolder.statusText.setText("Answered");
                complainViewHolder.statusText.setTextSize(10);
                complainViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.completed_color));
            }

            if (complainStatus == 3){
                complainViewHolder.statusText.setText("In Progress");
                complainViewHolder.statusText.setTextSize(10);
                complainViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if (complainStatus == 4){
                complainViewHolder.statusText.setText("On Hold");
                complainViewHolder.statusText.setTextSize(10);
                complainViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.processed_color));
            }

            if (complainStatus == 5){
                complainViewHolder.statusText.setText("Close");
                complainViewHolder.statusText.setTextSize(11);
                complainViewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.failed_color));
            }

            complainViewHolder.complain = complain;

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }


    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Must be called after a requested page has been added; until then the scroll listener never
     * asks for more.
     */
    public void resetLoading() {
        this.loading=false;
    }


}
