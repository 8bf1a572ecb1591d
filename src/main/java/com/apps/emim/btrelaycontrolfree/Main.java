package com.apps.emim.btrelaycontrolfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The activity is itself the listener for every widget, sensor, colour picker and speech engine,
 * so each callback checks the mode flags and uses DecodedView to find which array and index the
 * view belongs to before it acts.
 */
public class Main extends Activity implements OnClickListener, OnTouchListener, ColorPickerDialog.OnColorChangedListener,
		OnLongClickListener, SensorEventListener, OnSeekBarChangeListener,TextToSpeech.OnInitListener {
	private static final String TAG = "Main";
	private static final boolean D = false;

	/**
	 * Names of Memory entries; names built with CurrentDisplay appended hold one value per layout,
	 * and the others are global.
	 */
	private static final String FILE_CURRENT_DISP = "currentDisplay";
	/**
	 * Incoming message tags: each is exactly five characters, because decodeMessage compares
	 * message.substring(0,5) against them.
	 */
	private static final String BTN_TAG = "<Butn";
	private static final String IMG_TAG = "<Imgs";
	private static final String TXT_TAG = "<Text";
	private static final String TTS_TAG = "<TtoS";
	private static final String ALRM_TAG = "<Alrm";
	/**
	 * Stored per layout: a byte of 1 turns scrolling on, and any other value, including a missing
	 * entry, turns it off.
	 */
	private static final String FILE_SCROLL = "scrollEn";
	private static final String AUTOCON  = "autoconfig";
	private static final String AUTOCON_ADDR  = "autoconAdress";
	private static final String BT_AUTO_OF = "autoOf";
	/**
	 * Stored with inverted sense: a byte of 1 means Bluetooth is disabled, and a missing entry
	 * leaves it enabled. WIFI_NENABLED works the same way.
	 */
	private static final String BT_NENABLED = "btenabled";
	private static final String WIFI_NENABLED = "wifienabled";
	/**
	 * Emphasis and text colours are saved per layout as four raw bytes, least significant first;
	 * colorChanged writes them and RefreshLayout reads them back.
	 */
	private static final String FILE_IMG_COLOR = "colorenfasis";
	private static final String FILE_TXT_COLOR = "colorTexto";
	/**
	 * Emphasis colour used when a layout has no stored colour entry.
	 */
	private static final int DEFAULT_ENF_COLOR = -20198402;
	/**
	 * Background given to a hidden seek bar while it is shown in a configuration mode, so it stays
	 * distinguishable from visible ones.
	 */
	private static final int SB_HIDEN_COLOR = 0x80444444;

	/**
	 * Request codes that onActivityResult switches on to route each returned Intent.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	public static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_IP = 202;
	private static final int REQUEST_RNAMES = 300;
	private static final int REQUEST_RBUTTONS = 301;
	private static final int REQUEST_RIMAGES = 302;
	private static final int REQUEST_RSEEKBAR = 303;
	private static final int REQUEST_TBUTTONS = 311;
	private static final int REQUEST_TIMAGES = 312;
	private static final int REQUEST_TSEEKBAR = 313;
	private static final int REQUEST_CAMERA = 4;
	private static final int REQUEST_GALLERY = 5;
	private static final int REQUEST_LAYOUT = 6;
	private static final int MY_DATA_CHECK_CODE = 7;
	private static final int REQUEST_BACKGROUD = 8;
	private static final int REQUEST_IMPORT = 10;

	/**
	 * Values for Message.what that SafeHandler switches on; MESSAGE_STATE_CHANGE uses arg1 as the
	 * Bluetooth state and MESSAGE_TCP uses arg1 as the TCP state.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_TCP = 6;
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	/**
	 * Values of SelectedConnection; onStart asks to enable Bluetooth only once the user has picked
	 * BT_CONNECTION.
	 */
	private static final int TCP_CONNECTION = 1;
	private static final int BT_CONNECTION = 2;

	/**
	 * Positions in ConfigOptions; these constants must stay in step with that array's order,
	 * because the dialog passes back the clicked position as `which`.
	 */
	private static final int CONFIG_EPROP = 0;
	private static final int CONFIG_MOVE = 1;
	private static final int CONFIG_CONMAN = 2;
	private static final int CONFIG_QHIDE_SHOW = 3;
	private static final int CONFIG_DISABLE = 4;
	private final  CharSequence[] ConfigOptions = {"Edit Properties","Move Enable","Connection Manager","Quick Hide/Show","Config disable"};
	/**
	 * Starts at CONFIG_DISABLE so the configuration dialog opens with "Config disable" checked.
	 */
	private int CurrentConfig = CONFIG_DISABLE;

	private Toast MyToast,MyToast2;
	/**
	 * SafeHandler holds only a weak reference to this activity, so pending messages don't keep a
	 * finished activity alive.
	 */
	private final Handler mHandler = new SafeHandler(this);
	Vibrator mVibrator;
	private Menu mMenu;
	private CustomScrollView mScroll;
	private String mAddress;
	private static final int CONNECTION_NONE = 0;
	private int SelectedConnection = CONNECTION_NONE;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BTService mBTService = null;
	private TCPClient mTCPClient;
	/**
	 * Set and cleared from MESSAGE_TCP; SetConnectedState keeps showing "Connected" while this or
	 * the Bluetooth service reports a link.
	 */
	private boolean TCPConnected = false;
	private boolean QHideShowEnable = false;
	/**
	 * Counts messages read since it was last reset; CDTimer.onFinish restarts the TCP client only
	 * when no more than two messages arrived, so traffic counts as proof of a live link.
	 */
	private int ConnectionCounter = 0;
	private TextView tvFeedback,tvDevice;
	private  static final String SCREEN_SHOT = "screenshot.jpeg";

	private SensorManager mSensorManager;
	private Sensor Accelerometer;
	/**
	 * StartX/StartY hold the touch point inside the view at ACTION_DOWN; FinalX/FinalY hold the
	 * last dragged position, which ACTION_UP saves.
	 */
	private float StartX,StartY,FinalX,FinalY;

	private int Display_Width =  0;
	private int Display_Height =  0;

	/**
	 * Mode flags; each Config* method sets exactly one of EditEnable, ChannManagerEnable,
	 * MoveEnable and QHideShowEnable, or none for the disabled mode.
	 */
	private boolean EditEnable = false;
	private boolean ChannManagerEnable = false;
	private boolean MoveEnable = false;
	private boolean AutoConnect = false;
	private boolean setNewAutoconnect = true;
	private boolean BTTurnOff = false;
	private boolean BTEnabled = true;
	private boolean WiFiEnabled = true;
	/**
	 * Bit n set means layout n is shown in landscape; for example a value of 2 makes layout 1
	 * landscape and layout 0 portrait.
	 */
	private int DevOrientReg;
	private boolean PosPortrait = true;
	/**
	 * Chosen from the ColorPick menu just before the picker opens, and read by colorChanged to
	 * decide which colour it changes.
	 */
	private Boolean SetImageColor,SetTextColor;
	/**
	 * Indexed by layout number, so up to four layouts each keep their own colours.
	 */
	private final int[] EnphasisColor = new int[4];
	private final int[] TextColor = new int[4];
	private ColorPickerDialog colorPicker;
	/**
	 * Index of the active layout; every per-layout array and storage name uses it as the layout
	 * index.
	 */
	private int CurrentDisplay = 0;
	private boolean isEnglishAvailable = false;

	/**
	 * Maps a grid position (row*5 + column) to a widget index: the first four columns of each row
	 * get 0 to 15 in order and the fifth column gets 16 to 19. For example, position 4 maps to 16
	 * and position 5 maps to 4.
	 */
	private final int[] idMap = {0,1,2,3,16,4,5,6,7,17,8,9,10,11,18,12,13,14,15,19};
	/**
	 * Default sizes and positions computed in BuildLayout; RefreshLayout falls back to them
	 * whenever a stored value reads as -1.
	 */
	private int[] DefaultBtnSize = new int[2], DefaultSBSize = new int[2];
	private int DefaultImgSize,DefaultTxtSize;
	int pSize;
	private final int[][] DefaultTxtPos = new int[20][2], DefaultBtnPos = new int[20][2], DefaultImgPos = new int[20][2], DefaultSBPos = new int[4][2];
	private final TextView[] RelayNames = new TextView[20];
	/**
	 * Per label and layout: 0 shows plain or received text, while 1, 2 and 3 bind the label to
	 * accelerometer X, Y and Z in onSensorChanged.
	 */
	private final int[][] TxtSensor =  new int[20][4];
	private final ToggleButton[] tbRelay = new ToggleButton[20];
	private final ImageView[] RelesIMG = new ImageView[20];
	private final SeekBar[] sbBars = new SeekBar[4];
	/**
	 * Command strings per widget and layout, loaded in RefreshLayout, with EProp defaults used
	 * when nothing is stored.
	 */
	private final String[][] relaycodesBTNON = new String[20][4];
	private final String[][] relaycodesBTNOFF = new String[20][4];
	private final String[][] relaycodesIMGON = new String[20][4];
	private final String[][] relaycodesIMGOFF = new String[20][4];
	/**
	 * Up to seven Bluetooth target addresses per widget and layout; a command goes to slot i only
	 * when the matching mask entry is true. Autoconnect overwrites slot 0 with the stored device
	 * address.
	 */
	private final String[][][] btnTDevice = new String[20][4][7];
	private final String[][][] imgTDevice = new String[20][4][7];
	private final String[][][] sbTDevice =( new String[4][4][7]);
	private final boolean[][][] btnDevMask = new boolean[20][4][7];
	private final boolean[][][] imgDevMask = new boolean[20][4][7];
	private final boolean[][][] sbDevMask = new boolean[4][4][7];
	/**
	 * Column 0 holds the released picture and column 1 the pressed picture; loadPictures fills
	 * only these two.
	 */
	private final Bitmap[][] Pics = new Bitmap[20][3];
	/**
	 * PicAction makes touching an image send its ON/OFF commands; SelActionPic records which
	 * picture slots the next camera or gallery result replaces.
	 */
	private final boolean[][] PicAction = new boolean[20][4];
	private final boolean[][] PicLongAction = new boolean[20][4];
	private final boolean[][][] SelActionPic = new boolean[20][4][3];
	private int SelActionRel = 0;
	/**
	 * Last sent state of each toggle button; the configuration modes use it to undo the toggle
	 * that a click makes on its own.
	 */
	final boolean states[] = new boolean[20];
	private boolean RunSensor = false;
	/**
	 * Number of labels bound to the accelerometer in each layout; the listener is registered only
	 * while it is above zero.
	 */
	private final int SensorCount[] = {0, 0, 0,0};

	private TextToSpeech mTts;
	private SoundPool spBeepSound;
	private int idBeepSound;

	public Main() { }

	/**
	 * Memory.Init must run before any read. ReadByte gives -1 for a missing entry, so an unset
	 * current layout falls back to 0. Global flags are loaded here, before AppSetUp needs them.
	 * Without a Bluetooth adapter the activity finishes at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Memory.Init(this);
		CurrentDisplay = Memory.ReadByte(FILE_CURRENT_DISP);
		if( CurrentDisplay == -1) {
			CurrentDisplay = 0;
		}
		if(Memory.ReadByte(AUTOCON+CurrentDisplay) == 1)	AutoConnect = true;
		else  AutoConnect = false;
		if(Memory.ReadByte(BT_NENABLED) == 1) BTEnabled = false;
		else BTEnabled = true;
		if(Memory.ReadByte(WIFI_NENABLED) == 1) WiFiEnabled = false;
		else WiFiEnabled = true;
		if(Memory.ReadByte(BT_AUTO_OF) == 1) BTTurnOff = true;
		else BTTurnOff = false;
		setContentView(R.layout.main);
		MyToast = new Toast(this);
		MyToast2 = new Toast(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mScroll = (CustomScrollView) findViewById(R.id.csvScroll);
		if (mBluetoothAdapter == null) {
			DisplayToast("Bluetooth is not available");
			finish();
			return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Asks to enable Bluetooth only when the user already chose a Bluetooth connection; the
		// result comes back as REQUEST_ENABLE_BT.
		if (!mBluetoothAdapter.isEnabled() && SelectedConnection == BT_CONNECTION) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		// mBTService stays null until AppSetUp completes, so setup runs once, and runs again after
		// an orientation change makes AppSetUp return early and the activity start over.
		if (mBTService == null) AppSetUp();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Re-registers the accelerometer on resume, but only when some label in the layout is
		// bound to it.
		if (RunSensor) mSensorManager.registerListener(this, Accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Does one-time setup in a fixed order. The orientation must match the layout's stored bit
	 * before anything is built; if a new orientation was just requested and the configuration does
	 * not match yet, it returns before creating mBTService, so the recreated activity repeats
	 * setup in the right orientation.
	 */
	private void AppSetUp() {
		// Called first, before the EProp key tables below are indexed.
		EProp.init();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		DevOrientReg = Memory.ReadByte("orLand");
		if ((DevOrientReg & (1 << CurrentDisplay)) > 0){
			if(	getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if(getResources().getConfiguration().orientation == 	Configuration.ORIENTATION_LANDSCAPE);
				else return;
			}
		}else{
			if(	getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if(getResources().getConfiguration().orientation == 	Configuration.ORIENTATION_PORTRAIT);
				else return;
			}
		}
		mBTService = new BTService();
		// Reads the stored TCP address and port; a missing or unparsable port (parseInt throws,
		// including on null) falls back to 80.
		String AdressTCP = Memory.ReadString("ipmadres");
		if(AdressTCP == null) AdressTCP =TCPClient.DEF_SERVERIP;
		int PortTCP ;
		String PortTCPs =  Memory.ReadString("port");
		try  
		{  
			PortTCP = Integer.parseInt(PortTCPs);  
		}  
		catch(Exception e)  
		{  
			PortTCP =TCPClient.DEF_SERVERPORT; 
		}  
		mTCPClient = new TCPClient(mHandler, AdressTCP,PortTCP);
		// The TCP client thread is only started at launch when autoconnect and Wi-Fi are both
		// enabled; otherwise PromptWifi and REQUEST_IP start a new one later.
		if(AutoConnect && WiFiEnabled)mTCPClient.start();
		// Starts the endless keep-alive and reconnect cycle; it needs both mTCPClient and mBTService
		// to exist, since onTick calls them.
		CDTimer.start();
		ConnectionCounter = 0;

		// Must come before the loops below, because BuildLayout creates the widgets those loops
		// dereference.
		BuildLayout();

		tvFeedback = (TextView) findViewById(R.id.tvFeedback);
		tvDevice = (TextView) findViewById(R.id.tvDevice);
		// SetConnectedState calls mBTService.isConnected(), so it has to run after the service is
		// created above.
		SetConnectedState(false);

		ChannManagerEnable = false;
		EditEnable = false;

		for(int j = 0; j<20; ++j){tbRelay[j].setOnClickListener(this);}

		for(int k = 0; k<4; ++k){
			sbBars[k].setOnSeekBarChangeListener(this);
			// Seek bar values range from 0 to 255, and SendSBCommand sends them as signed
			// five-digit numbers.
			sbBars[k].setMax(255);
		}

		// Loads the seven Bluetooth target addresses and masks for every button and image in every
		// layout; a missing address becomes an empty string, and a mask is true only when its
		// stored byte is 1.
		for(int j = 0; j<20; ++j){
			for(int l = 0; l<4; ++l){
				for(int q = 0; q<7; ++q){
					String tempAddress =Memory.ReadString(EProp.BtnTDeviceFiles[j][l][q]);
					if( tempAddress == null) btnTDevice[j][l][q] = "";
					else btnTDevice[j][l][q] = tempAddress;
					if( Memory.ReadByte( EProp.BtnDeviceMaskFiles[j][l][q]) == 1) btnDevMask[j][l][q] = true;
					else btnDevMask[j][l][q] = false;
					tempAddress = Memory.ReadString(EProp.ImgTDeviceFiles[j][l][q]);
					if( tempAddress == null) imgTDevice[j][l][q] = "";
					else imgTDevice[j][l][q] = tempAddress;
					if( Memory.ReadByte(EProp.ImgDeviceMaskFiles[j][l][q]) == 1) imgDevMask[j][l][q] = true;
					else imgDevMask[j][l][q] = false;
				}
			}
		}
		for(int j = 0; j<4; ++j){
			for(int l = 0; l<4; ++l){
				for(int q = 0; q<7; ++q){
					String tempAddress = Memory.ReadString(EProp.SbTDeviceFiles[j][l][q]);
					if( tempAddress == null) sbTDevice[j][l][q] = "";
					else sbTDevice[j][l][q] = tempAddress;
					if( Memory.ReadByte(EProp.SbDeviceMaskFiles[j][l][q]) == 1) sbDevMask[j][l][q] = true;
					else sbDevMask[j][l][q] = false;
				}
			}
		}

		// Runs the speech data check and loads the beep sound off the UI thread.
		new loadSound().execute();

		// Applies the current layout's stored settings to the widgets BuildLayout just made.
		RefreshLayout();

	}
	/**
	 * Starts the speech data check, whose result arrives as MY_DATA_CHECK_CODE in onActivityResult
	 * where mTts is created. It also creates a SoundPool on the alarm stream with up to five
	 * streams and loads the beep that ALRM_TAG messages play.
	 */
	private class loadSound extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... arg0) {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
			spBeepSound = new SoundPool(5, AudioManager.STREAM_ALARM, 0);
			idBeepSound = spBeepSound.load(getApplicationContext(), R.raw.beep, 1);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Runs each time the menu opens and syncs the check marks with the current flags; the stored
	 * scroll flag is also applied to mScroll here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(PosPortrait)
			menu.findItem(R.id.OrientationPortrait).setChecked(true);
		else  menu.findItem(R.id.OrientationLandscape).setChecked(true);
		MenuItem mItem = menu.findItem(R.id.About);
		mItem.setTitle("\u2139 Support");
		if (Memory.ReadByte(FILE_SCROLL+CurrentDisplay) == 1){
			menu.findItem(R.id.ScrollEnable).setChecked(true);
			mScroll.setEnableScrolling(true);
		}else mScroll.setEnableScrolling(false);
		if(AutoConnect) menu.findItem(R.id.AutoConnect).setChecked(true);
		else menu.findItem(R.id.AutoConnect).setChecked(false);
		if(BTEnabled) menu.findItem(R.id.BTEnabled).setChecked(true);
		if(WiFiEnabled) menu.findItem(R.id.WiFiEnabled).setChecked(true);
		if(BTTurnOff) menu.findItem(R.id.BTOffEnabled).setChecked(true);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates every widget in code and places it with setX/setY inside a RelativeLayout. View ids
	 * are assigned in blocks: buttons 1 to 20, images 21 to 40, labels 41 to 60 and seek bars 61
	 * to 64.
	 */
	@SuppressWarnings("deprecation")
	void BuildLayout(){
		final int[] idBtnArray = new int[20];
		final int[] idImgArray = new int[20];
		final int[] idTxtArray = new int[20];
		final int[] idSbArray = new int[4];
		RelativeLayout mRL = (RelativeLayout)findViewById(R.id.mrL);
		final int column_count = 5;
		final int rowCount = 4;
		final int ColumnsSb = 1;
		int cont = 1;
		for(int i = 0; i< 20; i++){
			idBtnArray[i]= cont;
			cont++;
		}
		for(int i = 0; i< 20; i++){
			idImgArray[i]= cont;
			cont++;
		}
		for(int i = 0; i< 20; i++){
			idTxtArray[i]= cont;
			cont++;
		}
		for(int i = 0; i< 4; i++){
			idSbArray[i]= cont;
			cont++;
		}
		Display display = getWindowManager().getDefaultDisplay(); 
		Display_Width = display.getWidth();
		Display_Height = display.getHeight();

		RelativeLayout.LayoutParams relativeParams;
		// Sizes come from the screen width: for a width of 1080, pSize is 216, bSize 144, tSize 72
		// and rowDim 216+72+144+144 = 576, giving a minimum height of 4*576+216 = 2520.
		pSize = Display_Width/column_count;
		DefaultImgSize = pSize;
		final int bSize = pSize*2/3;
		DefaultBtnSize[0] = pSize;
		DefaultBtnSize[1] = bSize;
		final int tSize = bSize/2;
		final int sSize = Display_Width/ColumnsSb;
		DefaultSBSize[0] = sSize;
		DefaultSBSize[1] = bSize;
		final int rowDim = pSize+tSize+bSize+bSize;
		mRL.setMinimumHeight((rowCount*rowDim)+pSize);
		// Each row stacks an image at rowDim*i, its label pSize below it, the button tSize further
		// down, and one full-width seek bar below the button.
		for(int i = 0; i<rowCount; i++){
			for(int j=0; j<column_count; j++){
				int currentId = i*column_count + j;
				// Every array is indexed through idMap, so the widget index differs from the grid
				// position, while the view ids follow the grid position.
				RelesIMG[idMap[currentId]] = new ImageView(this);
				RelesIMG[idMap[currentId]].setId(idImgArray[currentId]);
				relativeParams = new RelativeLayout.LayoutParams(pSize,pSize);
				DefaultImgPos[idMap[currentId]][0] = pSize*j;
				RelesIMG[idMap[currentId]].setX(pSize*j);
				DefaultImgPos[idMap[currentId]][1] = rowDim*i;
				RelesIMG[idMap[currentId]].setY(rowDim*i);
				mRL.addView(RelesIMG[idMap[currentId]], relativeParams);

				RelayNames[idMap[currentId]] = new TextView(this);
				RelayNames[idMap[currentId]].setId(idTxtArray[currentId]);
				RelativeLayout.LayoutParams relativeParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				DefaultTxtPos[idMap[currentId]][0] = pSize*j;
				RelayNames[idMap[currentId]].setX(DefaultTxtPos[idMap[currentId]][0]);
				DefaultTxtPos[idMap[currentId]][1] = rowDim*i+pSize;
				RelayNames[idMap[currentId]].setY(rowDim*i+pSize);
				mRL.addView(RelayNames[idMap[currentId]], relativeParams1);

				tbRelay[idMap[currentId]] = new ToggleButton(this);
				tbRelay[idMap[currentId]].setTextOn("On");
				tbRelay[idMap[currentId]].setTextOff("Off");
				tbRelay[idMap[currentId]].setText("Off");
				tbRelay[idMap[currentId]].setId(idBtnArray[currentId]);
				// Initial button text is a third of the button height; RefreshLayout later resizes
				// it from the button width.
				tbRelay[idMap[currentId]].setTextSize(TypedValue.COMPLEX_UNIT_PX,bSize/3);
				RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(pSize,bSize);
				DefaultBtnPos[idMap[currentId]][0] = pSize*j;
				tbRelay[idMap[currentId]].setX(pSize*j);
				DefaultBtnPos[idMap[currentId]][1] = rowDim*i+pSize+tSize;
				tbRelay[idMap[currentId]].setY(rowDim*i+pSize+tSize);
				mRL.addView(tbRelay[idMap[currentId]], relativeParams2);
			}
			for(int j=0; j<ColumnsSb; j++){
				int currentId = i*ColumnsSb + j;
				// With four rows and one seek bar per row this always holds; it keeps sbBars
				// within its four entries if the row count changes.
				if(currentId<4){
					sbBars[currentId] = new SeekBar(this);
					sbBars[currentId].setId(idSbArray[currentId]);
					relativeParams = new RelativeLayout.LayoutParams(sSize,RelativeLayout.LayoutParams.WRAP_CONTENT);
					DefaultSBPos[currentId][0] = sSize*j;
					sbBars[currentId].setX(sSize*j);
					DefaultSBPos[currentId][1] = rowDim*i+pSize+bSize+tSize;
					sbBars[currentId].setY(rowDim*i+pSize+bSize+tSize);
					mRL.addView(sbBars[currentId], relativeParams);
				}
			}
		}		
		// The default label size is whatever pixel size a new TextView gets, and is used when a
		// layout stores no text size.
		DefaultTxtSize = (int) RelayNames[0].getTextSize();
	}

	/**
	 * Reapplies all per-layout settings to the existing widgets; it runs at setup, after a layout
	 * switch, a reset or an import. Each stored value reading -1 means unset and falls back to a
	 * default computed in BuildLayout.
	 */
	void RefreshLayout(){
		int[] size = new int[2];
		// Loads an interstitial ad on every refresh; displayInterstitial decides whether it is
		// actually shown.
		displayInterstitial();
		if (Memory.ReadByte(FILE_SCROLL+CurrentDisplay) == 1){
			if(mMenu != null)mMenu.findItem(R.id.ScrollEnable).setChecked(true);
			mScroll.setEnableScrolling(true);
		}else{
			if(mMenu != null)mMenu.findItem(R.id.ScrollEnable).setChecked(false);
			mScroll.setEnableScrolling(false);
		}
		// With autoconnect on, slot 0 of every button, image and seek-bar target list is pointed
		// at the stored device address and enabled, so all widgets send to that one device.
		if(Memory.ReadByte(AUTOCON+CurrentDisplay) == 1){
			if(mMenu != null)mMenu.findItem(R.id.AutoConnect).setChecked(true);
			AutoConnect = true;
			mAddress = Memory.ReadString(AUTOCON_ADDR+CurrentDisplay);
			for(int j = 0; j<20; ++j){
				for(int l = 0; l<4; ++l){
					btnTDevice[j][l][0] = mAddress;
					btnDevMask[j][l][0] = true;
					imgTDevice[j][l][0] = mAddress;
					imgDevMask[j][l][0] = true;
				}
			}
			for(int j = 0; j<4; ++j){
				for(int l = 0; l<4; ++l){
					sbTDevice[j][l][0] = mAddress;
					sbDevMask[j][l][0] = true;
				}
			}
		}else{
			if(mMenu != null)mMenu.findItem(R.id.AutoConnect).setChecked(false);
			AutoConnect = false;
		}
		// Same orientation check as AppSetUp: when a rotation is requested here, the refresh stops
		// and the recreated activity runs it again.
		DevOrientReg = Memory.ReadByte("orLand");
		if ((DevOrientReg & (1 << CurrentDisplay)) > 0){
			PosPortrait = false;
			if(	getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if(getResources().getConfiguration().orientation == 	Configuration.ORIENTATION_LANDSCAPE);
				else return;
			}
		}else{
			PosPortrait = true;
			if(	getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				if(getResources().getConfiguration().orientation == 	Configuration.ORIENTATION_PORTRAIT);
				else return;
			}
		}

		// Colors are stored as 4 bytes, least significant byte first
		byte[] buffer = new byte[4];
		// Rebuilds the int from four bytes, least significant first; a negative byte is turned
		// back into 0..255, so {0x10,0x20,0x30,-1} becomes 0xFF302010.
		int tempColor;
		if(Memory.Read(buffer,FILE_TXT_COLOR+CurrentDisplay) != -1){
			TextColor[CurrentDisplay] = 0;
			for(int n =0; n<4; n++){
				tempColor = buffer[n];if(tempColor <0) tempColor = 0x100+tempColor; 
				TextColor[CurrentDisplay] |= (tempColor<<(n*8));
			}
		}else TextColor[CurrentDisplay] = 0xFFFFFFFF;

		if(Memory.Read(buffer,FILE_IMG_COLOR+CurrentDisplay) != -1){
			EnphasisColor[CurrentDisplay] = 0;
			for(int n =0; n<4; n++){
				tempColor = buffer[n];if(tempColor <0) tempColor = 0x100+tempColor; 
				EnphasisColor[CurrentDisplay] |= (tempColor<<(n*8));
			}
		}else EnphasisColor[CurrentDisplay] = DEFAULT_ENF_COLOR;
		// The picker is rebuilt so it opens with this layout's current emphasis colour.
		colorPicker = new ColorPickerDialog(this,this,EnphasisColor[CurrentDisplay]);

		SensorCount[CurrentDisplay] = 0;
		for(int i = 0; i<20; i++){
			// ORing in 0x0F000000 sets some alpha bits before the colour is multiplied onto each
			// button's background.
			tbRelay[i].getBackground().setColorFilter(EnphasisColor[CurrentDisplay] |0x0F000000,Mode.MULTIPLY);
			RelayNames[i].setTextColor(TextColor[CurrentDisplay]);
			String relayname = Memory.ReadString(EProp.RelayNameFiles[i][CurrentDisplay]);
			if(relayname!= null)RelayNames[i].setText(relayname);
			else RelayNames[i].setText("Circuit");

			// A visibility byte of -1 or 0 means visible; quick hide writes 4, and any other value
			// hides the widget.
			int VisibilityState =Memory.ReadByte(EProp.ImgVisibilityFiles[i][CurrentDisplay]);
			if(VisibilityState == -1 || VisibilityState == 0){
				RelesIMG[i].setVisibility(View.VISIBLE);
				// Saved positions live under names like "imageViewX1_7" (layout 1, image 7); if
				// either coordinate is unset, both defaults are used.
				int x =Memory.ReadInt32("imageViewX"+CurrentDisplay+"_"+i);
				int y =Memory.ReadInt32("imageViewY"+CurrentDisplay+"_"+i);
				if(x == -1 || y == -1 ){
					RelesIMG[i].setX(DefaultImgPos[i][0]);
					RelesIMG[i].setY(DefaultImgPos[i][1]);
				}else{
					RelesIMG[i].setX(x);
					RelesIMG[i].setY(y);	
				}
			}else RelesIMG[i].setVisibility(View.INVISIBLE);

			size[0] = Memory.ReadInt32(EProp.ImgSizeFiles[i][CurrentDisplay]);
			if(size[0] == -1)  size[0] = DefaultImgSize;
			RelesIMG[i].setLayoutParams(new RelativeLayout.LayoutParams(size[0],size[0]));

			// The touch listener is attached only for images with picture actions; images without
			// one keep whatever listener they already had.
			if(Memory.ReadByte(EProp.PicActionFiles[i][CurrentDisplay]) == 1){		
				PicAction[i][CurrentDisplay] = true;
				RelesIMG[i].setOnTouchListener(this);
			}else PicAction[i][CurrentDisplay] = false;
			// Long-touch actions are always off after a refresh; REQUEST_RIMAGES also stores them
			// as off.
			PicLongAction[i][CurrentDisplay] = false;
			String tempCodes = Memory.ReadString( EProp.CmdBtnOnFiles[i][CurrentDisplay]);
			if( tempCodes == null) relaycodesBTNON[i][CurrentDisplay] = EProp.DefaultRelaycodesON[i];
			else relaycodesBTNON[i][CurrentDisplay] = tempCodes;
			tempCodes = Memory.ReadString(EProp.CmdBtnOffFiles[i][CurrentDisplay]);
			if( tempCodes == null) relaycodesBTNOFF[i][CurrentDisplay] = EProp.DefaultRelaycodesOFF[i];
			else relaycodesBTNOFF[i][CurrentDisplay] = tempCodes;
			tempCodes = Memory.ReadString(EProp.CmdPicOnFiles[i][CurrentDisplay]);
			if( tempCodes == null) relaycodesIMGON[i][CurrentDisplay] = EProp.DefaultRelaycodesON[i];
			else relaycodesIMGON[i][CurrentDisplay] = tempCodes;
			tempCodes = Memory.ReadString(EProp.CmdPicOffFiles[i][CurrentDisplay]);
			if( tempCodes == null) relaycodesIMGOFF[i][CurrentDisplay] = EProp.DefaultRelaycodesOFF[i];
			else relaycodesIMGOFF[i][CurrentDisplay] = tempCodes;
			// SensorCount starts from 0 above and every label with a nonzero option adds one;
			// ClearLayoutSettings and REQUEST_RNAMES also reset or recount it.
			VisibilityState = Memory.ReadByte(EProp.TextOptionFiles[i][CurrentDisplay]);
			if( VisibilityState != -1){
				TxtSensor[i][CurrentDisplay] = VisibilityState;
				if(VisibilityState != 0)SensorCount[CurrentDisplay]++;
			}else TxtSensor[i][CurrentDisplay] = 0;
			VisibilityState =Memory.ReadByte(EProp.TxtVisibilityFiles[i][CurrentDisplay]);
			if(VisibilityState == -1 || VisibilityState == 0){
				RelayNames[i].setVisibility(View.VISIBLE);
				int x =Memory.ReadInt32("textViewX"+CurrentDisplay+"_"+i);
				int y =Memory.ReadInt32("textViewY"+CurrentDisplay+"_"+i);
				if(x == -1 || y == -1 ){
					// Centres a label under its image: the glyph widths are summed and half the
					// spare space is added, so a 100 px label in a 216 px cell moves 58 px right.
					int mTextSize = 0;
					int ArraySize = RelayNames[i].getText().length();
					float[] mWidths = new float[ArraySize];
					RelayNames[i].getPaint().getTextWidths(RelayNames[i].getText().toString(), mWidths);
					for (int n = 0; n<ArraySize; n++)mTextSize+= mWidths[n];
					RelayNames[i].setX(DefaultTxtPos[i][0]+(pSize-mTextSize)/2); 
					RelayNames[i].setY(DefaultTxtPos[i][1]);
				}else{
					RelayNames[i].setX(x);
					RelayNames[i].setY(y);	
				}
			}else RelayNames[i].setVisibility(View.INVISIBLE);
			size[0] = Memory.ReadInt32(EProp.TxtSizeFiles[i][CurrentDisplay]);
			if(size[0] == -1)size[0] = DefaultTxtSize;
			RelayNames[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,size[0]);

			VisibilityState =Memory.ReadByte(EProp.BtnVisibilityFiles[i][CurrentDisplay]);
			if(VisibilityState == -1 || VisibilityState == 0){
				tbRelay[i].setVisibility(View.VISIBLE);
				int x =Memory.ReadInt32("buttonViewX"+CurrentDisplay+"_"+i);
				int y =Memory.ReadInt32("buttonViewY"+CurrentDisplay+"_"+i);
				if(x == -1 || y == -1 ){
					tbRelay[i].setX(DefaultBtnPos[i][0]);
					tbRelay[i].setY(DefaultBtnPos[i][1]);

				}else{
					tbRelay[i].setX(x);
					tbRelay[i].setY(y);	
				}
			}else tbRelay[i].setVisibility(View.INVISIBLE);
			for(int l = 0; l<2; l++){
				size[l] = Memory.ReadInt32(EProp.BtnSizeFiles[i][CurrentDisplay][l]);
				if( size[l] == -1) size[l] = DefaultBtnSize[l];
			}
			// Button text is 2/9 of the button width; the default width of 216 gives 48 px text,
			// and REQUEST_RBUTTONS uses the same rule.
			tbRelay[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,size[0]*2/9);
			tbRelay[i].setLayoutParams(new RelativeLayout.LayoutParams(size[0],size[1]));
		}
		for(int i = 0; i<4; i++){
			int VisibilityState =Memory.ReadByte(EProp.SbVisibilityFiles[i][CurrentDisplay]);
			if(VisibilityState == -1 || VisibilityState == 0){
				sbBars[i].setVisibility(View.VISIBLE);
				int x =Memory.ReadInt32("sbViewX"+CurrentDisplay+"_"+i);
				int y =Memory.ReadInt32("sbViewY"+CurrentDisplay+"_"+i);
				if(x == -1 || y == -1 ){
					sbBars[i].setX(DefaultSBPos[i][0]);
					sbBars[i].setY(DefaultSBPos[i][1]);
				}else{
					sbBars[i].setX(x);
					sbBars[i].setY(y);
				}
			}else sbBars[i].setVisibility(View.INVISIBLE);
			// Only the stored width is applied to a seek bar; its height always wraps its content.
			for(int l = 0; l<2; l++){
				size[l] = Memory.ReadInt32(EProp.SbSizeFiles[i][CurrentDisplay][l]);
				if( size[l] == -1) size[l] = DefaultSBSize[l];
			}
			sbBars[i].setLayoutParams(new RelativeLayout.LayoutParams(size[0],RelativeLayout.LayoutParams.WRAP_CONTENT));
		}

		// Starts accelerometer updates when at least one label in this layout is bound to an axis.
		if(SensorCount[CurrentDisplay] > 0 ){
			RunSensor = true;
			mSensorManager.registerListener(this, Accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		// Decodes pictures and the background off the UI thread and applies them in onPostExecute.
		new loadPictures().execute();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		myDestroy();
	}
	/**
	 * Releases resources in order: sensor, Bluetooth service, adapter power (turned off unless
	 * BTTurnOff is set), timer, TCP client, speech and sound. It can run twice (Back dialog, then
	 * onDestroy); the null checks plus the nulling at the end make the second run skip what is
	 * already released.
	 */
	private void myDestroy(){
		if (RunSensor) {if(mSensorManager != null)mSensorManager.unregisterListener(this);}
		if (mBTService != null) mBTService.stop();
		if (!BTTurnOff) {
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.disable();
				}
			}
		}
		// The timer is cancelled before the client and service are nulled, because its callbacks
		// dereference both.
		if(CDTimer != null)CDTimer.cancel();
		if(mTCPClient!= null) {
			mTCPClient.stopClient();
			// Waits for the TCP client thread to finish after asking it to stop.
			try {mTCPClient.join();} catch (InterruptedException e) {e.printStackTrace();}
		}
		if(mTts != null) {
			mTts.shutdown();
		}
		if(spBeepSound != null) spBeepSound.release();
		for(int i = 0; i< 20; i++){
			if(RelesIMG[i]!=null)RelesIMG[i].setImageBitmap(null);
			for(int j = 0; j< 3; j++){if(Pics[i][j] !=null)Pics[i][j] = null;}
		}
		mBTService = null;
		mTCPClient= null;
		CDTimer = null;
		spBeepSound= null;
		mTts= null;
		mSensorManager= null;
	}
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle("Exit")
		.setMessage("Want to close Arduino Total Control App?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			// Releases everything first, then finishes; onDestroy calls myDestroy again, which
			// finds most fields already null.
			public void onClick(DialogInterface dialog, int which) { 
				myDestroy();
				finish();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
			}
		})
		.show();
	}

	// Sends a keep-alive on every tick; on finish restarts the TCP client when autoconnect is on
	CountDownTimer CDTimer = new CountDownTimer(10000,2500) {
		// The timer runs 10 s with a tick every 2.5 s, so each cycle sends the one-character
		// keep-alive "[" about four times over TCP and to every connected Bluetooth device.
		public void onTick(long millisUntilFinished) {
			String aliveCmd = "[";
			mTCPClient.sendMessage(aliveCmd);
			mBTService.bwrite(aliveCmd.getBytes());
		}
		// If more than two messages were read during the last cycles, the counter resets and
		// nothing is restarted; otherwise, with autoconnect and Wi-Fi on, the TCP client is
		// replaced by a fresh one from the stored address and port (80 if unparsable). Restarting
		// itself makes the cycle endless until cancelled.
		public void onFinish(){
			if(ConnectionCounter>2) ConnectionCounter = 0;
			else{
				if(AutoConnect && WiFiEnabled){
					String AdressTCP = Memory.ReadString("ipmadres");
					if(AdressTCP == null) AdressTCP =TCPClient.DEF_SERVERIP;
					int PortTCP ;
					String PortTCPs =  Memory.ReadString("port");
					try {PortTCP = Integer.parseInt(PortTCPs);} catch(Exception e)  {PortTCP =TCPClient.DEF_SERVERPORT;}
					mTCPClient.stopClient();
					mTCPClient = null;
					mTCPClient = new TCPClient(mHandler, AdressTCP,PortTCP);
					mTCPClient.start();
					Log.d(TAG, "Communication Reinitialized");
				}
			}
			CDTimer.start();
		}
	};
	/**
	 * Blocks the calling thread; loadPictures calls it from onPostExecute, so it pauses the UI
	 * thread.
	 */
	private void delayMs(long t){
		try {Thread.sleep(t);} catch (InterruptedException e) {e.printStackTrace();}
	}
	/**
	 * Cancels the previous toast first so rapid messages replace each other instead of queuing.
	 */
	private void DisplayToast(String tost){
		MyToast.cancel(); 
		MyToast= Toast.makeText(getApplicationContext(), tost, Toast.LENGTH_SHORT);
		MyToast.show();
	}
	private void DisplayToast(String tost,boolean isLong){
		MyToast.cancel();
		if(isLong)MyToast= Toast.makeText(getApplicationContext(), tost, Toast.LENGTH_LONG);
		else MyToast= Toast.makeText(getApplicationContext(), tost, Toast.LENGTH_SHORT);
		MyToast.show();
	}

	/**
	 * Uses a second toast so target-device notices don't cancel the main status toasts.
	 */
	private void DisplayToast2(String tost){
		MyToast2.cancel();
		MyToast2= Toast.makeText(getApplicationContext(), tost, Toast.LENGTH_SHORT);
		MyToast2.show();
	}
	private void DisplayToast(int id){
		MyToast.cancel();
		MyToast= Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
		MyToast.show();
	}
	/**
	 * A disconnect is only displayed when neither the TCP link nor the Bluetooth service is
	 * connected, so losing one link while the other is up keeps "Connected".
	 */
	void SetConnectedState(boolean ConnState){
		if(ConnState){
			tvDevice.setTextColor(0xFF00FF00);
			tvDevice.setText("Connected");
		}else{ 
			if(TCPConnected || mBTService.isConnected() != 0)return;
			tvDevice.setText("Disconnected");
			tvDevice.setTextColor(0xFFFF0000);
		}
	}
	/**
	 * Gives the mode label the same colour as the connection label, green when connected and red
	 * when disconnected.
	 */
	void SetConfigState(String layconf){
		TextView tvConfigState = (TextView)findViewById(R.id.tvConfigState);
		tvConfigState.setText(layconf);
		tvConfigState.setTextColor(tvDevice.getCurrentTextColor());
	}

	/**
	 * Tagged messages look like "<Butn03:1": five tag characters, a two-digit widget index at 5-6,
	 * one separator, and the payload from position 8. That example sets button 3 checked; '0'
	 * unchecks it. Text updates skip labels bound to the accelerometer. Any exception, such as a
	 * short message, a non-numeric index or an index of 20 or more, shows "No tag:" plus the
	 * message.
	 */
	private void decodeMessage(String message){
		int index;
		char firstLetter = message.charAt(0);
		try{
			if(firstLetter == '<'){
				index = Integer.parseInt(message.substring(5,7));
				String tag = message.substring(0,5);
				if(tag.equals(TXT_TAG) && TxtSensor[index][CurrentDisplay] == 0 ){
					RelayNames[index].setText(message.substring(8));
				}else if(tag.equals(BTN_TAG)){
					char flag = message.charAt(8);
					if(flag == '0'){ 
						states[index] = false;
						tbRelay[index].setChecked(false);
					}else if(flag == '1'){
						states[index] = true;
						tbRelay[index].setChecked(true);
					}
				}else if(tag.equals(IMG_TAG)){
					char flag = message.charAt(8);
					if(flag == '0'){ 
						RelesIMG[index].setImageBitmap(Pics[index][0]);
					}else if(flag == '1'){
						RelesIMG[index].setImageBitmap(Pics[index][1]);
					}
				}else if(tag.equals(TTS_TAG)){
					if(mTts!= null){
						// TTS index 0 speaks in US English; any other index uses the device
						// locale, and QUEUE_FLUSH cuts off speech already playing.
						if(index ==0) mTts.setLanguage(Locale.US);
						else mTts.setLanguage(Locale.getDefault());
						mTts.speak(message.substring(8), TextToSpeech.QUEUE_FLUSH, null);
					}
				}else if(tag.equals(ALRM_TAG)){
					if(spBeepSound != null)spBeepSound.play(idBeepSound,1,1,0,0,1);
				}
			}else tvFeedback.setText(message);
		}catch(Exception e){
			tvFeedback.setText("No tag: "+message);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume registers the accelerometer again.
		if (RunSensor) {if(mSensorManager != null)mSensorManager.unregisterListener(this);}
	}

	/**
	 * Handles every sub-activity result by request code; most cases ignore anything but RESULT_OK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			if(resultCode != Activity.RESULT_OK) break;
			connectDevice(data, true); 
			// On the first device choice after autoconnect is turned on, the address is stored for
			// this layout and slot 0 of every target list points at it; clearing setNewAutoconnect
			// stops later choices from overwriting it until autoconnect is switched off and on
			// again.
			if(setNewAutoconnect && AutoConnect){ 
				String devlistadd = data.getStringExtra("device_address");
				Memory.WriteString(AUTOCON_ADDR+CurrentDisplay,  devlistadd);
				mAddress = devlistadd;
				DisplayToast2("All items will connect to: "+mBluetoothAdapter.getRemoteDevice(devlistadd).getName());
				for(int j = 0; j<20; ++j){
					for(int l = 0; l<4; ++l){
						btnTDevice[j][l][0] = mAddress;
						btnDevMask[j][l][0] = true;
						imgTDevice[j][l][0] = mAddress;
						imgDevMask[j][l][0] = true;
					}
				}
				for(int j = 0; j<4; ++j){
					for(int l = 0; l<4; ++l){
						sbTDevice[j][l][0] = mAddress;
						sbDevMask[j][l][0] = true;
					}
				}
				setNewAutoconnect = false;
			}
			break;
		case REQUEST_CONNECT_DEVICE_INSECURE:
			if(resultCode != Activity.RESULT_OK) break;
			connectDevice(data, false);
			break;
		// After Bluetooth is enabled with autoconnect on, it connects straight to the stored
		// address; getRemoteDevice throws IllegalArgumentException for an invalid address, which
		// falls through to the device list picker instead.
		case REQUEST_ENABLE_BT:
			if(resultCode != Activity.RESULT_OK) break;
			Intent serverIntent = new Intent(getBaseContext(), DeviceListActivity.class);
			if(AutoConnect){
				serverIntent = new Intent(getBaseContext(), DeviceListActivity.class);
				try {
					String devName = mBluetoothAdapter.getRemoteDevice(mAddress).getName();
					DisplayToast2("All objects will connect to: "+devName);
					for(int j = 0; j<20; ++j){
						for(int l = 0; l<4; ++l){
							btnTDevice[j][l][0] = mAddress;
							btnDevMask[j][l][0] = true;
							imgTDevice[j][l][0] = mAddress;
							imgDevMask[j][l][0] = true;
						}
					}
					for(int j = 0; j<4; ++j){
						for(int l = 0; l<4; ++l){
							sbTDevice[j][l][0] = mAddress;
							sbDevMask[j][l][0] = true;
						}
					}
					serverIntent.putExtra("device_address", mAddress);
					connectDevice(serverIntent, true);
					break;
				}catch(IllegalArgumentException e){
					;
				}
			}
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
			break;

		// The capture Intent returns its image as the "data" bitmap extra. Each picture slot
		// checked in EditImageDisplayed is saved as PNG: slot 0 under the base name and slot 1
		// with "1" appended. Each flag is cleared once its slot is written, and slot 2 is never
		// saved.
		case REQUEST_CAMERA: 
			if(resultCode != Activity.RESULT_OK) break;
			Bitmap bmp = (Bitmap)data.getExtras().get("data");
			try {
				if(SelActionPic[SelActionRel][CurrentDisplay][0]){
					Pics[SelActionRel][0] = bmp;
					RelesIMG[SelActionRel].setImageBitmap(bmp);
					FileOutputStream saveHere =	openFileOutput(EProp.SavedPicsFiles[SelActionRel][CurrentDisplay], MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.PNG, 90, saveHere);
					saveHere.close();
					SelActionPic[SelActionRel][CurrentDisplay][0] = false;
				}
				if(SelActionPic[SelActionRel][CurrentDisplay][1]){
					Pics[SelActionRel][1] = bmp;
					FileOutputStream saveHere = openFileOutput(EProp.SavedPicsFiles[SelActionRel][CurrentDisplay]+"1", MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.PNG, 90, saveHere);
					saveHere.close();
					SelActionPic[SelActionRel][CurrentDisplay][1] = false;

				}if(SelActionPic[SelActionRel][CurrentDisplay][2]){
					DisplayToast("Extra state not available, get PRO!");
				}						
			} catch (FileNotFoundException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();}
			break;		
		// Same slot handling as the camera case, but the picked image is first downsampled by
		// decodeUri.
		case REQUEST_GALLERY: 
			if(resultCode != Activity.RESULT_OK) break;
			Uri selectedImage = data.getData();
			Bitmap bmp2 = null;
			try { bmp2 = decodeUri(selectedImage);
			if(SelActionPic[SelActionRel][CurrentDisplay][0]){
				Pics[SelActionRel][0] = bmp2;
				RelesIMG[SelActionRel].setImageBitmap(bmp2);
				FileOutputStream saveHere =	openFileOutput(EProp.SavedPicsFiles[SelActionRel][CurrentDisplay], MODE_PRIVATE);
				bmp2.compress(Bitmap.CompressFormat.PNG, 90, saveHere);
				saveHere.close();
				SelActionPic[SelActionRel][CurrentDisplay][0] = false;}

			if(SelActionPic[SelActionRel][CurrentDisplay][1]){
				Pics[SelActionRel][1] = bmp2;
				FileOutputStream saveHere = openFileOutput(EProp.SavedPicsFiles[SelActionRel][CurrentDisplay]+"1", MODE_PRIVATE);
				bmp2.compress(Bitmap.CompressFormat.PNG, 90, saveHere);
				saveHere.close();
				SelActionPic[SelActionRel][CurrentDisplay][1] = false;
			}

			if(SelActionPic[SelActionRel][CurrentDisplay][2]){
				DisplayToast("Extra state not available, get PRO!");
			} 
			} catch (FileNotFoundException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();}							
			break;
		// Only layouts 0 and 1 are stored as current and refreshed; higher choices just show a
		// message.
		case REQUEST_LAYOUT:
			if(resultCode != Activity.RESULT_OK) break;
			int selectedLay = data.getExtras().getInt("selectedLay");
			if (selectedLay <2){
				CurrentDisplay = selectedLay;
				Memory.WriteByte(FILE_CURRENT_DISP, CurrentDisplay);
				RefreshLayout();
			}else DisplayToast("Layouts 3 and 4 not available, Get PRO!",true);
			break;
		case MY_DATA_CHECK_CODE:
			// Speech data present: the engine is created and onInit runs when ready; otherwise the
			// platform's installer is launched.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)  mTts = new TextToSpeech(getApplicationContext(),this);
			else{
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
			break;
		// Decodes the picked image at a sample size fitted to the main layout width, stores it as
		// "laybackground" plus the layout number, and shows it at once (setBackground needs API
		// 16).
		case REQUEST_BACKGROUD:
			if(resultCode != Activity.RESULT_OK) break;
			selectedImage = data.getData();
			Bitmap cropBmp= null;
			try {
				cropBmp = scaleBkPicture(selectedImage);
				FileOutputStream saveHere =	openFileOutput("laybackground"+CurrentDisplay, MODE_PRIVATE);
				cropBmp.compress(Bitmap.CompressFormat.PNG, 90, saveHere);
				saveHere.close();
				try{
					LinearLayout mll1 = (LinearLayout)findViewById(R.id.llMain);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mll1.setBackground(new BitmapDrawable(getResources(), cropBmp));
				} catch (Exception e) {
					DisplayToast("Your background image is too big");
				}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			break;

		// Finds where the external storage path starts inside the returned URI string and opens
		// the file from there. If that path is absent (substring(-1) throws) or the file cannot be
		// opened, the layout is left as it is; a parse failure in ExProp still closes the file and
		// shows what was stored. Either way the user is told the import failed.
		case REQUEST_IMPORT:
			if(resultCode != Activity.RESULT_OK) break;
			String directory = data.getData().toString();
			int index = directory.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath());
			try {
				String subdir = directory.substring(index);
				InputStream in_s = new FileInputStream(subdir);
				// Stored settings are reset first, so any key missing from the imported file ends
				// up at its default.
				ClearLayoutSettings();
				try {
					ExProp.setConfiguration(in_s,CurrentDisplay,subdir,this,Display_Height,Display_Width);
				} finally {
					in_s.close();
					RefreshLayout();
				}
			}catch (Exception e){DisplayToast("Import failed");}
			break;

		// Replaces the TCP client with one for the entered address; the old one is stopped, and
		// port 80 is used if the extra is missing.
		case REQUEST_IP:
			if(resultCode != Activity.RESULT_OK) break;
			String newIP  = data.getStringExtra("ipmadres");
			int newPort = data.getIntExtra("port", TCPClient.DEF_SERVERPORT);
			mTCPClient.stopClient();
			mTCPClient = null;
			mTCPClient = new TCPClient(mHandler, newIP,newPort);
			mTCPClient.start();
			break;

		case REQUEST_RNAMES:
			if(resultCode != Activity.RESULT_OK) break;
			int sensorNum = 0;
			Bundle extras = data.getExtras();
			String newText = extras.getString("RelayName");
			int selectedOne = extras.getInt("relSel");
			int newSize = extras.getInt("txtSize");
			RelayNames[selectedOne].setTextSize(TypedValue.COMPLEX_UNIT_PX,newSize);
			int visVal = extras.getInt("visibility");
			if(visVal == 0)RelayNames[selectedOne].setVisibility(View.VISIBLE);
			else RelayNames[selectedOne].setVisibility(View.INVISIBLE);
			TxtSensor[selectedOne][CurrentDisplay] = extras.getInt("TXTOption");
			RelayNames[selectedOne].setText(newText);
			// Recounts sensor-bound labels over all 20, so the count stays exact after a label is
			// bound or unbound, then starts or stops the accelerometer to match.
			for(int x = 0; x<20; x++)if(TxtSensor[x][CurrentDisplay] !=0) sensorNum++;
			SensorCount[CurrentDisplay] = sensorNum;
			if(SensorCount[CurrentDisplay] >0){
				RunSensor = true;
				mSensorManager.registerListener(this, Accelerometer, SensorManager.SENSOR_DELAY_UI);

			}else{RunSensor = false;mSensorManager.unregisterListener(this);}
			;break;

		case REQUEST_RBUTTONS:
			if(resultCode != Activity.RESULT_OK) break;
			extras = data.getExtras();
			visVal = extras.getInt("visibility");
			selectedOne =  extras.getInt("relSel");
			if(visVal ==0)tbRelay[selectedOne].setVisibility(View.VISIBLE);
			else tbRelay[selectedOne].setVisibility(View.INVISIBLE);
			newSize = extras.getInt(EProp.EXTRA_BTN_SIZE[0]);
			int newSizeY = extras.getInt(EProp.EXTRA_BTN_SIZE[1]);
			// Uses the same 2/9 width-to-text rule as RefreshLayout.
			tbRelay[selectedOne].setTextSize(TypedValue.COMPLEX_UNIT_PX,newSize*2/9);
			tbRelay[selectedOne].setLayoutParams(new RelativeLayout.LayoutParams(newSize,newSizeY));
			relaycodesBTNON[selectedOne][CurrentDisplay] = extras.getString("cmdBTNON");
			relaycodesBTNOFF[selectedOne][CurrentDisplay] = extras.getString("cmdBTNOFF");
			;break;

		case REQUEST_RIMAGES:
			if(resultCode != Activity.RESULT_OK) break;
			extras = data.getExtras();
			visVal = extras.getInt("visibility");
			selectedOne =  extras.getInt("relSel");
			newSize = extras.getInt("imgSize");
			RelesIMG[selectedOne].setLayoutParams(new RelativeLayout.LayoutParams(newSize,newSize));
			if(visVal ==0){
				RelesIMG[selectedOne].setVisibility(View.VISIBLE);
				// Restores full opacity, because quick hide and setAllVisible mark hidden images
				// with alpha 100.
				RelesIMG[selectedOne].setAlpha(255);
			}else RelesIMG[selectedOne].setVisibility(View.INVISIBLE);
			relaycodesIMGON[selectedOne][CurrentDisplay] = extras.getString("cmdIMGON");
			relaycodesIMGOFF[selectedOne][CurrentDisplay] = extras.getString("cmdIMGFF");
			PicAction[selectedOne][CurrentDisplay] = extras.getBoolean("picaction");
			// Long touch is never kept: the stored flag is forced to 0 when requested.
			if( extras.getBoolean("picLong") ){
				Memory.WriteByte( EProp.PicLongActionFiles[selectedOne][CurrentDisplay],0);
				DisplayToast("Long touch action not available, Get PRO!",true);
			};break;
		case REQUEST_RSEEKBAR:
			if(resultCode != Activity.RESULT_OK) break;
			extras = data.getExtras();
			visVal = extras.getInt("visibility");
			selectedOne =  extras.getInt("relSel");
			newSize = extras.getInt( EProp.EXTRA_SB_SIZE[0]);
			sbBars[selectedOne].setLayoutParams(new RelativeLayout.LayoutParams(newSize,RelativeLayout.LayoutParams.WRAP_CONTENT));
			if(visVal ==0){
				sbBars[selectedOne].setVisibility(View.VISIBLE);
				// The float overload of setAlpha, where 1 is fully opaque.
				sbBars[selectedOne].setAlpha(1);
			}else sbBars[selectedOne].setVisibility(View.INVISIBLE);
			break;
		case REQUEST_TBUTTONS:
			if(resultCode != Activity.RESULT_OK) break;
			extras = data.getExtras();
			selectedOne =  extras.getInt("relSel");
			// Replaces the whole seven-slot address and mask arrays for this widget in the current
			// layout with the arrays returned by ChannelSelector.
			btnTDevice[selectedOne][CurrentDisplay] = extras.getStringArray("btntarget");
			btnDevMask[selectedOne][CurrentDisplay] = extras.getBooleanArray("btnmask");
			break;
		case REQUEST_TIMAGES:
			if(resultCode != Activity.RESULT_OK) break;
			extras = data.getExtras();
			selectedOne =  extras.getInt("relSel");
			imgTDevice[selectedOne][CurrentDisplay] = extras.getStringArray("imgtarget");
			imgDevMask[selectedOne][CurrentDisplay] = extras.getBooleanArray("imgmask");
			break;
		case REQUEST_TSEEKBAR:
			if(resultCode != Activity.RESULT_OK) break;
			extras = data.getExtras();
			selectedOne =  extras.getInt("relSel");
			sbTDevice[selectedOne][CurrentDisplay] = extras.getStringArray("sbtarget");
			sbDevMask[selectedOne][CurrentDisplay] = extras.getBooleanArray("sbmask");
			break;
		default: break;}
	}
	/**
	 * Captures the window's drawing cache, crops off the region above the visible frame's top,
	 * writes it as JPEG into the app folder on external storage, and offers it through a share
	 * chooser. If the folder can't be created, nothing is shared.
	 */
	private void shareScreenShot(){
		View v1 = getWindow().getDecorView();
		v1.setDrawingCacheEnabled(true);
		v1.buildDrawingCache();
		Bitmap bitmap = v1.getDrawingCache();

		Rect r1 = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r1);
		int contentViewTop =r1.top;
		int width = r1.width();
		int height = r1.height();
		bitmap = Bitmap.createBitmap(bitmap, 0, contentViewTop, width, height - contentViewTop);

		v1.destroyDrawingCache(); 
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl";
		File dir = new File(file_path);
		if(!dir.exists() && !dir.mkdirs()) return;
		File file = new File(dir, SCREEN_SHOT);
		FileOutputStream fOut;
		try{
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.flush();
			fOut.close();
		}catch(Exception e){
			e.printStackTrace();
		}


		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpg");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Arduino Total Control Layout");
		intent.putExtra(Intent.EXTRA_TEXT, "Controlling my makings using this layout");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, "Share layout"));
	}
	/**
	 * Builds a text export of the current layout, one "key_nn:value" line per setting (for example
	 * "btn_dat0_03:" followed by button 3's ON command), where header lines use index 00. It
	 * writes the text into the layout's export folder and shares that file. Settings that were
	 * never stored produce no line.
	 */
	private void shareConfiguration(){
		String configurations = "";
		DisplayToast("Layout Exported at "+Environment.getExternalStorageDirectory().getAbsolutePath()+"/ArduinoTotalControl/FolderATConfig_" + Memory.ReadString("layoutName"+CurrentDisplay));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("*/txt");
		configurations = configurations +"dsp_hght_00:"+Display_Height+"\n";
		configurations = configurations +"dsp_widt_00:"+Display_Width+"\n";
		configurations =	configurations + ShareBackground();

		// Landscape is exported as 1; anything else exports as 0.
		if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) configurations = configurations +"dsp_ornt_00:1\n";
		else configurations = configurations +"dsp_ornt_00:0\n";

		for(int i = 0; i < 20; i++){
			configurations = configurations + getImageProperties(i,CurrentDisplay);
			configurations = configurations + getButtonProperties(i,CurrentDisplay);
			configurations = configurations + getTextProperties(i,CurrentDisplay);
		}
		for(int i = 0; i < 4; i++){
			configurations = configurations + getSeekBarProperties(i,CurrentDisplay);
		}
		File txtFile = generateTextOnSD(Memory.ReadString("layoutName"+CurrentDisplay)+".txt",configurations);
		if(txtFile == null) return;
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(txtFile));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Arduino Total Control Configuration"+(CurrentDisplay+1));
		intent.putExtra(Intent.EXTRA_TEXT, "Layout Settings list");
		startActivity(Intent.createChooser(intent, "Share layout settings"));
	}
	/**
	 * Copies the stored background picture into the export folder and returns a "dsp_back_00" line
	 * only when that picture exists. It returns null if the folder can't be created.
	 */
	String ShareBackground(){
		String properties ="";
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl/FolderATConfig_" + Memory.ReadString("layoutName"+CurrentDisplay);
		File dir = new File(file_path);
		if(!dir.exists() && !dir.mkdirs()) return null;
		File file = new File(dir, "background.png");
		FileOutputStream fOut;
		FileInputStream gotPicture;
		try {gotPicture = openFileInput("laybackground"+CurrentDisplay);
		properties += "dsp_back_00:"+CurrentDisplay+"\n";
		fOut = new FileOutputStream(file);
		// available() sizes the buffer and a single read fills it, so the whole private file is
		// copied in one pass.
		byte[] buffer = new byte[gotPicture.available()];
		gotPicture.read(buffer);
		fOut.write(buffer);gotPicture.close();
		fOut.close();
		} catch (FileNotFoundException e) {
		}catch (IOException e) {
		}
		return properties;
	}
	/**
	 * Exports an image's actions, commands, visibility, size and position, then copies each
	 * existing picture slot to "pic_<ID>st_<slot>.png" with an "img_stat" line per copied slot.
	 * Indices below 10 get a leading zero, so keys always have two digits.
	 */
	String getImageProperties(int ID,int layNo){
		FileInputStream gotPicture;
		FileOutputStream fOut;
		String properties ="";
		String imgNo;
		if(ID<10){imgNo = "0"+ID+":";
		}else{imgNo = ID+":";}
		if(PicAction[ID][layNo]){properties += "img_act0_"+imgNo+"1\n";
		}else{properties +="img_act0_"+imgNo+"0\n";}
		if(PicLongAction[ID][layNo]){properties+="img_act1_"+imgNo+"1\n";
		}else{properties+="img_act1_"+imgNo+"0\n";}
		properties+="img_dat0_"+imgNo+relaycodesIMGON[ID][layNo]+"\n";
		properties+="img_dat1_"+imgNo+relaycodesIMGOFF[ID][layNo]+"\n";
		int value = Memory.ReadByte(EProp.ImgVisibilityFiles[ID][layNo]);
		if(value != -1 )properties += "img_visi_"+imgNo+value+"\n";
		value =Memory.ReadInt32(EProp.ImgSizeFiles[ID][layNo]);
		if(value != -1)properties+="img_size_"+imgNo+value+"\n";

		value =Memory.ReadInt32("imageViewX"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="img_posx_"+imgNo+value+"\n";
		value =Memory.ReadInt32("imageViewY"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="img_posy_"+imgNo+value+"\n";
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl/FolderATConfig_" + Memory.ReadString("layoutName"+CurrentDisplay);
		File dir = new File(file_path);
		if(!dir.exists() && !dir.mkdirs()) return null;
		for(int i = 0; i< 3; i++){
			File file = new File(dir, "pic_"+ID+"st_"+i+".png");
			try {
				if(i==0)gotPicture = openFileInput(EProp.SavedPicsFiles[ID][CurrentDisplay]);
				else gotPicture = openFileInput(EProp.SavedPicsFiles[ID][CurrentDisplay]+i);
				properties += "img_stat_"+imgNo+i+"\n";
				fOut = new FileOutputStream(file);
				byte[] buffer = new byte[gotPicture.available()];
				gotPicture.read(buffer);
				fOut.write(buffer);
				fOut.close();
				gotPicture.close();
			} catch (FileNotFoundException e) {
			}catch (IOException e) {}
		}

		return(properties);
	}

	/**
	 * Exports a button's ON/OFF commands, visibility, width, height and saved position; unset
	 * values are left out.
	 */
	public String getButtonProperties(int ID,int layNo){
		String properties ="";
		String btnNo;
		if(ID<10){
			btnNo = "0"+ID+":";
		}else{btnNo = ID+":";}
		properties+="btn_dat0_"+btnNo+relaycodesBTNON[ID][layNo]+"\n";
		properties+="btn_dat1_"+btnNo+relaycodesBTNOFF[ID][layNo]+"\n";
		int value = Memory.ReadByte(EProp.BtnVisibilityFiles[ID][layNo]);
		if(value != -1 )properties += "btn_visi_"+btnNo+value+"\n";
		value =Memory.ReadInt32(EProp.BtnSizeFiles[ID][layNo][0]);
		if(value != -1)properties+="btn_sze0_"+btnNo+value+"\n";
		value =Memory.ReadInt32(EProp.BtnSizeFiles[ID][layNo][1]);
		if(value != -1)properties+="btn_sze1_"+btnNo+value+"\n";

		value =Memory.ReadInt32("buttonViewX"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="btn_posx_"+btnNo+value+"\n";
		value =Memory.ReadInt32("buttonViewY"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="btn_posy_"+btnNo+value+"\n";
		return(properties);
	}

	/**
	 * Exports a label's current on-screen text (not the stored name) and its accelerometer option,
	 * plus stored visibility, size and position.
	 */
	String getTextProperties(int ID,int layNo){
		String properties ="";
		String txtNo;
		if(ID<10){txtNo = "0"+ID+":";
		}else{txtNo = ID+":";}
		properties+="txt_text_"+txtNo+RelayNames[ID].getText().toString()+"\n";
		properties+="txt_accl_"+txtNo+TxtSensor[ID][layNo]+"\n";
		int value = Memory.ReadByte(EProp.TxtVisibilityFiles[ID][layNo]);
		if(value != -1 )properties += "txt_visi_"+txtNo+value+"\n";
		value =Memory.ReadInt32(EProp.TxtSizeFiles[ID][layNo]);
		if(value != -1)properties+="txt_size_"+txtNo+value+"\n";

		value =Memory.ReadInt32("textViewX"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="txt_posx_"+txtNo+value+"\n";
		value =Memory.ReadInt32("textViewY"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="txt_posy_"+txtNo+value+"\n";
		return(properties);
	}

	/**
	 * Exports visibility, width and position; the stored seek-bar height is not written.
	 */
	String getSeekBarProperties(int ID,int layNo){
		String properties ="";
		String skbNo;
		if(ID<10){skbNo = "0"+ID+":";
		}else{skbNo = ID+":";}

		int value = Memory.ReadByte(EProp.SbVisibilityFiles[ID][layNo]);
		if(value != -1 )properties += "skb_visi_"+skbNo+value+"\n";
		value =Memory.ReadInt32(EProp.SbSizeFiles[ID][layNo][0]);
		if(value != -1)properties+="skb_size_"+skbNo+value+"\n";

		value =Memory.ReadInt32("sbViewX"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="skb_posx_"+skbNo+value+"\n";
		value =Memory.ReadInt32("sbViewY"+CurrentDisplay+"_"+ID);
		if(value != -1)properties+="skb_posy_"+skbNo+value+"\n";
		return(properties);
	}

	/**
	 * Writes the body into the layout's export folder and returns the file, or null when the
	 * folder can't be made or writing fails.
	 */
	File generateTextOnSD(String sFileName, String sBody) {
		File result = null;
		try
		{
			File root = null;
			String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl/FolderATConfig_" + Memory.ReadString("layoutName"+CurrentDisplay);
			root = new File(file_path);
			if(!root.exists() && !root.mkdirs()) return null;
			File gpxfile = new File(root, sFileName);
			FileWriter writer = new FileWriter(gpxfile);
			writer.append(sBody);
			writer.flush();
			writer.close();
			result = gpxfile;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Shows every hidden widget with a marker (dark label background, dark button text, image
	 * alpha 100, SB_HIDEN_COLOR on seek bars), the same markers quick hide applies, so hidden
	 * items can be edited.
	 */
	private void setAllVisible(){
		for(int n = 0; n<20; n++){
			if(RelayNames[n].getVisibility() != View.VISIBLE){
				RelayNames[n].setBackgroundColor(Color.DKGRAY);
				RelayNames[n].setVisibility(View.VISIBLE);
			}
			if(tbRelay[n].getVisibility() != View.VISIBLE){
				tbRelay[n].setTextColor(Color.DKGRAY);
				tbRelay[n].setVisibility(View.VISIBLE);
			}
			if(RelesIMG[n].getVisibility() != View.VISIBLE){
				RelesIMG[n].setAlpha(100);
				RelesIMG[n].setVisibility(View.VISIBLE);
			}
		}
		for(int i = 0; i<4; i++){
			if(sbBars[i].getVisibility() != View.VISIBLE){
				sbBars[i].setBackgroundColor(SB_HIDEN_COLOR);
				sbBars[i].setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * The Intent must carry "device_address"; the service connects to it with the chosen security
	 * and reports back through mHandler.
	 */
	private void connectDevice(Intent data, boolean secure) {
		String address = data.getExtras().getString("device_address");
		mBTService.ChannelInit(mHandler,address, secure);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		mMenu = menu;
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent lay;
		switch (item.getItemId()) {
		case R.id.secure_connect_scan:
			// With both transports enabled the user picks one; with only one enabled it is started
			// directly, and with neither nothing happens.
			if(BTEnabled && WiFiEnabled)
			new AlertDialog.Builder(this)
			.setTitle("Connect a device")
			.setMessage("Choose a connection")
			.setPositiveButton("Bluetooth", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					PromptBluetooth();
				}
			})
			.setNegativeButton("Wifi TCP", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					PromptWifi();
				}
			})
			.show();
			else if(BTEnabled) PromptBluetooth();
			else if(WiFiEnabled) PromptWifi();
			return true;

		case R.id.LayoutConfig:
			new AlertDialog.Builder(this)
			.setTitle("Layout Configuration")
			.setSingleChoiceItems(ConfigOptions,CurrentConfig,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					CurrentConfig = which;
					switch(which){
					case CONFIG_EPROP: ConfigEProp(); SetConfigState("(Edit Properties): ");break;
					case CONFIG_MOVE: ConfigMoveEn(); SetConfigState("(Move Enable): "); break;
					case CONFIG_CONMAN: ConfigConnManager();  SetConfigState("(Conn Manager): "); break;
					case CONFIG_QHIDE_SHOW: ConfigQHideShow(); SetConfigState("(Quick Hide/Show): "); break;
					case CONFIG_DISABLE: ConfigDisable();  SetConfigState(": "); break;
					}
					if(which == CONFIG_QHIDE_SHOW ||which == CONFIG_EPROP ){
						DisplayToast("Get PRO, get more:\n+4 Images\n+4 Buttons\n+4 Texts\n+4 Seekbars",true);
						new AlertDialog.Builder(Main.this)
						.setTitle("Show hidden items?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								ConfigRestore(false);
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								ConfigRestore(true);
							}
						})
						.show();
					}else ConfigRestore(true);
					dialog.dismiss();
				}
			})
			.setPositiveButton("Return to main screen",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){ }
			})
			.show();
			return true;

		case R.id.PICcode:
			Intent i = new Intent(this, CodeDrawer.class);
			startActivity(i);	
			return true;

		case R.id.About:
			final  CharSequence[] options = {"Common Issues","User Manual","FB Page"};
			new AlertDialog.Builder(this)
			.setTitle("ATC Support").setSingleChoiceItems(options,-1,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					switch(which){
					case 0:
						new AlertDialog.Builder(Main.this)
						.setTitle("Common Issues").setMessage("Select Technology")
						.setPositiveButton("Bluetooth", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								new AlertDialog.Builder(Main.this)
								.setTitle("Bluetooth").setMessage("\u2022\tSELECT AUTOCONNECT or CONNECTION MANAGER to connect for the first time.\n"
										+ "\n\u2022\tDisconnect Bluetooth module\u2019s TX when downloading, then reconnect.\n"
										+ "\n\u2022\tSet the correct baud rate for your board. Most boards default is 9600 bits/second which is the default in the Beginner sketch. Change it looking for the #define BAUD_RATE and setting your correct number.\n"
										+"\n\u2022\tConnect your Bluetooth on the correct serial port. ATC for Bluetooth uses \u201cSerial\u201d by default. If using mega or other Arduino having more than one serial port, you can change the serial port used changing every Serial to Serial1, 2, or 3.\n"
										+ "\n\u2022\tDon\u2019t use Pin 0 and 1 as inputs/Outputs since they will be used as serial port TX and RX.\n"
										+ "\n\u2022\tSelect your correct board and COM port for programming.\n"
										+ "\n\u2022\tSet the connection from \u201cConnection Manager\u201d or \u201cAuto connect\u201d\n")
										.show();
							}
						})
						.setNegativeButton("WiFi/Ethernet", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								new AlertDialog.Builder(Main.this)
								.setTitle("WiFi/Ethernet").setMessage("\u2022\tFor UNO pins 10, 11, 12 and 13 are dedicated for communication, do not use.\n"
										+ "\n\u2022\tSet the same port and IP address in sketch and ATC app\n"
										+"\n\u2022\tFor MEGA pins 10, 50, 51 and 52 are dedicated for communication, do not use.\n"
										+ "\n\u2022\tIn other words do not use these PINS for INPUT or OUTPUT!!!\n"
										+ "\n\u2022\tSelect the correct board and COM port for programming.\n")
										.show();
							}
						}).show();
						break;
					case 1:
						// Copies the manual from the assets into the app folder on the first
						// request, then opens it with any PDF viewer; the second setFlags replaces
						// the first, leaving only NEW_TASK, which starting from the application
						// context needs.
						String upPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl";
						String file_path = upPath +"/Arduino_Total_Control_Manual.pdf";
						File dir = new File(upPath);
						if(!dir.exists() && !dir.mkdirs())break;
						File fileManual = new File(file_path);
						if(!fileManual.exists())CopyAssetsManual();
						File file = new File(file_path);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try{
							getApplicationContext().startActivity(intent);
						}catch(ActivityNotFoundException e){
							DisplayToast("No PDF Viewer");
						}
						break; 
					case 2:
						String url = "https://support-page.example/";
						Intent vid = new Intent(Intent.ACTION_VIEW);
						vid.setData(Uri.parse(url));
						startActivity(vid);
						break;
					}
				}
			})
			.show();
			return true;

		case R.id.SelLayout:	
			lay = new Intent(this, SelectLayout.class);
			lay.putExtra("selectedLay", CurrentDisplay);
			startActivityForResult(lay, REQUEST_LAYOUT);
			return true;
		case R.id.SelBackground:
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, REQUEST_BACKGROUD);
			break;
		case R.id.OrientationPortrait:
			item.setChecked(true);
			// Switches only when Bluetooth is not connected or the screen is currently landscape,
			// then clears this layout's bit and requests portrait, which recreates the activity.
			if(mBTService.isConnected()== 0 || !PosPortrait){
				PosPortrait = true;
				DevOrientReg = (DevOrientReg &(~(1<<CurrentDisplay)));
				Memory.WriteByte("orLand",DevOrientReg);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			return true;
		case R.id.OrientationLandscape:
			item.setChecked(true);
			// Mirror of the portrait case: sets this layout's bit before requesting landscape.
			if(mBTService.isConnected()== 0 || PosPortrait  ){
				PosPortrait = false;
				DevOrientReg = (DevOrientReg |(1<<CurrentDisplay));
				Memory.WriteByte("orLand",DevOrientReg);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			return true;
		case R.id.AutoConnect:
			// Turning autoconnect off also erases the stored address and re-arms
			// setNewAutoconnect, so the next device chosen becomes the new autoconnect target.
			item.setChecked(!item.isChecked());
			if(item.isChecked()){
				AutoConnect = true;
				Memory.WriteByte(AUTOCON+CurrentDisplay,1);
			}else{
				AutoConnect = false;
				Memory.WriteByte(AUTOCON+CurrentDisplay,0);
				Memory.WriteString(AUTOCON_ADDR+CurrentDisplay,"");
				mAddress = "";
				setNewAutoconnect= true;
				DisplayToast2("Autoconnect resetted");
			}
			return true;
		case R.id.ScrollEnable:
			// Toggles scrolling immediately and stores it for this layout, so RefreshLayout
			// restores it later.
			item.setChecked(!item.isChecked());
			if(item.isChecked()){
				mScroll.setEnableScrolling(true);
				Memory.WriteByte(FILE_SCROLL+CurrentDisplay,1);
			}else{mScroll.setEnableScrolling(false);
				Memory.WriteByte(FILE_SCROLL+CurrentDisplay,0);}
			return true;
		case R.id.BTEnabled:
			item.setChecked(!item.isChecked());
			if(item.isChecked()){
				BTEnabled = true;
				Memory.WriteByte(BT_NENABLED,0);
			}else{BTEnabled = false;
			Memory.WriteByte(BT_NENABLED,1);}
			return true;
		case R.id.WiFiEnabled:
			item.setChecked(!item.isChecked());
			if(item.isChecked()){
				WiFiEnabled = true;
				Memory.WriteByte(WIFI_NENABLED,0);
			}else{WiFiEnabled = false;
			Memory.WriteByte(WIFI_NENABLED,1);}
			return true;
		case R.id.BTOffEnabled:
			item.setChecked(!item.isChecked());
			if(item.isChecked()){
				BTTurnOff = true;
				Memory.WriteByte(BT_AUTO_OF,1);
			}else{BTTurnOff = false;
			Memory.WriteByte(BT_AUTO_OF,0);}
			break;

		case R.id.ExpLayout:
			new AlertDialog.Builder(this)
			.setTitle("Share")
			.setMessage("Share this layout image or configuration")
			.setPositiveButton("Layout", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					shareScreenShot();
				}
			})
			.setNegativeButton("Configuration", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					shareConfiguration();
				}
			})
			.show();
			break;
		case R.id.ImpLayout:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl");
			intent.setDataAndType(uri, "*/*");
			startActivityForResult(Intent.createChooser(intent, "Select Configuration"), REQUEST_IMPORT);
			break;
		case R.id.ColorPick:
			new AlertDialog.Builder(this)
			.setTitle("Pick a color for:")
			.setMessage("Choose an object type")
			.setPositiveButton("Image Emphasis", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					SetImageColor = true;
					SetTextColor = false;
					colorPicker.show();
				}
			})
			.setNegativeButton("Text Color", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					DisplayToast("Text color not available, get PRO!",true);
				}
			}).show();
			return true;
		case R.id.ResetLayout:
			String testName=  Memory.ReadString("layoutName"+CurrentDisplay);
			String displayName = ""+CurrentDisplay;
			if(testName != null)displayName = testName;
			new AlertDialog.Builder(this)
			.setTitle("Reset Layout")
			.setMessage("Clear all layout \""+displayName+"\" properties?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					// Resets storage first, then RefreshLayout pushes the defaults onto the
					// widgets.
					ClearLayoutSettings();
					RefreshLayout();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
				}
			})
			.show();
			break;
		}
		return false;

	}
	/**
	 * Writes default values for every widget of the current layout into storage and into the
	 * in-memory command arrays, and deletes its three picture files per image. Positions are
	 * written as 0xFFFF. It does not touch the widgets themselves, so callers follow it with
	 * RefreshLayout.
	 */
	private void ClearLayoutSettings(){
		for(int i =0; i< 20; i++){
			Memory.WriteByte( EProp.PicActionFiles[i][CurrentDisplay],0);
			PicAction[i][CurrentDisplay] = false;
			Memory.WriteByte(EProp.PicLongActionFiles[i][CurrentDisplay],0);
			PicLongAction[i][CurrentDisplay] = false;
			Memory.WriteString(EProp.CmdBtnOnFiles[i][CurrentDisplay], EProp.DefaultRelaycodesON[i]);
			relaycodesBTNON[i][CurrentDisplay] = EProp.DefaultRelaycodesON[i];
			Memory.WriteString(EProp.CmdBtnOffFiles[i][CurrentDisplay],EProp.DefaultRelaycodesOFF[i]);
			relaycodesBTNOFF[i][CurrentDisplay] = EProp.DefaultRelaycodesOFF[i];
			Memory.WriteString(EProp.CmdPicOnFiles[i][CurrentDisplay], EProp.DefaultRelaycodesON[i]);
			relaycodesIMGON[i][CurrentDisplay] = EProp.DefaultRelaycodesON[i];
			Memory.WriteString(EProp.CmdPicOffFiles[i][CurrentDisplay],EProp.DefaultRelaycodesOFF[i]);
			relaycodesIMGOFF[i][CurrentDisplay] = EProp.DefaultRelaycodesOFF[i];
			Memory.WriteByte( EProp.TextOptionFiles[i][CurrentDisplay],0);
			TxtSensor[i][CurrentDisplay] = 0;
			Memory.WriteByte( EProp.ImgVisibilityFiles[i][CurrentDisplay],0);
			Memory.WriteByte(EProp.BtnVisibilityFiles[i][CurrentDisplay],0);
			Memory.WriteByte( EProp.TxtVisibilityFiles[i][CurrentDisplay],0);
			deleteFile(EProp.SavedPicsFiles[i][CurrentDisplay]);
			deleteFile(EProp.SavedPicsFiles[i][CurrentDisplay]+"1");
			deleteFile(EProp.SavedPicsFiles[i][CurrentDisplay]+"2");

			Memory.WriteString(EProp.RelayNameFiles[i][CurrentDisplay], "Circuit");
			// SensorCount is reset because every label's option was just set to 0.
			SensorCount[CurrentDisplay] = 0;
			Memory.WriteInt32("imageViewY"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32("imageViewX"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32("buttonViewY"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32("buttonViewX"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32("textViewY"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32("textViewX"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32(EProp.TxtSizeFiles[i][CurrentDisplay],DefaultTxtSize);
			Memory.WriteInt32(EProp.ImgSizeFiles[i][CurrentDisplay],DefaultImgSize);
			Memory.WriteInt32(EProp.BtnSizeFiles[i][CurrentDisplay][0],DefaultBtnSize[0]);
			Memory.WriteInt32(EProp.BtnSizeFiles[i][CurrentDisplay][1],DefaultBtnSize[1]);
		}
		for(int i =0; i< 4; i++){
			Memory.WriteByte( EProp.SbVisibilityFiles[i][CurrentDisplay],0);
			Memory.WriteInt32("sbViewY"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32("sbViewX"+CurrentDisplay+"_"+i,0xFFFF);
			Memory.WriteInt32(EProp.SbSizeFiles[i][CurrentDisplay][0],DefaultSBSize[0]);
			Memory.WriteInt32(EProp.SbSizeFiles[i][CurrentDisplay][1],DefaultSBSize[1]);
		}
	}

	/**
	 * With true, hides again every widget whose stored visibility is neither 0 nor -1; with false,
	 * shows all widgets with markers through setAllVisible.
	 */
	private void ConfigRestore(boolean isEditedLaout){
		if(!isEditedLaout)setAllVisible();
		else {
			int value;
			for(int i = 0; i< 20; i++){
				value =Memory.ReadByte( EProp.ImgVisibilityFiles[i][CurrentDisplay]);
				if(value != 0 && value != -1)RelesIMG[i].setVisibility(View.INVISIBLE);
				value =Memory.ReadByte( EProp.TxtVisibilityFiles[i][CurrentDisplay]);
				if(value != 0  && value != -1)RelayNames[i].setVisibility(View.INVISIBLE);
				value =Memory.ReadByte(EProp.BtnVisibilityFiles[i][CurrentDisplay]);
				if(value != 0  && value != -1)tbRelay[i].setVisibility(View.INVISIBLE);
			}
			for(int i = 0; i< 4; i++){
				value =Memory.ReadByte( EProp.SbVisibilityFiles[i][CurrentDisplay]);
				if(value != 0 && value != -1)sbBars[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Image clicks open the target editor; the touch listener is removed so touching an image no
	 * longer sends commands.
	 */
	private void ConfigConnManager(){
		EditEnable = false;
		ChannManagerEnable = true;
		MoveEnable = false;
		QHideShowEnable = false;
		for(int n  = 0; n<20; n++){
			RelesIMG[n].setOnClickListener(this);
			RelesIMG[n].setOnTouchListener(null);
		}
	}
	/**
	 * Restores normal operation: edit click listeners are removed, images with picture actions get
	 * their touch listener back, and drag listeners are dropped.
	 */
	private void ConfigDisable(){
		EditEnable = false;
		ChannManagerEnable = false;
		MoveEnable = false;
		QHideShowEnable = false;
		for(int n  = 0; n<20; n++){
			RelayNames[n].setOnClickListener(null);
			RelesIMG[n].setOnClickListener(null);
			if(PicAction[n][CurrentDisplay] )RelesIMG[n].setOnTouchListener(this);
			if(!PicLongAction[n][CurrentDisplay] )RelesIMG[n].setOnLongClickListener(null);
			tbRelay[n].setOnTouchListener(null);
			RelayNames[n].setOnTouchListener(null);
			RelayNames[n].setClickable(false);
		}
		for(int n  = 0; n<4; n++){
			sbBars[n].setOnTouchListener(null);
		}
	}
	/**
	 * Label and image clicks open property editors and a long press on an image opens the picture
	 * chooser; image touch commands are off.
	 */
	private void ConfigEProp(){
		EditEnable = true;
		ChannManagerEnable = false;
		MoveEnable = false;
		QHideShowEnable = false;
		for(int n  = 0; n<20; n++){
			RelayNames[n].setOnClickListener(this);
			RelesIMG[n].setOnClickListener(this);
			RelesIMG[n].setOnTouchListener(null);
			RelesIMG[n].setOnLongClickListener(this);
		}}

	/**
	 * Uses the same listeners as edit mode; onClick tells the modes apart by QHideShowEnable.
	 */
	private void ConfigQHideShow(){
		EditEnable = false;
		ChannManagerEnable = false;
		MoveEnable = false;
		QHideShowEnable = true;
		for(int n  = 0; n<20; n++){
			RelayNames[n].setOnClickListener(this);
			RelesIMG[n].setOnClickListener(this);
			RelesIMG[n].setOnTouchListener(null);
			RelesIMG[n].setOnLongClickListener(this);
		}
	}
	/**
	 * Scrolling is disabled so the scroll view does not take the drag gestures that onTouch uses
	 * to move widgets.
	 */
	private void ConfigMoveEn(){
		EditEnable = false;
		ChannManagerEnable = false;
		MoveEnable = true;
		QHideShowEnable = false;
		mScroll.setEnableScrolling(false);
		for(int n  = 0; n<20; n++){
			tbRelay[n].setOnTouchListener(this);
			RelesIMG[n].setOnTouchListener(this);
			RelesIMG[n].setOnLongClickListener(null);
			RelayNames[n].setOnTouchListener(this);
			RelayNames[n].setClickable(true);
		}
		for(int n  = 0; n<4; n++){sbBars[n].setOnTouchListener(this);}
	}
	/**
	 * Searches the root asset list for the manual by name, ignoring case, copies the first match
	 * into the app folder, and stops.
	 */
	private void CopyAssetsManual() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {files = assetManager.list("");
		} catch (IOException e) {Log.e("tag", e.getMessage());}
		for(int i=0; i<files.length; i++) {
			if (files[i].equalsIgnoreCase("Arduino_Total_Control_Manual.pdf")){
				InputStream in = null;
				OutputStream out = null;
				try  {
					in = assetManager.open(files[i]);
					out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() +"/ArduinoTotalControl/" + files[i]);
					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
					return;
				} catch(Exception e) {
					Log.e("tag", e.getMessage());
				}   
			}
		}
	}
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[in.available()];
		int read;
		while((read = in.read(buffer)) != -1){out.write(buffer, 0, read);}
	}
	/**
	 * Same flow as the REQUEST_ENABLE_BT result: with Bluetooth on and autoconnect set, it
	 * connects straight to the stored address; if that address is rejected, or autoconnect is off,
	 * the device list is opened.
	 */
	void PromptBluetooth(){
		SelectedConnection = BT_CONNECTION;
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}else{
			Intent serverIntent = new Intent(getBaseContext(), DeviceListActivity.class);
			if(AutoConnect){
				try {
					String devName = mBluetoothAdapter.getRemoteDevice(mAddress).getName();
					DisplayToast2("All objects will connect to: "+devName );
					for(int j = 0; j<20; ++j){
						for(int l = 0; l<4; ++l){
							btnTDevice[j][l][0] = mAddress;
							btnDevMask[j][l][0] = true;
							imgTDevice[j][l][0] = mAddress;
							imgDevMask[j][l][0] = true;
						}
					}
					for(int j = 0; j<4; ++j){
						for(int l = 0; l<4; ++l){
							sbTDevice[j][l][0] = mAddress;
							sbDevMask[j][l][0] = true;
						}
					}
					serverIntent.putExtra("device_address", mAddress);
					connectDevice(serverIntent, true);
					return;
				}catch(IllegalArgumentException e ){
					;
				}
			}
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
		}
	}
	/**
	 * The address and port entered in IPset come back as REQUEST_IP, which replaces the TCP
	 * client.
	 */
	void PromptWifi(){
		SelectedConnection = TCP_CONNECTION;
		Intent ipSel = new Intent(getBaseContext(), IPset.class);
		startActivityForResult(ipSel, REQUEST_IP);
	}

	/**
	 * Dispatches clicks by mode, first match wins. In every configuration mode a button click
	 * already toggled the ToggleButton, so it is reset from states[] to keep the real relay state
	 * shown. Only with no mode active does a button send its command.
	 */
	public synchronized void onClick(View v) {
		DecodedView selectedView = new DecodedView();
		if(MoveEnable){
			if (selectedView.DecodeButtonID(v,tbRelay)) {
				ToggleButton btn = ((ToggleButton)v);
				btn.setChecked(states[selectedView.index]);
			}
			return;
		}else if(EditEnable){
			if(selectedView.DecodePictureID(v,RelesIMG))EditImageProperties(selectedView.index);
			if(selectedView.DecodeTextID(v,RelayNames))EditRelayNameProperties(selectedView.index);
			if (selectedView.DecodeButtonID(v,tbRelay)) {
				EditButtonProperties (selectedView.index);
				ToggleButton btn = ((ToggleButton)v);
				btn.setChecked(states[selectedView.index]);
			}
			return;
		}else if(QHideShowEnable){
			if(selectedView.DecodePictureID(v,RelesIMG)){
				int VisibilityState =Memory.ReadByte(EProp.ImgVisibilityFiles[selectedView.index][CurrentDisplay]);
				if(VisibilityState == 0 ||VisibilityState == -1){
					Memory.WriteByte( EProp.ImgVisibilityFiles[selectedView.index][CurrentDisplay],4);
					RelesIMG[selectedView.index].setAlpha(100);
				}
				else{
					Memory.WriteByte( EProp.ImgVisibilityFiles[selectedView.index][CurrentDisplay],0);
					RelesIMG[selectedView.index].setAlpha(255);
				}
			}
			if(selectedView.DecodeTextID(v,RelayNames)){
				int VisibilityState =Memory.ReadByte(EProp.TxtVisibilityFiles[selectedView.index][CurrentDisplay]);
				if(VisibilityState == 0 ||VisibilityState == -1){
					Memory.WriteByte(EProp.TxtVisibilityFiles[selectedView.index][CurrentDisplay],4);
					RelayNames[selectedView.index].setBackgroundColor(Color.DKGRAY);
				}
				else{
					Memory.WriteByte( EProp.TxtVisibilityFiles[selectedView.index][CurrentDisplay],0);
					RelayNames[selectedView.index].setBackgroundColor(Color.TRANSPARENT);
				}
			}
			if (selectedView.DecodeButtonID(v,tbRelay)) {
				int VisibilityState =Memory.ReadByte(EProp.BtnVisibilityFiles[selectedView.index][CurrentDisplay]);
				if(VisibilityState == 0 ||VisibilityState == -1){
					Memory.WriteByte( EProp.BtnVisibilityFiles[selectedView.index][CurrentDisplay],4);
					tbRelay[selectedView.index].setTextColor(Color.DKGRAY);
				}
				else{
					Memory.WriteByte( EProp.BtnVisibilityFiles[selectedView.index][CurrentDisplay],0);
					tbRelay[selectedView.index].setTextColor(Color.WHITE);
				}
				ToggleButton btn = ((ToggleButton)v);
				btn.setChecked(states[selectedView.index]);
			}
			return;
		}else if(ChannManagerEnable){
			if(selectedView.DecodePictureID(v,RelesIMG)){EditImageTargets(selectedView.index);}
			if (selectedView.DecodeButtonID(v,tbRelay)) {
				EditButtonTargets (selectedView.index);
				ToggleButton btn = ((ToggleButton)v);
				btn.setChecked(states[selectedView.index]);
			}
			return;
		}else if ((selectedView.DecodeButtonID(v,tbRelay))){ 
			SendButtonCommand(selectedView.index,v);
		}
	}
	/**
	 * ChannelSelector is told the widget type through "rlayType"; the chosen targets return under
	 * the matching request code.
	 */
	void EditButtonTargets(int selector){
		Intent relaySel = new Intent(this,ChannelSelector.class);
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_BTN);
		startActivityForResult(relaySel,REQUEST_TBUTTONS);
	}
	void EditSbTargets(int selector){
		Intent relaySel = new Intent(this,ChannelSelector.class);
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_SB);
		startActivityForResult(relaySel,REQUEST_TSEEKBAR);
	}
	void EditImageTargets( int selector){
		Intent relaySel = new Intent(this,ChannelSelector.class);
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_IMG);
		startActivityForResult(relaySel,REQUEST_TIMAGES);
	}
	/**
	 * Passes the button's current on-screen size so the editor starts from it; the result is
	 * applied in REQUEST_RBUTTONS.
	 */
	void EditButtonProperties(int selector){
		Intent relaySel = new Intent(this,EProp.class);
		relaySel.putExtra( EProp.EXTRA_BTN_SIZE[0], tbRelay[selector].getWidth());
		relaySel.putExtra( EProp.EXTRA_BTN_SIZE[1], tbRelay[selector].getHeight());
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_BTN);
		startActivityForResult(relaySel,REQUEST_RBUTTONS);
	}

	void EditSeekBarProperties(int selector){
		Intent relaySel = new Intent(this,EProp.class);
		relaySel.putExtra( EProp.EXTRA_SB_SIZE[0], sbBars[selector].getWidth());
		relaySel.putExtra( EProp.EXTRA_SB_SIZE[1], sbBars[selector].getHeight());
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_SB);
		startActivityForResult(relaySel,REQUEST_RSEEKBAR);
	}


	/**
	 * The accelerometer option is offered unless three labels are already bound and this one is
	 * not; for example, with SensorCount at 3 and this label at 0, it is off.
	 */
	void EditRelayNameProperties(int selector){
		boolean enableSensor = true;
		if( TxtSensor[selector][CurrentDisplay] ==0 && SensorCount[CurrentDisplay] >=3)enableSensor = false;
		Intent relaySel = new Intent(this,EProp.class);
		relaySel.putExtra("txtSize",(int)RelayNames[selector].getTextSize());
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_TXT);
		relaySel.putExtra("TXTOption",enableSensor);
		startActivityForResult(relaySel,REQUEST_RNAMES);
	}
	void EditImageProperties( int selector){		
		Intent relaySel = new Intent(this,EProp.class);
		relaySel.putExtra("imgSize",RelesIMG[selector].getWidth());
		relaySel.putExtra("relSel",selector);
		relaySel.putExtra("currView", CurrentDisplay);
		relaySel.putExtra("rlayType",EProp.TYPE_RELAY_IMG);
		startActivityForResult(relaySel,REQUEST_RIMAGES);
	}

	/**
	 * Sends the ON or OFF command matching the state the click just gave the button: always to the
	 * TCP client, and to every Bluetooth target whose mask bit is set.
	 */
	void SendButtonCommand(int selector,View v){
		ToggleButton localButton= ((ToggleButton)v);

		if (localButton.isChecked()) {
			states[selector] = true;
			mTCPClient.sendMessage(relaycodesBTNON[selector][CurrentDisplay]);
			for(int i = 0; i< 7; i++){
				if(btnDevMask[selector][CurrentDisplay][i] )PacketPut(relaycodesBTNON[selector][CurrentDisplay],btnTDevice[selector][CurrentDisplay][i]);
			}
		} else {
			states[selector] = false;
			mTCPClient.sendMessage(relaycodesBTNOFF[selector][CurrentDisplay]);
			for(int i = 0; i< 7; i++){
				if(btnDevMask[selector][CurrentDisplay][i] )PacketPut(relaycodesBTNOFF[selector][CurrentDisplay],btnTDevice[selector][CurrentDisplay][i]);	
			}
		}
	}

	/**
	 * The multi-choice dialog writes directly into SelActionPic for the chosen image, and the
	 * camera or gallery result then fills each checked slot.
	 */
	void EditImageDisplayed(int selector){
		SelActionRel = selector;
		String[] adapt = {"Default Pic","Pressed State Pic","Extra State Pic"};
		new AlertDialog.Builder(this)
		.setTitle("Image chooser")
		.setMultiChoiceItems(adapt, SelActionPic[SelActionRel][CurrentDisplay], new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				SelActionPic[SelActionRel][CurrentDisplay][which] = isChecked;
			}
		})
		.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(cameraIntent, REQUEST_CAMERA); 
			}
		})
		.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, REQUEST_GALLERY); 
			}
		}).show();
	}

	/**
	 * In edit mode a long press opens the picture chooser; otherwise it sends the ON command only
	 * for images with long action. Returning true always consumes the event.
	 */
	public boolean onLongClick(View v) {
		DecodedView selectedImage = new DecodedView();
		if(EditEnable){if(selectedImage.DecodePictureID(v,RelesIMG))EditImageDisplayed(selectedImage.index);
		}else{if(selectedImage.DecodePictureID(v,RelesIMG)){if(PicLongAction[selectedImage.index][CurrentDisplay])ImageSendCommand(selectedImage.index,true);}}			 				
		return true;
	}
	/**
	 * In move mode any widget can be dragged: it follows the finger relative to the down point and
	 * its final position is saved on release under the per-layout position names. Otherwise images
	 * with picture actions send ON at touch down, with a 50 ms vibration, and OFF on release or on
	 * any move outside their bounds.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		boolean consumed = false;
		DecodedView selectedImage = new DecodedView();
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if(MoveEnable){
			if(selectedImage.DecodePictureID(v,RelesIMG)||selectedImage.DecodeButtonID(v,tbRelay)||selectedImage.DecodeTextID(v,RelayNames)||selectedImage.DecodeSeekBarId(v,sbBars) ){
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					StartX = event.getX(0);
					StartY = event.getY(0);
					FinalX = v.getX();
					FinalY = v.getY();
					break;
				case MotionEvent.ACTION_UP:
					if(selectedImage.DecodePictureID(v,RelesIMG)){
						Memory.WriteInt32("imageViewY"+CurrentDisplay+"_"+selectedImage.index,(int)FinalY);
						Memory.WriteInt32("imageViewX"+CurrentDisplay+"_"+selectedImage.index,(int)FinalX);
					}
					if(selectedImage.DecodeButtonID(v,tbRelay)){
						Memory.WriteInt32("buttonViewY"+CurrentDisplay+"_"+selectedImage.index,(int)FinalY);
						Memory.WriteInt32("buttonViewX"+CurrentDisplay+"_"+selectedImage.index,(int)FinalX);
					}
					if(selectedImage.DecodeTextID(v,RelayNames)){
						Memory.WriteInt32("textViewY"+CurrentDisplay+"_"+selectedImage.index,(int)FinalY);
						Memory.WriteInt32("textViewX"+CurrentDisplay+"_"+selectedImage.index,(int)FinalX);
					}
					if(selectedImage.DecodeSeekBarId(v,sbBars)){
						Memory.WriteInt32("sbViewY"+CurrentDisplay+"_"+selectedImage.index,(int)FinalY);
						Memory.WriteInt32("sbViewX"+CurrentDisplay+"_"+selectedImage.index,(int)FinalX);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					float x = event.getX(0);
					float y = event.getY(0);
					FinalX = v.getX()+x - StartX;
					FinalY =  v.getY()+y - StartY;
					v.setX(FinalX);
					v.setY(FinalY);
					break;
				default: break;
				}
			}
		} else if(selectedImage.DecodePictureID(v,RelesIMG)){
			if(PicAction[selectedImage.index][CurrentDisplay]){
				switch (event.getActionMasked()) { 
				case MotionEvent.ACTION_DOWN:
					if(! PicLongAction[selectedImage.index][CurrentDisplay]){
						ImageSendCommand(selectedImage.index,true);
						mVibrator.vibrate(50);}
					break;
				case MotionEvent.ACTION_UP:
					ImageSendCommand(selectedImage.index,false);
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX(0);
					float y = event.getY(0);
					if(x>v.getWidth()||y>v.getHeight()||y<0||x<0)ImageSendCommand(selectedImage.index,false);
					break;
				}
				// The event is consumed only without long action, so long presses still reach
				// onLongClick when long action is on.
				consumed=!PicLongAction[selectedImage.index][CurrentDisplay] ;
			}
		}
		return consumed;
	}
	/**
	 * Besides sending, it shows the pressed state (pressed picture, emphasis background, alpha
	 * 210) on ON and restores the released look on OFF.
	 */
	void ImageSendCommand(int selector,boolean action){
		if(action){
			mTCPClient.sendMessage(relaycodesIMGON[selector][CurrentDisplay]);
			RelesIMG[selector].setBackgroundColor(EnphasisColor[CurrentDisplay]);
			RelesIMG[selector].setAlpha(210);
			RelesIMG[selector].setImageBitmap(Pics[selector][1]);
			for(int i = 0; i< 7; i++){
				if(imgDevMask[selector][CurrentDisplay][i]) PacketPut(relaycodesIMGON[selector][CurrentDisplay],imgTDevice[selector][CurrentDisplay][i]);
			}
		}else{
			mTCPClient.sendMessage(relaycodesIMGOFF[selector][CurrentDisplay]);
			RelesIMG[selector].setBackgroundColor(Color.TRANSPARENT);
			RelesIMG[selector].setAlpha(255);
			RelesIMG[selector].setImageBitmap(Pics[selector][0]);
			for(int i = 0; i< 7; i++){
				if(imgDevMask[selector][CurrentDisplay][i]) PacketPut(relaycodesIMGOFF[selector][CurrentDisplay],imgTDevice[selector][CurrentDisplay][i]);
			}
		}
	}
	/**
	 * Sends one command to one Bluetooth address. Empty commands are skipped, and an invalid
	 * address, including the empty strings of unused slots, makes getRemoteDevice throw, so the
	 * send is silently dropped.
	 */
	private void PacketPut(String message, String address){	
		byte[] send;
		if(message.length() ==0) return;
		send = message.getBytes();
		BluetoothDevice device;
		try{
			device = mBluetoothAdapter.getRemoteDevice(address);
		}catch(IllegalArgumentException e){
			return;
		}
		// '[' is the keep-alive packet, no warning for it
		if(!mBTService.write(address, send))
			if(send[0] != '[')
				DisplayToast2(device.getName()+" not connected");
	}
	/**
	 * Loads pictures off the UI thread. Saved pictures are decoded at inSampleSize 2 (half width
	 * and height); a missing file falls back to the default bulb images, which are decoded close
	 * to 300 px.
	 */
	public class loadPictures extends AsyncTask<String, Integer, String> {
		private static final String TAG = "Load Pictures";
		long timeLapse;
		long startLoadTime;
		Drawable bkgBmp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startLoadTime = System.currentTimeMillis();
			showSplashScreen();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... params) {
			Bitmap releImg = getSmallerBitmap(getResources(), R.drawable.bulb0);
			Bitmap releImg1 = getSmallerBitmap(getResources(), R.drawable.bulb1);
			// The result of this decode is not kept; only bulb0 and bulb1 serve as fallbacks.
			getSmallerBitmap(getResources(), R.drawable.bulb2);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 2;
			FileInputStream gotPicture;
			try {
				gotPicture = openFileInput("laybackground"+CurrentDisplay);
				bkgBmp = new BitmapDrawable(getResources(), BitmapFactory.decodeStream(gotPicture));
				gotPicture.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}

			for( int i = 0; i< 20; i++){
				try {
					try {
						gotPicture = openFileInput(EProp.SavedPicsFiles[i][CurrentDisplay]);
						Pics[i][0] = BitmapFactory.decodeStream(gotPicture,null,opts);
						gotPicture.close();
					} catch (FileNotFoundException e) {
						Pics[i][0] = releImg;
					}
					try {
						gotPicture = openFileInput(EProp.SavedPicsFiles[i][CurrentDisplay]+"1");
						Pics[i][1]  = BitmapFactory.decodeStream(gotPicture,null,opts);
						gotPicture.close();
					} catch (FileNotFoundException e) {
						Pics[i][1] = releImg1;
					}
				} catch (IOException e) {}
			}			 
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread: applies the background (API 16 and up) and each released
			// picture, then waits so the whole load takes at least one second and removes the splash.
			if (bkgBmp != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
				try {
					LinearLayout mll1 = (LinearLayout)findViewById(R.id.llMain);
					mll1.setBackground(bkgBmp);
				} catch (Exception e) {
					DisplayToast("Your background picture is too large");
				}
			}
			bkgBmp = null;
			for( int i = 0; i< 20; i++){
				if(Pics[i][0] != null) {
					try {RelesIMG[i].setImageBitmap(Pics[i][0]);} catch (Exception e) {}
				}
			}
			RelativeLayout mll = (RelativeLayout)findViewById(R.id.mrL);
			mll.invalidate();
			timeLapse = System.currentTimeMillis() - startLoadTime;
			if(timeLapse < 1000) delayMs(1000-timeLapse);
			removeSplashScreen();

		}
	}
	/**
	 * The splash dialog cannot be cancelled by the user, so only removeSplashScreen closes it.
	 */
	private Dialog mSplashDialog;

	private void showSplashScreen() {
		mSplashDialog = new Dialog(this, R.style.PauseDialog);
		mSplashDialog.setContentView(R.layout.splash);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();
	}

	private void removeSplashScreen() {
		if (mSplashDialog != null && mSplashDialog.isShowing()) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
	}

	/**
	 * Decodes only the bounds first, then halves the sample size until halving again would drop
	 * either side below 300. For 2000x1500 the steps give 1000x750 and then 500x375, so scale is
	 * 4, since 250 is under 300. The stream is opened twice, once for bounds and once for pixels.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decodeStream(selectedImage, opts);
		final int REQUIRED_SIZE = 300;
		int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) 
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options opts2 = new BitmapFactory.Options();
		opts2.inSampleSize = scale;
		return decodeStream(selectedImage, opts2);
	}
	/**
	 * Same halving as decodeUri, but the limit is the current width of the main layout, so the
	 * background is never sampled smaller than the screen area it fills.
	 */
	private Bitmap scaleBkPicture(Uri selectedImage) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decodeStream(selectedImage, opts);
		LinearLayout mainll = (LinearLayout)findViewById(R.id.llMain);
		final int REQUIRED_SIZE = mainll.getWidth();
		int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) 
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		return decodeStream(selectedImage, opts);
	}
	/**
	 * Decodes the picked image with the given options and closes its stream.
	 */
	private Bitmap decodeStream(Uri selectedImage, BitmapFactory.Options opts) throws IOException {
		InputStream in = getContentResolver().openInputStream(selectedImage);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
	/**
	 * Same halving rule with a 300 px limit, applied to a drawable resource.
	 */
	private Bitmap getSmallerBitmap(Resources res,int resId){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		final int reqWidth = 300;
		final int reqHeight = 300;
		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < reqWidth || height_tmp / 2 < reqHeight) 
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Applies and stores the picked colour for the current layout and recreates the picker so it
	 * reopens at that colour.
	 */
	@Override
	public void colorChanged(int color) {
		if(SetImageColor){
			EnphasisColor[CurrentDisplay] = color;
			colorPicker = new ColorPickerDialog(this,this,color);
			byte[] buffer = new byte[4];
			for(int i = 0; i<20; i++){
				tbRelay[i].getBackground().setColorFilter(EnphasisColor[CurrentDisplay] |0x0F000000,Mode.MULTIPLY);
			}
			for(int i =0; i<4; i++){
				// Extracts byte i (least significant first); the arithmetic shift can carry sign
				// bits down for i=3, but the byte cast keeps only the low eight bits, so
				// 0xFF302010 is stored as {0x10,0x20,0x30,0xFF}.
				buffer[i] = (byte) ((((255<<(8*i))&color)>>(8*i)));
			}
			Memory.Write(FILE_IMG_COLOR+CurrentDisplay,buffer);
		}else if(SetTextColor){
			TextColor[CurrentDisplay] = color;
			colorPicker = new ColorPickerDialog(this,this,color);
			byte[] buffer = new byte[4];
			for(int i = 0; i<20; i++){
				RelayNames[i].setTextColor(TextColor[CurrentDisplay]);
			}
			for(int i =0; i<4; i++){
				buffer[i] = (byte) ((((255<<(8*i))&color)>>(8*i)));
			}
			Memory.Write(FILE_TXT_COLOR+CurrentDisplay,buffer);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	/**
	 * For every label bound to an axis, shows the reading with two decimals and sends it, times
	 * 100, to both links; a reading of 9.81 sends "<AccX:+00981" plus a newline. Two labels on the
	 * same axis send it twice, and any failure is ignored for that label.
	 */
	@Override
	public void onSensorChanged(SensorEvent  accel) {

		for(int i = 0; i <20; i++){
			try{
				switch(TxtSensor[i][CurrentDisplay]){
				case EProp.OPTION_GX:String withFormat = "<AccX:"+get16BitStringNumber(accel.values[0]*100)+"\n";
				RelayNames[i].setText("Gx: "+String.format("%.2f", accel.values[0]));	
				mBTService.bwrite(withFormat.getBytes());
				mTCPClient.sendMessage(withFormat);
				break;
				case EProp.OPTION_GY:withFormat = "<AccY:"+get16BitStringNumber(accel.values[1]*100)+"\n";
				RelayNames[i].setText("Gy: "+String.format("%.2f", accel.values[1]));	
				mTCPClient.sendMessage(withFormat);
				mBTService.bwrite(withFormat.getBytes());
				break;
				case EProp.OPTION_GZ:withFormat = "<AccZ:"+get16BitStringNumber(accel.values[2]*100)+"\n";
				RelayNames[i].setText("Gz: "+String.format("%.2f", accel.values[2]));	
				mTCPClient.sendMessage(withFormat);
				mBTService.bwrite(withFormat.getBytes());
				break;
				}
			}catch(Exception e){}
		}
	}


	/**
	 * Formats the integer part with a sign and zero padding to five digits; -42.7 becomes "-00042"
	 * and 3 becomes "+00003". Values of 10000 or more get no padding, and the fraction is
	 * truncated toward zero.
	 */
	String get16BitStringNumber(float number){
		String snumber;
		boolean Negative_Flag = false;
		if(number <0){
			number = -number;
			Negative_Flag = true;
		}
		if(number <10 )snumber = "0000"+(int) number;
		else if(number<100)snumber = "000"+(int) number;
		else if(number <1000)snumber = "00"+(int) number;
		else if(number <10000)snumber = "0"+(int) number;
		else snumber =""+(int) number;
		if(Negative_Flag)snumber = "-"+snumber;
		else snumber = "+"+snumber;
		return snumber;
	}

	/**
	 * Seek-bar value at touch start, restored by onProgressChanged when a configuration mode is
	 * active.
	 */
	private int lastProgress;

	/**
	 * In edit and connection-manager modes touching a seek bar opens its editor; in quick-hide
	 * mode it flips the bar's stored visibility between 0 and 4 and updates its marker.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		DecodedView selectedView = new DecodedView();
		if(EditEnable){

			lastProgress =seekBar.getProgress();
			if(selectedView.DecodeSeekBarId(seekBar,sbBars) ) EditSeekBarProperties(selectedView.index);
		}else {
			if(ChannManagerEnable){
				lastProgress =seekBar.getProgress();
				if(selectedView.DecodeSeekBarId(seekBar,sbBars))EditSbTargets(selectedView.index);
			}
			if(MoveEnable){
				lastProgress =seekBar.getProgress();
			}else if(QHideShowEnable){
				lastProgress =seekBar.getProgress();
				if(selectedView.DecodeSeekBarId(seekBar,sbBars) ){
					int VisibilityState =Memory.ReadByte(EProp.SbVisibilityFiles[selectedView.index][CurrentDisplay]);
					if(VisibilityState == 0 ||VisibilityState == -1){
						Memory.WriteByte( EProp.SbVisibilityFiles[selectedView.index][CurrentDisplay],4);
						sbBars[selectedView.index].setBackgroundColor(SB_HIDEN_COLOR);
					}
					else{
						Memory.WriteByte( EProp.SbVisibilityFiles[selectedView.index][CurrentDisplay],0);
						sbBars[selectedView.index].setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		}
	}

	/**
	 * In any configuration mode the bar snaps back to lastProgress, so the drag changes nothing.
	 * Otherwise every change, from the user or from code, is sent as "<Skb" + index + ":" + value,
	 * for example "<Skb2:+00128" plus a newline.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		DecodedView selectedView = new DecodedView();
		selectedView.DecodeSeekBarId(seekBar, sbBars );
		if(EditEnable || ChannManagerEnable || MoveEnable || QHideShowEnable){
			seekBar.setProgress(lastProgress);
		}else{
			SendSBCommand(selectedView.index,progress);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Sends to the TCP client and to each Bluetooth target whose mask bit is set.
	 */
	void SendSBCommand(int selector,int value){
		mTCPClient.sendMessage("<Skb"+selector + ":"+get16BitStringNumber(value)+"\n");
		for(int i = 0; i< 7; i++){
			if(sbDevMask[selector][CurrentDisplay][i] )PacketPut("<Skb"+selector + ":"+get16BitStringNumber(value)+"\n",sbTDevice[selector][CurrentDisplay][i]);
		}
	}

	/**
	 * Runs once the speech engine is ready; it reports when US English voice data is missing.
	 */
	@Override
	public void onInit(int status) {
		if(mTts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_MISSING_DATA){
			isEnglishAvailable = false;
			DisplayToast("English not available for Text to Speech");
		} else isEnglishAvailable = true;
	}

	public static final String FILE_INTERS = "inters";
	public static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String TestDevice = "TEST_DEVICE_ID_1";
	public static final String TestDevice2 = "TEST_DEVICE_ID_2";
	private InterstitialAd interstitial;
	boolean displayAd = true;
	/**
	 * Alternates through a stored byte: when it reads 1 the ad is shown and 0 is written,
	 * otherwise nothing is shown and 1 is written, so every other refresh shows an interstitial
	 * once it has loaded.
	 */
	public void displayInterstitial() {
		if (Memory.ReadByte(FILE_INTERS)  == 1) displayAd = true;
		else displayAd = false;
		Memory.WriteByte(FILE_INTERS,(displayAd ? 0 : 1));

		interstitial = new InterstitialAd(this);
		if(interstitial != null){
			interstitial.setAdUnitId(INTERSTITIAL_ID);
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(TestDevice)
			.addTestDevice(TestDevice2)
			.build();
			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					if (interstitial.isLoaded() && displayAd) {
						interstitial.show();
					}
				}
			});
			interstitial.loadAd(adRequest);
		}
	}

	/**
	 * Receives service messages on the UI thread and forwards them to the activity through a weak
	 * reference. The NullPointerException catch covers an activity that has been collected and
	 * fields already released by myDestroy.
	 */
	private static class SafeHandler extends Handler {
		private final WeakReference<Main> mApp;

		public SafeHandler(Main theActivity) {
			mApp = new WeakReference<Main>(theActivity);
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			Main myMain = mApp.get();
			try{
				switch (msg.what) {
				case MESSAGE_STATE_CHANGE:
					switch (msg.arg1) {
					case BTService.STATE_NONE:
					case BTService.STATE_LOST:
						if(myMain.BTEnabled) myMain.DisplayToast(R.string.title_not_connected);
						myMain.SetConnectedState(false);
						break;
					case BTService.STATE_CONNECTING:
						myMain.DisplayToast(R.string.title_connecting);
						break;
					case BTService.STATE_CONNECTED:
						myMain.SetConnectedState(true);
						break;
					default: break;
					}
					break;
				case MESSAGE_READ:
					// Each received message bumps ConnectionCounter, which keeps CDTimer from
					// restarting the TCP client; empty strings and a lone "\r" are dropped before
					// decodeMessage, which would fail on an empty string.
					myMain.ConnectionCounter++;
					String message = (String) msg.obj;
					if(!message.equals("\r") && !message.equals("")) myMain.decodeMessage(message);
					break;
				case MESSAGE_DEVICE_NAME:
					myMain.DisplayToast("BT connected to " + msg.getData().getString(DEVICE_NAME));
					myMain.SetConnectedState(true);
					break;
				case MESSAGE_TOAST:
					myMain.DisplayToast(msg.getData().getString(TOAST));
					break;
				case MESSAGE_TCP:
					// TCP state changes are ignored while Bluetooth is connected.
					if(myMain.mBTService.isConnected() == 0){
						switch (msg.arg1) {
						case TCPClient.DISCONNECTED:
							myMain.DisplayToast("TCP not connected");
							myMain.TCPConnected = false;
							myMain.SetConnectedState(false);
							break;
						case TCPClient.CONNECTED:
							myMain.TCPConnected = true;
							// Sends the keep-alive at once so the link is exercised as soon as it
							// opens.
							myMain.mTCPClient.sendMessage("[");
							myMain.DisplayToast("TCP Connected");
							myMain.SetConnectedState(true);
							break;
						case TCPClient.CONN_LOST:
							myMain.DisplayToast("TCP connection lost");
							myMain.TCPConnected = false;
							myMain.SetConnectedState(false);
							break;
						default: break;
						}
					}
					break;
				default: break;
				}
			}catch(NullPointerException e){}
		}
	}
}
