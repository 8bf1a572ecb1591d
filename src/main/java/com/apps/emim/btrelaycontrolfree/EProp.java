/*
 * Lets the user edit the settings of one relay widget (a button, picture, text label or seekbar)
 * on one of several screens, then stores them and hands them back to the calling activity. The
 * static init builds tables of storage keys indexed by relay, screen and slot, and onCreate and
 * onClick both pass those keys to Memory to read and write each setting. onCreate takes the relay
 * index, screen index and widget type from the launching Intent, then fills the form from stored
 * values and Intent extras. onCheckedChanged reveals the extra controls tied to the option
 * checkbox. Pressing Go runs onClick, which applies defaults and minimum sizes, writes the values
 * back, returns them as RESULT_OK extras and closes the activity.
 */
package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class EProp extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * The three status codes have the same numbers as the platform's View.VISIBLE, View.INVISIBLE
	 * and View.GONE; onCreate maps them to the first, second and third radio button of the
	 * visibility group.
	 */
	public static final int STATUS_VISIBLE = 0;
	public static final int STATUS_INVISIBLE = 4;
	public static final int STATUS_GONE = 8;
	/**
	 * Set only when the launching Intent allows a text widget to be a sensor source; in that case
	 * the option checkbox also gets its listener.
	 */
	boolean CanUseSensor=false;

	public static final String FILE_IMGX="imageViewX";
	public static final String FILE_IMGY="imageViewY";
	public static final String FILE_BTNX="buttonViewX";
	public static final String FILE_BTNY="buttonViewY";
	public static final String FILE_SBX="sbViewX";
	public static final String FILE_SBY="sbViewY";
	public static final String FILE_TXTX="textViewX";
	public static final String FILE_TXTY="textViewY";
	public static final String FILE_LAND="orLand";
	public static final String FILE_BACKGROUND="laybackground";
	/**
	 * Number of relay slots per screen; init gives slots 0 to 11 and slots 12 to 19 different
	 * picture key schemes.
	 */
	public static final int RELAY_NO=20;

	public static final int TYPE_RELAY_SB=4;
	public static final int TYPE_RELAY_IMG=1;
	public static final int TYPE_RELAY_TXT=3;
	public static final int TYPE_RELAY_BTN=0;
	/**
	 * Number of screens, which is the second index of every key table.
	 */
	public static final int DISPLAY_NO=4;
	public static final int SEEK_BAR_NO =4;
	public static final int IMG_STNO=3;//Image Status No
	/**
	 * Sub-option codes stored for a text widget: 1 to 3 match the radio buttons rSub1 to rSub3,
	 * and 0 means the option box was off.
	 */
	public static final int OPTION_NONE=0;
	public static final int OPTION_GX=1;
	public static final int OPTION_GY=2;
	public static final int OPTION_GZ=3;
	public static final String EXTRA_VISIBILITY = "visibility";
	public static final String EXTRA_CURRENT_VIEW="currView";
	public static final String EXTRA_SELECTED_TYPE="rlayType";
	public static final String EXTRA_SELECTED_RELAY="relSel";
	public static final String EXTRA_COMD_IMG_ON="cmdIMGON";
	public static final String EXTRA_COMD_IMG_OFF="cmdIMGFF";
	public static final String EXTRA_COMD_BTN_ON="cmdBTNON";
	public static final String EXTRA_PICACTION="picaction";
	public static final String EXTRA_PICLONG="picLong";
	public static final String EXTRA_IMG_SIZE="imgSize";	
	/**
	 * Paired by index with MIN_SIZE_BTN and the last index of BtnSizeFiles: entries 0 and 1 hold
	 * the two size values of a button.
	 */
	public static final String[] EXTRA_BTN_SIZE={"btnSize_","btnSize1_"};
	public static final String[] EXTRA_SB_SIZE={"sbSize_","sbSize1_"};
	public static final String EXTRA_BTN_OPTION="BTNOption";
	public static final String EXTRA_SB_OPTION="SBOption";
	public static final String EXTRA_IMG_OPTION="IMGOption";
	public static final String EXTRA_TXT_OPTION="TXTOption";
	public static final String EXTRA_TXT_SIZE="txtSize";
	public static final String EXTRA_IMG_TDEVICE="imgTdevice";
	public static final String EXTRA_IMG_DMASK="imgDmask";
	public static final String EXTRA_TXT_VISIBILITY="TXTVisibility";
	public static final String EXTRA_BTN_VISIBILITY="BTNVisibility";
	public static final String EXTRA_IMG_VISIBILITY="imgvisibility";
	public static final String EXTRA_SB_VISIBILITY="SBVisibility";
	public static final String EXTRA_BTN_TDEVICE="btnTdevice";    
	public static final String EXTRA_BTN_DMASK="btnDmask";    
	public static final String EXTRA_SB_TDEVICE="sbTdevice";    
	public static final String EXTRA_SB_DMASK="sbDmask";
	public static final String EXTRA_COMD_BTN_OFF="cmdBTNOFF";
	/**
	 * Lower bounds onClick enforces on entered sizes; for example, a button size of 50 typed into
	 * the first field is raised to 80.
	 */
	public static final int MIN_SIZE_TXT = 10;
	public static final int MIN_SIZE_IMG = 20;
	public static final int[] MIN_SIZE_BTN={80,40};
	public static final int[] MIN_SIZE_SB={150,40};
	static final String DEFAULT_NAME="CIRC ";
	static final String EXTRA_RELAY_NAME="RelayName";
	/**
	 * Default commands used when the on and off fields are left empty, indexed by relay: relay 2
	 * sends C when switched on and c when switched off. Each array holds 24 entries, more than
	 * RELAY_NO.
	 */
	public static final String[] DefaultRelaycodesON={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X"};
	public static final String[] DefaultRelaycodesOFF={"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x"};
	
	/**
	 * Storage key tables indexed [relay][screen]. They hold null until init fills them, so
	 * onCreate and onClick would pass null keys to Memory if init had not run.
	 */
	public static final String[][] SavedPicsFiles=new String[RELAY_NO][DISPLAY_NO];
	public static final String[][] PicActionFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] PicLongActionFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] CmdBtnOnFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] CmdBtnOffFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] CmdPicOnFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] CmdPicOffFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] TextOptionFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] RelayNameFiles=new String[RELAY_NO][DISPLAY_NO];	
	public static final String[][] ImgVisibilityFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] TxtVisibilityFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][] BtnVisibilityFiles = new String [RELAY_NO][DISPLAY_NO];
	/**
	 * Seekbar tables are indexed by seekbar number instead of relay, so a seekbar's SelectedRelay
	 * must be below SEEK_BAR_NO.
	 */
	public static final String[][] SbVisibilityFiles = new String [SEEK_BAR_NO][DISPLAY_NO];
	
	/**
	 * Device and mask keys carry a third index with seven slots per widget and screen.
	 */
	public static final String[][][] SbTDeviceFiles = new String [SEEK_BAR_NO][DISPLAY_NO][7];  	
	public static final String[][][] SbDeviceMaskFiles = new String [SEEK_BAR_NO][DISPLAY_NO][7];    
	public static final String[][][] BtnTDeviceFiles = new String [RELAY_NO][DISPLAY_NO][7];    
	public static final String[][][] BtnDeviceMaskFiles = new String [RELAY_NO][DISPLAY_NO][7];    
	public static final String[][][] ImgTDeviceFiles = new String [RELAY_NO][DISPLAY_NO][7];
	public static final String[][][] ImgDeviceMaskFiles = new String [RELAY_NO][DISPLAY_NO][7];
	public static final String[][] ImgSizeFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][][] BtnSizeFiles = new String [RELAY_NO][DISPLAY_NO][EXTRA_BTN_SIZE.length];
	public static final String[][] TxtSizeFiles = new String [RELAY_NO][DISPLAY_NO];
	public static final String[][][] SbSizeFiles = new String [SEEK_BAR_NO][DISPLAY_NO][EXTRA_SB_SIZE.length];
	
	/**
	 * Gives every table entry its own key name. For relays 0 to 11, the counter Pos advances once
	 * per relay within each screen, so relay r on screen v gets Pos = v*12 + r; relay 3 on screen
	 * 1, for example, gets cmdBTNON15.
	 */
	public static void init()
	{
		int ViewQt=0;
		int Pos=0;
		int PosCircles=0;
		for(ViewQt=0;ViewQt<DISPLAY_NO;ViewQt++)
		{
			// Pos only advances in the last statement of this loop body, so every key of one relay
			// slot on one screen shares the same number.
			for(int Relayid=0;Relayid<12;Relayid++)
			{
				// Picture names add Pos to 65, the character code of A, so Pos 0 gives picA and
				// Pos 2 gives picC.
				SavedPicsFiles[Relayid][ViewQt]="pic"+(char)(Pos+65);
				PicActionFiles[Relayid][ViewQt]=EXTRA_PICACTION+Pos;
				PicLongActionFiles[Relayid][ViewQt]=EXTRA_PICLONG+Pos;
				CmdBtnOnFiles[Relayid][ViewQt]=EXTRA_COMD_BTN_ON+Pos;
				CmdBtnOffFiles[Relayid][ViewQt]=EXTRA_COMD_BTN_OFF+Pos;
				CmdPicOnFiles[Relayid][ViewQt]=EXTRA_COMD_IMG_ON+Pos;
				CmdPicOffFiles[Relayid][ViewQt]=EXTRA_COMD_IMG_OFF+Pos;
				TextOptionFiles[Relayid][ViewQt]=EXTRA_TXT_OPTION+Pos;
				RelayNameFiles[Relayid][ViewQt]=EXTRA_RELAY_NAME+Pos;
				ImgVisibilityFiles[Relayid][ViewQt]=EXTRA_IMG_VISIBILITY+Pos;
				TxtVisibilityFiles[Relayid][ViewQt]=EXTRA_TXT_VISIBILITY+Pos;
				BtnVisibilityFiles[Relayid][ViewQt]=EXTRA_BTN_VISIBILITY+Pos;

				TxtSizeFiles[Relayid][ViewQt]=EXTRA_TXT_SIZE+Pos;
				ImgSizeFiles[Relayid][ViewQt]=EXTRA_IMG_SIZE+Pos;
				BtnSizeFiles[Relayid][ViewQt][0]=EXTRA_BTN_SIZE[0]+Pos;				    
				BtnSizeFiles[Relayid][ViewQt][1]=EXTRA_BTN_SIZE[1]+Pos++;				    

			}
		}
		// This pass continues Pos from 48, so relay r from 12 upward on screen v gets Pos = 48 +
		// v*8 + (r-12). Relay 14 on screen 2 gets 66, which keeps these keys apart from those of
		// the first pass.
		for(ViewQt=0;ViewQt<DISPLAY_NO;ViewQt++)
		{
			for(int Relayid=12;Relayid<RELAY_NO;Relayid++)
			{
				// These picture names use a separate counter starting at 0, giving pic0 to pic31
				// across the four screens.
				SavedPicsFiles[Relayid][ViewQt]="pic"+PosCircles++;
				PicActionFiles[Relayid][ViewQt]=EXTRA_PICACTION+Pos;
				PicLongActionFiles[Relayid][ViewQt]=EXTRA_PICLONG+Pos;
				CmdBtnOnFiles[Relayid][ViewQt]=EXTRA_COMD_BTN_ON+Pos;
				CmdBtnOffFiles[Relayid][ViewQt]=EXTRA_COMD_BTN_OFF+Pos;
				CmdPicOnFiles[Relayid][ViewQt]=EXTRA_COMD_IMG_ON+Pos;
				CmdPicOffFiles[Relayid][ViewQt]=EXTRA_COMD_IMG_OFF+Pos;
				TextOptionFiles[Relayid][ViewQt]=EXTRA_TXT_OPTION+Pos;
				RelayNameFiles[Relayid][ViewQt]=EXTRA_RELAY_NAME+Pos;
				ImgVisibilityFiles[Relayid][ViewQt]=EXTRA_IMG_VISIBILITY+Pos;
				TxtVisibilityFiles[Relayid][ViewQt]=EXTRA_TXT_VISIBILITY+Pos;
				BtnVisibilityFiles[Relayid][ViewQt]=EXTRA_BTN_VISIBILITY+Pos;
				TxtSizeFiles[Relayid][ViewQt]=EXTRA_TXT_SIZE+Pos;
				ImgSizeFiles[Relayid][ViewQt]=EXTRA_IMG_SIZE+Pos;
				BtnSizeFiles[Relayid][ViewQt][0]=EXTRA_BTN_SIZE[0]+Pos;				    
				BtnSizeFiles[Relayid][ViewQt][1]=EXTRA_BTN_SIZE[1]+Pos++;				   


			}
		}

		// The screen 0 entries of relays 17 and 18 get fixed picture names that replace the ones
		// set in the loop above.
		SavedPicsFiles[RELAY_NO-3][0]="pic1_";
		SavedPicsFiles[RELAY_NO-2][0]="pic2_";
		for(int conterRes=0;conterRes< RELAY_NO;conterRes++)//BTN & images
		{
			for(int contertdev=0;contertdev< DISPLAY_NO;contertdev++)
				for(int contertdev1=0;contertdev1< 7;contertdev1++)
				{
					// Device and mask keys spell out screen, relay and slot separated by
					// underscores, so relay 5, screen 2, slot 3 gives btnTdevice2_5_3.
					BtnTDeviceFiles[conterRes][contertdev][contertdev1]=EXTRA_BTN_TDEVICE+contertdev+"_"+conterRes+"_"+contertdev1;                    
					BtnDeviceMaskFiles[conterRes][contertdev][contertdev1]=EXTRA_BTN_DMASK+contertdev+"_"+conterRes+"_"+contertdev1;       
					ImgTDeviceFiles[conterRes][contertdev][contertdev1]=EXTRA_IMG_TDEVICE+contertdev+"_"+conterRes+"_"+contertdev1;
					ImgDeviceMaskFiles[conterRes][contertdev][contertdev1]=EXTRA_IMG_DMASK+contertdev+"_"+conterRes+"_"+contertdev1;
				}
		}
		// Pos restarts at 0 for seekbars. The outer loop is the seekbar and the inner one the
		// screen, so seekbar s on screen v gets Pos = s*4 + v; seekbar 1 on screen 2 uses
		// sbSize_6, sbSize1_6 and SBVisibility6.
		Pos=0;
		for(int conterRes=0;conterRes< SEEK_BAR_NO;conterRes++)
		{
			for(int contertdev=0;contertdev< DISPLAY_NO;contertdev++)
			{
				SbSizeFiles[conterRes][contertdev][0]=EXTRA_SB_SIZE[0]+Pos;				    
				SbSizeFiles[conterRes][contertdev][1]=EXTRA_SB_SIZE[1]+Pos;				   
				SbVisibilityFiles[conterRes][contertdev]=EXTRA_SB_VISIBILITY+Pos++;
				for(int contertdev1=0;contertdev1< 7;contertdev1++)
				{
					SbTDeviceFiles[conterRes][contertdev][contertdev1]=EXTRA_SB_TDEVICE+contertdev+"_"+conterRes+"_"+contertdev1;
					SbDeviceMaskFiles[conterRes][contertdev][contertdev1]=EXTRA_SB_DMASK+contertdev+"_"+conterRes+"_"+contertdev1;
				}
			}
		}
    }
		
    /**
     * Relay slot chosen by the caller; it indexes the key tables and the default command arrays.
     */
    int SelectedRelay;
    /**
     * One of the TYPE_RELAY constants; it decides which fields onCreate shows and which values
     * onClick saves.
     */
    int ViewType;
	TextView Question;//Prop1
	TextView Question1;//Prop2
    CheckBox cbOption;
    CheckBox cbSubOption;
    RadioGroup rgSubOptions;
    RadioGroup rgVisibility;    

    EditText Answer;//Dato1
    EditText Answer1;//Dato2
    Button Go;

	/**
	 * Size label and entry pairs; onCreate makes index 1 visible only for buttons.
	 */
	TextView[] tvSize = new TextView[2];
	EditText[] etSize = new EditText[2];
    /**
     * Screen index from the Intent; it is the second index of every key table.
     */
    int CurrentMainView = 0;
	/**
	 * Sizes passed in by the caller; onClick keeps them when the matching field is left empty.
	 */
	int[] thisSize = new int[2];

    /**
     * Reads relay, screen and type from the Intent extras, shapes the form for that type and fills
     * it from Memory. It then restores the visibility radio and the sub-option from the two keys
     * that the type switch picked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e_prop);
      SelectedRelay=getIntent().getExtras().getInt(EXTRA_SELECTED_RELAY);
      CurrentMainView=getIntent().getExtras().getInt(EXTRA_CURRENT_VIEW);

      ViewType=getIntent().getExtras().getInt(EXTRA_SELECTED_TYPE);
      Answer = (EditText) findViewById(R.id.etRespuesta);
	  Answer1 = (EditText) findViewById(R.id.etRespuesta2);
      etSize[0] = (EditText) findViewById(R.id.etSize);
      etSize[1] = (EditText) findViewById(R.id.etSize1); 
      tvSize[0] = (TextView) findViewById(R.id.tvSize);
      tvSize[1] = (TextView) findViewById(R.id.tvSize1);
      Question = (TextView) findViewById(R.id.tvProperties);
      Question1 = (TextView) findViewById(R.id.tvProperties2); 
      cbOption = (CheckBox) findViewById(R.id.cbOption);
      cbSubOption = (CheckBox) findViewById(R.id.cbSubOption);
      rgSubOptions = (RadioGroup) findViewById(R.id.rgSubOption);         

      rgVisibility = (RadioGroup) findViewById(R.id.radioGroup1);           

	  // Fallback keys for types the switch does not handle; each case replaces them with the keys
	  // of its own widget.
	  String VisibilityViewName=EXTRA_BTN_VISIBILITY;
	  String SubStuffViewName=EXTRA_BTN_OPTION;

      Go = (Button) findViewById(R.id.btnGo);
      Go.setOnClickListener(this);
      switch(ViewType)
      {
	  case TYPE_RELAY_BTN:	    
	    setTitle("Properties (Button "+SelectedRelay+")");
	    Question.setText("Data sent on check:");  
	    Question1.setText("Data sent on uncheck:");
	    Answer.setHint(DefaultRelaycodesON[SelectedRelay]);  
	    Answer1.setHint(DefaultRelaycodesOFF[SelectedRelay]);  
	    // Button sizes come from the Intent, not from Memory.
	    for(int contStrings=0;contStrings<2;contStrings++)	    	
	    {   
			thisSize[contStrings]=getIntent().getExtras().getInt(EXTRA_BTN_SIZE[contStrings]);
			etSize[contStrings].setText(""+thisSize[contStrings]);
       	}	
		etSize[1].setVisibility(View.VISIBLE);  
		tvSize[1].setVisibility(View.VISIBLE);  
	    // A stored command replaces the hint only when Memory returned a value; otherwise the
	    // field stays empty and shows the default code as its hint.
	    String Configur0=Memory.ReadString(CmdBtnOnFiles[SelectedRelay][CurrentMainView]);
	    String Configur1=Memory.ReadString(CmdBtnOffFiles[SelectedRelay][CurrentMainView]);

	    if(Configur0!=null)
			Answer.setText(Configur0);   
		if(Configur1!=null)
			Answer1.setText(Configur1);   
        VisibilityViewName=BtnVisibilityFiles[SelectedRelay][CurrentMainView];
        SubStuffViewName=EXTRA_BTN_OPTION;
	    break;

		case TYPE_RELAY_IMG:
		{
			setTitle("Properties (Pic "+SelectedRelay+")");
			cbOption.setVisibility(View.VISIBLE);
			Question.setText("Data sent on touch:");  
			Question1.setText("Data sent on untouch:");
			Answer.setHint(DefaultRelaycodesON[SelectedRelay]);  
			Answer1.setHint(DefaultRelaycodesOFF[SelectedRelay]);  
			thisSize[0]=getIntent().getExtras().getInt(EXTRA_IMG_SIZE);
			etSize[0].setText(""+thisSize[0]);
			String Configur=Memory.ReadString(CmdPicOnFiles[SelectedRelay][CurrentMainView]);
			Configur1=Memory.ReadString(CmdPicOffFiles[SelectedRelay][CurrentMainView]);
			int Configur2=Memory.ReadByte(PicActionFiles[SelectedRelay][CurrentMainView]);
			int ConfiguL=Memory.ReadByte(PicLongActionFiles[SelectedRelay][CurrentMainView]);
			// The listener is attached before the stored action flag checks the box, so a checked
			// state immediately reveals the long-press checkbox through onCheckedChanged.
			cbOption.setOnCheckedChangeListener(this);
			if(Configur!=null)
				Answer.setText(Configur);   
			if(Configur1!=null)
				Answer1.setText(Configur1);
			if(Configur2==1)
				cbOption.setChecked(true);
			if(ConfiguL==1)
				cbSubOption.setChecked(true);

			VisibilityViewName=ImgVisibilityFiles[SelectedRelay][CurrentMainView];
			SubStuffViewName=EXTRA_IMG_OPTION;
			break;
		}

		case TYPE_RELAY_TXT: 
			setTitle("Properties (Text "+SelectedRelay+")");
			cbOption.setVisibility(View.VISIBLE);
			cbOption.setText("Use as sensor source");
			// When the caller does not allow a sensor source, the checkbox is disabled and gets no
			// listener, so checking it never shows the sub-option radio group.
			if(!getIntent().getExtras().getBoolean(EXTRA_TXT_OPTION))
				cbOption.setEnabled(false);
			else
			{
				CanUseSensor=true;
				cbOption.setOnCheckedChangeListener(this);
			}   
			// A text widget only needs a name, so the second question and answer are hidden.
			Answer1.setVisibility(View.GONE);	
			Answer.setHint(DEFAULT_NAME+SelectedRelay);     
			thisSize[0]=getIntent().getExtras().getInt(EXTRA_TXT_SIZE);
			etSize[0].setText(""+thisSize[0]);
			Question1.setVisibility(View.GONE);	
			Question.setText("Rename Relay:");  

			String CustRelayName=Memory.ReadString(RelayNameFiles[SelectedRelay][CurrentMainView]);
			if(CustRelayName!=null)
				Answer.setText(CustRelayName);   			
	 
            VisibilityViewName=TxtVisibilityFiles[SelectedRelay][CurrentMainView];
            // Only text widgets read an option key per relay and screen; the other types read one
            // shared key.
            SubStuffViewName=TextOptionFiles[SelectedRelay][CurrentMainView];
	    break;

		case TYPE_RELAY_SB:
			setTitle("Properties (SeekBar "+SelectedRelay+")");

            // A seekbar has no commands, so all question and answer fields are hidden, leaving
            // only sizes and visibility.
            Answer1.setVisibility(View.GONE);		    
            Answer.setVisibility(View.GONE);
            Question1.setVisibility(View.GONE);	
            Question.setVisibility(View.GONE);	

			for(int contStrings=0;contStrings<2;contStrings++)	    	
			{  
				thisSize[contStrings]=getIntent().getExtras().getInt(EXTRA_SB_SIZE[contStrings]);
				etSize[contStrings].setText(""+thisSize[contStrings]);
			}	

         // SelectedRelay acts as the seekbar number here.
         VisibilityViewName=SbVisibilityFiles[SelectedRelay][CurrentMainView];
         SubStuffViewName=EXTRA_SB_OPTION;
	     break;

      default:

	 break;
      }
	
      // The stored status selects the matching radio button by position; any other value, 3 for
      // example, falls back to the visible button.
      int IntViewStatus=Memory.ReadByte(VisibilityViewName);
      switch(IntViewStatus)
      {
      case STATUS_VISIBLE:
	((RadioButton)rgVisibility.getChildAt(0)).setChecked(true);
	break;
      case STATUS_INVISIBLE:
	((RadioButton)rgVisibility.getChildAt(1)).setChecked(true);
	break;
      case STATUS_GONE:
		((RadioButton)rgVisibility.getChildAt(2)).setChecked(true);		
		break;
      default:
		((RadioButton)rgVisibility.getChildAt(0)).setChecked(true);	
		break;
      }
      

      // A stored option from 1 to 3 selects the matching radio button and checks the option box,
      // which shows the radio group when a text widget has the listener. A 0 or any other value
      // leaves both untouched.
      int IntSubStuff=Memory.ReadByte(SubStuffViewName);
      switch(IntSubStuff)
      {
      case OPTION_GX:
		((RadioButton)rgSubOptions.getChildAt(0)).setChecked(true);
		cbOption.setChecked(true);
		break;
      case OPTION_GY:
		((RadioButton)rgSubOptions.getChildAt(1)).setChecked(true);
		cbOption.setChecked(true);
		break;
      case OPTION_GZ:
		((RadioButton)rgSubOptions.getChildAt(2)).setChecked(true);			   
		cbOption.setChecked(true);
		break;
      }
    }


    /**
     * Collects the form, applies defaults and minimum sizes, stores each value under the current
     * relay and screen key, and returns the same values to the caller before finishing.
     */
    public void onClick(View view) 
    {
      Bundle basket= new Bundle();
      String sendBackDatcm=Answer.getText().toString();
      String sendBackDatcm1=Answer1.getText().toString();
	  boolean BooleanPicAction=false;
	  boolean BooleanPicActionLong=false;
	  int SelectedOption=0;
	  // Stays visible when no radio button id matches.
	  int VisibilityStatus=STATUS_VISIBLE;//Visible View
      switch(rgVisibility.getCheckedRadioButtonId()) 
	  {
		case R.id.rbVisible:
			VisibilityStatus=STATUS_VISIBLE;
			break;
	    case R.id.rbInvisible:
			VisibilityStatus=STATUS_INVISIBLE;
			break;
		case R.id.rbGone:
			VisibilityStatus=STATUS_GONE;
			break;
		default:
			break;
      }      

      // The radio choice only counts while the option box is checked; otherwise SelectedOption
      // stays 0, which is OPTION_NONE.
      if(cbOption.isChecked())

      {
		switch(rgSubOptions.getCheckedRadioButtonId()) 
	      {
		case R.id.rSub1:
	      	SelectedOption=OPTION_GX;
			break;		
	      case R.id.rSub2:	  
	      	SelectedOption=OPTION_GY;
			break;
	      case R.id.rSub3:			
	      	SelectedOption=OPTION_GZ;
			break;
	      }      	
	  }      

      switch(ViewType)
      {
	  case TYPE_RELAY_BTN:
		  // Empty command fields fall back to the default letter codes, so relay 0 stores A and a.
		  if(sendBackDatcm.equals(""))
			  sendBackDatcm=DefaultRelaycodesON[SelectedRelay];
		  	if(sendBackDatcm1.equals(""))
		  	  sendBackDatcm1=DefaultRelaycodesOFF[SelectedRelay];			   
		    for(int contStrings=0;contStrings<2;contStrings++)	    	
      		{  
				// An empty size field keeps the value that came in with the Intent. The result is
				// then raised to the minimum, so 30 typed into the second field becomes 40.
				if(!etSize[contStrings].getText().toString().equals(""))
					thisSize[contStrings]=Integer.parseInt(etSize[contStrings].getText().toString());
				if(thisSize[contStrings]<MIN_SIZE_BTN[contStrings])
				  thisSize[contStrings]=MIN_SIZE_BTN[contStrings];
				basket.putInt(EXTRA_BTN_SIZE[contStrings],thisSize[contStrings]);
				Memory.WriteInt32(BtnSizeFiles[SelectedRelay][CurrentMainView][contStrings],thisSize[contStrings]);				
			}
			basket.putString(EXTRA_COMD_BTN_ON,sendBackDatcm);
		    basket.putString(EXTRA_COMD_BTN_OFF,sendBackDatcm1);					
		    Memory.WriteString(CmdBtnOnFiles[SelectedRelay][CurrentMainView],sendBackDatcm);
		    Memory.WriteString(CmdBtnOffFiles[SelectedRelay][CurrentMainView],sendBackDatcm1);
		    Memory.WriteByte(BtnVisibilityFiles[SelectedRelay][CurrentMainView],VisibilityStatus);
		    break;

      case TYPE_RELAY_IMG:
		  if(sendBackDatcm.equals(""))
				sendBackDatcm=DefaultRelaycodesON[SelectedRelay];
			if(sendBackDatcm1.equals(""))
				sendBackDatcm1=DefaultRelaycodesOFF[SelectedRelay];			   
			if(cbOption.isChecked())
				BooleanPicAction=true;
			if(cbSubOption.isChecked())
				BooleanPicActionLong=true;
			if(!etSize[0].getText().toString().equals(""))
				thisSize[0]=Integer.parseInt(etSize[0].getText().toString());
			if(thisSize[0]<MIN_SIZE_IMG)
			  thisSize[0]=MIN_SIZE_IMG;
			// A long-press action is stored only together with the main action; an unchecked main
			// box clears it even if the hidden sub box stays checked.
			if(!BooleanPicAction)
				BooleanPicActionLong=false;
			basket.putString(EXTRA_COMD_IMG_ON,sendBackDatcm);
			basket.putString(EXTRA_COMD_IMG_OFF,sendBackDatcm1);
			basket.putBoolean(EXTRA_PICACTION,BooleanPicAction);
			basket.putBoolean(EXTRA_PICLONG,BooleanPicActionLong);
			basket.putInt(EXTRA_IMG_SIZE,thisSize[0]);			

			Memory.WriteInt32(ImgSizeFiles[SelectedRelay][CurrentMainView],thisSize[0]);			
			Memory.WriteByte(PicActionFiles[SelectedRelay][CurrentMainView],BooleanPicAction?1:0);	
			Memory.WriteByte(PicLongActionFiles[SelectedRelay][CurrentMainView],BooleanPicActionLong?1:0);	
			Memory.WriteString(CmdPicOnFiles[SelectedRelay][CurrentMainView],sendBackDatcm);	
			Memory.WriteString(CmdPicOffFiles[SelectedRelay][CurrentMainView],sendBackDatcm1);	
			Memory.WriteByte(ImgVisibilityFiles[SelectedRelay][CurrentMainView],VisibilityStatus);
			break;

        case TYPE_RELAY_TXT:

		     // An empty name becomes the default name plus the relay number, for example CIRC 5.
		     if(sendBackDatcm.equals(""))
		     	sendBackDatcm=DEFAULT_NAME+SelectedRelay;
		     if(!etSize[0].getText().toString().equals(""))
		     	thisSize[0]=Integer.parseInt(etSize[0].getText().toString());
		     if(thisSize[0]<MIN_SIZE_TXT)
		       thisSize[0]=MIN_SIZE_TXT;
		      	// The returned option is the sub-option code from 0 to 3; it is also stored under
		      	// this relay's option key so onCreate can restore the radio choice.
		      	basket.putInt(EXTRA_TXT_OPTION,SelectedOption);				 
			basket.putInt(EXTRA_TXT_SIZE,thisSize[0]);
			 
			Memory.WriteInt32(TxtSizeFiles[SelectedRelay][CurrentMainView],thisSize[0]);			
			Memory.WriteString(RelayNameFiles[SelectedRelay][CurrentMainView],sendBackDatcm);
			Memory.WriteByte(TxtVisibilityFiles[SelectedRelay][CurrentMainView],VisibilityStatus);				
			Memory.WriteByte(TextOptionFiles[SelectedRelay][CurrentMainView],SelectedOption);
			basket.putString(EXTRA_RELAY_NAME,sendBackDatcm);
			break;


      case TYPE_RELAY_SB:

		// SelectedRelay serves as the seekbar index for the size and visibility keys, and each
		// visited size below MIN_SIZE_SB is raised to that minimum.
		for(int contStrings=0;contStrings<(SEEK_BAR_NO-3);contStrings++)	    	
		{  
			if(!etSize[contStrings].getText().toString().equals(""))
				thisSize[contStrings]=Integer.parseInt(etSize[contStrings].getText().toString());
			if(thisSize[contStrings]<MIN_SIZE_SB[contStrings])
				thisSize[contStrings]=MIN_SIZE_SB[contStrings];
			basket.putInt(EXTRA_SB_SIZE[contStrings],thisSize[contStrings]);
			Memory.WriteInt32(SbSizeFiles[SelectedRelay][CurrentMainView][contStrings],thisSize[contStrings]);

		}
		Memory.WriteByte(SbVisibilityFiles[SelectedRelay][CurrentMainView],VisibilityStatus);
	    break;
    }
	
	// Visibility and relay index are added for every type, alongside the type-specific values.
	basket.putInt(EXTRA_VISIBILITY,VisibilityStatus);
    basket.putInt(EXTRA_SELECTED_RELAY,SelectedRelay);
	Intent returnedData = new Intent();
	returnedData.putExtras(basket);
	// The result goes to the activity that started this one for a result, and finish closes the
	// form.
	setResult(Activity.RESULT_OK, returnedData);
	finish();
	}

    /**
     * Registered only on the option checkbox. It shows the radio group when the box is checked on
     * a text widget and the long-press checkbox when it is checked on a picture widget, and hides
     * each of them in every other case.
     */
    @Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
    		{
    		  if(isChecked && ViewType==TYPE_RELAY_TXT)
    		  	rgSubOptions.setVisibility(View.VISIBLE);
    		  else
    		  	rgSubOptions.setVisibility(View.GONE);  		  	
			if(isChecked&& ViewType==TYPE_RELAY_IMG)
				cbSubOption.setVisibility(View.VISIBLE);
			else
				cbSubOption.setVisibility(View.GONE);  		  	
    		}
}
