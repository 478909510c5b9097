package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the paired Bluetooth printer and printing a receipt on it from a history row. */
public class PrinterTest extends AppTestBase {
    private BluetoothDevice printer;
    private SecondActivity dashboard;

    @Before
    public void pairPrinter() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("POS-58");
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Collections.singletonList(printer)));
        Robolectric.buildActivity(FakeActivity.class).setup(); // the launcher stores the receipt's brand and address
        dashboard = dashboard();
    }

    /** Options menu -> Printer -> tap the paired device -> Confirm. */
    private PrinterActivity choosePrinter() {
        shadowOf(dashboard).clickMenuItem(R.id.action_printer);
        PrinterActivity screen = start(dashboard, PrinterActivity.class);
        layOut((RecyclerView) screen.findViewById(R.id.recycler_view_devices)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        return screen;
    }

    /** Dashboard -> History -> the first recharge row -> Actions -> Print; answers the row's number and amount. */
    private String[] printFirstRecharge() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        GridView menu = (GridView) dashboard.findViewById(R.id.gridView_menu);
        menu.performItemClick(null, 0, 0);
        HistoryFlexiActivity history = start(dashboard, HistoryFlexiActivity.class);
        final RecyclerView list = (RecyclerView) history.findViewById(R.id.recycler_view_flexi_history);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        background.runAll(); // the adapter's printer connection
        View first = layOut(list).getChildAt(0);
        first.performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        ShadowToast.reset();
        shadowOf(actions).clickOnItem(1);
        assertEquals("Print", shadowOf(actions).getItems()[1].toString());
        return new String[]{text(first, R.id.tv_number), text(first, R.id.tv_amount)};
    }

    private BluetoothSocket socket() throws Exception {
        return printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void choosingAPairedDeviceSavesIt() {
        PrinterActivity screen = choosePrinter();
        assertEquals("POS-58", prefs().getString("printer_name", null));
        assertEquals(String.valueOf(printer), prefs().getString("printer_id", null));
        View row = layOut((RecyclerView) screen.findViewById(R.id.recycler_view_devices)).getChildAt(0);
        assertEquals("POS-58", text(row, R.id.tv_device_name));
        assertEquals("Set", text(row, R.id.tv_set));
    }

    @Test
    public void printFromRechargeHistoryWritesTheReceipt() throws Exception {
        choosePrinter();
        String[] row = printFirstRecharge();
        assertEquals("Printing...", ShadowToast.getTextOfLatestToast());
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        String receipt = new String(bytes);
        assertTrue(receipt, receipt.contains("\u001b!\u0008" + context().getString(R.string.server_brand) + "\n")); // in bold
        assertTrue(receipt, receipt.contains(row[0] + "\n"));
        assertTrue(receipt, receipt.contains("Amount: " + row[1] + "\n"));
        assertTrue(receipt, receipt.contains("Details of Recharge"));
    }

    @Test
    public void eachHistoryClosesItsPrinterConnectionWhenItCloses() throws Exception {
        choosePrinter();
        closesItsConnection("History", HistoryFlexiActivity.class);
        closesItsConnection("BillPay", HistoryBillActivity.class);
        closesItsConnection("Prepaid", HistoryCardActivity.class);
        closesItsConnection("Balance Card", HistoryBalanceCardActivity.class);
    }

    /** Opens the history from the Reports tab, lets its list connect to the printer, then closes the screen. */
    private void closesItsConnection(String tile, Class<? extends Activity> screen) throws Exception {
        ShadowBluetoothDevice.reset(); // a fresh socket for this screen
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        GridView grid = (GridView) dashboard.findViewById(R.id.gridView_history);
        for (int i = 0; i < grid.getCount(); i++) {
            if (((HistoryTabItem) grid.getItemAtPosition(i)).getTitle().equals(tile)) grid.performItemClick(null, i, i);
        }
        ActivityController<? extends Activity> history = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup();
        background.runAll();
        assertTrue(tile, socket().isConnected());
        history.destroy();
        assertFalse(tile, socket().isConnected());
    }

    @Test
    public void printWithNoPrinterChosenSaysSo() throws Exception {
        printFirstRecharge();
        assertEquals("Please Set Printer", ShadowToast.getTextOfLatestToast());
    }
}
