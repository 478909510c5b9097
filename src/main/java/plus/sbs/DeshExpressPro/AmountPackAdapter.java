/*
 * Shows a list of AmountItem rows in a RecyclerView, each with an amount line and an offer text of
 * up to three lines. RecyclerView calls onCreateViewHolder to inflate a row and cache its two text
 * views, then onBindViewHolder to fill them from the item at each position.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AmountPackAdapter extends RecyclerView.Adapter<AmountPackAdapter.AmountViewHolder> {

    /**
     * Replaced by the list passed to the constructor, which is kept by reference, so changes the
     * caller makes to that list appear once the adapter is notified.
     */
    private ArrayList<AmountItem> amounts = new ArrayList<>();




    public AmountPackAdapter(Context context,ArrayList<AmountItem> amounts ) {

       this.amounts = amounts;
    }


    public class AmountViewHolder extends RecyclerView.ViewHolder {

        public TextView amountText;
        public TextView offerText;




        public AmountViewHolder(View view) {
            super(view);

            amountText = (TextView) view.findViewById(R.id.tv_amount);
            offerText = (TextView) view.findViewById(R.id.tv_offer);

        }
    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return (amounts != null ? amounts.size() : 0);
    }

    @Override
    public void onBindViewHolder(AmountViewHolder holder, int position) {

        AmountItem amountItem = amounts.get(position);
        String amount = amountItem.getAmount();
        String offer = amountItem.getOffer();







            holder.amountText.setText("Amount: "+ (amount));

            // Ellipsizing at the end together with a limit of three lines cuts a long offer after
            // its third line and ends it with an ellipsis.
            holder.offerText.setEllipsize(TextUtils.TruncateAt.END);
            holder.offerText.setMaxLines(3);

            holder.offerText.setText(offer);


    }

    @Override
    public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_amount_pack,parent,false);

        return new AmountViewHolder(itemView);
    }
}
