package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Renames one layout: shows the name stored under the "nameFile" key, stores the new one there and
 * returns it as "newName". An empty name stores nothing and returns no result.
 */
public class EditName extends Activity implements View.OnClickListener {
	public static final String EXTRA_NAME_FILE = "nameFile";
	public static final String EXTRA_NEW_NAME = "newName";

	private EditText Name;
	private String NameFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_name);
		NameFile = getIntent().getStringExtra(EXTRA_NAME_FILE);
		Name = (EditText) findViewById(R.id.etName);
		String stored = Memory.ReadString(NameFile);
		if (stored != null) Name.setText(stored);
		Button Go = (Button) findViewById(R.id.btnName);
		Go.setOnClickListener(this);
	}

	public void onClick(View v) {
		String newName = Name.getText().toString();
		if (!newName.equals("")) {
			Memory.WriteString(NameFile, newName);
			Intent i = new Intent();
			i.putExtra(EXTRA_NEW_NAME, newName);
			setResult(Activity.RESULT_OK, i);
		}
		finish();
	}
}
