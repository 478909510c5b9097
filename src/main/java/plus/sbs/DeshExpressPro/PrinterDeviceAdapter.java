/*
 * Lists printer devices in a RecyclerView and lets the user pick one to save as the printer in the
 * "MyPref" shared preferences. Each bind reads the saved printer_id and printer_name. The row
 * whose code and name match them gets a checked radio button and "Set"; every other row shows
 * "Paired". Tapping a row opens a confirmation dialog. Confirming writes that row's shown name and
 * id to the preferences, and both buttons call notifyDataSetChanged so the rows are bound again
 * from the stored values.
 */
package plus.sbs.DeshExpressPro;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class PrinterDeviceAdapter extends RecyclerView.Adapter<PrinterDeviceAdapter.DeviceHolder> {
    /**
     * The last saved printer read from preferences. These are overwritten only when both keys
     * exist, so the values carry over between binds and are shared by all rows.
     */
    private String selectedPrinterName = "";
    private String selectedPrinterId = "";

    /**
     * The backing list is indexed directly by position; each item's code and name must be
     * non-null, because binding calls equals on them.
     */
    private List<NameCodeItem> devices;
    private Context context;

    public PrinterDeviceAdapter(Context context, List<NameCodeItem> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceHolder viewHolder, int i) {
        NameCodeItem device = devices.get(i);
        // Preferences are read on every bind rather than cached, so a choice confirmed in the
        // dialog appears once the rows are bound again.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("printer_id") && sharedPreferences.contains("printer_name")) {
            selectedPrinterName = sharedPreferences.getString("printer_name", "");
            selectedPrinterId = sharedPreferences.getString("printer_id", "");
        }

        // The code is compared with printer_name and the name with printer_id, which matches how
        // the click handler saves nameView (the code) as printer_name and idView (the name) as
        // printer_id.
        if (device.getCode().equals(selectedPrinterName) && device.getName().equals(selectedPrinterId)) {
            viewHolder.radioButton.setChecked(true);
            viewHolder.setStatusView.setText("Set");
        } else {
            viewHolder.radioButton.setChecked(false);
            viewHolder.setStatusView.setText("Paired");
        }

        // The click listener reads these two views back, so whatever text is displayed here is
        // exactly what gets saved.
        viewHolder.nameView.setText(device.getCode());
        viewHolder.idView.setText(device.getName());
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_devices, parent, false);

        return new DeviceHolder(view);
    }

    public class DeviceHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView idView;
        public TextView setStatusView;
        public RadioButton radioButton;

        public DeviceHolder(View view) {
            super(view);

            radioButton = view.findViewById(R.id.rb_device);
            nameView = view.findViewById(R.id.tv_device_name);
            idView = view.findViewById(R.id.tv_device_id);
            setStatusView = view.findViewById(R.id.tv_set);

            // One listener is set per holder and reads the views at click time, so it acts on
            // whichever item the holder was last bound to.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewClick) {
                    final String deviceId = idView.getText().toString();
                    final String deviceName = nameView.getText().toString();

                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_confirm_printer);
                    dialog.setCancelable(false); //Optional
                    dialog.show();

                    // The views are looked up only after setContentView, from the dialog's own
                    // layout.
                    TextView deviceTextView = dialog.findViewById(R.id.tv_device);
                    deviceTextView.setText(deviceName + "\n" + deviceId);

                    // The dialog is not cancelable, so these two buttons are the only way to close
                    // it.
                    Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                    Button btnConfirm = dialog.findViewById(R.id.btn_confirm);

                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            notifyDataSetChanged();

                            // Stores the confirmed row; commit writes synchronously and returns
                            // only after saving.
                            SharedPreferences sharedPreferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("printer_id", deviceId);
                            editor.putString("printer_name", deviceName);
                            editor.commit();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            notifyDataSetChanged();
                        }
                    });

                    // This toast shows as soon as the row is tapped, before the user confirms or
                    // cancels.
                    Toast.makeText(context, "Selected printer" + deviceName, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
