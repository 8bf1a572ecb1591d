package com.apps.emim.btrelaycontrolfree;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Finds which element of one of Main's widget arrays a view is; index holds its position after a
 * call that returns true. Views are compared by identity, so a ToggleButton (also a TextView) never
 * decodes as a label.
 */
class DecodedView {
	int index;

	boolean DecodeButtonID(View v, ToggleButton[] buttons) {
		return Decode(v, buttons);
	}

	boolean DecodePictureID(View v, ImageView[] pictures) {
		return Decode(v, pictures);
	}

	boolean DecodeTextID(View v, TextView[] texts) {
		return Decode(v, texts);
	}

	boolean DecodeSeekBarId(View v, SeekBar[] bars) {
		return Decode(v, bars);
	}

	private boolean Decode(View v, View[] views) {
		for (int i = 0; i < views.length; i++) {
			if (views[i] == v) {
				index = i;
				return true;
			}
		}
		return false;
	}
}
