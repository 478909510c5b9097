package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists recharge amounts as single text rows.
 */
public class RechargeAmountAdapter extends RecyclerView.Adapter<RechargeAmountAdapter.RechargeAmountViewHolder> {

	private ArrayList<StringValue> items = new ArrayList<StringValue>();

	public RechargeAmountAdapter(Context context, ArrayList<StringValue> items) {

		this.items = items;

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// A null list is shown as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(final RechargeAmountViewHolder holder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view with that element

        StringValue item = items.get(position);

        String amount = item.getValue();

        // The value "0" is shown as the label "Custom" rather than as an amount. The value must
        // not be null.
        if (amount.equals("0")) {
            holder.amountText.setText("Custom");
            // Both branches set the text size because holders are reused. Otherwise a reused
            // "Custom" row would keep 16sp for an amount.
            holder.amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        else {
            holder.amountText.setText(amount);
            holder.amountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

	}

	// Create new views (invoked by the layout manager)
	@Override
	public RechargeAmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_amount_recharge, parent, false);

		RechargeAmountViewHolder viewHolder = new RechargeAmountViewHolder(itemView);
		return viewHolder;

	}

	// Provide a reference to the views for each data item
	public class RechargeAmountViewHolder extends RecyclerView.ViewHolder {

		public TextView amountText;

		public RechargeAmountViewHolder(View view) {
			super(view);

			amountText = view.findViewById(R.id.amount);

		}

	}
}
