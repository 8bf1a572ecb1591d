package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts Main the way a device does (the host's part of the orientation included) and works it as a
 * user: menu items, dialog buttons, results of the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainHarness {
	protected ActivityController<Main> controller;
	protected Main main;

	protected Main launch() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		followOrientation();
		return main;
	}

	/** Recreates Main in the orientation it asked for, as a device does. */
	protected void followOrientation() {
		boolean land = main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		controller.configurationChange();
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
	protected <T extends Activity> ActivityController<T> started(Class<T> type, int[] requestCode) {
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		requestCode[0] = next.requestCode;
		return Robolectric.buildActivity(type, next.intent).setup();
	}

	/** Hands the result a finished screen set back to Main. */
	protected void deliver(Activity finished, int requestCode) {
		assertTrue(finished.isFinishing());
		shadowOf(main).receiveResult(new Intent().setComponent(finished.getComponentName()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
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
