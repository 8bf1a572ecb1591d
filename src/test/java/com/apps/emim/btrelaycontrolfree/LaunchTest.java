/*
 * Launches Main through the harness and checks the first screen: the splash dialog shows the app
 * name and is dismissed once the pictures are loaded. The main layout then holds 20 toggle
 * buttons, 20 images, 20 plain labels and 4 seek bars, with no device connected. A restart then
 * checks that an interstitial ad appears on the second launch but not the first.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends MainHarness {

	@Test
	public void launchBuildsTheScreenAndShowsAnAdEveryOtherRefresh() {
		launch();
		// The splash covered the picture load and is gone once the pictures are on the screen.
		Dialog splash = ShadowDialog.getLatestDialog();
		// The splash's only shown text is the first child of its content frame.
		TextView shown = (TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(main.getString(R.string.app_name), shown.getText().toString());
		assertTrue(shadowOf(splash).hasBeenDismissed());
		assertEquals(20, widgets(ToggleButton.class).size());
		assertEquals(20, widgets(ImageView.class).size());
		// The harness leaves ToggleButtons out of this count, although they are TextViews too.
		assertEquals(20, widgets(TextView.class).size());
		assertEquals(4, widgets(SeekBar.class).size());
		assertEquals("Disconnected", text(R.id.tvDevice).getText().toString());
		assertEquals(0, shownAds());
		restart();
		assertEquals(1, shownAds());
	}

	private long shownAds() {
		// Each log entry under this tag is counted as one shown ad.
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}
}
