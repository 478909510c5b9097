package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Plain list of account rows with one layout and no click handling.
 */
public class AccountInfoAdapter extends RecyclerView.Adapter<AccountInfoAdapter.AccountInfoViewHolder> {

	private ArrayList<AccountInfoItem> items = new ArrayList<AccountInfoItem>();

	public AccountInfoAdapter(Context context, ArrayList<AccountInfoItem> items) {

		// The caller's list is kept as it is, so changes to it show once the adapter is notified.
		this.items = items;

	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// A null list is shown as empty.
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(AccountInfoViewHolder holder, int position) {

		// Get element from your dataset at this position and replace the contents of the view with that element

		AccountInfoItem item = items.get(position);

		String accName= item.getAccountName();
		String accNumber = item.getAccountNumber();
		String bankName = item.getBankName();

		// Every field is set on each bind because holders are reused and would otherwise keep the
		// previous row's text.
		holder.accountNumberText.setText(accNumber);
		holder.accountNameText.setText(accName);
		holder.bankNameText.setText(bankName);

	}


	// Create new views (invoked by the layout manager)
	@Override
	public AccountInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// create a new view
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_acc_info, parent, false);

		AccountInfoViewHolder viewHolder = new AccountInfoViewHolder(itemView);
		return viewHolder;

	}

	// Provide a reference to the views for each data item
	public class AccountInfoViewHolder extends RecyclerView.ViewHolder {

		public TextView accountNumberText;
		public TextView accountNameText;
		public TextView bankNameText;

		public AccountInfoViewHolder(View view) {
			super(view);

			accountNumberText = view.findViewById(R.id.tv_acc_number);
			accountNameText = view.findViewById(R.id.tv_acc_name);
			bankNameText = view.findViewById(R.id.tv_bank_name);

		}

	}
}
