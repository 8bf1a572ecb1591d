/*
 * Fills an adapter with name-and-address rows and fills mAddresses with the bare addresses from
 * the same bonded-device loop, so a row's position indexes its address. A null bonded set counts
 * as none.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired devices as name and address; a tap returns the address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Key under which the caller reads the chosen address.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final ArrayList<String> mAddresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		Set<BluetoothDevice> paired = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (paired != null) {
			for (BluetoothDevice device : paired) {
				names.add(device.getName() + "\n" + device.getAddress());
				mAddresses.add(device.getAddress());
			}
		}
		// With nothing paired, the list stays empty and only this message shows.
		if (mAddresses.isEmpty()) ((TextView) findViewById(R.id.tvPaired)).setText("No devices have been paired");
		ListView list = (ListView) findViewById(R.id.lvPaired);
		list.setAdapter(names);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent intent = new Intent();
		// Relies on mAddresses and the adapter holding their rows in the same order.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
		setResult(Activity.RESULT_OK, intent);
		// Leaving with Back instead returns no address.
		finish();
	}
}
