/*
 * Reads the whole raw resource in one read into a buffer sized by available() and shows it using
 * the platform charset. On IOException the view stays empty and the stack trace is printed.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the example board program for the app's protocol, kept in res/raw/board_code.txt.
 */
public class CodeDrawer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_drawer);
		TextView code = (TextView) findViewById(R.id.tvCode);
		try {
			InputStream in = getResources().openRawResource(R.raw.board_code);
			byte[] buffer = new byte[in.available()];
			int length = in.read(buffer);
			in.close();
			// A -1 from read gives an empty string.
			code.setText(new String(buffer, 0, Math.max(length, 0)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
