package com.eltevex.taximeter.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.eltevex.taximeter.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Test
    public void qrCodeDecodesBackToItsText() throws Exception {
        String text = "Cab Co\nPrice: € 12.50\nExtras: 2*1.00";
        Bitmap bitmap = new QRCodeEncoder(text, null, "TEXT_TYPE", "QR_CODE", 300).encodeAsBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());

        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(text, new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void billHasHeaderDateBillAndPriceAndLeavesTheStreamOpen() throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        class OpenCheckingStream extends ByteArrayOutputStream {
            boolean closed;

            @Override
            public void close() {
                closed = true;
            }
        }
        OpenCheckingStream out = new OpenCheckingStream();

        new Print(sdf).PrintBill("Distance: 3.20 km\n", "Price: EUR 12.50\n\n", "Cab Co", "http://cab.example", "info@cab.example", out, null);

        String printed = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(printed.indexOf("Cab Co") < printed.indexOf("http://cab.example"));
        assertTrue(printed.indexOf("info@cab.example") < printed.indexOf(sdf.format(new Date())));
        assertTrue(printed.indexOf(sdf.format(new Date())) < printed.indexOf("Distance: 3.20 km"));
        assertTrue(printed.indexOf("Distance: 3.20 km") < printed.indexOf("Price: EUR 12.50"));
        assertFalse(out.closed);
    }

    @Test
    public void deviceListReturnsThePickedPairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(printer);
        bonded.add(headset);
        shadowOf(adapter).setBondedDevices(bonded);

        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lvPairedDevices);
        shadowOf(list).populateItems();
        int position = list.getItemAtPosition(0).toString().endsWith("00:11:22:33:44:55") ? 0 : 1;
        shadowOf(list).performItemClick(position);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("00:11:22:33:44:55", shadow.getResultIntent().getStringExtra("DeviceAddress"));
    }
}
