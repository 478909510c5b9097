/*
 * Binds bank payment records to rows that show a short name, amount, submit date and a colored
 * status label. The stored context is used only to resolve status colors through ContextCompat.
 * All rows share one view type and one layout.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class BankPayAdapter extends RecyclerView.Adapter<BankPayAdapter.BankPayViewHolder> {

	private ArrayList<BankPaymentItem> items = new ArrayList<BankPaymentItem>();
	/**
	 * Needed by ContextCompat.getColor when coloring the status label during binding.
	 */
	private Context context;

	public BankPayAdapter(Context context, ArrayList<BankPaymentItem> items) {

		this.context = context;
		this.items =items;

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(BankPayViewHolder holder, int position) {

        // Get element from your dataset at this position and replace the contents of the view with that element

		BankPaymentItem item = items.get(position);

		String amount = item.getAmount();
		String charge = item.getCharge();
		String details = item.getDetails();
		String note = item.getNote();
		String updated = item.getUpdated();
		String submitDate = item.getSubmitDate();
		String shortName = item.getShortName();

        // The status is an integer code; only 0 (Pending), 4 (Complete) and 5 (Cancel) are mapped
        // to a label and a color.
        int status = item.getStatus();

		holder.shortNameText.setText(shortName);
        holder.amountText.setText(amount);
        holder.submitDateText.setText(submitDate);

        // These are three separate if statements, but the codes exclude each other, so at most one
        // branch runs. For any other code this method sets neither the text nor the color of
        // statusText, so the view keeps whatever it held before.
        if (status == 0) {

            holder.statusText.setText("Pending");

            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.pending_color));

        }
        if (status == 4) {

            holder.statusText.setText("Complete");

            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.completed_color));

        }
        if (status == 5) {

            holder.statusText.setText("Cancel");

            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.canceled_color));

        }

	}


	// Create new views (invoked by the layout manager)
	@Override
	public BankPayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_bank_pay, parent, false);

		// Only one holder type exists, so viewType plays no part in choosing the layout.
		BankPayViewHolder viewHolder = new BankPayViewHolder(itemView);
		return viewHolder;

	}

    // Provide a reference to the views for each data item
	public class BankPayViewHolder extends RecyclerView.ViewHolder {

        public TextView shortNameText;
        public TextView amountText;
        public TextView submitDateText;
        public TextView statusText;

		public BankPayViewHolder(View view) {
			super(view);

            shortNameText = (TextView) view.findViewById(R.id.tv_short_name);
            amountText = (TextView) view.findViewById(R.id.tv_amount);
            submitDateText = (TextView) view.findViewById(R.id.tv_submit_date);
            statusText = (TextView) view.findViewById(R.id.tv_status);

		}

	}
}
