/*
 * Robolectric tests of Main's links: TCP set up through IPset, Bluetooth through the paired-device
 * list and then a stored address, board lines shown on screen, keep-alive, and exit. TCP tests
 * talk to the app over a local socket, reading with fromApp or accepting from tcpBoard. Bluetooth
 * tests read what the app wrote to a shadow socket with sentTo and feed board lines into its
 * input. Waits use waitFor because BTService reports from its own threads through the handler.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;


import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ConnectionTest extends MainHarness {

	@Test
	public void wifiConnectsThroughTheIpScreen() throws Exception {
		launch();
		connectTcp();
		assertTrue(ShadowToast.showedToast("TCP Connected"));
		assertEquals("Connected", text(R.id.tvDevice).getText().toString());
		// The board closing its end is a lost link.
		tcpLink.close();
		waitFor(() -> ShadowToast.showedToast("TCP connection lost"));
		assertEquals("Disconnected", text(R.id.tvDevice).getText().toString());
	}

	@Test
	public void ipScreenRefusesAPortThatIsNoNumber() {
		launch();
		menu(R.id.secure_connect_scan);
		// The negative choice of the connect dialog leads to IPset; the positive one leads to
		// Bluetooth.
		press(AlertDialog.BUTTON_NEGATIVE);
		IPset ip = started(IPset.class).get();
		((EditText) ip.findViewById(R.id.etIPPORT)).setText("eighty");
		// A word as the port is refused with a toast, and IPset stays open.
		ip.findViewById(R.id.btnSetIP).performClick();
		assertEquals("Not a valid port", ShadowToast.getTextOfLatestToast());
		assertFalse(ip.isFinishing());
	}

	@Test
	public void bluetoothConnectsAndAutoConnectReusesTheFirstDevice() throws Exception {
		// The board is paired before launch so the device list can show it.
		BluetoothDevice board = pair("00:11:22:33:44:55", "HC-05");
		launch();
		// With AutoConnect a restart also opens the stored TCP link: point it at this machine.
		storeTcpSetting("127.0.0.1", closedPort());
		menu(R.id.AutoConnect);
		menu(R.id.secure_connect_scan);
		press(AlertDialog.BUTTON_POSITIVE);
		// The radio is off: the app asks to turn it on.
		Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Answering the enable request with RESULT_OK makes Main open the device list.
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
		// Its row 0 is the only paired device.
		DeviceListActivity list = started(DeviceListActivity.class).get();
		((android.widget.ListView) list.findViewById(R.id.lvPaired)).performItemClick(null, 0, 0);
		deliver(list);
		waitFor(() -> ShadowToast.showedToast("BT connected to HC-05"));
		assertEquals("Connected", text(R.id.tvDevice).getText().toString());

		// Next time the stored device is used without the list.
		restart();
		newLink(board);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		menu(R.id.secure_connect_scan);
		press(AlertDialog.BUTTON_POSITIVE);
		// No activity was started: the stored address replaced the list.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
		waitFor(() -> "Connected".equals(text(R.id.tvDevice).getText().toString()));
		// Every button sends to that device through slot 0.
		widgets(ToggleButton.class).get(0).performClick();
		assertEquals("A", sentTo(btBoard(board)));
	}

	@Test
	public void toggleSendsItsCodesOverTcpAndToItsBluetoothTarget() throws Exception {
		BluetoothDevice board = pair("00:11:22:33:44:55", "HC-05");
		launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		connectTcp();
		menu(R.id.AutoConnect);
		connectBt("00:11:22:33:44:55");
		waitFor(() -> ShadowToast.showedToast("BT connected to HC-05"));
		ToggleButton third = widgets(ToggleButton.class).get(2);
		// Buttons are laid out by idMap: the third one in the grid is button 2.
		third.performClick();
		// The first click turns the button on and sends "C"; the next turns it off and sends "c".
		assertEquals("C", fromApp.readLine());
		third.performClick();
		assertEquals("c", fromApp.readLine());
		// Bluetooth gets both codes with no separator between them.
		assertEquals("Cc", sentTo(btBoard(board)));
	}

	@Test
	public void boardLinesDriveTheScreen() throws Exception {
		BluetoothDevice device = pair("00:11:22:33:44:55", "HC-05");
		launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Passing Main's voice-data check lets it set up speech for the TtoS line below.
		shadowOf(main).receiveResult(speechCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		connectBt("00:11:22:33:44:55");
		BluetoothSocket board = btBoard(device);
		waitFor(() -> "Connected".equals(text(R.id.tvDevice).getText().toString()));
		ToggleButton button3 = (ToggleButton) main.findViewById(4);
		ImageView image3 = (ImageView) main.findViewById(24);
		Bitmap released = ((BitmapDrawable) image3.getDrawable()).getBitmap();
		// BTService cuts this at each "\n" and drops the "\r", so Main gets five lines: button,
		// picture, label, speech and alarm.
		shadowOf(board).getInputStreamFeeder().write("<Butn03:1\r\n<Imgs03:1\r\n<Text03:hello\r\n<TtoS00:hi there\r\n<Alrm00\r\n".getBytes());
		waitFor(() -> button3.isChecked());
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& "hi there".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
		assertTrue(((BitmapDrawable) image3.getDrawable()).getBitmap() != released);
		assertEquals("hello", text(44).getText().toString());
		SoundPool sounds = (SoundPool) field("spBeepSound");
		waitFor(() -> shadowOf(sounds).wasResourcePlayed(R.raw.beep));

		// A line that starts like a tag but does not parse shows as "No tag:" followed by the
		// line.
		shadowOf(board).getInputStreamFeeder().write("temperature 21\n<Butn3x:1\n".getBytes());
		waitFor(() -> text(R.id.tvFeedback).getText().toString().equals("No tag: <Butn3x:1"));
		// Plain text is shown as it is; it is sent again so that the feedback text changes.
		shadowOf(board).getInputStreamFeeder().write("temperature 21\n".getBytes());
		waitFor(() -> text(R.id.tvFeedback).getText().toString().equals("temperature 21"));
	}

	@Test
	public void keepAliveReachesBothLinksAndAQuietTcpLinkIsRestarted() throws Exception {
		BluetoothDevice device = pair("00:11:22:33:44:55", "HC-05");
		launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		connectTcp();
		connectBt("00:11:22:33:44:55");
		BluetoothSocket board = btBoard(device);
		waitFor(() -> ShadowToast.showedToast("BT connected to HC-05"));
		menu(R.id.AutoConnect);
		// After 2.5 s, a "[" keep-alive has reached both links.
		ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("[", fromApp.readLine());
		assertEquals("[", sentTo(board));
		// Autoconnect is on and the board stayed quiet: the end of the cycle opens a new link
		// to the stored address.
		ShadowLooper.idleMainLooper(7500, java.util.concurrent.TimeUnit.MILLISECONDS);
		java.net.Socket second = tcpBoard.accept();
		second.close();
	}

	@Test
	public void exitClosesTheLinksAndTurnsBluetoothOff() throws Exception {
		pair("00:11:22:33:44:55", "HC-05");
		launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		connectBt("00:11:22:33:44:55");
		waitFor(() -> "Connected".equals(text(R.id.tvDevice).getText().toString()));
		// Back asks to exit; yes finishes Main, turns the adapter off and drops mBTService.
		main.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(null, field("mBTService"));
	}
}
