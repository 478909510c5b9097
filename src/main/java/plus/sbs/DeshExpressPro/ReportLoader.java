/*
 * Adds local report screens to the report grid. The constructor takes the click listener already
 * on the grid and wraps it: a tapped title that matches a known local report opens that activity
 * with the user key. Every other title goes to the earlier listener. The reseller report first
 * asks for a user name in a dialog.
 */
package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

public class ReportLoader {

    /**
     * Must run after the grid's existing listener is set, because that listener is read once here
     * and kept for unmatched titles.
     */
    public ReportLoader(final Activity activity, final String userKey) {
        GridView gridView = (GridView) activity.findViewById(R.id.gridView_report);
        final AdapterView.OnItemClickListener serverReport = gridView.getOnItemClickListener();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Expects every grid item to be a ReportItem; the titles below are matched exactly
                // and are case-sensitive.
                String title = ((ReportItem) parent.getItemAtPosition(position)).getTitle();
                Class<?> screen = null;
                if (title.equals("30 Days")) screen = ReportThirtyDayActivity.class;
                else if (title.equals("This Month")) screen = ReportThisMonthActivity.class;
                else if (title.equals("3 Month")) screen = ReportThreeMonthActivity.class;
                else if (title.equals("Bank Report")) screen = ReportBankPaymentActivity.class;
                else if (title.equals("Reseller Report")) screen = ReportResellerActivity.class;

                // Any title not matched above, for example "Today", is handed to the earlier
                // listener with the original arguments.
                if (screen == null) {
                    serverReport.onItemClick(parent, view, position, id);
                    return;
                }
                // The reseller screen needs a user name first, so it goes through the dialog
                // instead of starting at once.
                if (screen == ReportResellerActivity.class) {
                    openResellerReport(activity, userKey);
                    return;
                }
                Intent intent = new Intent(activity, screen);
                // Each local report screen receives the key under "KEY_userKey".
                intent.putExtra("KEY_userKey", userKey);
                activity.startActivity(intent);
            }
        });
    }

    /** Asks for the reseller's user name, then opens his report. */
    public static void openResellerReport(final Activity activity, String userKey) {
        // The intent is built before the dialog opens so the OK handler only needs to add the
        // name.
        final Intent intent = new Intent(activity, ReportResellerActivity.class);
        intent.putExtra("KEY_userKey", userKey);
        final EditText nameInput = new EditText(activity);
        nameInput.setHint("Reseller User Name");
        new AlertDialog.Builder(activity)
                .setTitle("Reseller Report")
                .setView(nameInput)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed name is trimmed, so "  ali " becomes "ali". An empty entry
                        // still starts the screen with an empty name, while Cancel starts nothing.
                        intent.putExtra("KEY_subUserName", nameInput.getText().toString().trim());
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
