/*
 * Stores small values as whole private files of the app, one file per key, through a shared
 * Context that Init must set before any other call.
 */
package com.apps.emim.btrelaycontrolfree;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class Memory {

	private static Context c=null;

	public static void Init(Context con){
		c=con;
	}

	/**
	 * Returns the first byte as 0 to 255, or -1 when the file is missing, empty or unreadable.
	 */
	public static int ReadByte(String ID) {
		FileInputStream fIS;
		int value = -1;
		try {
			fIS = c.openFileInput(ID);
			value = fIS.read();
			fIS.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return value;
	}
	public static int Read(byte[] Store, String ID) {
		FileInputStream fIS;
		int value = -1;
		try {
			fIS = c.openFileInput(ID);
			value = fIS.read(Store);
			fIS.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return value;
	}

	/**
	 * Only the low eight bits of value are stored, and the file's previous content is replaced.
	 */
	public static boolean WriteByte(String ID, int value) {
		FileOutputStream fOOS;
		boolean OK = false;
		try {
			fOOS = c.openFileOutput(ID, Context.MODE_PRIVATE);
			try {fOOS.write(value);} finally {fOOS.close();}
			OK = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return OK;
	}

	public static boolean Write(String ID, byte[] Store) {
		FileOutputStream fOOS;
		boolean OK = false;
		try {
			fOOS = c.openFileOutput(ID, Context.MODE_PRIVATE);
			try {fOOS.write(Store);} finally {fOOS.close();}
			OK = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return OK;
	}
	public static boolean WriteString(String ID, String Store) {
			return Write(ID, Store.getBytes());
	}

	public static String ReadString(String ID) {
		byte[] key = new byte[100];
		int length = Read(key, ID);
		if (length != -1) return new String(key, 0, length);
		else return null;
	}


	/**
	 * Negative numbers are stored as 0; bytes go least significant first, so 300 becomes 0x2C,
	 * 0x01, 0x00, 0x00.
	 */
	public static boolean WriteInt32(String ID, int nmb){
		byte[] buffer=new byte[4];
		if(nmb<0)nmb=0;

		for(int i=0; i<4; i++){
			buffer[i]=(byte)((nmb & (0xFF<<(i*8)))>>(i*8));
		}
		return Write(ID, buffer);
	}
	public static int ReadInt32(String ID){
		int readI, get;

		byte[] buffer=new byte[4];
		if(Read(buffer, ID)!=-1){
			//4 * bytes = readInt32

			readI=0;
			for(int i=0; i<4; i++){
				get=buffer[i];
				// Adding 0x100 undoes sign extension so a stored 0xFF counts as 255 instead of -1.
				if(get<0)get+=0x100;

				readI |= get<<(i*8);
			}
		}else readI=-1;

		// Values above 60000 come back as -1, the same as a missing file.
		if(readI>60000)readI=-1;

		return readI;
	}
}
