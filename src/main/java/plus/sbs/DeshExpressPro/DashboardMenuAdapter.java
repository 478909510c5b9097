/*
 * Renders a list of TextValue entries as menu tiles, each row holding a title text and an icon.
 * getView reuses the recycled row when one is given and otherwise inflates the layout through the
 * hosting Activity. It then reads the entry's value and, for five fixed titles, sets that text, a
 * per-title color and an icon. The context must be an Activity, since inflation casts it.
 */
package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DashboardMenuAdapter extends ArrayAdapter<TextValue> {

    /**
     * Row layout inflated for each tile; it must contain views with ids text1 and image1.
     */
    private int layoutResId;
    private Context context;
    private ArrayList<TextValue> items = new ArrayList<>();
    TextView titleView;
    ImageView iconView;


    public DashboardMenuAdapter(Context context, int layoutResourceID, ArrayList<TextValue> data) {
        super(context, layoutResourceID, data);
        this.layoutResId = layoutResourceID;
        this.context = context;
        // Keeps the same list the base adapter was given, so positions here line up with the base
        // adapter's count.
        this.items = data;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
        }
        // Looked up on every call, for new and recycled rows alike, and stored in fields shared by
        // all rows, so they refer only to the row being bound at this moment.
        titleView = row.findViewById(R.id.text1);
        iconView = row.findViewById(R.id.image1);
        final String item = items.get(position).getValue();
        //Set up the text and which image will be next to the text on each tile
        if (item == "History") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.history_color));
            iconView.setImageResource(R.drawable.history_desh);
        }

        if (item == "Resellers") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.resellers_color));
            iconView.setImageResource(R.drawable.resellers);
        }

        if (item == "Find Distributor") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.transfer_color));
            iconView.setImageResource(R.drawable.search);
        }

        if (item == "Balance Card") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.report_bank_color));
            iconView.setImageResource(R.drawable.doller);
        }

        // Balance Card and Add Balance use the same icon and differ only in text color.
        if (item == "Add Balance") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.returned_color));
            iconView.setImageResource(R.drawable.doller);
        }

        return row;
    }
}
