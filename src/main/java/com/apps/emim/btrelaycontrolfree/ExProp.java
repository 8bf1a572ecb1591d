/*
 * Imports one display layout from a text config stream into the app's private key files through
 * Memory. Each line holds a nine-character property key, a two-digit item number, one separator
 * character and a value. The key picks the stored setting, and the item number with currentDisplay
 * picks the key file from EProp's arrays or builds a view-position name. Sizes and positions are
 * rescaled from the width and height declared in the file to dW and dH. Background and state
 * images are copied from the config folder beside fileName into private files.
 */
package com.apps.emim.btrelaycontrolfree;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ExProp {

	public static final String ExportBasePath = "/ArduinoTotalControl/FolderATConfig_";
	//entry type definitions
	public static final String BTN_X = "btn_posx_";
	public static final String BTN_Y = "btn_posy_";
	public static final String BTN_DATA0 = "btn_dat0_";
	public static final String BTN_DATA1 = "btn_dat1_";
	public static final String BTN_SIZE0 = "btn_sze0_";
	public static final String BTN_SIZE1 = "btn_sze1_";
	public static final String BTN_VIS = "btn_visi_";
		
	public static final String IMG_ST = "img_stat_";
	public static final String IMG_X = "img_posx_";
	public static final String IMG_Y = "img_posy_";
	public static final String IMG_ACT0 = "img_act0_";
	public static final String IMG_ACT1 = "img_act1_";
	public static final String IMG_SIZE = "img_size_";
	public static final String IMG_VIS = "img_visi_";
	public static final String IMG_DATA0 = "img_dat0_";
	public static final String IMG_DATA1 = "img_dat1_";
	
	public static final String SB_SIZE = "skb_size_";
	public static final String SB_VIS = "skb_visi_";
	public static final String SB_X = "skb_posx_";
	public static final String SB_Y = "skb_posy_";
	
	public static final String TXT_VIS = "txt_visi_";
	public static final String TXT_X = "txt_posx_";
	public static final String TXT_Y = "txt_posy_";
	public static final String TXT_ACCEL = "txt_accl_";
	public static final String TXT_TEXT = "txt_text_";
	public static final String TXT_SIZE = "txt_size_";
	
	/**
	 * Display keys include item number 00 and the separator, twelve characters in all, so they are
	 * compared with the line's first twelve characters rather than with PropSet.
	 */
	public static final String DISP_BACK="dsp_back_00:";
	public static final String DISP_HEIGHT="dsp_hght_00:";
	public static final String DISP_WIDTH="dsp_widt_00:";
	public static final String DISP_ORIENT="dsp_ornt_00:";
	
	
	
	/**
	 * Reads lines while the reader reports data ready; an IOException ends the import after
	 * printing its trace, while a non-numeric value on a numeric key throws NumberFormatException
	 * out of the method and leaves the lines already applied in place.
	 */
	static public void setConfiguration(InputStream IS, int currentDisplay, String fileName, Context mContext, int dH, int dW) {

		BufferedReader in = new BufferedReader(new InputStreamReader(IS));
		String sets;
		// Both start at 1 so scaling has a divisor; the dsp width and height lines must come
		// before any size or position line, or those are scaled against 1 instead of the declared
		// size.
		int dispHeight=1, dispWidth=1;
		String PropSet, DataSet;
		int ItemNo,value;

		try {
			while (in.ready()) {
				sets = in.readLine();
				// A line shorter than 12 characters or without a two-digit item number is skipped.
				if (sets.length() < 12 || !sets.substring(9, 11).matches("[0-9]{2}")) continue;
				PropSet=sets.substring(0, 9);
				ItemNo=Integer.parseInt(sets.substring(9, 11));
				// Example: "btn_posx_03:120" gives PropSet "btn_posx_", ItemNo 3 and DataSet
				// "120"; the character at index 11 is never checked.
				DataSet=sets.substring(12);
				
				// Item numbers 20 to 99 pass the format check but are ignored.
				if(ItemNo<20){
					if(sets.substring(0, 12).equals(DISP_HEIGHT))dispHeight=Integer.parseInt(DataSet);
					if(sets.substring(0, 12).equals(DISP_ORIENT)){
						if(DataSet.equals("1")){
							// Orientation for each display is one bit of the "orLand" byte: value
							// "1" sets bit currentDisplay and any other value clears it, so
							// display 2 with "1" ORs in 0b100.
							Memory.WriteByte("orLand", Memory.ReadByte("orLand") | (1<<currentDisplay));
						}else{
							Memory.WriteByte("orLand", Memory.ReadByte("orLand") & ~(1<<currentDisplay));
						}
					}
					if(sets.substring(0, 12).equals(DISP_WIDTH)) {
						 dispWidth=Integer.parseInt(DataSet);
					}
					if(sets.substring(0, 12).equals(DISP_BACK)){
						try {
							//C:/ArduinoTotalControl/FolderATConfig_00001/background.png
							int mIndex1= fileName.indexOf("FolderATConfig_");
							// The folder is fileName cut at the first '/' after "FolderATConfig_",
							// so ".../FolderATConfig_00001/set.txt" becomes
							// ".../FolderATConfig_00001".
							int mIndex2= fileName.substring(mIndex1).indexOf("/");
							String realPath=fileName.substring(0, mIndex1+mIndex2);
							String mName=realPath+"/background.png"; 
							  
							
							FileInputStream fIS = new FileInputStream(new File(mName));
							// The background is copied whole into a private file named per
							// display, such as "laybackground1" for display 1; a missing
							// background.png only prints a stack trace.
							FileOutputStream fOOS = mContext.openFileOutput("laybackground"+currentDisplay, Context.MODE_PRIVATE);
							byte[] buffer = new byte[fIS.available()];
							fIS.read(buffer);
							   
							fOOS.write(buffer);
							fOOS.close();
							fIS.close();
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					
					//BUTTONS
					if (PropSet.equals(BTN_DATA0)){
						Memory.WriteString(EProp.CmdBtnOnFiles[ItemNo][currentDisplay], DataSet);		
					}
					if (PropSet.equals(BTN_DATA1)){
						Memory.WriteString(EProp.CmdBtnOffFiles[ItemNo][currentDisplay], DataSet);
					}
					if (PropSet.equals(BTN_SIZE0)) {
						// Horizontal values scale by dW/dispWidth with integer math done left to
						// right: 120 in a 720-wide file on a 1080-wide target gives 120*1080/720 =
						// 180.
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32(EProp.BtnSizeFiles[ItemNo][currentDisplay][0],value);
					}
					if (PropSet.equals(BTN_SIZE1)) {
						// Vertical values use dH/dispHeight in the same way.
						value=Integer.parseInt(DataSet)*dH/dispHeight;
						Memory.WriteInt32(EProp.BtnSizeFiles[ItemNo][currentDisplay][1],value);
					}
					if (PropSet.equals(BTN_VIS)){
						value=Integer.parseInt(DataSet);
						Memory.WriteByte(EProp.BtnVisibilityFiles[ItemNo][currentDisplay],value);
					}
					if (PropSet.equals(BTN_X)) {
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						// Positions are stored under names built from display and item, such as
						// "buttonViewX1_3" for display 1, item 3, not under the key arrays.
						Memory.WriteInt32("buttonViewX"+currentDisplay+"_"+ItemNo,value);
					}
					if (PropSet.equals(BTN_Y)) {
						value=Integer.parseInt(DataSet)*dH/dispHeight;
						Memory.WriteInt32("buttonViewY"+currentDisplay+"_"+ItemNo,value);
					}
					
					//IMAGES
					if (PropSet.equals(IMG_DATA0)){
						Memory.WriteString(EProp.CmdPicOnFiles[ItemNo][currentDisplay], DataSet);
					}
					if (PropSet.equals(IMG_DATA1))Memory.WriteString(EProp.CmdPicOffFiles[ItemNo][currentDisplay], DataSet);
					if (PropSet.equals(IMG_SIZE)) {
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32(EProp.ImgSizeFiles[ItemNo][currentDisplay],value);
					}
					if (PropSet.equals(IMG_VIS))Memory.WriteByte(EProp.ImgVisibilityFiles[ItemNo][currentDisplay],Integer.parseInt(DataSet));
					if (PropSet.equals(IMG_X)) {
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32("imageViewX"+currentDisplay+"_"+ItemNo,value);
					}
					if (PropSet.equals(IMG_Y)) {
						value=Integer.parseInt(DataSet)*dH/dispHeight;
						Memory.WriteInt32("imageViewY"+currentDisplay+"_"+ItemNo,value);
					}
					if (PropSet.equals(IMG_ACT0))Memory.WriteByte(EProp.PicActionFiles[ItemNo][currentDisplay],Integer.parseInt(DataSet));
					if (PropSet.equals(IMG_ACT1))Memory.WriteByte(EProp.PicLongActionFiles[ItemNo][currentDisplay],Integer.parseInt(DataSet));
					if (PropSet.equals(IMG_ST)){
						value=Integer.parseInt(DataSet);
						
						try {
							//C:/ArduinoTotalControl/FolderATConfig_00001/pic_0st_1.png
							int mIndex1= fileName.indexOf("FolderATConfig_");
							int mIndex2= fileName.substring(mIndex1).indexOf("/");
							String realPath=fileName.substring(0, mIndex1+mIndex2);
							// Example: item 2 in state 1 reads pic_2st_1.png; state 0 writes to
							// the SavedPicsFiles name itself and other states append the state
							// number, so state 1 goes to that name plus "1".
							String mName=realPath+"/pic_"+ItemNo+"st_"+value+".png"; 
							
							FileInputStream fIS = new FileInputStream(new File(mName));
							FileOutputStream fOOS;
							if(value==0){
								
								fOOS = mContext.openFileOutput(EProp.SavedPicsFiles[ItemNo][currentDisplay], Context.MODE_PRIVATE);
							}else{
								fOOS = mContext.openFileOutput(EProp.SavedPicsFiles[ItemNo][currentDisplay]+value, Context.MODE_PRIVATE);
							}
							byte[] buffer = new byte[fIS.available()];
							fIS.read(buffer);
							   
							fOOS.write(buffer);
							fOOS.close();
							fIS.close();
							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					
					//TEXT
					if (PropSet.equals(TXT_SIZE)) {
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32(EProp.TxtSizeFiles[ItemNo][currentDisplay],value);
					}
					if (PropSet.equals(TXT_VIS))Memory.WriteByte(EProp.TxtVisibilityFiles[ItemNo][currentDisplay],Integer.parseInt(DataSet));
					if (PropSet.equals(TXT_X)) {
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32("textViewX"+currentDisplay+"_"+ItemNo,value);
					}
					if (PropSet.equals(TXT_Y)) {
						value=Integer.parseInt(DataSet)*dH/dispHeight;
						Memory.WriteInt32("textViewY"+currentDisplay+"_"+ItemNo,value);
					}
					if (PropSet.equals(TXT_ACCEL))Memory.WriteByte(EProp.TextOptionFiles[ItemNo][currentDisplay],Integer.parseInt(DataSet));					
					if (PropSet.equals(TXT_TEXT))Memory.WriteString(EProp.RelayNameFiles[ItemNo][currentDisplay], DataSet);
					
					//SEEKBARS
					if (PropSet.equals(SB_SIZE)) {
						// Seekbars keep only items 0 to 3; continue skips the rest of the line,
						// and since seekbar keys are checked last nothing else on it is lost.
						if (ItemNo >= 4)continue;
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32(EProp.SbSizeFiles[ItemNo][currentDisplay][0],value);
					}
					if (PropSet.equals(SB_VIS)) {
						if (ItemNo >= 4)continue;
						value=Integer.parseInt(DataSet);
						Memory.WriteByte(EProp.SbVisibilityFiles[ItemNo][currentDisplay],value);
					}
					if (PropSet.equals(SB_X)) {
						if (ItemNo >= 4)continue;
						value=Integer.parseInt(DataSet)*dW/dispWidth;
						Memory.WriteInt32("sbViewX"+currentDisplay+"_"+ItemNo,value);
					}
					if (PropSet.equals(SB_Y)) {
						if (ItemNo >= 4)continue;
						value=Integer.parseInt(DataSet)*dH/dispHeight;
						Memory.WriteInt32("sbViewY"+currentDisplay+"_"+ItemNo,value);
					}
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
