/*
 * Works Main's options menu as a user would and checks that each choice takes effect and survives
 * a restart. The choices covered are per-layout codes and names, the background picture,
 * orientation, the scroll and radio toggles, export and import, the emphasis colour, reset, the
 * code screen and the support dialog. Most tests launch, act through menus, dialogs or started
 * screens, hand results back with deliver, then restart and read the stored value. A started
 * screen is built from the last intent Main started for a result, so each such start must be taken
 * before the next one.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends MainHarness {

	/**
	 * Builds the Select Layout screen from the intent the menu item made Main start.
	 */
	private SelectLayout selectLayout() {
		menu(R.id.SelLayout);
		return started(SelectLayout.class).get();
	}

	/**
	 * Index is 0-based, so 1 selects the second layout; pressing set delivers the choice to Main.
	 */
	private void choose(SelectLayout select, int index) {
		((RadioButton) ((RadioGroup) select.findViewById(R.id.rgLayoutSel)).getChildAt(index)).setChecked(true);
		ok(select, R.id.btnSetLayout);
	}

	@Test
	public void layoutsKeepTheirOwnSettingsAndLayoutThreeIsRefused() throws Exception {
		launch();
		connectTcp();
		// The new code "ON1" is set while layout 0 is active.
		EProp prop = properties(widgets(ToggleButton.class).get(0));
		set(prop, R.id.etRespuesta, "ON1");
		ok(prop, R.id.btnGo);
		configMode(4);

		// In layout 1 the first toggle still sends its default code "A", so the edit stayed in
		// layout 0.
		choose(selectLayout(), 1);
		widgets(ToggleButton.class).get(0).performClick();
		assertEquals("A", fromApp.readLine());

		choose(selectLayout(), 0);
		// Layout 2 is refused, so layout 0 stays active and its edited code appears on the second
		// press below.
		choose(selectLayout(), 2);
		assertEquals("Layouts 3 and 4 not available, Get PRO!", ShadowToast.getTextOfLatestToast());
		widgets(ToggleButton.class).get(0).performClick();
		assertEquals("a", fromApp.readLine());
		widgets(ToggleButton.class).get(0).performClick();
		assertEquals("ON1", fromApp.readLine());

		// A long press renames a layout through EditName; the name is kept.
		SelectLayout select = selectLayout();
		RadioGroup group = (RadioGroup) select.findViewById(R.id.rgLayoutSel);
		group.getChildAt(1).performLongClick();
		// The rename screen is started by Select Layout, not Main, so its intent is taken from the
		// select screen and its result delivered back to it.
		EditName edit = Robolectric.buildActivity(EditName.class, shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
		set(edit, R.id.etName, "Garden");
		edit.findViewById(R.id.btnName).performClick();
		deliver(edit, select);
		assertEquals("Garden", ((TextView) group.getChildAt(1)).getText().toString());
		restart();
		assertEquals("Garden", ((TextView) ((RadioGroup) selectLayout().findViewById(R.id.rgLayoutSel)).getChildAt(1)).getText().toString());
	}

	@Test
	public void backgroundPictureIsStoredAndShown() throws Exception {
		launch();
		menu(R.id.SelBackground);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri picture = Uri.parse("content://media/external/images/media/9");
		// The relative path resolves against the working directory, so the test must run from the
		// project root.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/bulb2.png"));
		// The content resolver answers the picked address with the bytes of a bundled PNG,
		// standing in for a gallery pick.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertTrue(main.findViewById(R.id.llMain).getBackground() instanceof BitmapDrawable);
		restart();
		assertTrue(main.findViewById(R.id.llMain).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void orientationIsStoredPerLayout() {
		launch();
		menu(R.id.OrientationPortrait);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		// Main only asked for portrait; the harness recreates it so the widgets are laid out in
		// the new orientation.
		followOrientation();
		assertEquals(20, widgets(ToggleButton.class).size());
		restart();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		choose(selectLayout(), 1);
		// Layout 1 still asks for landscape, so orientation is kept per layout.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}

	/**
	 * Drags a finger upward by dy in five equal moves. For dy = 150 it moves from y = 200 through
	 * 170, 140, 110 and 80 to 50, and returns the resulting scroll offset.
	 */
	private int scrollBy(int dy) {
		View scroll = main.findViewById(R.id.csvScroll);
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 200, 0));
		for (int i = 1; i <= 5; i++)
			scroll.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 50, 200 - dy * i / 5, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 50, 200 - dy, 0));
		return scroll.getScrollY();
	}

	@Test
	public void togglesAreStoredAndRestored() throws Exception {
		launch();
		// Scrolling starts disabled, so the drag leaves the offset at 0.
		assertEquals(0, scrollBy(150));
		menu(R.id.ScrollEnable);
		assertTrue(scrollBy(150) > 0);
		menu(R.id.WiFiEnabled);
		menu(R.id.BTOffEnabled);
		restart();
		assertTrue(scrollBy(150) > 0);
		// Wi-Fi is off: Connect goes straight to Bluetooth, which asks to turn the radio on.
		menu(R.id.secure_connect_scan);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		menu(R.id.WiFiEnabled);
		menu(R.id.BTEnabled);
		// With Wi-Fi back on and Bluetooth toggled, Connect skips the choice dialog and starts the
		// IP screen directly.
		menu(R.id.secure_connect_scan);
		assertEquals(IPset.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Bluetooth is kept on at exit.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	/**
	 * The negative answer exports the settings file; the positive one, used below, exports a
	 * screenshot. The shared file is found through the chooser's wrapped share intent and its
	 * stream address, read as a local path.
	 */
	private File exportConfiguration() {
		menu(R.id.ExpLayout);
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void exportSharesAScreenshotAndTheLayoutSettings() throws Exception {
		launch();
		menu(R.id.ExpLayout);
		press(AlertDialog.BUTTON_POSITIVE);
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		String settings = new String(Files.readAllBytes(exportConfiguration().toPath()));
		// Each line is a key, a two-digit item number, a colon and a value.
		assertTrue(settings, settings.contains("dsp_ornt_00:1\n"));
		assertTrue(settings, settings.contains("btn_dat0_00:A\n"));
	}

	@Test
	public void importAppliesAnExportedSettingsFile() throws Exception {
		launch();
		EProp prop = properties(widgets(TextView.class).get(0));
		set(prop, R.id.etRespuesta, "Pump");
		ok(prop, R.id.btnGo);
		configMode(4);
		File exported = exportConfiguration();
		// A file that cannot be opened, or a picked address outside the storage path, leaves the
		// layout as it is and says so.
		importFile(Uri.fromFile(new File(exported.getParentFile(), "missing.txt")));
		assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
		importFile(Uri.parse("content://downloads/document/12"));
		// After both failed imports, the restart still shows "Pump", so nothing was changed.
		restart();
		assertEquals("Pump", widgets(TextView.class).get(0).getText().toString());

		menu(R.id.ResetLayout);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Circuit", widgets(TextView.class).get(0).getText().toString());
		importFile(Uri.fromFile(exported));
		assertEquals("Pump", widgets(TextView.class).get(0).getText().toString());

		// A value that is no number stops the import: what was read is shown, and the user told.
		File bad = new File(exported.getParentFile(), "bad.txt");
		// Lines are applied in order, so "Tank" is applied before the bad number stops the import.
		Files.write(bad.toPath(), "txt_text_00:Tank\nbtn_posx_00:left\n".getBytes());
		importFile(Uri.fromFile(bad));
		assertEquals("Tank", widgets(TextView.class).get(0).getText().toString());
		assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Feeds the picked address straight back as the picker's result, with no picker screen built.
	 */
	private void importFile(Uri picked) {
		menu(R.id.ImpLayout);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
	}

	@Test
	public void emphasisColourTintsTheButtonsAndIsKept() {
		launch();
		menu(R.id.ColorPick);
		// The negative choice is text colour, which this build refuses.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Text color not available, get PRO!", ShadowToast.getTextOfLatestToast());
		menu(R.id.ColorPick);
		press(AlertDialog.BUTTON_POSITIVE);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColorPickerDialog);
		// The picker closes once a swatch is clicked.
		clickSwatch((ViewGroup) picker.getWindow().getDecorView(), Color.RED);
		assertFalse(picker.isShowing());
		PorterDuffColorFilter tint = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		assertEquals(tint, tintOf(widgets(ToggleButton.class).get(5)));
		restart();
		assertEquals(tint, tintOf(widgets(ToggleButton.class).get(5)));
	}

	/**
	 * Reads the tint from the drawable the button's background currently shows for its state.
	 */
	private ColorFilter tintOf(ToggleButton button) {
		return ((NinePatchDrawable) button.getBackground().getCurrent()).getPaint().getColorFilter();
	}

	/**
	 * Depth-first search of the dialog's views for the one tagged with the colour as an Integer;
	 * untagged views never match, and false means no swatch was found.
	 */
	private boolean clickSwatch(ViewGroup group, int color) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (Integer.valueOf(color).equals(v.getTag())) return v.performClick();
			if (v instanceof ViewGroup && clickSwatch((ViewGroup) v, color)) return true;
		}
		return false;
	}

	@Test
	public void resetBringsTheLayoutBackToItsDefaults() {
		launch();
		ToggleButton button = widgets(ToggleButton.class).get(0);
		float x = button.getX();
		// Entry 1 lets the drag move the button, here 40 pixels to the right.
		configMode(1);
		drag(button, 40, 0);
		configMode(4);
		menu(R.id.ResetLayout);
		press(AlertDialog.BUTTON_POSITIVE);
		// The same button object returns to its start, within half a pixel, so reset moves the
		// existing widgets.
		assertEquals(x, button.getX(), 0.5);
		restart();
		assertEquals(x, widgets(ToggleButton.class).get(0).getX(), 0.5);
	}

	@Test
	public void codeScreenShowsTheExampleBoardProgram() {
		launch();
		menu(R.id.PICcode);
		// The code screen is started without waiting for a result, so it comes from the plain
		// started-activity queue.
		Intent code = shadowOf(main).getNextStartedActivity();
		CodeDrawer drawer = Robolectric.buildActivity(CodeDrawer.class, code).setup().get();
		assertTrue(((TextView) drawer.findViewById(R.id.tvCode)).getText().toString().contains("#define BAUD_RATE 9600"));
	}

	@Test
	public void supportGivesCommonIssuesTheManualAndTheWebPage() {
		launch();
		menu(R.id.About);
		AlertDialog support = dialog();
		// The support dialog stays the target for all three items, each checked in turn.
		shadowOf(support).clickOnItem(0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Bluetooth", shadowOf(dialog()).getTitle().toString());

		shadowOf(support).clickOnItem(1);
		File manual = new File(Environment.getExternalStorageDirectory(), "ArduinoTotalControl/Arduino_Total_Control_Manual.pdf");
		assertTrue(manual.length() > 0);
		// The PDF viewer is started from the application context, so its intent is read from the
		// application's shadow.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(manual), view.getData());

		shadowOf(support).clickOnItem(2);
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}
}
