/*
 * Shows four radio buttons for choosing one of four layouts, labelled with names saved under
 * "layoutName0" to "layoutName3". The caller passes the current index in EXTRA_SELECTED;
 * onCheckedChanged tracks the choice, and the set button returns the new index only if it changed.
 * A long press opens EditName for that layout's name file, and the name it returns relabels the
 * button.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SelectLayout extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnLongClickListener,
		View.OnClickListener {

	RadioGroup rg;
	private int buttonNb, lastbuttonNb;
	public static final String EXTRA_SELECTED = "selectedLay";
	public static final String FileName = "layoutName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sel_layout);

		rg = (RadioGroup) findViewById(R.id.rgLayoutSel);
		Bundle extra = getIntent().getExtras();
		buttonNb = extra.getInt(EXTRA_SELECTED);
		lastbuttonNb=buttonNb;

		// The index is used as a child position, so the layout buttons must be the group's first
		// children, in order.
		RadioButton rb = (RadioButton) rg.getChildAt(buttonNb);
		rb.setChecked(true);
		rg.setOnCheckedChangeListener(this);
		Button btn = (Button) findViewById(R.id.btnSetLayout);
		btn.setOnClickListener(this);

		for (int i = 0; i < 4; i++) {
			RadioButton r = (RadioButton) rg.getChildAt(i);
			r.setOnLongClickListener(this);
			String layName;
			layName = Memory.ReadString(FileName + i);
			if (layName != null)
				r.setText(layName);
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {

		switch (arg1) {
		case R.id.rbLay1:
			buttonNb = 0;
			break;
		case R.id.rbLay2:
			buttonNb = 1;
			break;
		case R.id.rbLay3:
			buttonNb = 2;
			break;
		case R.id.rbLay4:
			buttonNb = 3;
			break;
		}
	}

	@Override
	public void onClick(View arg0) {

		// Leaving the choice unchanged finishes without setting a result, so the caller sees
		// RESULT_CANCELED.
		if(buttonNb!=lastbuttonNb){
			Intent return_selected_lay = new Intent();
			return_selected_lay.putExtra(EXTRA_SELECTED, buttonNb);

			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, return_selected_lay);
		}
		finish();
	}

	@Override
	public boolean onLongClick(View arg0) {

		Intent renameLayouts = new Intent(this, EditName.class);
		int selectedIdNo = 0;

		switch (arg0.getId()) {
		case R.id.rbLay1:
			selectedIdNo = 0;
			break;
		case R.id.rbLay2:
			selectedIdNo = 1;
			break;
		case R.id.rbLay3:
			selectedIdNo = 2;
			break;
		case R.id.rbLay4:
			selectedIdNo = 3;
			break;
		}

		renameLayouts.putExtra("nameFile", FileName + selectedIdNo);
		// The layout index is the request code, which onActivityResult reuses to find the button
		// to relabel.
		startActivityForResult(renameLayouts, selectedIdNo);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			RadioButton rb = (RadioButton) rg.getChildAt(requestCode);
			rb.setText(data.getStringExtra("newName"));
		}
	}

}
