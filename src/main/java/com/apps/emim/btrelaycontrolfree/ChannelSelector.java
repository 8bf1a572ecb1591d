/*
 * onCreate picks the button, image or seek bar key tables from the selected type. It then gives
 * each paired device, in the adapter's iteration order, the next slot and a check box. onClick
 * writes all seven slots, each an address and a 1 or 0 mask, and returns the same arrays to Main
 * with the relay index. A stored slot shows checked again only when the same device falls into
 * that slot on the next visit.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Set;

/**
 * Chooses the Bluetooth targets of one button, image or seek bar: each paired device, up to seven,
 * takes one target slot. The slots are stored under EProp's keys and returned to Main.
 */
public class ChannelSelector extends Activity implements View.OnClickListener {
	private static final int SLOT_NO = 7;

	private int SelectedRelay, CurrentMainView;
	/**
	 * Indexed [relay][view][slot]; each entry is a Memory key.
	 */
	private String[][][] TDeviceFiles, DeviceMaskFiles;
	private String ExtraPrefix;
	private final ArrayList<String> mAddresses = new ArrayList<String>();
	private final ArrayList<CheckBox> mChecks = new ArrayList<CheckBox>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_selector);
		Bundle extras = getIntent().getExtras();
		// getExtras() must not be null: the caller has to pass the relay, the view and the type.
		SelectedRelay = extras.getInt(EProp.EXTRA_SELECTED_RELAY);
		CurrentMainView = extras.getInt(EProp.EXTRA_CURRENT_VIEW);
		// Any type other than image or seek bar is treated as a button.
		switch (extras.getInt(EProp.EXTRA_SELECTED_TYPE)) {
		case EProp.TYPE_RELAY_IMG:
			TDeviceFiles = EProp.ImgTDeviceFiles;
			DeviceMaskFiles = EProp.ImgDeviceMaskFiles;
			ExtraPrefix = "img";
			break;
		case EProp.TYPE_RELAY_SB:
			TDeviceFiles = EProp.SbTDeviceFiles;
			DeviceMaskFiles = EProp.SbDeviceMaskFiles;
			ExtraPrefix = "sb";
			break;
		default:
			TDeviceFiles = EProp.BtnTDeviceFiles;
			DeviceMaskFiles = EProp.BtnDeviceMaskFiles;
			ExtraPrefix = "btn";
			break;
		}

		LinearLayout channels = (LinearLayout) findViewById(R.id.llChannels);
		Set<BluetoothDevice> paired = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if (paired != null) {
			for (BluetoothDevice device : paired) {
				int slot = mAddresses.size();
				// Paired devices past the seventh get no check box.
				if (slot == SLOT_NO) break;
				CheckBox check = new CheckBox(this);
				check.setText(device.getName() + "\n" + device.getAddress());
				// Checked when this slot is stored as enabled for this very device.
				check.setChecked(device.getAddress().equals(Memory.ReadString(TDeviceFiles[SelectedRelay][CurrentMainView][slot]))
						&& Memory.ReadByte(DeviceMaskFiles[SelectedRelay][CurrentMainView][slot]) == 1);
				channels.addView(check);
				mAddresses.add(device.getAddress());
				mChecks.add(check);
			}
		}
		Button Go = (Button) findViewById(R.id.btnChannels);
		Go.setOnClickListener(this);
	}

	public void onClick(View v) {
		String[] targets = new String[SLOT_NO];
		boolean[] masks = new boolean[SLOT_NO];
		for (int slot = 0; slot < SLOT_NO; slot++) {
			// With three paired devices, slots 3 to 6 store "" and mask 0, so stale targets from
			// an earlier visit are overwritten.
			targets[slot] = slot < mAddresses.size() ? mAddresses.get(slot) : "";
			masks[slot] = slot < mChecks.size() && mChecks.get(slot).isChecked();
			Memory.WriteString(TDeviceFiles[SelectedRelay][CurrentMainView][slot], targets[slot]);
			Memory.WriteByte(DeviceMaskFiles[SelectedRelay][CurrentMainView][slot], masks[slot] ? 1 : 0);
		}
		Intent result = new Intent();
		result.putExtra(EProp.EXTRA_SELECTED_RELAY, SelectedRelay);
		// Keys such as "imgtarget" and "imgmask", each a seven-element array.
		result.putExtra(ExtraPrefix + "target", targets);
		result.putExtra(ExtraPrefix + "mask", masks);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
