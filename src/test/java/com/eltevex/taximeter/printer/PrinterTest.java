/*
 * A Robolectric test of the Bluetooth device picker. Two bonded devices are given to the shadow
 * adapter and the printer's row is tapped. The screen must then finish with RESULT_OK and the
 * printer's address in the "DeviceAddress" extra.
 */
package com.eltevex.taximeter.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.eltevex.taximeter.R;

import java.util.HashSet;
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
        // populateItems lays the rows out so the shadow can click one.
        shadowOf(list).populateItems();
        // The bonded set is a HashSet, so row order is not fixed; the printer's row is the one
        // whose text ends with its address, otherwise the other one.
        int position = list.getItemAtPosition(0).toString().endsWith("00:11:22:33:44:55") ? 0 : 1;
        shadowOf(list).performItemClick(position);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("00:11:22:33:44:55", shadow.getResultIntent().getStringExtra("DeviceAddress"));
    }
}
