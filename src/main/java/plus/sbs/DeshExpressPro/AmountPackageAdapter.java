package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists amount packages with offer, amount, cost and the stored currency label.
 */
public class AmountPackageAdapter extends RecyclerView.Adapter<AmountPackageAdapter.AmountViewHolder> {

	private ArrayList<PackageItem> items = new ArrayList<PackageItem>();
	private String currency = "";

	public AmountPackageAdapter(Context context, ArrayList<PackageItem> items) {

		this.items = items;

		// Read once per adapter, so a later change to the stored currency shows only in a new
		// adapter. If nothing is stored, this is an empty string.
		SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		currency = prefs.getString("KEY_currency", "");

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(AmountViewHolder holder, int position) {

		// Get element from your dataset at this position and replace the contents of the view with that element

		PackageItem item = items.get(position);

		String amount = item.getAmount();
		String offer = item.getOffer();
		String cost = item.getCost();

		// An offer of zero or one character counts as no offer and shows "No Offer". The offer
		// must not be null.
		if (offer.length() > 1) {
			holder.offerText.setMaxLines(1);
			holder.offerText.setText(offer);
			holder.amountText.setText("Amout: " + amount);
			// Cost gets one space on each side, e.g. "50" shows as " 50 ".
			holder.costText.setText(" " + cost + " ");
		} else {
			holder.offerText.setMaxLines(1);
			holder.offerText.setText("No Offer");
			holder.amountText.setText("Amout: " + amount);
			holder.costText.setText(" " + cost + " ");
		}
        holder.currencyText.setText(currency);

	}

	// Create new views (invoked by the layout manager)
	@Override
	public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_amount_package, parent, false);

		AmountViewHolder viewHolder = new AmountViewHolder(itemView);
		return viewHolder;

	}

	// Provide a reference to the views for each data item
	public class AmountViewHolder extends RecyclerView.ViewHolder {

		public TextView offerText;
		public TextView amountText;
		public TextView currencyText;
		public TextView costText;

		public AmountViewHolder(View view) {
			super(view);

			offerText = (TextView) view.findViewById(R.id.tv_offer);
			amountText = (TextView) view.findViewById(R.id.tv_amount);
			costText = (TextView) view.findViewById(R.id.tv_cost);
			currencyText = (TextView) view.findViewById(R.id.tv_currency);
		}

	}
}
