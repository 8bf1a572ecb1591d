/*
 * Checks rules Main and its helpers keep at the edges. Failed TCP and Bluetooth links are
 * reported, numbers are sent as a sign and five digits, and stored ints outside their range read
 * back as unset. Imports are scaled to this screen and keep other layouts' orientation bits, empty
 * properties fall back to default codes and minimum sizes, and an empty layout name is not stored.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends MainHarness {

	@Test
	public void linkFailuresAreReported() throws Exception {
		BluetoothDevice board = pair("00:11:22:33:44:55", "HC-05");
		launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Nothing listens on the stored port, so pressing set without editing the fields
		// reconnects to a refused address.
		storeTcpSetting("127.0.0.1", closedPort());
		menu(R.id.secure_connect_scan);
		press(android.app.AlertDialog.BUTTON_NEGATIVE);
		IPset ip = started(IPset.class).get();
		ip.findViewById(R.id.btnSetIP).performClick();
		deliver(ip);
		waitFor(() -> ShadowToast.showedToast("TCP not connected"));

		// A closed shadow socket refuses to connect: a board out of reach. With AutoConnect the
		// chosen board becomes every widget's target all the same.
		btBoard(board).close();
		menu(R.id.AutoConnect);
		connectBt(board.getAddress());
		waitFor(() -> ShadowToast.showedToast("Unable to connect device"));
		assertEquals("Disconnected", text(R.id.tvDevice).getText().toString());
		widgets(ToggleButton.class).get(0).performClick();
		assertEquals("HC-05 not connected", ShadowToast.getTextOfLatestToast());

		newLink(board);
		menu(R.id.secure_connect_scan);
		press(android.app.AlertDialog.BUTTON_POSITIVE);
		// A board that goes away ends its link.
		waitFor(() -> "Connected".equals(text(R.id.tvDevice).getText().toString()));
		shadowOf(btBoard(board)).getInputStreamFeeder().close();
		waitFor(() -> ShadowToast.showedToast("Device connection was lost"));
		assertEquals("Disconnected", text(R.id.tvDevice).getText().toString());
	}

	@Test
	public void numbersAreSentSignedAndZeroPadded() {
		launch();
		// The fraction is dropped toward zero, so -42.7 becomes 42 with a minus sign, and each
		// value is padded to five digits.
		assertEquals("-00042", main.get16BitStringNumber(-42.7f));
		assertEquals("+00003", main.get16BitStringNumber(3));
		assertEquals("+12345", main.get16BitStringNumber(12345));
	}

	@Test
	public void storedNumbersOutsideTheirRangeReadAsUnset() {
		launch();
		Memory.WriteInt32("n", -5);
		// A negative value reads back as 0, while 60001 and a key never written both read -1.
		assertEquals(0, Memory.ReadInt32("n"));
		Memory.WriteInt32("n", 60001);
		assertEquals(-1, Memory.ReadInt32("n"));
		assertEquals(-1, Memory.ReadInt32("missing"));
	}

	@Test
	public void importScalesToThisScreenAndKeepsOtherLayoutsOrientation() {
		launch();
		// Layout 0 is already marked landscape.
		Memory.WriteByte("orLand", 0b1);
		// Item 25, a blank line and a line without a two-digit item are skipped.
		String settings = "dsp_hght_00:100\ndsp_widt_00:200\ndsp_ornt_00:1\nbtn_posx_03:50\nbtn_posy_03:10\ntxt_text_25:skipped\n\nbtn_posx_x3:7\nbtn_dat0_03:GO\n";
		// The file was made on a 100-high, 200-wide screen and this one is 300 by 400, so x is
		// doubled (50 becomes 100) and y tripled (10 becomes 30). Item 03 in layout 1 is stored
		// under the suffix 1_3.
		ExProp.setConfiguration(new ByteArrayInputStream(settings.getBytes()), 1, "", main, 300, 400);
		assertEquals(100, Memory.ReadInt32("buttonViewX1_3"));
		assertEquals(30, Memory.ReadInt32("buttonViewY1_3"));
		assertEquals("GO", Memory.ReadString(EProp.CmdBtnOnFiles[3][1]));
		// Layout 1's bit is added beside layout 0's, so 0b1 becomes 0b11.
		assertEquals(0b11, Memory.ReadByte("orLand"));
	}

	@Test
	public void propertiesFallBackToDefaultCodesAndMinimumSizes() throws Exception {
		launch();
		connectTcp();
		ToggleButton button = widgets(ToggleButton.class).get(3);
		EProp prop = properties(button);
		set(prop, R.id.etRespuesta, "");
		set(prop, R.id.etSize, "30");
		set(prop, R.id.etSize1, "10");
		// The empty code and the sizes 30 by 10 are below what the properties screen keeps.
		ok(prop, R.id.btnGo);
		configMode(4);
		button.performClick();
		// The fourth button falls back to its default code "D".
		assertEquals("D", fromApp.readLine());
		assertEquals(EProp.MIN_SIZE_BTN[0], button.getLayoutParams().width);
		assertEquals(EProp.MIN_SIZE_BTN[1], button.getLayoutParams().height);

		prop = properties(widgets(TextView.class).get(3));
		set(prop, R.id.etRespuesta, "");
		ok(prop, R.id.btnGo);
		// An empty label text falls back to "CIRC" and the item number.
		assertEquals("CIRC 3", widgets(TextView.class).get(3).getText().toString());
	}

	@Test
	public void emptyLayoutNameIsNotStoredAndNoDeviceListSaysSo() {
		launch();
		EditName edit = Robolectric.buildActivity(EditName.class,
				new android.content.Intent().putExtra("nameFile", "layoutName1")).setup().get();
		set(edit, R.id.etName, "");
		edit.findViewById(R.id.btnName).performClick();
		// An empty name cancels the screen and leaves the stored name unset.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertNull(Memory.ReadString("layoutName1"));

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertEquals("No devices have been paired", ((TextView) list.findViewById(R.id.tvPaired)).getText().toString());
	}
}
