/*
 * Robolectric tests that drive Main's configuration modes: editing properties, replacing a
 * picture, moving widgets, choosing Bluetooth targets, quick hide and leaving configuration. Each
 * test launches Main, changes something in one mode and checks the effect in operating mode, which
 * configMode(4) selects here. Most tests then restart Main to check that the change was stored.
 * Widgets are picked by kind and index from widgets(), so the indices follow Main's layout order.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigTest extends MainHarness {

	@Test
	public void editPropertiesAppliesAndStoresEachKindOfWidget() throws Exception {
		launch();
		connectTcp();
		ToggleButton button = widgets(ToggleButton.class).get(0);
		EProp prop = properties(button);
		set(prop, R.id.etRespuesta, "ON1");
		set(prop, R.id.etRespuesta2, "OFF1");
		// The button's two responses go in as "ON1" and "OFF1"; the first click later must send
		// the first.
		ok(prop, R.id.btnGo);

		// Image 1 becomes 50 wide and invisible, label 2 reads "Pump", and seek bar 3 becomes 200
		// wide.
		prop = properties(widgets(ImageView.class).get(1));
		set(prop, R.id.etSize, "50");
		((RadioButton) prop.findViewById(R.id.rbInvisible)).setChecked(true);
		ok(prop, R.id.btnGo);

		prop = properties(widgets(TextView.class).get(2));
		set(prop, R.id.etRespuesta, "Pump");
		ok(prop, R.id.btnGo);

		prop = properties(widgets(SeekBar.class).get(3));
		set(prop, R.id.etSize, "200");
		ok(prop, R.id.btnGo);

		configMode(4);
		button.performClick();
		assertEquals("ON1", fromApp.readLine());
		assertEquals(50, widgets(ImageView.class).get(1).getLayoutParams().width);
		assertEquals(View.INVISIBLE, widgets(ImageView.class).get(1).getVisibility());
		assertEquals("Pump", widgets(TextView.class).get(2).getText().toString());
		assertEquals(200, widgets(SeekBar.class).get(3).getLayoutParams().width);

		// Only the label text and the invisibility are checked again after the restart.
		restart();
		assertEquals("Pump", widgets(TextView.class).get(2).getText().toString());
		assertEquals(View.INVISIBLE, widgets(ImageView.class).get(1).getVisibility());
	}

	@Test
	public void longPressInEditModeReplacesAPictureFromTheGallery() throws Exception {
		launch();
		ImageView image = widgets(ImageView.class).get(0);
		configMode(0);
		image.performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		// These dialog choices end in an ACTION_PICK request, checked next.
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/bulb2.png"));
		// The content URI serves the bytes of the app's own bulb2.png, so Main decodes a real
		// image.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		// The limit toast is the latest one, yet the picture is still saved, as the next line
		// checks.
		assertEquals("Extra state not available, get PRO!", ShadowToast.getTextOfLatestToast());
		assertTrue(main.getFileStreamPath(EProp.SavedPicsFiles[0][0]).exists());
		// The stored picture is the one shown after a restart.
		restart();
		assertEquals(96 / 2, ((BitmapDrawable) widgets(ImageView.class).get(0).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void movedWidgetsKeepTheirPlace() {
		launch();
		ToggleButton button = widgets(ToggleButton.class).get(0);
		SeekBar bar = widgets(SeekBar.class).get(0);
		// Positions before the move; the checks allow half a pixel.
		float x = button.getX(), y = button.getY(), barY = bar.getY();
		configMode(1);
		// In move mode a drag shifts the widget by the given x and y.
		drag(button, 30, 20);
		drag(bar, 0, 40);
		assertEquals(x + 30, button.getX(), 0.5);
		restart();
		assertEquals(x + 30, widgets(ToggleButton.class).get(0).getX(), 0.5);
		assertEquals(y + 20, widgets(ToggleButton.class).get(0).getY(), 0.5);
		assertEquals(barY + 40, widgets(SeekBar.class).get(0).getY(), 0.5);
	}

	@Test
	public void connectionManagerChoosesTheBluetoothTargets() throws Exception {
		// Only Board 1 is connected; the button targets Board 2, the seek bar Board 1.
		BluetoothDevice first = pair("00:11:22:33:44:01", "Board 1");
		pair("00:11:22:33:44:02", "Board 2");
		launch();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		connectBt(first.getAddress());
		waitFor(() -> ShadowToast.showedToast("BT connected to Board 1"));
		configMode(2);
		widgets(ToggleButton.class).get(0).performClick();
		// The button's targets become Board 2 alone.
		tick(started(ChannelSelector.class).get(), "Board 2");
		// In this mode a drag on the seek bar also opens the selector, which started() needs.
		drag(widgets(SeekBar.class).get(0), 60, 0);
		tick(started(ChannelSelector.class).get(), "Board 1");
		configMode(4);
		sendsToTheTickedBoards(first);

		restart();
		newLink(first);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		connectBt(first.getAddress());
		waitFor(() -> "Connected".equals(text(R.id.tvDevice).getText().toString()));
		sendsToTheTickedBoards(first);
		configMode(2);
		widgets(ToggleButton.class).get(0).performClick();
		// Two boxes, one for each paired board, with only Board 2 checked: the stored slots map
		// back to the same devices.
		List<CheckBox> shown = boards(started(ChannelSelector.class).get());
		assertEquals(2, shown.size());
		for (CheckBox box : shown) assertEquals(box.getText().toString().startsWith("Board 2"), box.isChecked());
	}

	/** The check boxes of Connection Manager, one a paired board. */
	private List<CheckBox> boards(ChannelSelector selector) {
		LinearLayout list = (LinearLayout) selector.findViewById(R.id.llChannels);
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		// The casts assume llChannels holds only the boxes ChannelSelector adds.
		for (int i = 0; i < list.getChildCount(); i++) boxes.add((CheckBox) list.getChildAt(i));
		return boxes;
	}

	private void tick(ChannelSelector selector, String board) {
		// Box text is the name then the address, so matching the start picks by name.
		for (CheckBox box : boards(selector)) box.setChecked(box.getText().toString().startsWith(board));
		ok(selector, R.id.btnChannels);
	}

	/** Board 2 only gets a warning, Board 1 the seek bar's line. */
	private void sendsToTheTickedBoards(BluetoothDevice first) throws Exception {
		widgets(ToggleButton.class).get(0).performClick();
		assertEquals("Board 2 not connected", ShadowToast.getTextOfLatestToast());
		widgets(SeekBar.class).get(0).setProgress(77);
		// 77 goes out as "+00077" after the bar's index 0, ended by "\n".
		assertEquals("<Skb0:+00077\n", sentTo(btBoard(first)));
	}

	@Test
	public void quickHideMarksWidgetsThatOperatingModeThenHides() {
		launch();
		ImageView image = widgets(ImageView.class).get(4);
		ToggleButton button = widgets(ToggleButton.class).get(4);
		configMode(3);
		// In quick-hide mode a click marks a widget; an image shows the mark with alpha 100.
		image.performClick();
		button.performClick();
		assertEquals(100, image.getImageAlpha());
		configMode(4);
		assertEquals(View.INVISIBLE, image.getVisibility());
		assertEquals(View.INVISIBLE, button.getVisibility());
		// "Show hidden items?" Yes shows them again, marked, for editing.
		menu(R.id.LayoutConfig);
		shadowOf(dialog()).clickOnItem(3);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A second click unmarks the image, so only the button hides again.
		image.performClick();
		configMode(4);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	@Test
	public void configDisableReturnsToOperatingMode() throws Exception {
		launch();
		connectTcp();
		ToggleButton button = widgets(ToggleButton.class).get(1);
		configMode(1);
		button.performClick();
		// In move mode a click does not toggle the button.
		assertTrue(!button.isChecked());
		configMode(4);
		assertEquals(": ", text(R.id.tvConfigState).getText().toString());
		button.performClick();
		// Button 1 sends "B" once Main is back in operating mode.
		assertEquals("B", fromApp.readLine());
	}
}
