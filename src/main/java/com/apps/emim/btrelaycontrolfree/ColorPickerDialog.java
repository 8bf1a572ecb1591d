/*
 * onCreate builds a vertical stack of rows with COLUMNS swatches each. The initial colour comes
 * first, then the twelve palette colours, thirteen in all, so the rows hold 5, 5 and 3. Each
 * swatch carries its colour as its tag; onClick reads the tag, passes the colour to the listener
 * and dismisses the dialog.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows rows of colour swatches, the initial colour first and marked with a check; a tap hands the
 * colour to the listener and closes.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = {Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
			0xFF8000FF, Color.MAGENTA, Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK};
	private static final int COLUMNS = 5;

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a color");
		// 48 dp in pixels, for example a 96 px square at density 2.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		LinearLayout rows = new LinearLayout(getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		// i runs to COLORS.length inclusive because slot 0 holds the initial colour.
		for (int i = 0; i <= COLORS.length; i++) {
			int color = (i == 0) ? mInitialColor : COLORS[i - 1];
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				rows.addView(row);
			}
			TextView swatch = new TextView(getContext());
			swatch.setBackgroundColor(color);
			// Boxed Integer tag; the cast in onClick relies on it.
			swatch.setTag(color);
			swatch.setGravity(Gravity.CENTER);
			if (i == 0) {
				// The check colour compares the channel sum, out of 765, with 384. Yellow gives
				// 510 and a black check; blue gives 255 and a white one.
				swatch.setText("\u2713");
				// Black or white check, whichever stands out on the swatch.
				swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
			}
			swatch.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// Margins are raw pixels, not scaled by density.
			params.setMargins(4, 4, 4, 4);
			row.addView(swatch, params);
		}
		setContentView(rows);
	}

	@Override
	public void onClick(View v) {
		mListener.colorChanged((Integer) v.getTag());
		dismiss();
	}
}
