/*
 * Backs a RecyclerView of notices; each row shows the time, subject and message, and tapping a row
 * opens a dialog with the same fields behind labels. A null entry in the list is shown as an
 * indeterminate progress row rather than a notice. With a LinearLayoutManager, a scroll listener
 * added in the constructor calls the load-more listener once the last visible row is within five
 * of the end. It then sets the loading flag, which blocks further calls while it stays true. The
 * stored context is what the inner holder class uses to build the dialog.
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

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	// view types: null entries are shown as a progress row
	private static final int VIEW_ITEM = 1;
	private static final int VIEW_PROG = 0;

	private ArrayList<Notice> items = new ArrayList<Notice>();

	/**
	 * Becomes true after a load-more call and stops later calls while it is set.
	 */
	private boolean loading;

	private OnLoadMoreListener loadMoreListener;

	/**
	 * With 30 items and the last visible position at 24, 30 <= 24 + 5, so load-more fires; at
	 * position 23 it does not.
	 */
	private int visibleThreshold = 5;

	private int totalItemCount, lastVisibleItem;

	/**
	 * Read by NoticeViewHolder, which as an inner class reaches it through the adapter instance.
	 */
	private Context context;

	public NoticeAdapter(Context context, ArrayList<Notice> items, RecyclerView recyclerView) {

		this.context = context;
		this.items = items;

		SbsDatabaseHelper db = new SbsDatabaseHelper(context);

		// Other layout managers get no scroll listener, so load-more is never requested for them.
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

			final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

			// ask for more items when the list is scrolled near its end
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);

					totalItemCount = layoutManager.getItemCount();
					lastVisibleItem = layoutManager.findLastVisibleItemPosition();

					// A last-visible position of -1 (nothing on screen) still passes this check
					// for lists of up to four items.
					if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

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
		// A null item selects the progress type, and the same position then receives a
		// NoticeProgressViewHolder in onBindViewHolder.
		return items.get(position) != null ? VIEW_ITEM : VIEW_PROG;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder;
		View itemView;

		if (viewType == VIEW_ITEM) {

			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_all_notice, parent, false);
			viewHolder = new NoticeViewHolder(itemView);

		} else {

			itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
			viewHolder = new NoticeProgressViewHolder(itemView);

		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Get element from your dataset at this position and replace the contents of the view with that element

		if (holder instanceof NoticeViewHolder) {

			// Only notice holders reach this branch, so the item at this position is non-null.
			Notice item = items.get(position);

			String noticeId = item.getNoticeId();

			String time = item.getTime();
			String subject = item.getSubject();
			String message = item.getMessage();

			String status = item.getStatus();

			NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;

			noticeHolder.timeText.setText(time);
			noticeHolder.subjectText.setText(subject);
			noticeHolder.messageText.setText(message);

			// Kept on the holder because the click listener is attached once in the constructor
			// and must read whichever notice was bound most recently.
			noticeHolder.noticeItem = item;

		} else {

			((NoticeProgressViewHolder) holder).progressBar.setIndeterminate(true);

		}


	}

	// Provide a reference to the views for each data item
	public static class NoticeProgressViewHolder extends RecyclerView.ViewHolder {

		public ProgressBar progressBar;

		public NoticeProgressViewHolder(View v) {
			super(v);
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		}
	}

	/**
	 * Non-static so that its click listener can use the adapter's context for the dialog.
	 */
	public class NoticeViewHolder extends RecyclerView.ViewHolder {

		public TextView timeText;
		public TextView subjectText;
		public TextView messageText;

		public Notice noticeItem;

		public NoticeViewHolder(View view) {
			super(view);

			timeText = (TextView) view.findViewById(R.id.tv_time);
			subjectText = (TextView) view.findViewById(R.id.tv_subject);
			messageText = (TextView) view.findViewById(R.id.tv_message);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String time = noticeItem.getTime();
					String subject = noticeItem.getSubject();
					String message = noticeItem.getMessage();
					String noticeId = noticeItem.getNoticeId();
					String status = noticeItem.getStatus();

					// Custom Dialog
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_notice_details);
					dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					// Only the close button dismisses it; back presses and outside taps are
					// ignored.
					dialog.setCancelable(false);
					dialog.show();

					// Once the dialog is shown, the width stays MATCH_PARENT and the height
					// switches to WRAP_CONTENT, replacing the full-screen size set before show.
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					Window window = dialog.getWindow();
					lp.copyFrom(window.getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(lp);

					TextView timeView = (TextView) dialog.findViewById(R.id.tv_time);
					TextView subjectView = (TextView) dialog.findViewById(R.id.tv_subject);
					TextView messageView = (TextView) dialog.findViewById(R.id.tv_message);
					Button closeButton = (Button) dialog.findViewById(R.id.btn_close);

					// Labels are added here but not in the row: a subject "Update" shows as
					// "Subject: Update".
					timeView.setText("Time: " + time);
					subjectView.setText("Subject: " + subject);
					messageView.setText("Message: " + message);

					closeButton.setOnClickListener(new View.OnClickListener() {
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
