/*
 * Runs the app from the manifest's launcher entry, recreates it in the orientation it requests,
 * and prints what the main screen holds. The printout gives the activity, the connection text,
 * counts of each widget kind, and whether the pictures loaded and the splash appeared. It asserts
 * nothing, so its output is for reading.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): runs the app on the Robolectric host from the manifest's launcher
 * entry, does the host's part for the orientation it asks for, and prints what the main screen
 * shows. Not one of the tests: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
		// A device would recreate the activity in the requested orientation; the qualifiers and
		// configuration change do that here.
		boolean land = controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		controller.configurationChange();
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();

		Activity app = controller.get();
		ViewGroup screen = (ViewGroup) app.findViewById(R.id.mrL);
		ImageView picture = null;
		int buttons = 0, images = 0, labels = 0, bars = 0;
		for (int i = 0; i < screen.getChildCount(); i++) {
			View v = screen.getChildAt(i);
			// ToggleButton is tested before TextView because a ToggleButton is also a TextView and
			// would otherwise count as a label.
			if (v instanceof ToggleButton) buttons++;
			else if (v instanceof TextView) labels++;
			else if (v instanceof ImageView && images++ == 0) picture = (ImageView) v;
			else if (v instanceof SeekBar) bars++;
		}
		System.out.println("Started " + type.getSimpleName() + " (" + (land ? "landscape" : "portrait") + ")");
		System.out.println("Connection: " + ((TextView) app.findViewById(R.id.tvDevice)).getText());
		System.out.println("Buttons: " + buttons + ", images: " + images + ", labels: " + labels + ", seek bars: " + bars);
		// Runs the main looper until the first picture has a drawable or five seconds pass.
		for (long end = System.currentTimeMillis() + 5000; picture.getDrawable() == null && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		Dialog splash = ShadowDialog.getLatestDialog();
		// A null dialog means no splash was ever shown.
		System.out.println("Pictures " + (picture.getDrawable() != null ? "on the screen" : "not loaded") + "; splash "
				+ (splash == null ? "not shown" : "shown during the load, " + (splash.isShowing() ? "still up" : "removed")));
	}
}
