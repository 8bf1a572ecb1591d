package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Starts Main the way a device does (the host's part of the orientation included) and works it as a
 * user: menu items, dialog buttons, results of the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainHarness {
	protected ActivityController<Main> controller;
	protected Main main;

	protected ShadowActivity.IntentForResult speechCheck;
	protected ServerSocket tcpBoard;
	protected Socket tcpLink;
	protected BufferedReader fromApp;
	private final Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>();

	@After
	public void closeBoard() throws IOException {
		if (tcpLink != null) tcpLink.close();
		if (tcpBoard != null) tcpBoard.close();
	}

	/** Starts Main and waits for its background set-up: the speech check and the pictures. */
	protected Main launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		followOrientation();
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		speechCheck = shadowOf(main).getNextStartedActivityForResult();
		final ImageView first = widgets(ImageView.class).get(0);
		waitFor(() -> first.getDrawable() != null);
		return main;
	}

	/** Recreates Main in the orientation it asked for, as a device does. */
	protected void followOrientation() {
		boolean land = main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		controller.configurationChange();
		// The recreated activity is not in a window until made visible, as the device shows it.
		controller.visible();
		main = controller.get();
		idle();
	}

	/** Closes Main and starts it again on the stored settings. */
	protected Main restart() {
		controller.pause().stop().destroy();
		return launch();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void menu(int id) {
		Menu menu = shadowOf(main).getOptionsMenu();
		if (menu == null) {
			menu = new RoboMenu(main);
			main.onCreateOptionsMenu(menu);
		}
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	protected AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Chooses one entry of Layout Configuration; "Show hidden items?" is answered with No. */
	protected void configMode(int which) {
		menu(R.id.LayoutConfig);
		shadowOf(dialog()).clickOnItem(which);
		idle();
		if (which == 0 || which == 3) press(AlertDialog.BUTTON_NEGATIVE);
	}

	/** Takes the screen Main started, builds it and returns its controller. */
	protected <T extends Activity> ActivityController<T> started(Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivityForResult().intent).setup();
	}

	/** Hands the result a finished screen set back to Main. */
	protected void deliver(Activity finished) {
		deliver(finished, main);
	}

	protected void deliver(Activity finished, Activity to) {
		assertTrue(finished.isFinishing());
		shadowOf(to).receiveResult(new Intent().setComponent(finished.getComponentName()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** A board that listens on 127.0.0.1, reached through the IP screen as a user does. */
	protected void connectTcp() throws IOException {
		tcpBoard = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		tcpBoard.setSoTimeout(5000);
		menu(R.id.secure_connect_scan);
		press(AlertDialog.BUTTON_NEGATIVE);
		IPset ip = started(IPset.class).get();
		((EditText) ip.findViewById(R.id.etIPadd)).setText("127.0.0.1");
		((EditText) ip.findViewById(R.id.etIPPORT)).setText("" + tcpBoard.getLocalPort());
		ip.findViewById(R.id.btnSetIP).performClick();
		deliver(ip);
		tcpLink = tcpBoard.accept();
		tcpLink.setSoTimeout(5000);
		fromApp = new BufferedReader(new InputStreamReader(tcpLink.getInputStream()));
		waitFor(() -> "Connected".equals(text(R.id.tvDevice).getText().toString()));
		assertEquals("[", fromApp.readLine());
	}

	/** Stores a TCP address and port through the IP screen, the setting the app reconnects to. */
	protected void storeTcpSetting(String address, int port) {
		IPset ip = Robolectric.buildActivity(IPset.class).setup().get();
		set(ip, R.id.etIPadd, address);
		set(ip, R.id.etIPPORT, "" + port);
		ip.findViewById(R.id.btnSetIP).performClick();
	}

	/** A port on this machine that nothing listens on. */
	protected int closedPort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return socket.getLocalPort();
	}

	protected BluetoothDevice pair(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		paired.add(device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
		return device;
	}

	/** Menu Connect -> Bluetooth -> device list -> the device with that address. */
	protected void connectBt(String address) {
		menu(R.id.secure_connect_scan);
		press(AlertDialog.BUTTON_POSITIVE);
		DeviceListActivity list = started(DeviceListActivity.class).get();
		ListView devices = (ListView) list.findViewById(R.id.lvPaired);
		for (int i = 0; i < devices.getAdapter().getCount(); i++)
			if (devices.getAdapter().getItem(i).toString().endsWith(address)) devices.performItemClick(null, i, 0);
		deliver(list);
	}

	/** A finger put down on the view, moved by (dx, dy) and lifted. */
	protected void drag(View v, float dx, float dy) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
		idle();
	}

	/** Edit Properties mode, a tap (or touch, for a seek bar) on the widget, its EProp screen. */
	protected EProp properties(View widget) {
		configMode(0);
		if (widget instanceof SeekBar) drag(widget, 60, 0);
		else widget.performClick();
		return started(EProp.class).get();
	}

	protected void set(Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	protected void ok(Activity screen, int button) {
		screen.findViewById(button).performClick();
		deliver(screen);
	}

	/**
	 * The socket the app opens to that device. The shadow keeps one socket for all devices, so its
	 * streams stand for every connected board at once: connect one board to tell targets apart.
	 */
	protected BluetoothSocket btBoard(BluetoothDevice device) throws IOException {
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/**
	 * A socket, once closed, stays closed in the shadow, which shares one socket among all devices:
	 * clearing it gives the next link a new one, as on a device.
	 */
	protected void newLink(BluetoothDevice device) throws Exception {
		Field socket = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
		socket.setAccessible(true);
		socket.set(shadowOf(device), null);
	}

	/** What the app has written to that board so far. */
	protected String sentTo(BluetoothSocket board) throws IOException {
		InputStream sink = shadowOf(board).getOutputStreamSink();
		byte[] data = new byte[sink.available()];
		sink.read(data);
		return new String(data);
	}

	protected Object field(String name) throws Exception {
		Field f = Main.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main);
	}

	protected <T extends View> List<T> widgets(Class<T> type) {
		RelativeLayout layout = (RelativeLayout) main.findViewById(R.id.mrL);
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (type.isInstance(v) && (type != TextView.class || !(v instanceof ToggleButton))) found.add(type.cast(v));
		}
		return found;
	}

	protected TextView text(int id) {
		return (TextView) main.findViewById(id);
	}
}
