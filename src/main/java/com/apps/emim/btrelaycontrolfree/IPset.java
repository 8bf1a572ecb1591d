/*
 * Lets the user enter the IP address and port of the network device, prefilled from values saved
 * in the app's private files, and on confirm saves both and returns them to the caller. onCreate
 * reads the "ipmadres" and "port" files with MemoryRead and falls back to the defaults; onClick
 * checks the input, writes it back with MemoryWrite and finishes with RESULT_OK.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class IPset extends Activity implements View.OnClickListener {
	private static final String TAG = "IpSet";
	private static final boolean D = false;
	public final static String EXTRA_IP = "ipmadres";
	public final static String EXTRA_PORT = "port";
	public final static String EXTRA_MASK = "mask";
	static final String DEFAULT_MASK="255.255.255.0";

	private static final String DEFAULT_PORT = "80";
	private static final String DEFAULT_IP = "192.168.1.60";
	private EditText IP;
	private EditText Port;
	private EditText Mask;
	private Button Go;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipset);

		IP = (EditText) findViewById(R.id.etIPadd);
		Port = (EditText) findViewById(R.id.etIPPORT);

		Go = (Button) findViewById(R.id.btnSetIP);
		Go.setOnClickListener(this);

		byte[] key = new byte[100];
		int length;

		// A missing or empty file gives -1 and the default; stored text longer than the 100-byte
		// buffer is cut to 100 bytes.
		length=MemoryRead(key,"ipmadres");
		if (length!=-1) {
			String ipmadres = new String(key, 0, length);
			IP.setText(ipmadres);
		} else {
			IP.setText(DEFAULT_IP);
		}

		length = MemoryRead(key,"port");
		if (length!=-1){
			String port = new String(key, 0, length);
			Port.setText(port);
		} else {
			Port.setText(DEFAULT_PORT);
		}
			
	}

	public void onClick(View v) {
		final String ans = IP.getText().toString();
		final String sPort = Port.getText().toString();

		// An address that fails to resolve only shows a warning and is still saved; a port that is
		// not an integer returns here before anything is saved.
		try {
			InetAddress.getByName(ans);
		} catch (Exception e) {
			Toast.makeText(this, "Warning, Not an IP address", Toast.LENGTH_SHORT).show();
		}
		
		int port;
		try {
			port = Integer.parseInt(sPort);
		} catch (Exception e) {
			Toast.makeText(this,"Not a valid port",Toast.LENGTH_SHORT).show();
			return;
		}
		

		MemoryWrite("ipmadres",ans.getBytes());
		MemoryWrite("port",sPort.getBytes());
		
		
		
		Bundle b = new Bundle();
		b.putString(EXTRA_IP, ans);
		// The port goes back as an int and the address as the text entered.
		b.putInt(EXTRA_PORT, port);

		// Set result and finish this Activity
		Intent i = new Intent();
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	int MemoryRead(byte[] REstring, String ID) {
		FileInputStream fIS;
		int value = -1;
		try {
			fIS = openFileInput(ID);
			value = fIS.read(REstring);
			fIS.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Replaces the file's whole content and returns true only if writing and closing both
	 * succeeded.
	 */
	boolean MemoryWrite(String ID, byte[] REstring) {
		FileOutputStream fOOS;
		boolean value = false;
		try {
			fOOS = openFileOutput(ID, Context.MODE_PRIVATE);
			try {fOOS.write(REstring);} finally {fOOS.close();}
			value = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}
}
