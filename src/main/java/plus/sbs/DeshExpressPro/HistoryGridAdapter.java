/*
 * Renders HistoryTabItem entries as grid tiles for the history section. getView reuses or inflates
 * a cell through the hosting Activity and reads the item's title. For seven fixed titles it sets
 * the text, a matching text color, an icon, and the same color as the icon's background.
 * HistoryReportGrid builds this list from its label arrays, and every label it can produce has a
 * branch here.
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

public class HistoryGridAdapter extends ArrayAdapter<HistoryTabItem> {

    /**
     * Layout for each grid cell; it needs a TextView with id text1 and an ImageView with id
     * image1.
     */
    private int layoutResId;
    private Context context;
    private ArrayList<HistoryTabItem> items = new ArrayList<>();
    TextView titleView;
    ImageView iconView;

    public HistoryGridAdapter(Context context, int layoutResourceID, ArrayList<HistoryTabItem> data) {
        super(context, layoutResourceID, data);
        this.layoutResId = layoutResourceID;
        this.context = context;
        this.items = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // convertView is a cell handed back by the GridView for reuse. A new one is inflated only
        // when none is available, with attachToRoot false so the GridView adds it itself.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
        }
        titleView = (TextView) row.findViewById(R.id.text1);
        iconView = (ImageView) row.findViewById(R.id.image1);

        // The title drives every visual choice below; an unmatched title leaves a recycled cell
        // showing its old text, color and icon.
        final String item = items.get(position).getTitle();


        if (item == "History") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.history_color));
            iconView.setImageResource(R.drawable.history_report);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.history_color));
        }
        if (item == "SMS") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.sms_color));
            iconView.setImageResource(R.drawable.sms);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
        }
        if (item == "Prepaid") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
            iconView.setImageResource(R.drawable.buycard);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.prepaidcard_color));
        }

        if (item == "BillPay") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.billpay_color));
            iconView.setImageResource(R.drawable.billpay);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.billpay_color));
        }

        if (item == "Receive") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.received_color));
            iconView.setImageResource(R.drawable.payreceive);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.received_color));
        }

        if (item == "Payment") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.payment_color));
            // Receive and Payment share the payreceive icon and differ only in color.
            iconView.setImageResource(R.drawable.payreceive);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_color));
        }

        if (item == "Balance Card") {
            titleView.setText(item);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.report_bank_color));
            // Balance Card reuses the History report icon, with its own color.
            iconView.setImageResource(R.drawable.history_report);
            iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_bank_color));
        }

        return row;
    }
}
