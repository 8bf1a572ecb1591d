/*
 * Robolectric tests of what operating widgets send over a local TCP link: a momentary picture, a
 * seek bar and a label bound to the accelerometer.
 */
package com.apps.emim.btrelaycontrolfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class ControlsTest extends MainHarness {

	@Test
	public void pictureWithActionSendsOnWhileTouchedAndOffOnRelease() throws Exception {
		launch();
		connectTcp();
		ImageView image = widgets(ImageView.class).get(0);
		EProp prop = properties(image);
		((CheckBox) prop.findViewById(R.id.cbOption)).setChecked(true);
		// The checked cbOption makes the picture act only while touched. Down sends "A" and shows
		// another bitmap; up sends "a" and puts the first bitmap back.
		ok(prop, R.id.btnGo);
		configMode(4);
		Bitmap released = ((BitmapDrawable) image.getDrawable()).getBitmap();
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("A", fromApp.readLine());
		assertNotSame(released, ((BitmapDrawable) image.getDrawable()).getBitmap());
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("a", fromApp.readLine());
		assertEquals(released, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void seekBarSendsItsIndexAndSignedValue() throws Exception {
		launch();
		connectTcp();
		// Seek bar 2 at 128 sends its index, then a sign and five digits.
		widgets(SeekBar.class).get(2).setProgress(128);
		assertEquals("<Skb2:+00128", fromApp.readLine());
	}

	@Test
	public void labelBoundToTheAccelerometerShowsAndSendsIt() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before launch so Main can find it when it starts.
		shadowOf(sensors).addSensor(accelerometer);
		launch();
		connectTcp();
		TextView label = widgets(TextView.class).get(0);
		EProp prop = properties(label);
		((CheckBox) prop.findViewById(R.id.cbOption)).setChecked(true);
		((RadioButton) prop.findViewById(R.id.rSub1)).setChecked(true);
		// cbOption together with rSub1 binds label 0 to the accelerometer's x axis.
		ok(prop, R.id.btnGo);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.81f, 0, 0}).build());
		// 9.81 is sent as 981, the value times 100 with a sign and five digits, while the label
		// shows it as given.
		assertEquals("<AccX:+00981", fromApp.readLine());
		assertEquals("Gx: 9.81", label.getText().toString());
	}
}
