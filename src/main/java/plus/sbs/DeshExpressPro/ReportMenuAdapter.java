/*
 * Builds the rows of a report menu list, each showing a report title and an icon. getView reuses
 * or inflates a row from the given layout. It then picks the text colour, icon and icon background
 * by searching the title for fixed phrases. Every phrase uses the reports drawable except the
 * reseller one, and each phrase has its own colour resource.
 */
package plus.sbs.DeshExpressPro;

import android.support.v4.content.ContextCompat;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportMenuAdapter extends ArrayAdapter<ReportItem>{
		
	/**
	 * These are reassigned in every getView call for the row being built, so between calls they
	 * point at the last row bound.
	 */
	TextView titleView;
	ImageView iconView;
	private int layoutResourceId;
	private Context context;
	/**
	 * Replaced by the constructor's list, which is the same list passed to the ArrayAdapter super,
	 * so getView reads the items the base adapter counts.
	 */
	private ArrayList<ReportItem> items = new ArrayList<ReportItem>();
	
	/**
	 * The layout given by layoutResourceId must contain a TextView text1 and an ImageView image1,
	 * which getView looks up in every row.
	 */
	public ReportMenuAdapter(Context context, int layoutResourceId, ArrayList<ReportItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.items = data;
    }
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		
		// Recycled rows are reused and only a null row is inflated; the cast requires the context
		// to be an Activity.
		if(rowView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			rowView = inflater.inflate(layoutResourceId, parent, false);
		}
		titleView = (TextView) rowView.findViewById(R.id.text1);
		iconView = (ImageView) rowView.findViewById(R.id.image1);
		
		// getTitle must not return null, since contains is called on the result.
		String reportName = items.get(position).getTitle();
		// The checks run in order and the first phrase found wins, so a title containing both
		// "Daily Report" and "30 Days" gets the daily colour. If no phrase matches, nothing is
		// set, and a reused row keeps its earlier title, colour and icon.
		if(reportName.contains("Profit Loss")) {			
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.sms_color));
			iconView.setImageResource(R.drawable.reports);						
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.sms_color));
		} else if(reportName.contains("Daily Report")) {			
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_daily_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_daily_color));
		} else if(reportName.contains("30 Days")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_30day_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_30day_color));
		} else if(reportName.contains("This Month")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_thisMonth_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_thisMonth_color));
		} else if(reportName.contains("Last Month")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_lastMonth_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_lastMonth_color));
		} else if(reportName.contains("3 Month")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_3Month_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_3Month_color));
		} else if(reportName.contains("Total Report")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_total_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_total_color));
		} else if(reportName.contains("Bank Report")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_bank_color));
			iconView.setImageResource(R.drawable.reports);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_bank_color));
		} else if(reportName.contains("Reseller Report")) {
			titleView.setText(reportName);
			titleView.setTextColor(ContextCompat.getColor(context, R.color.report_reseller_color));
			iconView.setImageResource(R.drawable.report_reseller);
			iconView.setBackgroundColor(ContextCompat.getColor(context, R.color.report_reseller_color));
		}
		
		// When the row was recycled, this is the same View object that was passed in.
		return rowView;
	}

}
