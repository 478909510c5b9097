/*
 * Shows offer rows in a RecyclerView: the country name, a flag that Picasso loads from the country
 * code, the offer text, the amount and the discount percentage. onCreateViewHolder inflates a row
 * and caches its views. onBindViewHolder fills them for each position and chooses between the
 * item's offer text and a fixed "No Offer" label.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferViewHolder> {

    /**
     * Held by reference after the constructor; a null list gives zero rows.
     */
    private ArrayList<OfferItem> offers = new ArrayList<>();



    public OffersAdapter(Context context, ArrayList<OfferItem> offers ) {

        this.offers = offers;

        SharedPreferences preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        preferences.getString("KEY_currency", "");
    }


    public class OfferViewHolder extends RecyclerView.ViewHolder {



        public TextView country;
        public  TextView offer;
        public TextView amount;
        public TextView discount;
        public ImageView operatorImage;




        public OfferViewHolder(View view) {
            super(view);

            country = (TextView) view.findViewById(R.id.tv_country);

            offer = (TextView) view.findViewById(R.id.tv_offer);
            amount = (TextView) view.findViewById(R.id.tv_amount);
            discount = (TextView) view.findViewById(R.id.tv_disc);

            operatorImage = (ImageView) view.findViewById(R.id.iv_offer_operator);
            TextView textView = (TextView) view.findViewById(R.id.tv_1);
            TextView textView1 = (TextView) view.findViewById(R.id.tv_2);



        }
    }


    @Override
    public int getItemCount() {
        return (offers != null ? offers.size() : 0);
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int position) {

        OfferItem offerItem = offers.get(position);
        String offer = offerItem.getOffer();
        String countryName = offerItem.getCountryName();
        String countryCode = offerItem.getCountryCode();
        String amount = offerItem.getAmount();
        String discount = offerItem.getDiscount();
        // Offers of two or more characters are shown as given. An empty or one-character offer,
        // for example "-", falls to the else branch and shows "No Offer". offer must not be null,
        // since its length is read.
        if (offer.length()>1) {
            // The flag file name is the lower-cased country code, so code "BD" loads bd.png, and
            // countryCode must not be null. Picasso fetches the image asynchronously and puts it
            // into the view when it arrives.
            Picasso.get()
                    .load("https://cdn.example/img/flags/" + countryCode.toLowerCase() + ".png")


                    .into(holder.operatorImage);


            holder.country.setMaxLines(1);
            holder.country.setText(countryName);


            holder.offer.setMaxLines(1);
            holder.offer.setText(offer);
            holder.amount.setText("Amout: " + (amount));


            // A percent sign is appended to the discount, so "5" shows as "discount: 5%".
            holder.discount.setText("discount: " + (discount) +"%");

        }
        else
        {
            // Binds the same flag, country, amount and discount as the branch above; only the
            // offer label differs.
            Picasso.get()
                    .load("https://cdn.example/img/flags/" + countryCode.toLowerCase() + ".png")


                    .into(holder.operatorImage);


            holder.country.setMaxLines(1);
            holder.country.setText(countryName);


            holder.offer.setMaxLines(1);
            holder.offer.setText("No Offer");
            holder.amount.setText("Amout: " + (amount));


            holder.discount.setText("discount: " + (discount) +"%");

        }

    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_offers,parent,false);

        return new OfferViewHolder(itemView);
    }
}
