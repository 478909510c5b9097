/*
 * Lists contact entries as rows and picks an icon and a layout by whether the text names WhatsApp,
 * IMO or neither. Entries of the messenger kinds are read as label, colon, number, and only the
 * part after the first colon is shown. Any other entry is shown whole as plain text, with the icon
 * area hidden.
 */
package plus.sbs.DeshExpressPro;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    /**
     * Holds the caller's list, not a copy; it must not be null, since getItemCount calls size() on
     * it directly.
     */
    private List<TextItem> contacts;

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        public ImageView contactImage;
        public TextView numberText;
        public LinearLayout imageLayout;

        public ContactViewHolder(View view) {
            super(view);

            imageLayout = view.findViewById(R.id.image_layout);
            contactImage = view.findViewById(R.id.image_contact);
            numberText = view.findViewById(R.id.tv_contact_number);

        }
    }

    public ContactAdapter(List<TextItem> contactsList) {
        this.contacts = contactsList;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    // a row is laid out by the kind of its text (WhatsApp, IMO, plain), so a holder is only bound again to its own kind
    @Override
    public int getItemViewType(int i) {
        String data = contacts.get(i).getValue().toLowerCase();
        return data.contains("whatsapp") ? 1 : data.contains("imo") ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {
        TextItem contact = contacts.get(i);
        String data = contact.getValue();


        // The checks run in the same order as getItemViewType, so a text containing both words is
        // treated as WhatsApp. Example: "WhatsApp:01711000000" splits into two parts and shows
        // "01711000000", while "WhatsApp" with no colon shows an empty number.
        if (data.toLowerCase().contains("whatsapp")) {
            contactViewHolder.contactImage.setImageResource(R.drawable.whatsapp);
            String[] dataParts = data.split(":");

            if (dataParts.length > 1) {
                contactViewHolder.numberText.setText(dataParts[1]);
            } else {
                contactViewHolder.numberText.setText("");
            }
        }

        else if (data.toLowerCase().contains("imo")) {
            contactViewHolder.contactImage.setImageResource(R.drawable.imo);
            String[] dataParts = data.split(":");

            if (dataParts.length > 1) {
                contactViewHolder.numberText.setText(dataParts[1]);

                // Margins are in pixels, not dp; only IMO rows that have a number get the 20 px
                // left gap.
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) contactViewHolder.numberText.getLayoutParams();
                textParams.setMargins(20, 0, 0, 0);
                contactViewHolder.numberText.setLayoutParams(textParams);

            } else {
                contactViewHolder.numberText.setText("");
            }
        } else {
            // Plain rows drop the icon area entirely and restyle the text as a light grey block at
            // 14dp, instead of a number beside an icon.
            contactViewHolder.imageLayout.setVisibility(View.GONE);

            contactViewHolder.numberText.setText(data);
            contactViewHolder.numberText.setBackgroundColor(Color.parseColor("#F5F5F5"));
            contactViewHolder.numberText.setTextColor(Color.parseColor("#000000"));
            contactViewHolder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        }

    }


    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_row_contact, viewGroup, false);

        return new ContactViewHolder(itemView);
    }
}
