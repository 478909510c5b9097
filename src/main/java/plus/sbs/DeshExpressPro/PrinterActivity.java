/*
 * Lists the phone's paired Bluetooth devices so the user can pick a default printer. onCreate
 * registers a receiver for Bluetooth state changes and sets up the list. It then either loads the
 * paired devices at once or asks the user to turn Bluetooth on; if the adapter later reports
 * STATE_ON, the receiver loads them at that point. loadBondedDevices refills the shared devices
 * list in place and notifies PrinterDeviceAdapter, and onDestroy unregisters the receiver that
 * onCreate registered.
 */
package plus.sbs.DeshExpressPro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class PrinterActivity extends AppCompatActivity {
    TextView statusLabel;
    TextView noPrinterLabel;
    BluetoothAdapter bluetoothAdapter;
    private RecyclerView deviceList;
    private ArrayList<NameCodeItem> devices;
    private PrinterDeviceAdapter deviceAdapter;
    /**
     * Reloads the device list once Bluetooth turns on, for instance after the user accepts the
     * enable request from onCreate; turning Bluetooth off leaves the list as it is.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        loadBondedDevices();
                        break;
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(stateReceiver, filter);

        statusLabel = (TextView) findViewById(R.id.tv_labal);
        noPrinterLabel = (TextView) findViewById(R.id.tv_no_printer);
        devices = new ArrayList<>();
        deviceList = (RecyclerView) findViewById(R.id.recycler_view_devices);
        deviceList.setHasFixedSize(true);
        deviceList.setLayoutManager(new LinearLayoutManager(PrinterActivity.this,LinearLayoutManager.VERTICAL,false));
        // The adapter holds this same list object, so loadBondedDevices must change its contents
        // rather than replace it.
        deviceAdapter = new PrinterDeviceAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                //bluetooth is enabled
                loadBondedDevices();
            } else {
                Toast.makeText(this, "Bluetooth is disable", Toast.LENGTH_SHORT).show();
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 identifies this enable prompt; the list fills through the state
                // receiver once Bluetooth reports STATE_ON.
                startActivityForResult(enableBTIntent, 1);
            }
        } else {
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the system Bluetooth settings so the user can pair a new device.
     */
    public void goBluetooth(View view){
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intentOpenBluetoothSettings);
    }
    /**
     * Clears the list and refills it from the bonded set. Each item pairs the device name with
     * String.valueOf(device), which for a BluetoothDevice is its hardware address.
     */
    void loadBondedDevices() {
        (this).devices.clear();
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // There are paired devices. Get the name and address of each paired device.
                noPrinterLabel.setVisibility(View.GONE);
                statusLabel.setVisibility(View.VISIBLE);
                statusLabel.setText("Please select your default printer");
                for (BluetoothDevice device : pairedDevices) {
                    devices.add(new NameCodeItem(device.getName(), String.valueOf(device)));
                }
                deviceAdapter.notifyDataSetChanged();
            } else {
                // Notifying the adapter even when nothing is paired makes the cleared list show as
                // empty.
                deviceAdapter.notifyDataSetChanged();
                statusLabel.setVisibility(View.GONE);
                noPrinterLabel.setVisibility(View.VISIBLE);
                noPrinterLabel.setText("No device found 2");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
    }
}
