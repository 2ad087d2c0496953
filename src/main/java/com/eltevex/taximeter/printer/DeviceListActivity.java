/*
 * Shows the Bluetooth devices already paired with this phone as a list, and reports the one tapped
 * back to the activity that started this one. Two parallel lists are filled in the same loop, one
 * of display labels and one of addresses, so a list position indexes both.
 */
package com.eltevex.taximeter.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltevex.taximeter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. Choosing one returns RESULT_OK with its address in the
 * "DeviceAddress" extra; back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Filled in the same order as the labels, which keeps row i of the ListView pointing at
     * address i.
     */
    private final List<String> addresses = new ArrayList<>();

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set before anything else, so Back, or leaving without a tap, ends with a cancelled
        // result and no address.
        setResult(RESULT_CANCELED);

        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the phone has no Bluetooth; both lists stay empty and the
        // no-devices text is shown.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                // Each row shows the name above the address, and the address is kept apart so the
                // name never has to be parsed out of the label.
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        TextView tvNoPairedDevices = findViewById(R.id.tvNoPairedDevices);
        tvNoPairedDevices.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);

        ListView lvPairedDevices = findViewById(R.id.lvPairedDevices);
        lvPairedDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lvPairedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("DeviceAddress", addresses.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
