/*
 * Drives the Bluetooth receipt printer through the app with Robolectric's shadow adapter. The
 * setup bonds one printer and turns the adapter on, and connect picks that printer from the device
 * list that the printer menu opens, then waits for the connected toast. Bytes the app writes to
 * MainActivity.mBluetoothSocket collect in the shadow's output sink, and printed drains that sink,
 * so each call returns only what was written since the previous call. The tests print from the
 * end-of-ride payment dialog, the history rows and the ride details, and check that unpaid users
 * get a locked switch or a subscription toast instead.
 */
package com.eltevex.taximeter;

import static com.eltevex.taximeter.Ride.KM;
import static com.eltevex.taximeter.Ride.LAT;
import static com.eltevex.taximeter.Ride.LNG;
import static com.eltevex.taximeter.Ride.fix;
import static com.eltevex.taximeter.Ride.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Switch;


import com.eltevex.taximeter.printer.DeviceListActivity;
import com.revenuecat.purchases.PaidPurchases;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterFlowTest {

    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Used only to make a socket to the printer in the failing-connection test.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void aPairedPrinter() {
        // Metric units make the bills say km, and the company prefs fill the bill header that the
        // paid ride test checks.
        Ride.metric();
        Ride.company();
        // Granted before any activity starts, so the app holds BLUETOOTH_CONNECT when it reaches
        // the adapter and the bonded printer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Enabled by default; the first test switches it off to reach the enable request.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Opens the tariff dialog and clicks its printer entry. As the tests show, the entry then asks
     * to enable Bluetooth, starts the device list, offers to disconnect, or toasts, depending on
     * the adapter and connection state.
     */
    private static void openPrinterEntry(MainActivity activity) {
        tap(activity, R.id.ivTaximeterEditTariffs);
        ShadowDialog.getLatestDialog().findViewById(R.id.llPrinter).performClick();
        Host.settle();
    }

    /** What the printer received so far. */
    private static String printed() throws IOException {
        // Reading exactly available() bytes consumes them from the sink, which is why connect can
        // assert a lone newline and later calls see only new output.
        InputStream sink = shadowOf(MainActivity.mBluetoothSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Connects the printer from the menu as a driver does, and empties what it received. */
    private void connect(MainActivity activity) throws Exception {
        openPrinterEntry(activity);
        // Request code 1 is the device list; the faked result returns the bonded printer's address
        // under the DeviceAddress extra.
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(1, list.requestCode);
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("DeviceAddress", PRINTER));
        // Connecting is not finished when receiveResult returns, so this polls up to ten times,
        // sleeping 100 ms and settling each round, until the connected toast appears; the assert
        // below fails if it never does.
        for (int i = 0; i < 10 && !activity.getString(R.string.printer_msg06).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            Host.settle();
        }
        assertEquals(activity.getString(R.string.printer_msg06), ShadowToast.getTextOfLatestToast());
        // On connect the printer receives only a newline; reading it here also empties the sink,
        // so later prints start clean.
        assertEquals("\n", printed());
    }

    @Test
    public void theMenuConnectsThePickedPrinterAndOffersToDisconnectIt() throws Exception {
        MainActivity activity = Host.startMain().get();
        // Switched off after start so the printer entry asks to enable Bluetooth with request code
        // 2, then switched on again before the OK result is delivered, after which the device list
        // is requested.
        shadowOf(adapter).setEnabled(false);
        openPrinterEntry(activity);
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(2, enable.requestCode);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());

        connect(activity);
        assertTrue(MainActivity.mBluetoothSocket.isConnected());
        assertEquals(printer, MainActivity.mBluetoothDevice);

        // Opening the entry again while connected shows a confirmation; confirming closes the
        // socket and toasts printer_msg02.
        openPrinterEntry(activity);
        Dialog disconnect = ShadowDialog.getLatestDialog();
        Ride.confirm();
        assertFalse(MainActivity.mBluetoothSocket.isConnected());
        assertEquals(activity.getString(R.string.printer_msg02), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAdapterOrWhenTheConnectionFailsTheDriverIsTold() throws Exception {
        MainActivity activity = Host.startMain().get();
        // The flag is static in the shadow, so it is set back to true right after the toast check,
        // before the connection part of this test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openPrinterEntry(activity);
        assertEquals(activity.getString(R.string.stringMsg032), ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // The printer is off: its socket can't connect.
        socket.close();
        openPrinterEntry(activity);
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("DeviceAddress", PRINTER));
        // Same polling as in connect, here waiting up to about a second for the failure toast
        // printer_msg07.
        for (int i = 0; i < 10 && !activity.getString(R.string.printer_msg07).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            Host.settle();
        }
        assertEquals(activity.getString(R.string.printer_msg07), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidTheBillIsPrintedAtTheEndOfARide() throws Exception {
        Host.prepare();
        // Extras1Price is stored as 150 and printed as 1.50, so the bill shows the stored amount
        // divided by 100.
        Taximeter.database.execSQL("UPDATE Extras SET NameExtras1 = 'Bag', Extras1Price = 150");
        // Committed synchronously before the activity starts, so the bill's date uses this
        // pattern, the same one used for today below.
        Host.prefs().edit().putString("date_format", "dd.MM.yyyy").commit();
        PaidPurchases.pay();
        MainActivity activity = Host.startMain().get();
        connect(activity);

        // Ride.start backdates the ride ten minutes so these fixes, at t0 and one minute later,
        // lie inside it; the second fix is one km north at 16.7 m/s.
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        fix(LAT + KM, LNG, 16.7f, t0 + 60_000);
        tap(activity, R.id.ivExtras);
        ShadowDialog.getLatestDialog().findViewById(R.id.llExtras1Plus).performClick();
        // 5.56 is the 2.50 start plus 1.56 for the one km plus 1.50 for the bag; meter waits until
        // the timer shows it.
        Ride.meter(activity, R.id.tvPriceMeter, "5.56");
        tap(activity, R.id.tvTaximeterStop);
        Dialog pay = ShadowDialog.getLatestDialog();
        Switch print = pay.findViewById(R.id.swPrintBill);
        // Paid, the print switch on the stop dialog is enabled; clicking it turns printing on
        // before the payment is confirmed.
        assertTrue(print.isEnabled());
        print.performClick();
        Ride.confirm();
        Host.settle();

        String bill = printed();
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
        assertTrue(bill, bill.indexOf("Cab Co") < bill.indexOf("cab.example"));
        // The header: company, web, email, then today's date between two rules.
        assertTrue(bill, bill.indexOf("desk@cab.example") < bill.indexOf("-\n" + today + "\n-"));
        assertTrue(bill, bill.contains("Distance:  1.00 km\n"));
        assertTrue(bill, bill.contains("Bag:        1*1.50\n"));
        assertTrue(bill, bill.contains("PRICE:     $ 5.56\n"));
    }

    @Test
    public void unpaidThePrintSwitchIsLocked() {
        // Without PaidPurchases.pay(), the stop dialog's print switch is disabled; no printer is
        // connected in this test, so only its enabled state is checked.
        MainActivity activity = Host.startMain().get();
        long t0 = Ride.start(activity);
        fix(LAT, LNG, 0, t0);
        Ride.meter(activity, R.id.tvPriceMeter, "2.50");
        tap(activity, R.id.tvTaximeterStop);
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.swPrintBill).isEnabled());
    }

    @Test
    public void paidTheHistoryAndTheRideDetailsPrintTheBillOrTheShortOne() throws Exception {
        Host.prepare();
        PaidPurchases.pay();
        MainActivity main = Host.startMain().get();
        int full = Rides.finished(Rides.thisMonth(0), 30, 1234, 5, 0);
        // This second ride has its StartDate zeroed; below, row 1 prints the full bill with 12.34
        // and row 0 the short bill with 7.00 and no Distance line.
        Taximeter.database.execSQL("UPDATE Driving SET StartDate = 0 WHERE Id = ?", new Object[]{Rides.finished(Rides.thisMonth(1), 10, 700, 2, 0)});

        DetailsActivity history = Rides.history();
        Rides.rowMenu(history, 1, R.id.llPrint);
        Ride.confirm();
        // Printing before any connection gives the same toast as a device without Bluetooth
        // support.
        assertEquals(history.getString(R.string.stringMsg032), ShadowToast.getTextOfLatestToast());

        // The bills go one after another through the same socket: printing leaves its stream open.
        connect(main);
        Rides.rowMenu(history, 1, R.id.llPrint);
        Ride.confirm();
        // Each printed() call drains the sink, so bill and shortBill each hold only their own
        // print job.
        String bill = printed();
        assertTrue(bill, bill.contains("Distance:  5.00 km\n"));
        assertTrue(bill, bill.contains("Airport:    1*5.00\n"));
        assertTrue(bill, bill.contains("PRICE:     $ 12.34\n"));

        Rides.rowMenu(history, 0, R.id.llPrint);
        Ride.confirm();
        String shortBill = printed();
        assertTrue(shortBill, shortBill.contains("Ride: "));
        assertTrue(shortBill, shortBill.contains("Price: $ 7.00\n"));
        assertFalse(shortBill, shortBill.contains("Distance"));

        // The details screen prints the full ride through the same connected socket.
        DriveDetailsActivity details = Robolectric.buildActivity(DriveDetailsActivity.class,
                new Intent(main, DriveDetailsActivity.class).putExtra("id", full)).setup().get();
        Host.settle();
        details.findViewById(R.id.ibPrint).performClick();
        Ride.confirm();
        assertTrue(printed().contains("PRICE:     $ 12.34\n"));
    }

    @Test
    public void unpaidPrintingFromTheHistoryAndTheDetailsAsksForTheSubscription() {
        // No pay() here, so both print paths below only toast need_premium_access.
        Host.startMain();
        int ride = Rides.finished(Rides.thisMonth(0), 30, 1234, 5, 0);
        DetailsActivity history = Rides.history();
        Rides.rowMenu(history, 0, R.id.llPrint);
        assertEquals(history.getString(R.string.need_premium_access), ShadowToast.getTextOfLatestToast());

        // Cleared so the second assert cannot pass on the toast left by the history screen.
        ShadowToast.reset();
        DriveDetailsActivity details = Robolectric.buildActivity(DriveDetailsActivity.class,
                new Intent(history, DriveDetailsActivity.class).putExtra("id", ride)).setup().get();
        Host.settle();
        details.findViewById(R.id.ibPrint).performClick();
        assertEquals(history.getString(R.string.need_premium_access), ShadowToast.getTextOfLatestToast());
    }
}
