/*
 * Backs a RecyclerView of access log entries. Each row shows the IP, event, activity and time, and
 * tapping a row opens a dialog with the same fields. A null entry in the list is shown as an
 * indeterminate progress row instead of a log row. When the RecyclerView uses a
 * LinearLayoutManager, the constructor adds a scroll listener. That listener calls the load-more
 * listener once the last visible row comes within five rows of the end, then sets the loading
 * flag, which blocks further calls while it stays true.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class AccessLogAdapter extends RecyclerView.Adapter {

	// view types: null entries are shown as a progress row
	private static final int VIEW_ITEM = 1;
	private static final int VIEW_PROG = 0;

	private ArrayList<AccessLogItem> items = new ArrayList<AccessLogItem>();

	/**
	 * Set to true right after the load-more check fires; while it is true, further scrolling
	 * requests nothing.
	 */
	private boolean loading;

	private OnLoadMoreListener loadMoreListener;

	/**
	 * Distance from the end at which load-more fires: with 20 items and last visible position 15,
	 * 20 <= 15 + 5, so it fires; at position 14 it does not.
	 */
	private int visibleThreshold = 5;

	private int lastVisible, totalItemCount;

	public AccessLogAdapter(Context context, ArrayList<AccessLogItem> items, RecyclerView recyclerView) {

		this.items = items;

		// The scroll check needs findLastVisibleItemPosition, so with any other layout manager no
		// listener is added and load-more is never requested.
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

			final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

			// ask for more items when the list is scrolled near its end
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					totalItemCount = layoutManager.getItemCount();
					// This returns -1 when no row is visible, and then a list of four or fewer
					// items already passes the threshold check.
					lastVisible = layoutManager.findLastVisibleItemPosition();

					if (!loading && totalItemCount <= (lastVisible + visibleThreshold)) {

						// The loading flag below is set whether or not a listener is registered.
						if (loadMoreListener != null) {
							loadMoreListener.onLoadMore();
						}

						loading = true;

					}


				}
			});

		}

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Null entries select the progress type. For a null list getItemCount returns 0, so this
		// method is not reached.
		return items.get(position) != null ? VIEW_ITEM : VIEW_PROG;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder;
		View itemView;

		if (viewType == VIEW_ITEM) {

			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_access_logs, parent, false);
			viewHolder = new AccessLogViewHolder(itemView);

		} else {

			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
			viewHolder = new ProgressViewHolder(itemView);
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Get element from your dataset at this position and replace the contents of the view with that element

		if (holder instanceof AccessLogViewHolder) {


			// The holder class follows the view type chosen for this same position, so the item
			// here is non-null.
			AccessLogItem item = items.get(position);

			String ip = item.getIp();
			String time = item.getTime();
			String event = item.getEvent();
			String activity = item.getActivity();

			AccessLogViewHolder logHolder = (AccessLogViewHolder) holder;

			logHolder.ipText.setText(ip);
			logHolder.eventText.setText(event);
			logHolder.activityText.setText(activity);
			logHolder.timeText.setText(time);
			// The click listener is attached once, when the holder is created, so it reads this
			// field to reach whichever item was bound most recently after recycling.
			logHolder.accessLog = item;

		} else {

			((ProgressViewHolder) holder).progressBar.setIndeterminate(true);

		}

	}

	// Provide a reference to the views for each data item
	public static class ProgressViewHolder extends RecyclerView.ViewHolder {

		public ProgressBar progressBar;

		public ProgressViewHolder(View v) {
			super(v);
			progressBar = v.findViewById(R.id.progressBar1);
		}
	}

	public class AccessLogViewHolder extends RecyclerView.ViewHolder {

		public TextView ipText;
		public TextView timeText;
		public TextView eventText;
		public TextView activityText;

		public AccessLogItem accessLog;

		public AccessLogViewHolder(View view) {
			super(view);

			ipText = view.findViewById(R.id.tv_logs_ip);
			timeText = view.findViewById(R.id.tv_logs_time);
			eventText = view.findViewById(R.id.tv_event);
			activityText = view.findViewById(R.id.tv_logs_activity);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The fields are read at click time from the bound item, so they match the
					// row's current content.
					String ipNumber = accessLog.getIp();
					String accessTime = accessLog.getTime();
					String event = accessLog.getEvent();
					String activity = accessLog.getActivity();

					// Custom Dialog
					final Dialog dialog = new Dialog(v.getContext());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_details_access_logs);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					// Not cancelable: back presses and outside touches do not close it; only the
					// close button below does.
					dialog.setCancelable(false);
					dialog.show();

					// After show, the window attributes are copied and the height is switched to
					// WRAP_CONTENT, which replaces the full-height layout set before show while
					// keeping full width.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = dialog.getWindow();
					lp.copyFrom(window.getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(lp);

					TextView ipView = dialog.findViewById(R.id.tv_ip_address);
					TextView timeView = dialog.findViewById(R.id.tv_logs_time);
					TextView eventView = dialog.findViewById(R.id.tv_event);
					TextView activityView = dialog.findViewById(R.id.tv_activity);
					Button button = dialog.findViewById(R.id.btn_logs_close);

					ipView.setText(ipNumber);
					timeView.setText(accessTime);
					eventView.setText(event);
					activityView.setText(activity);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

				}
			});

		}

	}

}
