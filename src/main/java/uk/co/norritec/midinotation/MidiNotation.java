/*
 * Runs the app's single screen: a score canvas above a grid of edit buttons, with list menus for
 * files, tracks, meta events and single-track settings swapped into the same vertical layout in
 * its place. The displayedMenu field records which view is showing, and the list click,
 * long-click, back-key, add and OK handlers all branch on it, so each view sets it before user
 * input arrives. Slow work runs on a new Thread over this object's run(), which reads the
 * threadTask or lightsThreadTask field set just before the start. That work covers loading,
 * saving, preparing playback, transposing, copying tracks, rebuilding rhythms and the lights
 * socket connection. Workers report back as Message arg1 codes to two Handlers, which update the
 * views and close the progress dialog. Size options are read from preferences in onCreate and
 * written back in onPause.
 */
package uk.co.norritec.midinotation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/** Main activity for Midi Notation. */
public class MidiNotation extends Activity implements Runnable {

	/**
	 * The lights dialog view is inflated once in onCreate, and these fields keep its widgets, so
	 * run() can read the address and port and lightsHandler can show the connection status in the
	 * same dialog.
	 */
	private LayoutInflater liLights;
	private View vwLights;
	private EditText etIP, etPort;
	private TextView tvError;
	private Button btnConnect;
	
	/**
	 * Widgets of the single track menu and the meta event editors are built in code once in
	 * onCreate and reused each time those views are shown, so their contents persist until the
	 * edit methods or showSingleTrackMenu overwrite them.
	 */
	private Button btnAddTrack, btnGotoStave, btnTransposeTrack, btnRemoveTrack, btnCopyTrack, btnAddMetaEvent, btnSetInstrument, btnMetaOK, btnMuteToggleAllTracks;
	private EditText etxTrackName, etxMetaBar, etxMetaBeat, etxMetaTick, etxTempo, etxNumerator, etxDenominator;
	/**
	 * Spinner positions map to stored values. Transpose positions 0-47 give -24..-1 and 1..24
	 * semitones, and sharps/flats position is sf + 7. Channel positions 0-15 are labelled 1-16,
	 * and the clef position is the clef byte itself.
	 */
	private Spinner spnTransposeTrackAmount, spnSharpsFlats, spnChannel, spnClef;
	private RadioGroup rgMajorMinor;
	private TextView tvInstrument;
	
	/**
	 * Options dialog widgets; each seek bar runs 0 to 200 and its listener writes straight into
	 * options and redraws the canvas, so changes apply while the dialog is still open.
	 */
	private TextView tvOptTextSize, tvOptNoteSizeLandscape, tvOptNoteSizePortrait;
	private SeekBar skbOptTextSize, skbOptNoteSizeLandscape, skbOptNoteSizePortrait;
	
	/**
	 * Scratch events filled by the edit methods. For a new event, the scratch object is inserted
	 * into the tempo track when OK is pressed. For an existing event, it only supplies the values
	 * shown in the form.
	 */
	private TempoEvent tmpTempo;
	private KeySigEvent tmpKeySig;
	private TimeSigEvent tmpTimeSig;
	
	/**
	 * Dialog ids passed to showDialog; the other ids handled in onCreateDialog are plain literals:
	 * 1 info, 2 new score confirmation, 3 remove track, 4 remove meta event.
	 */
	final int DLG_options = 6;
	final int DLG_lights = 20;
	/**
	 * Set to 10 by btnConnectClicked so the next run() connects the lights socket; run() sets it
	 * to -1, which sends every later thread on this object to the score tasks instead.
	 */
	private int lightsThreadTask = 0;
	/**
	 * Text of the last connection exception, written on the worker thread and shown by
	 * lightsHandler on the UI thread.
	 */
	private String strError = "";
	/**
	 * One ListView serves every list menu; showMenu and populateTracksMenu swap its adapter, and
	 * the click and long-click listeners decide what a row position means from displayedMenu.
	 */
	private ListView lvMenu;
	private ScrollView scvSingleTrackMenu, scvOptions;
	private LinearLayout lloSingleTrackMenu, lloOptions;
	/**
	 * Inflated from the landscape or portrait layout once in onCreate; showNormalView and the
	 * new-score dialog re-add this same instance, so the button sizes set in onCreate are kept.
	 */
	private View buttonsView;
	private Button btnSmaller, btnGreater, btnLeft, btnRight, btnUse, btnDown, btnDot, btnUp, btnTie, btnToggleShift, btnNoteRest, btnInsMode;
	/**
	 * Index into sc.tracks of the track opened in the single track menu. The copy, transpose,
	 * remove and instrument actions act on it, and it is separate from sdc.currentTrack, the track
	 * drawn on the stave.
	 */
	private int currentTrackNum = 0;
	/**
	 * Progress dialog of the current worker task; the handler dismisses it on the arg1 0 message
	 * that ends each score task in run(), and some task replies dismiss it earlier.
	 */
	private ProgressDialog pgdWorking;
	/** 0 = normal view, 1 = file menu, 2 = meta events menu, 3 = tracks menu, 4 = single track menu, 20 = time signatures menu, 21 = key signatures, 22 = tempos... */
	private int displayedMenu = 0;
	
	
	/**
	 * Item order matches the file menu click branches: position 0 asks to start a new score, 1
	 * opens the browser to load, 2 opens it to save.
	 */
	private String[] miFileMenu = new String[]{"New Score", "Load", "Save"};
	/**
	 * Positions 0, 1 and 2 open the time signature, key signature and tempo lists, shown as
	 * displayedMenu 20, 21 and 22.
	 */
	private String[] miMetaEvents = new String[]{"Time signatures", "Key signatures", "Tempos"};
	
	/**
	 * Rebuilt by populateTracksMenu with one "<number> - <name>" row per track, numbered from 1.
	 */
	private String[] miTracks = new String[]{""};
	/** The index of the meta event that is going to be deleted when the dialog has been clicked. */
	private int metaEventToDelete = 0;
	

	/**
	 * Display size read in onCreate; scHeight has 50 subtracted before the canvas and button
	 * heights are derived from it.
	 */
	public int scWidth, scHeight;
	
	private LinearLayout llo1;
	
	
	/**
	 * Lights connection objects, created by the worker thread in run() only after a successful
	 * connect; onDestroy closes the socket if one exists.
	 */
	private PrintWriter printwriter;
	private Socket client;
	public OutputStream socketOutputStream;
	
	public NotePlayer np;
	
	/**
	 * Score being edited; onCreate also stores it in useful.theScore, and every track, tempo-track
	 * and playback call in this class goes through this reference.
	 */
	public Score sc;
	public ScoreDrawingCanvas sdc;
	public ScoreOptions options;
	
	public TextView tv;
	/** The name of the file that has been loaded, or wants to be saved. */
	private String path;
	
	public int boxX = 50;

	private int num = 2;
	
	/**
	 * Name of the private SharedPreferences file that holds the text size and both note sizes.
	 */
	public static final String PREFS_NAME = "norriTec-MidiNotation-PrefsFile";
	
	/** The index of the meta event that has been clicked for editing.  -1 if adding a new event. */
	private int editMetaEventListIndex;
	
	/**
	 * Analytics tracker; page views are logged for menus and actions, the session is started in
	 * onCreate, queued views are dispatched in onPause and the session is stopped in onDestroy.
	 */
	GoogleAnalyticsTracker tracker;
	
	/** General MIDI instrument names, indexed by program number. */
	static final String[] instrumentNames = new String[]{"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano",
			"Honky Tonk Piano", "Elec Piano 1", "Elec Piano 2", "Harpsichord", "Clavichord", "Celesta",
			"Glokenspiel", "Music box", "Vibraphone", "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
			"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ", "Reed Organ", "Accordion",
			"Harmonica", "Tango Accordion", "Acc Guitar(Nylon)", "Acc Guitar(Clean)", "Elec Guitar (Jazz)",
			"Elec Guitar (Clean)", "Electric Guitar (Muted)", "Overdriven Guitar", "Distortion Guitar",
			"Guitar Harmonics", "Acoustic Bass", "Electric Bass(Finger)", "Electric Bass(Pick)", "Fretless Bass",
			"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2", "Violin", "Viola", "Cello", "Contra Bass",
			"Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani", "Strings 1", "Strings 2",
			"Synth Strings 1", "Synth Strings 2", "Choir Aahs", "Choir Oohs", "Synth Voice", "Orchestral Hit",
			"Trumpet", "Trombone", "Tuba", "Muted Trumpet", "French Horn", "Brass Section", "Synth Brass 1",
			"Synth Brass 2", "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn",
			"Bassoon", "Clarinet", "Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi",
			"Whistle", "Ocarina", "Square Wave", "Sawtooth", "Calliope", "Chiffer", "Charang", "Voice", "Fifth",
			"Bass", "New Age", "Warm", "Polysynth", "Choir", "Bowed", "Metallic", "Halo", "Sweep", "Rain",
			"Soundtrack", "Crystal", "Atmosphere", "Brightness", "Goblins", "Echoes", "Sci-Fi", "Sitar", "Banjo",
			"Shamisen", "Koto", "Kalimba", "Bagpipe", "Fiddle", "Shanai", "Tinkle Bell", "Agogo", "Steel Drums",
			"Woodblock", "Taiko Drum", "Melodic Drum", "Synth Drum", "Reverse Cymbal", "Fret Noise", "Breath Noise",
			"Seashore", "Bird Tweet", "Telephone Ring", "Helicopter", "Applause", "Gunshot"};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The tracker session is opened before the first page view below is logged.
        tracker = GoogleAnalyticsTracker.getInstance();
        // Replace the placeholder with the real tracking id.
        tracker.setDryRun(true);
        tracker.startNewSession("UA-XXXXXXXX-X", this);
        tracker.trackPageView("onCreate");
        
        
        
        //lights stuff...
        liLights = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated once so the address and port the user typed are kept between openings of the
    	// lights dialog.
    	vwLights = liLights.inflate(R.layout.lights, null);
    	etIP = (EditText)vwLights.findViewById(R.id.etIP);
        etPort = (EditText)vwLights.findViewById(R.id.etPort);
        tvError = (TextView)vwLights.findViewById(R.id.tvError);
        btnConnect = (Button)vwLights.findViewById(R.id.btnConnect);
        
        // Hardware volume keys adjust the music stream while this activity is in front, matching
        // the stream used for playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        //shared static reference to the score...
        sc = new Score();
        // The shared score is published through useful.theScore before the player and the canvas
        // are created further down.
        useful.theScore = sc;

        
        options = new ScoreOptions();
        
        // Stored sizes default to 25, 20 and 25 on first run. Each int is cast to byte, so a value
        // above 127 wraps negative (150 becomes -106); later reads of the note sizes pass them
        // through useful.fix2sCompliment.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        options.noteSizePortrait = (byte) settings.getInt("noteSizePortrait", 25);
        options.noteSizeLandscape = (byte) settings.getInt("noteSizeLandscape", 20);
        options.textSize = (byte) settings.getInt("textSize", 25);
        
        np = new NotePlayer(this);
        
        // lvMenu starts in single choice mode with the file menu items; populateTracksMenu later
        // switches it to multiple choice so track rows can show mute ticks.
        lvMenu = new ListView(this);
        lvMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, miFileMenu ));
        
        
        lvMenu.setOnItemClickListener(lvMenuOnItemClickListener); 
        lvMenu.setOnItemLongClickListener(lvMenuOnItemLongClickListener);
        
        Display ds = getWindowManager().getDefaultDisplay();
        scWidth = ds.getWidth();
        scHeight = ds.getHeight();
        System.out.println("width = " + scWidth + " and height = " + scHeight);
        
        // Example for a 480x800 portrait display: scHeight becomes 750, the canvas slot is
        // (int)(750 / 2.2) - 5 = 335 pixels high while the canvas itself is told 330, and each
        // button is 480 / 3 = 160 wide by (750 / 2) / 4 = 93 high.
        scHeight -= 50;
        
        //create the main layout...
        llo1 = new LinearLayout(this);
        llo1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        llo1.setOrientation(LinearLayout.VERTICAL);
        
        //creating and formatting the canvas on which the score is drawn...
        sdc = new ScoreDrawingCanvas(this, scWidth, (int) (scHeight / 2.2) - 10);
        // The screen stays on while this canvas is attached to the window.
        sdc.setKeepScreenOn(true);
        LayoutParams loParams = new LayoutParams(LayoutParams.FILL_PARENT, 
        		(int) (scHeight / 2.2) - 5);
        sdc.setLayoutParams(loParams);
        llo1.addView(sdc);        
        sdc.invalidate();
        
        //for the button size...
        int bw, bh;
        
        // Landscape divides the width into four button columns and uses the landscape layout,
        // portrait into three; both give each button a quarter of half the usable height.
        if(getResources().getConfiguration().orientation == 
        		Configuration.ORIENTATION_LANDSCAPE){
        	System.out.println("landscape orientation...");
        	bw = scWidth / 4;
        	bh = (scHeight / 2) / 4;
        	buttonsView = View.inflate(this, R.layout.buttons_landscape, null); 
        }else{
        	System.out.println("not landscape orientation...");
        	bw = scWidth / 3;
        	bh = (scHeight / 2) / 4;
        	buttonsView = View.inflate(this, R.layout.buttons_portrait, null); 
        }
        
        // The buttons are set up here...
        btnSmaller = (Button)buttonsView.findViewById(R.id.btnSmaller);
        btnSmaller.setWidth(bw);
        btnSmaller.setHeight(bh);
        btnSmaller.setOnClickListener(btnSmallerListener);
                                
        btnUp = (Button)buttonsView.findViewById(R.id.btnUp);
        btnUp.setWidth(bw);
        btnUp.setHeight(bh);
        btnUp.setOnClickListener(btnUpListener);
        
  		btnGreater = (Button)buttonsView.findViewById(R.id.btnGreater);
  		btnGreater.setWidth(bw);
  		btnGreater.setHeight(bh);
  		btnGreater.setOnClickListener(btnGreaterListener);
  		
  		btnLeft = (Button)buttonsView.findViewById(R.id.btnLeft);
  		btnLeft.setWidth(bw);
  		btnLeft.setHeight(bh);
  		btnLeft.setOnClickListener(btnLeftListener);
  		
  		btnUse = (Button)buttonsView.findViewById(R.id.btnUse);
  		btnUse.setWidth(bw);
  		btnUse.setHeight(bh);
  		btnUse.setOnClickListener(btnUseListener);
  		
  		btnRight = (Button)buttonsView.findViewById(R.id.btnRight);
  		btnRight.setWidth(bw);
  		btnRight.setHeight(bh);
  		btnRight.setOnClickListener(btnRightListener);	
  		
  		btnDot = (Button)buttonsView.findViewById(R.id.btnDot);
  		btnDot.setWidth(bw);
  		btnDot.setHeight(bh);
  		btnDot.setOnClickListener(btnDotListener);
  		
  		btnDown = (Button)buttonsView.findViewById(R.id.btnDown);
  		btnDown.setWidth(bw);
  		btnDown.setHeight(bh);
  		btnDown.setOnClickListener(btnDownListener);
  		
  		btnTie = (Button)buttonsView.findViewById(R.id.btnTie);
  		btnTie.setWidth(bw);
  		btnTie.setHeight(bh);
  		btnTie.setOnClickListener(btnTieListener);
  		
  		btnToggleShift = (Button)buttonsView.findViewById(R.id.btnToggleShift);
  		btnToggleShift.setWidth(bw);
  		btnToggleShift.setHeight(bh);
  		btnToggleShift.setOnClickListener(btnToggleShiftListener);
  		
  		btnNoteRest = (Button)buttonsView.findViewById(R.id.btnNoteRest);
  		btnNoteRest.setWidth(bw);
  		btnNoteRest.setHeight(bh);
  		btnNoteRest.setOnClickListener(btnNoteRestListener);
  		
  		btnInsMode = (Button)buttonsView.findViewById(R.id.btnInsMode);
  		btnInsMode.setWidth(bw);
  		btnInsMode.setHeight(bh);
  		btnInsMode.setOnClickListener(btnInsModeListener);
  		
  		// The main layout holds the canvas first and the buttons second; showNormalView restores
  		// this same order after any menu.
  		llo1.addView(buttonsView);
  		
  		setContentView(llo1);
  		
  		// Buttons for the tracks menu, created once and re-added each time showMenu(3) rebuilds
  		// the layout.
  		btnAddTrack = new Button(this);
  		btnAddTrack.setText("Add New Track");
  		btnAddTrack.setOnClickListener(btnAddTrackListener);
  		
  		btnMuteToggleAllTracks = new Button(this);
  		btnMuteToggleAllTracks.setText("Mute all tracks");
  		btnMuteToggleAllTracks.setOnClickListener(btnMuteToggleAllTracksListener);
  		
  		
  		// The single track menu is built in order as a show stave button, name field, channel
  		// spinner, instrument label and button, clef spinner, then a table with transpose, copy
  		// and remove. updateSingleTrack reads the name, clef and channel back out of it.
  		scvSingleTrackMenu = new ScrollView(this);
  		lloSingleTrackMenu = new LinearLayout(this);
  		lloSingleTrackMenu.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
  		lloSingleTrackMenu.setOrientation(LinearLayout.VERTICAL);
  		 
        btnGotoStave = new Button(this);
        
        btnGotoStave.setText("Show Stave");
        btnGotoStave.setOnClickListener(btnGoToStaveListener);
        
        
        lloSingleTrackMenu.addView(btnGotoStave);
		
		
        TextView tvTrackName = new TextView(this);
		tvTrackName.setText("Track name:");
		
		lloSingleTrackMenu.addView(tvTrackName);
		
		etxTrackName = new EditText(this);
		
		lloSingleTrackMenu.addView(etxTrackName);
		
		
		TextView tvChannel = new TextView(this);
		tvChannel.setText("Channel:");
		
		lloSingleTrackMenu.addView(tvChannel);
		
		spnChannel = new Spinner(this);
  		
  		//populate the spinner object...
		final String[] chnList = new String[16];
  		
  		// Labels run 1 to 16 while the stored channel is the 0-based spinner position, so the row
  		// labelled "10" stores channel 9.
  		for(int i = 0;i < 16;i++){
  			chnList[i] = String.valueOf(i+1);
  		}

  		spnChannel.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, chnList));
  		lloSingleTrackMenu.addView(spnChannel);
  		
  		
  		tvInstrument = new TextView(this);
  		lloSingleTrackMenu.addView(tvInstrument);
        
        btnSetInstrument = new Button(this);
  		btnSetInstrument.setText("Set Instrument");
  		btnSetInstrument.setOnClickListener(btnSetInstrumentListener);
  		
  		lloSingleTrackMenu.addView(btnSetInstrument);
  		
  		
  		
  		spnClef = new Spinner(this);
  		
  		//populate the spinner object...
  		final String[] clfList = new String[]{"Treble clef", "Bass clef", "Alto clef", "Tenor clef"};
  		
  		// The clef position is stored directly as the track's clef byte, so this list order is the
  		// clef numbering: 0 treble, 1 bass, 2 alto, 3 tenor.
  		spnClef.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, clfList));

  		lloSingleTrackMenu.addView(spnClef);
  		
  		
  		TableLayout tblButtons = new TableLayout(this);
  		tblButtons.setStretchAllColumns(true);
  		
  		TableRow trButtons1 = new TableRow(this);
  		
  		spnTransposeTrackAmount = new Spinner(this);
  		
  		//populate the spinner object...
  		final String[] transposeAmountList = new String[24 + 24];
  		
  		// Positions 0-23 hold "-24" to "-1" and positions 24-47 hold "1" to "24"; there is no zero
  		// entry, and run() turns the position back into semitones with the same split at 24.
  		for(int i = 0;i < 24;i++){
  			transposeAmountList[i] = String.valueOf(i - 24);
  		}
  		
  		for(int i = 0;i < 24;i++){
  			transposeAmountList[i+24] = String.valueOf(i + 1);
  		}
  		
  		
  		spnTransposeTrackAmount.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, transposeAmountList));
  		
  		trButtons1.addView(spnTransposeTrackAmount);

  		
  		btnTransposeTrack = new Button(this);
  		btnTransposeTrack.setText("Transpose track");
  		btnTransposeTrack.setOnClickListener(btnTransposeTrackListener);
  		
  		trButtons1.addView(btnTransposeTrack);

  		
  		tblButtons.addView(trButtons1);
  		
  		TableRow trButtons11 = new TableRow(this);
  		
  		btnCopyTrack = new Button(this);
  		btnCopyTrack.setText("Copy Track");
  		btnCopyTrack.setOnClickListener(btnCopyTrackListener);
  		
  		trButtons11.addView(btnCopyTrack);
  		
  		btnRemoveTrack = new Button(this);
  		btnRemoveTrack.setText("Remove track");
  		btnRemoveTrack.setOnClickListener(btnRemoveTrackListener);
  		
  		trButtons11.addView(btnRemoveTrack);
  		
  		tblButtons.addView(trButtons11);
  		
  		
  		
  		lloSingleTrackMenu.addView(tblButtons);
  		
  		scvSingleTrackMenu.addView(lloSingleTrackMenu);
  		
        
        
        //creating the meta events menu...
        btnAddMetaEvent = new Button(this);
  		// One add button and one OK button serve all three meta event lists; their listeners
  		// branch on displayedMenu, and showMenu sets the add button's text for the list being
  		// shown.
  		btnAddMetaEvent.setOnClickListener(btnAddMetaEventListener);
  		btnMetaOK = new Button(this);
        btnMetaOK.setText("OK");
        btnMetaOK.setOnClickListener(btnMetaOKListener);
        
        // Numeric keyboards only; btnMetaOKListener still parses inside try blocks because an
        // empty field throws, leaving the value at -1 so it is refused.
        etxMetaBar = new EditText(this);
        etxMetaBar.setInputType(InputType.TYPE_CLASS_NUMBER);
        etxMetaBeat = new EditText(this);
        etxMetaBeat.setInputType(InputType.TYPE_CLASS_NUMBER);
        etxMetaTick = new EditText(this);
        etxMetaTick.setInputType(InputType.TYPE_CLASS_NUMBER);
        etxNumerator = new EditText(this);
        etxNumerator.setInputType(InputType.TYPE_CLASS_NUMBER);
        etxDenominator = new EditText(this);
        etxDenominator.setInputType(InputType.TYPE_CLASS_NUMBER);
        //dropdown menu for ks sf
        spnSharpsFlats = new Spinner(this);
  		//populate the spinner object...
  		final String[] ksList = new String[]{"7 flats - Cb major / Ab minor", "6 flats - Gb major / Eb minor", "5 flats - Db major / Bb minor", "4 flats - Ab major / F minor", "3 flats - Eb major / C minor", "2 flats - Bb major / G minor", "1 flat - F major / D minor", "C major / A minor", "1 sharp - G major / E minor", "2 sharps - D major / B minor", "3 sharps - A major, F# minor", "4 sharps - E major / C# minor", "5 sharps - B major / G# minor", "6 sharps - F# major / D# minor", "7 sharps - C# major / A# minor"};
  		
  		// Fifteen entries from 7 flats to 7 sharps, so position = sf + 7: "C major / A minor" at
  		// position 7 is sf 0, and position 0 is sf -7.
  		spnSharpsFlats.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ksList));
  		
        //radio group for major / minor
        rgMajorMinor = new RadioGroup(this);
        RadioButton rb;
        
        rb = new RadioButton(this);
        rb.setText("Major");
        // Radio ids are 0 and 1, so getCheckedRadioButtonId yields the minor flag directly (0
        // major, 1 minor) and check(minor) selects the matching button.
        rb.setId(0); 
        rgMajorMinor.addView(rb);
        
        rb = new RadioButton(this);
        rb.setText("Minor");
        rb.setId(1); 
        rgMajorMinor.addView(rb);
        
        
        
        etxTempo = new EditText(this);
        etxTempo.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        //create the options menu...
        scvOptions = new ScrollView(this);
  		// Options dialog content, attached as the view of the DLG_options dialog.
  		lloOptions = new LinearLayout(this);
  		lloOptions.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
  		lloOptions.setOrientation(LinearLayout.VERTICAL);
  		
  		tvOptTextSize = new TextView(this);
  		tvOptTextSize.setText("Text size:");
  		
  		lloOptions.addView(tvOptTextSize);
  		
  		skbOptTextSize = new SeekBar(this);
  		skbOptTextSize.setMax(200);
  		skbOptTextSize.setOnSeekBarChangeListener(skbOptTextSizeChange);
  		// When the stored size is not 0, setting progress fires the listener, which writes options
  		// back, sets the label text and redraws sdc, so sdc must already exist at this point.
  		skbOptTextSize.setProgress(options.textSize);
  		
  		lloOptions.addView(skbOptTextSize);
  		
  		tvOptNoteSizeLandscape = new TextView(this);
  		tvOptNoteSizeLandscape.setText("Note size (landscape):");
  		
  		lloOptions.addView(tvOptNoteSizeLandscape);
  		
  		skbOptNoteSizeLandscape = new SeekBar(this);
  		skbOptNoteSizeLandscape.setMax(200);
  		skbOptNoteSizeLandscape.setOnSeekBarChangeListener(skbOptNoteSizeLandscapeChange);
  		// Stored note sizes are bytes, so they pass through useful.fix2sCompliment before becoming
  		// seek bar progress; setting it also runs the landscape listener.
  		skbOptNoteSizeLandscape.setProgress(useful.fix2sCompliment(options.noteSizeLandscape));
  		
  		lloOptions.addView(skbOptNoteSizeLandscape);
  		
  		tvOptNoteSizePortrait = new TextView(this);
  		tvOptNoteSizePortrait.setText("Note size (portrait):");
  		
  		lloOptions.addView(tvOptNoteSizePortrait);
  		
  		skbOptNoteSizePortrait = new SeekBar(this);
  		skbOptNoteSizePortrait.setMax(200);
  		skbOptNoteSizePortrait.setOnSeekBarChangeListener(skbOptNoteSizePortraitChange);
  		skbOptNoteSizePortrait.setProgress(useful.fix2sCompliment(options.noteSizePortrait));
  		
  		lloOptions.addView(skbOptNoteSizePortrait);
  		
  		
  		
  		scvOptions.addView(lloOptions);
        
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.stopSession();
		try {
			// client stays null unless a lights connection succeeded, so nothing is closed when
			// the user never connected.
			if (client != null) client.close(); // also closes printwriter's stream
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    
    /** Handles the results from the file browser and the instrument chooser... */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Cancelled results are ignored. Request code 1 comes from the file browser opened by the
    	// file menu, and 2 from the instrument chooser opened by the single track menu.
    	if (resultCode == Activity.RESULT_OK){
    		System.out.println("MidiNotation has been returned activity result...  Request code = " + requestCode);
	    	switch(requestCode){
	    	case 1:
	    		// The browser returns the chosen path and echoes currentMode. Mode 0 loads and
	    		// mode 1 saves on a worker thread, and threadTask is set before start so run()
	    		// takes the right branch. A null path does nothing.
	    		path = data.getStringExtra("path");
	    		if(path != null){
		    		if(data.getIntExtra("currentMode", 0) == 0){
		    			System.out.println("trying to load file - " + path);
		    			pgdWorking = ProgressDialog.show(this, "Please wait...", "Loading " + path, true, false);
		            	threadTask = 1;
		            	Thread thread = new Thread(this);
		            	thread.start();
		    			tracker.trackPageView("fileLoaded");
		    
		    		}else if(data.getIntExtra("currentMode", 0) == 1){
		    			System.out.println("trying to save file - " + path);
		    			pgdWorking = ProgressDialog.show(this, "Please wait...", "Saving " + path, true, false);
			            	threadTask = 2;
			            	Thread thread = new Thread(this);
			            	thread.start();
		    			// For a save the stave is shown at once while the worker writes; the
		    			// handler's save reply calls showNormalView again when writing finishes.
		    			showNormalView();
		    		}
	    		}
			    
		    	break;
		    	
	    	case 2:
	    		//instruments...
	    		System.out.println("instrument returned...");
	    		// The program number defaults to 0 if the chooser omits the extra; the button
	    		// label is then refreshed from instrumentNames using the value read back from the
	    		// track.
	    		sc.getTrack(currentTrackNum).setInstrument(data.getByteExtra("instrument", (byte) 0));
	    		
	    		btnSetInstrument.setText(instrumentNames[sc.getTrack(currentTrackNum).getInstrument()]);
	    		
	    		break;
	    	default:
    		
	    	}
    	}
    }
    
    
    /** Displays the requested menu (reducing code somewhat). 
     * 
     * @param m - the menu requested
     */
    public void showMenu(int m){
    	// displayedMenu is set first so the list listeners, back key and meta buttons interpret
    	// later input for this view; every branch starts from an emptied main layout.
    	displayedMenu = m;
    	llo1.removeAllViews();
    	
    	//showing the file menu when menu button is pressed        
    	if(m == 1){
            setTitle("File Menu");
            lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, miFileMenu ));
            llo1.addView(lvMenu);
    	}else if(m == 2){
    		setTitle("Meta Events");
            lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, miMetaEvents ));
            llo1.addView(lvMenu);
            tracker.trackPageView("menuMetaEvents");
    //==============================================================================================================
    //time signatures
    	}else if(m == 20){
    		// 0x58 is the type code this class uses for time signatures, 0x59 for key signatures
    		// and 0x51 for tempos. populateMetaEventList supplies the rows, and their positions
    		// are the indexes used by the edit and delete paths.
    		setTitle("Time Signatures (" + sc.tempoTrack.countTimeSignatures() + ")");
    		btnAddMetaEvent.setText("Add new time signature");
    		llo1.addView(btnAddMetaEvent);
    		TextView tvDeleteMeta = new TextView(this);
    		tvDeleteMeta.setText("Long press a time signature to delete it.  Short press to edit...");
    		tvDeleteMeta.setSingleLine(false);
    		llo1.addView(tvDeleteMeta);
    		lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sc.tempoTrack.populateMetaEventList((byte) 0x58)));
    		llo1.addView(lvMenu);
        	
        	
//==============================================================================================================
    //key signatures    		
        }else if(m == 21){
        	setTitle("Key Signatures (" + sc.tempoTrack.countKeySignatures() + ")");
        	
        	btnAddMetaEvent.setText("Add new key signature");
        	
        	llo1.addView(btnAddMetaEvent);
        	
        	TextView tvDeleteMeta = new TextView(this);
    		tvDeleteMeta.setText("Long press a key signature to delete it.  Short press to edit...");
    		tvDeleteMeta.setSingleLine(false);
    		llo1.addView(tvDeleteMeta);
        	
        	lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sc.tempoTrack.populateMetaEventList((byte) 0x59)));
        	llo1.addView(lvMenu);
//==============================================================================================================
        	//tempos
        }else if(m == 22){
        	setTitle("Tempos (" + sc.tempoTrack.countTempos() + ")");
        	
        	btnAddMetaEvent.setText("Add new tempo");
        	llo1.addView(btnAddMetaEvent);
        	TextView tvDeleteMeta = new TextView(this);
    		tvDeleteMeta.setText("Long press a tempo to delete it.  Short press to edit...  Sorry - this is a terrible UI for doing gradual tempo changes - I'll improve it in a later version!");
    		tvDeleteMeta.setSingleLine(false);
    		llo1.addView(tvDeleteMeta);
    		
        	lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sc.tempoTrack.populateMetaEventList((byte) 0x51)));
        	llo1.addView(lvMenu);
        	
        }else if(m == 3){
        	llo1.removeAllViews();
        	llo1.addView(btnAddTrack);
        	llo1.addView(btnMuteToggleAllTracks);
        	
        	TextView tvMute = new TextView(this);
        	tvMute.setText("Ticked tracks will be played, unticked tracks are muted.  Long press on a track to toggle it between muted and unmuted...");
        	tvMute.setSingleLine(false);
        	llo1.addView(tvMute);
        	
        	// populateTracksMenu also sets displayedMenu to 3, fills the rows and ticks each one
        	// from its track's mute flag.
        	populateTracksMenu();
        	
        	llo1.addView(lvMenu);
        	
        	tracker.trackPageView("menuTracks");
        }
    }
    
    
    /**
     * Called again after any mute or track-count change so the rows, ticks and title follow the
     * score; for example, tracks "Piano" and "Bass" with Bass muted give "1 - Piano" ticked and "2
     * - Bass" unticked.
     */
    private void populateTracksMenu(){
    	displayedMenu = 3;

        miTracks = new String[sc.tracks.size()];
        for(int i = 0;i < sc.tracks.size();i++){
        	miTracks[i] = (i+1) + " - " + sc.getTrack(i).getTrackName();
        }
        
        // Ticked means unmuted. The adapter and choice mode are set before setItemChecked, because
        // the checks apply to the positions of the current adapter.
        lvMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, miTracks ));
        lvMenu.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        for(int i = 0;i < sc.tracks.size();i++){
        	System.out.println("checking muted - i=" + i + " and muted = " + sc.getTrack(i).getMuted());
        	lvMenu.setItemChecked(i, !sc.getTrack(i).getMuted());
        }
        
        setTitle("Tracks (" + sc.tracks.size() + ")");
    	
    }
    
    
    /** Displays the normal view (the score and the buttons). */
    public void showNormalView(){
    	setTitle("Midi Notation");
    	// Re-adds the same canvas and button views built in onCreate, so the stave's position and
    	// the button sizes survive menu visits; displayedMenu is left to the caller.
    	llo1.removeAllViews();
    	llo1.addView(sdc);
    	llo1.addView(buttonsView);
    }
    
    /**
     * This is the method that is called when the user presses the back button in any of the menu modes...
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first press of back is handled, and held-key repeats fall through to the
    	// default. From the normal view back gets the platform default; top menus return to the
    	// stave. The single track menu saves the form into the track first, and meta event lists
    	// and their edit forms go back to the meta events menu.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(displayedMenu==0){
				return super.onKeyDown(keyCode, event);
			}else if(displayedMenu==1 || displayedMenu==2 || displayedMenu==3){
				showNormalView();
				displayedMenu = 0;
			}else if(displayedMenu==4){
				//if edit current track menu is being displayed...
				updateSingleTrack();
				showMenu(3);	
			}else if(displayedMenu==20 || displayedMenu==21 || displayedMenu==22){
				//for going back to the meta events menu...
				showMenu(2);
			}
			// An edit form keeps the displayedMenu value of the list it came from, so back from a
			// form returns to the meta events menu without storing anything.
			return true;
    	}
    	return super.onKeyDown(keyCode, event);

    }
    
    
    /** This takes the data on the single track menu and updates the track... */
    private void updateSingleTrack(){
    	// Name, clef and channel are copied from the form into the track at currentTrackNum; the
    	// instrument is not read here because the chooser's result writes it to the track
    	// directly.
    	sc.getTrack(currentTrackNum).setTrackName(etxTrackName.getText().toString());
    	sc.getTrack(currentTrackNum).setClef((byte) spnClef.getSelectedItemPosition());
    	sc.getTrack(currentTrackNum).setChannel((byte) spnChannel.getSelectedItemPosition());
    	
    }
    
    
    /** This is called when the connect button is clicked to connect up to the lights computer... */
    public void btnConnectClicked(View v){
    	System.out.println("connect clicked...");
    	// The button stays disabled until lightsHandler reports a failed connection.
    	v.setEnabled(false);
    	// 10 is the only value that makes run() open the lights socket.
    	lightsThreadTask = 10;
    	Thread threadLights = new Thread(this);
    	threadLights.start();
    }
    
    
    /**
     * Play toggles between starting and stopping playback, and the other items open a menu view or
     * a dialog; unknown items go to the platform and its answer is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean processed = true;

    	switch (item.getItemId()) {
    	case R.id.play:
    		// mp may be null before the first play. Whether it is playing decides stop or start,
    		// so the same item acts as a toggle, matching the title set in onPrepareOptionsMenu.
    		if(sc.mh.mp != null && sc.mh.mp.isPlaying()){
    			//if it's already playing, stop it...
    			tracker.trackPageView("stop");
    			sc.mh.stop();
    			sdc.stopScrolling();
    			
    		}else{
    			
    			tracker.trackPageView("play");
    			
    			// This is only a warning: playback is still prepared when every track is muted.
    			boolean allMuted = true;
    			
    			for(int i = 0;i < sc.tracks.size();i++){
    				if(!sc.getTrack(i).getMuted()){
    					allMuted = false;
    				}
    			}
    			
    			if(allMuted){
    				Toast t = Toast.makeText(getApplicationContext(), "By the way - all the tracks are muted so you won't hear anything...", Toast.LENGTH_SHORT);
	            	t.show();
    			}
    			
    			/** Here we call the thread to prepare playback... */
            	pgdWorking = ProgressDialog.show(this, "Please wait...", "Preparing to play...", true, false);
            	// 3 makes run() call sc.mh.play(); the handler then starts the canvas scrolling on
            	// arg1 3 or shows the error on arg1 4.
            	threadTask = 3;
            	Thread thread = new Thread(this);
            	thread.start();
    	
    		}
    		break;
    	case R.id.fileMenu:
    		
    		showMenu(1);
    				
    		break;
    	case R.id.tracks:
    		
	        showMenu(3);
	        
	        break;    	
    	case R.id.metaEvents:
	        showMenu(2);
	        
	        break;    	
    	case R.id.options:
	        
	        showDialog(DLG_options);
	        
	        break;    	
    	case R.id.lights:
    		showDialog(DLG_lights);
    		
    		break;    	
    	case R.id.info:
	        showDialog(1);
	        
	        tracker.trackPageView("dlgInfo");
	        
	        break;
			
    	default:
    		processed = super.onOptionsItemSelected(item);
    	}

    	return processed;
    	
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	tracker.trackPageView("onResume");
    }
	
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Playback and scrolling stop whenever the activity leaves the front, and settings are
    	// saved on every pause so size changes from the options dialog persist across launches.
    	sc.mh.stop();
    	sdc.stopScrolling();
    	saveSettings();
    	
    	tracker.dispatch();

    	System.out.println("onPause!!!!!!");
    }
    
    
	/** This is called before the options menu is displayed to set the title accordingly... */
	public boolean onPrepareOptionsMenu(Menu menu){
		// Relies on the play item being the first item of R.menu.mainmenu, because the title is
		// set by position.
		if(sc.mh.mp != null && sc.mh.mp.isPlaying()){
			menu.getItem(0).setTitle("Stop");
		}else{
			menu.getItem(0).setTitle("Play");
			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}
	
	
	/**
	 * Rebuilds the score's rhythms on a worker behind a progress dialog; run() regenerates and
	 * re-parses the MIDI data for threadTask 10, and the handler's arg1 10 closes the dialog.
	 */
	private void tidyUpRhythms(){
		pgdWorking = ProgressDialog.show(this, "Please wait...", "Recalculating rhythms because a time signature has changed...", true, false);
    	threadTask = 10;
    	Thread thread = new Thread(this);
    	thread.start();
	}

	/**
	 * Builds each dialog the first time its id is shown. The platform keeps the result per id for
	 * later showDialog calls, so scvOptions and vwLights are attached only once and the
	 * confirmation texts never change. An unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = new Dialog(this);
        AlertDialog.Builder alert;

        switch(id) {
        // if the user selects about from the menu
        case 1:
                alert = new AlertDialog.Builder(this);
                
                TextView tvAbout = new TextView(this);
                
                tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
                tvAbout.setText(R.string.info);
                tvAbout.setTextSize(20);
                
                alert.setView(tvAbout);
                dialog = alert.create();
                
                break;
                
        case 2:
        	alert = new AlertDialog.Builder(this);
 
            alert.setTitle("Are you sure you want to create a new score?");
            alert.setMessage("Unsaved changes will be lost...");
            
            alert.setCancelable(true);
            // Resets the score, then leaves the layout holding the canvas and the buttons, with
            // displayedMenu back to 0.
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					newScore();
					
					llo1.addView(buttonsView);
					displayedMenu = 0;
					
					llo1.removeAllViews();
					llo1.addView(sdc);
					sdc.invalidate();
					
					llo1.addView(buttonsView);
					displayedMenu = 0;
					
					dialog.cancel();
				}
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.cancel();
				}
            });
            dialog = alert.create();
            
            break;
            
            
        case 3:  //removing a track
        	alert = new AlertDialog.Builder(this);
        	 
            alert.setTitle("Are you sure?");
            alert.setMessage("Do you really want to remove this track?");
            
            alert.setCancelable(true);
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					// Removes the track chosen in the single track menu, then moves the stave so
					// it shows a valid track.
					sc.tracks.remove(currentTrackNum);
					
					// The score is never left without a track: a fresh one is added and shown.
					if(sc.tracks.size()==0){  
						//if all the tracks were removed...
						sc.addNewTrack();
						
						Toast t = Toast.makeText(getApplicationContext(), "All tracks were removed so a new track has been created...", Toast.LENGTH_SHORT);
		            	t.show();
		            	
						sdc.changeTrack(0);
					}else{
						// Example with three tracks while viewing index 2: removing index 2 moves
						// the view to index 1, and the toast says "track 2", the 1-based number of
						// that index. Removing index 0 moves the view from 2 to 1, so the same
						// track stays on screen.
						if(currentTrackNum == sdc.currentTrack){
							//if the currently viewed track was removed...
							if(sdc.currentTrack==0){
								Toast t = Toast.makeText(getApplicationContext(), "Currently viewed track was removed - now viewing track 1...", Toast.LENGTH_SHORT);
								t.show();
								sdc.changeTrack(0);
							}else{
								Toast t = Toast.makeText(getApplicationContext(), "Currently viewed track was removed - now viewing track " + (currentTrackNum) + "...", Toast.LENGTH_SHORT);
								t.show();
								sdc.changeTrack(currentTrackNum - 1);
							}
						}else{
							//if the removed track is before the viewed one, go up one so the same track stays displayed...
							if(currentTrackNum < sdc.currentTrack){
								sdc.changeTrack(sdc.currentTrack - 1);
							}
							
						}
						
					}
					dialog.cancel();
					showMenu(3);
				}
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.cancel();
				}
            });


            dialog = alert.create();
             
            break;   
            
            
        case 4:  //removing a meta event
        	alert = new AlertDialog.Builder(this);
        	 
            alert.setTitle("Are you sure?");
            alert.setMessage("Do you really want to remove this event?");
            
            alert.setCancelable(true);
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					
					// displayedMenu is still the list that was long-pressed, which picks the event
					// type; only deleting a time signature rebuilds the rhythms.
					if(displayedMenu == 20){
						sc.tempoTrack.deleteMetaEvent(metaEventToDelete, (byte)0x58);
						tidyUpRhythms();
					
					}else if(displayedMenu == 21){
						sc.tempoTrack.deleteMetaEvent(metaEventToDelete, (byte)0x59);
						
					}else if(displayedMenu == 22){
						sc.tempoTrack.deleteMetaEvent(metaEventToDelete, (byte)0x51);
						
					}
					
					dialog.cancel();
					// Returns to the meta events menu rather than to the list that was showing.
					showMenu(2);
				}
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.cancel();
				}
            });


            dialog = alert.create();
             
            break;
         
            
        // The same scvOptions view is used every time; the seek bars apply changes live, so the
        // dialog has no OK handler.
        case DLG_options:  //options     
        	alert = new AlertDialog.Builder(this);
        	
        	alert.setTitle("Options");
        	
        	alert.setView(scvOptions);
        	
        	dialog = alert.create();
        	break;
        	
        	
        case DLG_lights:  
        	alert = new AlertDialog.Builder(this);
        	
        	// Shows the lights view from onCreate; "OK" only closes the dialog, and a connection
        	// that was made stays open.
        	alert.setView(vwLights);
        	
        	alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dialog.cancel();
				}
            });
        	
        	dialog = alert.create();
        	break;
        	
        default:
        	dialog = null;
        	break;
           
        }

        return dialog;        
    }
    
    
    /** Called when the user selects to create a new score, score is assumed to have changed so is not saved. */
    private void newScore(){

        // The canvas is reset after the score so it picks up the new score's ticks per crotchet,
        // returns to track 0 and moves to the start.
        sc.newScore();
        sdc.currentTrack = 0;
        sdc.setTicksPerCrotchet(sc.getTicksPerCrotchet());
        sc.tempoTrack.setDeltaTime(0);
        sdc.gotoStart();
    }
    
    
    /** Transposes the current track */
    private void transposeTrack(){
    	tracker.trackPageView("transposeTrack");
    	pgdWorking = ProgressDialog.show(this, "Please wait...", "Checking pitches are OK to transpose...", true, false);
    	// 0 selects the transpose branch: run() checks every pitch, sends arg1 7 to change the
    	// dialog text, then transposes and sends 9, or sends 8 and changes nothing.
    	threadTask = 0;
    	Thread thread = new Thread(this);
    	thread.start();
    }
    
    
    /** Creates a copy of the current track with identical track name, channel, instrument and clef... */
    private void copyTrack(){
    	tracker.trackPageView("copyTrack");
    	pgdWorking = ProgressDialog.show(this, "Please wait...", "Copying track...", true, false);
    	// 4 selects the copy branch; the handler's arg1 6 reply moves currentTrackNum to the new
    	// last track and reopens the single track menu on it.
    	threadTask = 4;
    	Thread thread = new Thread(this);
    	thread.start();
    }
    
    
	/** Edits a time signature (from the meta events menu).  list index -1 = add a new time signature, otherwise edit one that already exists... */
	public void editTimeSig(int listIndex){
		// Index -1 means add a new event; it decides both which fields are shown and how
		// btnMetaOKListener stores the result.
		editMetaEventListIndex = listIndex;
		llo1.removeAllViews();
    	
		setTitle("Edit time signature");

		llo1.addView(btnMetaOK);
		 
		// Only a new event asks for a bar, prefilled from sc.tempoTrack.getBarNumber(); an
		// existing event keeps its position, and only its numerator and denominator can change.
		if(editMetaEventListIndex == -1){
			etxMetaBar.setText("" + sc.tempoTrack.getBarNumber());
			TextView tvBar = new TextView(this);
			tvBar.setText("Bar");
			llo1.addView(tvBar);
			llo1.addView(etxMetaBar);
			tmpTimeSig = new TimeSigEvent((byte)4, (byte)4);
			tmpTimeSig.setDenominator(4);
		}else{
			// The scratch copy only fills the numerator and denominator fields; OK writes the
			// parsed numbers straight onto the stored event.
			tmpTimeSig = new TimeSigEvent((byte)sc.tempoTrack.getTimeSig(editMetaEventListIndex).getNumerator(), (byte)sc.tempoTrack.getTimeSig(editMetaEventListIndex).getDenominator());
			tmpTimeSig.setDenominator((byte)sc.tempoTrack.getTimeSig(editMetaEventListIndex).getDenominator());
		}
		
		etxNumerator.setText(tmpTimeSig.getStringNumerator());
		etxDenominator.setText(tmpTimeSig.getStringDenominator());
		
		TextView tvNumerator = new TextView(this);
		tvNumerator.setText("Numerator");
		llo1.addView(tvNumerator);
		llo1.addView(etxNumerator);
		
		TextView tvDenominator = new TextView(this);
		tvDenominator.setText("Denominator");
		llo1.addView(tvDenominator);
		llo1.addView(etxDenominator);
	}
	
	
	/** Edits a key signature (from the meta events menu).  list index -1 = add a new key signature, otherwise edit one that already exists... */
	public void editKeySig(int listIndex){
		editMetaEventListIndex = listIndex;
		llo1.removeAllViews();
		
		setTitle("Edit key signature");
		llo1.addView(btnMetaOK);
		
		
		
		if(editMetaEventListIndex == -1){
			TextView tvBar = new TextView(this);
			tvBar.setText("Bar");
			llo1.addView(tvBar);
			llo1.addView(etxMetaBar);
			etxMetaBar.setText("" + sc.tempoTrack.getBarNumber());
			
			tmpKeySig = new KeySigEvent((byte)0, (byte)0);
			
		}else{
			tmpKeySig = new KeySigEvent(sc.tempoTrack.getKeySig(editMetaEventListIndex).getSf(), sc.tempoTrack.getKeySig(editMetaEventListIndex).getMinor());
		}
		
		
		// sf runs from -7 to 7 and maps to spinner positions 0 to 14, so sf -2 (two flats) selects
		// position 5.
		spnSharpsFlats.setSelection(tmpKeySig.getSf() + 7);
		llo1.addView(spnSharpsFlats);
		
		
		// The minor flag is 0 or 1, matching the radio button ids set in onCreate.
		rgMajorMinor.check(tmpKeySig.getMinor());
		llo1.addView(rgMajorMinor);
			
		
	}
	
	
	/** Edits a tempo (from the meta events menu).  list index -1 = add a new tempo, otherwise edit one that already exists... */
	public void editTempo(int listIndex){
		editMetaEventListIndex = listIndex;
		
		llo1.removeAllViews();
		
		setTitle("Edit tempo");
		llo1.addView(btnMetaOK);
		
		// A new tempo needs a full position: the bar is prefilled, beat 1 and tick 0, and OK turns
		// these into a delta time.
		if(editMetaEventListIndex == -1){
			
			TextView tvBar = new TextView(this);
			tvBar.setText("Bar");
			llo1.addView(tvBar);
			llo1.addView(etxMetaBar);
			
			etxMetaBar.setText("" + sc.tempoTrack.getBarNumber());
			
			TextView tvBeat = new TextView(this);
			tvBeat.setText("Beat");
			llo1.addView(tvBeat);
			llo1.addView(etxMetaBeat);
			
			etxMetaBeat.setText("1");
			
			TextView tvTicks = new TextView(this);
			tvTicks.setText("Ticks");
			llo1.addView(tvTicks);
			llo1.addView(etxMetaTick);
			
			etxMetaTick.setText("0");
			
			tmpTempo = new TempoEvent(120);
			tmpTempo.setBPM(120);
			
		}else{
			
			// For an existing tempo only the BPM is copied, for display; OK parses etxTempo again
			// and sets it on the stored event.
			tmpTempo = new TempoEvent(120);
			tmpTempo.setBPM(sc.tempoTrack.getTempo(editMetaEventListIndex).getBPM());
		}
		
		TextView tvBpm = new TextView(this);
		
		tvBpm.setText("BPM");
		llo1.addView(tvBpm);
		
		llo1.addView(etxTempo);
		etxTempo.setText("" + tmpTempo.getBPM());

	}
	
	
	/** Displays the single track menu for the currently selected track. */
	private void showSingleTrackMenu(){
        
        // Fills the shared form from the track at currentTrackNum, overwriting whatever was typed
        // earlier for another track.
        displayedMenu = 4;
	
        
		llo1.removeAllViews();

        setTitle("Track " + (currentTrackNum + 1) + " - " + sc.getTrack(currentTrackNum).getTrackName());
		
        etxTrackName.setText(sc.getTrack(currentTrackNum).getTrackName());
        spnClef.setSelection(sc.getTrack(currentTrackNum).getClef());
        // Channel and clef bytes are used directly as spinner positions, the reverse of the
        // mapping in updateSingleTrack.
        spnChannel.setSelection(sc.getTrack(currentTrackNum).getChannel());
        btnSetInstrument.setText(instrumentNames[sc.getTrack(currentTrackNum).getInstrument()]);
        
        llo1.addView(scvSingleTrackMenu);
        
	}
	
	
	/** Saves the settings - this is called when the user pauses the app. */
	private void saveSettings(){
		System.out.println("Midi Notation - saving settings");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);        
        SharedPreferences.Editor editor = settings.edit();
        // Note sizes are bytes and pass through useful.fix2sCompliment before they are stored as
        // ints; textSize is stored as is. commit writes the file before returning, so the values
        // are on disk when onPause goes on.
        editor.putInt("noteSizePortrait", useful.fix2sCompliment(options.noteSizePortrait));
        editor.putInt("noteSizeLandscape", useful.fix2sCompliment(options.noteSizeLandscape));
        editor.putInt("textSize", options.textSize);        
        editor.commit();
	}
	

	
	private OnSeekBarChangeListener skbOptTextSizeChange = new OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {}
		public void onStartTrackingTouch(SeekBar seekBar) {}

		
		// Fires for user drags and for setProgress in onCreate; the text size also moves the
		// canvas's topText to size + 25, so size 25 gives 50.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			tvOptTextSize.setText("Text size: " + seekBar.getProgress());
			options.textSize = seekBar.getProgress();
			
			sdc.topText = options.textSize + 25; 
			sdc.invalidate();
		}
	};
	
	
	private OnSeekBarChangeListener skbOptNoteSizeLandscapeChange = new OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {};
		public void onStartTrackingTouch(SeekBar seekBar) {};
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			tvOptNoteSizeLandscape.setText("Note size (landscape): " + seekBar.getProgress());
			
			// The byte cast wraps progress above 127 to a negative value (200 becomes -56);
			// sdc.useCorrectNoteSize is then called before the redraw.
			options.noteSizeLandscape = (byte) seekBar.getProgress();
			sdc.useCorrectNoteSize();
			sdc.invalidate();
		}
	};
	
	
	private OnSeekBarChangeListener skbOptNoteSizePortraitChange = new OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {};
		public void onStartTrackingTouch(SeekBar seekBar) {};
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			tvOptNoteSizePortrait.setText("Note size (portrait): " + seekBar.getProgress());
			
			options.noteSizePortrait = (byte) seekBar.getProgress();
			sdc.useCorrectNoteSize();
			sdc.invalidate();
		}
	};
	
	
	//====================================  Android listener objects... =====================================
	
	private OnItemLongClickListener lvMenuOnItemLongClickListener = new OnItemLongClickListener(){

		/** A long click on a menu item deletes the item (after confirmation), 
		 * or toggles it between muted and unmuted in the case of a track... */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			// In the tracks menu a long press flips that track's mute flag, and the list is
			// rebuilt so its tick matches.
			if(displayedMenu == 3){   //toggle playing state of track
				
				sc.getTrack(position).toggleMuted();
				
				showMenu(3);     //for the ticks...
				
				
			}else if(displayedMenu == 20 || displayedMenu == 21 || displayedMenu == 22){    //delete a meta event - click for editing it
				
				// Row 0 is the first event of its type and cannot be deleted; other rows store
				// their position for dialog 4, whose Yes handler reads it.
				if(position == 0){
					Toast t = Toast.makeText(getApplicationContext(), "You cannot delete the very first of each event type - you can edit it instead...", Toast.LENGTH_SHORT);
                    t.show();
				}else{
					metaEventToDelete = position;
					
					showDialog(4);
				}
			}
			
			
			// Returning true consumes the long press, so no item click follows it, even in menus
			// this listener otherwise ignores.
			return true;
		}
		
	};
	
	
	/** A click listener for the listview menu things. */
	private OnItemClickListener lvMenuOnItemClickListener = new OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			//the file menu...
			if(displayedMenu == 1){
        		

	        	// Load and save start the same file browser with request code 1; the currentMode
	        	// extra, 0 or 1, comes back in the result and picks load or save in
	        	// onActivityResult.
	        	if(position == 0){
	        		showDialog(2);
	        		
	        	}else if(position == 1){
	        		//load a score
	        		Intent startFileBrowserIntent = new Intent(getApplicationContext(), FileBrowser.class); 
	                startFileBrowserIntent.putExtra("currentMode", 0);  
	                startActivityForResult(startFileBrowserIntent, 1);
	                
	        		
	        	}else if(position == 2){
	        		//save a score
	        		Intent startFileBrowserIntent = new Intent(getApplicationContext(), FileBrowser.class); 
	                startFileBrowserIntent.putExtra("currentMode", 1);  
	                startActivityForResult(startFileBrowserIntent, 1);
	        	}
			}else if(displayedMenu == 2){  //this menu displays the meta event sub-menus
				        		
        		if(position == 0){
        			showMenu(20);
        		}else if(position == 1){
        			showMenu(21);
        		}else if(position == 2){
        			showMenu(22);
        		}
        	}else if(displayedMenu == 20){

        		// The row position is passed as the event index, so the list order must match the
        		// tempo track's own indexing for that event type.
        		editTimeSig(position);
    			
    		}else if(displayedMenu == 21){ 
    			
        		editKeySig(position);
    			
    		}else if(displayedMenu == 22){ 
    			
        		editTempo(position);
    			
    		}else if(displayedMenu == 3){
    			System.out.println("v = " + v.toString());
        		// Clicking a track opens its settings without changing which track the stave
        		// shows; that happens when Show Stave is pressed.
        		currentTrackNum = position;
        		showSingleTrackMenu();
        	}
		}
	};
	
	
	private OnClickListener btnGreaterListener = new View.OnClickListener() {	
		public void onClick(View v) {
			sdc.editNoteDurationGreater();
		}
	};
	
	private OnClickListener btnSmallerListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.editNoteDurationSmaller(); 
		}
	};
	
	private OnClickListener btnUpListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.pitchUp();
		}
	};
	
	private OnClickListener btnLeftListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.moveHighlightedNoteLeft();
		}
	};
	
	private OnClickListener btnUseListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.useHighlightedNote();
		}
	};
	
	private OnClickListener btnRightListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.moveHighlightedNoteRight();
		}
	};
	
	private OnClickListener btnDotListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.changeDot();
		}
	};
	
	private OnClickListener btnDownListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.pitchDown();
		}
	};
	
	private OnClickListener btnTieListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.tieForwards();
		}
	};
	
	private OnClickListener btnToggleShiftListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.toggleShift();
		}
	};
	
	private OnClickListener btnNoteRestListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.createNoteOrRest();
		}
	};
	
	private OnClickListener btnInsModeListener = new View.OnClickListener() {
		public void onClick(View v) {
			sdc.changeInsMode();
		}
	};
	
	
	/** Toggles the mute option for all tracks (changes the text on the button). */
	private OnClickListener btnMuteToggleAllTracksListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// The button's label holds the toggle state: "Mute all tracks" mutes every track and
			// relabels the button, and the other label unmutes every track and relabels it back.
			if(btnMuteToggleAllTracks.getText().equals("Mute all tracks")){
				for(int i = 0;i < sc.tracks.size();i++){
					sc.getTrack(i).setMuted(true);
				}
				btnMuteToggleAllTracks.setText("Unmute all tracks");
			}else{
				for(int i = 0;i < sc.tracks.size();i++){
					sc.getTrack(i).setMuted(false);
				}
				btnMuteToggleAllTracks.setText("Mute all tracks");
			}
			
			populateTracksMenu();
		}
	};
	
	
	/** Adds a new track to the end of the tracks list and sets it to the first unused channel... */
	private OnClickListener btnAddTrackListener = new View.OnClickListener() {	
		public void onClick(View v) {
			sc.addNewTrack();
			// The new track is the last one, so size - 1 is its index; its channel is assigned
			// after it has joined sc.tracks.
			sc.getTrack(sc.tracks.size() - 1).setChannel((byte)sc.getFirstUnusedChannel());
			populateTracksMenu();
		}
	};
	
	
	private OnClickListener btnGoToStaveListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The form is stored before switching the stave to this track, the same way back does
			// in onKeyDown.
			updateSingleTrack();
			sdc.changeTrack(currentTrackNum);
			showNormalView();
		}
	};
	
	
	private OnClickListener btnSetInstrumentListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent startInstrumentChooserIntent = new Intent(getApplicationContext(), ChooseInstrument.class); 
            
    		// Request code 2 routes the chooser's result to the instrument case of
    		// onActivityResult.
    		startActivityForResult(startInstrumentChooserIntent, 2);
		}
	};
	
	
	private OnClickListener btnCopyTrackListener = new View.OnClickListener() {
		public void onClick(View v) {
			copyTrack();
		}
	};
	
	
	private OnClickListener btnTransposeTrackListener = new View.OnClickListener() {
		public void onClick(View v) {
			transposeTrack();
		}
	};
	
	
	private OnClickListener btnRemoveTrackListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Removal waits for confirmation in dialog 3, which acts on currentTrackNum.
			showDialog(3);
		}
	};
	
	
	/** This is the meta events menu's add new meta event button's listener... */
	private OnClickListener btnAddMetaEventListener = new View.OnClickListener() {
		public void onClick(View v) {
			// displayedMenu is still the list's value while the form is open, so btnMetaOKListener
			// can tell which event type is being added.
			if(displayedMenu == 20){
        		
        		editTimeSig(-1);
				
			}else if(displayedMenu == 21){
    			
    			editKeySig(-1);
    			
    		}else if(displayedMenu == 22){
    			
    			editTempo(-1);
    			
    		}
		}
	};
	
	private OnClickListener btnMetaOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			if(displayedMenu == 20){
				//inputting the time signature values...
				
				int n = -1, dn = -1;
				
				try{
					n = Integer.parseInt(etxNumerator.getText().toString());
					dn = Integer.parseInt(etxDenominator.getText().toString());
				}catch(Exception ex){
					//n & dn remain -1
				}
				
				// A numerator from 0 to 20 and a denominator of 2, 4 or 8 are accepted, and
				// unparsable input stays -1 and is refused; for example 7/8 passes and 3/16 is
				// rejected.
				if(n < 0 || n > 20 || (dn!=2 && dn!=4 && dn!=8)){
					Toast t = Toast.makeText(getApplicationContext(), "Invalid time signature...", Toast.LENGTH_SHORT);
                    t.show();            
					
				}else{
					
					if(editMetaEventListIndex == -1){
						int bar = -1;
						
						try{
							bar = Integer.parseInt(etxMetaBar.getText().toString());
						}catch(Exception ex){
							//bar remains -1
						}
						
						// Bars count from 1; getDTfromBar turns the bar into a delta time before
						// the scratch event is inserted.
						if(bar > 0){
							tmpTimeSig.setNumerator((byte) n);
							tmpTimeSig.setDenominator(dn);
							sc.tempoTrack.insertTimeSigEvent(tmpTimeSig, sc.tempoTrack.getDTfromBar(bar));
							
							// A time signature change moves the bar lines, so rhythms are
							// recalculated on a worker thread, after the list is built from the
							// tempo track that it rebuilds. Key signature and tempo changes skip
							// this.
							showMenu(20);
							
							tidyUpRhythms();
							
						}else{
							Toast t = Toast.makeText(getApplicationContext(), "The bar is invalid...", Toast.LENGTH_SHORT);
		                    t.show();
						}
						
					}else{
						// An existing event is changed in place and keeps its position.
						sc.tempoTrack.getTimeSig(editMetaEventListIndex).setNumerator((byte) n);
						sc.tempoTrack.getTimeSig(editMetaEventListIndex).setDenominator((byte) dn);
						
						showMenu(20); //menu that was returned to
						
						tidyUpRhythms();
					}
				}
				
			}else if(displayedMenu == 21){
	
				if(editMetaEventListIndex == -1){
					int bar = -1;
					
					try{
						bar = Integer.parseInt(etxMetaBar.getText().toString());
					}catch(Exception ex){
						//bar remains -1
					}
					
					if(bar > 0){
						// Key and mode come from the spinner and radio group: position 9 gives sf
						// 2 (two sharps), and the checked radio id gives the minor flag.
						tmpKeySig.setSf((byte) (spnSharpsFlats.getSelectedItemPosition() - 7));
						tmpKeySig.setMinor((byte) rgMajorMinor.getCheckedRadioButtonId());
						
						sc.tempoTrack.insertKeySigEvent(tmpKeySig, sc.tempoTrack.getDTfromBar(bar));
						
						showMenu(21);
					}else{
						Toast t = Toast.makeText(getApplicationContext(), "The bar is invalid...", Toast.LENGTH_SHORT);
	                    t.show();
					}
					
				}else{
				
					sc.tempoTrack.getKeySig(editMetaEventListIndex).setSf((byte) (spnSharpsFlats.getSelectedItemPosition() - 7));
					sc.tempoTrack.getKeySig(editMetaEventListIndex).setMinor((byte) rgMajorMinor.getCheckedRadioButtonId());
					
					showMenu(21);
				}
				
			}else if(displayedMenu == 22){
				
				//inputting the bpm value
				
				int bar = -1;
				int beat = -1;
				int ticks = -1;
				int bpm = -1;
				
				try{
					bpm = Integer.parseInt(etxTempo.getText().toString());
				}catch(Exception ex){
				}
				
				// The tempo must parse and lie from 0 to 300 BPM inclusive; a blank field leaves
				// -1 and is refused.
				if(bpm < 0 || bpm > 300){
					Toast t = Toast.makeText(getApplicationContext(), "Invalid tempo...", Toast.LENGTH_SHORT);
                    t.show();  
				}else{
				
					if(editMetaEventListIndex == -1){
					
						try{
							bar = Integer.parseInt(etxMetaBar.getText().toString());
							beat = Integer.parseInt(etxMetaBeat.getText().toString());
							ticks = Integer.parseInt(etxMetaTick.getText().toString());
						}catch(Exception ex){
						}
						
						// Beats count from 1 and ticks from 0; if any field fails to parse, its -1
						// makes the position invalid.
						if(bar < 1 || beat < 1 || ticks < 0){
							Toast t = Toast.makeText(getApplicationContext(), "Invalid position for tempo...", Toast.LENGTH_SHORT);
		                    t.show();
						}else{
						
						
							// Example: if bar 3 starts at delta time 3840 and a beat is 480 ticks,
							// beat 2 tick 120 gives 3840 + 480 + 120 = 4440. The beat length comes
							// from sc.timeSigAtEditME for the score's ticks per crotchet.
							int dtAt = sc.tempoTrack.getDTfromBar(bar) + ((beat - 1) * sc.timeSigAtEditME.getTicksPerBeat(sc.getTicksPerCrotchet())) + ticks;
							
							tmpTempo.setBPM(bpm);
							sc.tempoTrack.insertTempoEvent(tmpTempo, dtAt);
							
							showMenu(22);
						}
					}else{
						
						// etxTempo was already parsed into bpm above and passed the range check,
						// so parsing it again yields the same value.
						sc.tempoTrack.getTempo(editMetaEventListIndex).setBPM(Integer.parseInt(etxTempo.getText().toString()));
						
						//showMenu() is so that it all updates okay...
						
						showMenu(22);
					}
				}
			}
		}
	};
	
	
    
    //==============================   The main handler for this class and threads
    
	
	/** new Handler that is used to handle messages passed to the UI thread from the lights connection thread. */
    private Handler lightsHandler = new Handler(){
        public void handleMessage(Message msg)
        {
        	// Runs on the UI thread, so the worker only passes codes and the widgets are changed
        	// here.
        	if(msg.arg1 == 1){
        		tvError.setText(strError);
        		
        		btnConnect.setEnabled(true);
        		
        	}else if(msg.arg1 == 2){
        		
        		tvError.setText("Connected");
        		
        	}
        }
    };
	
    
    /** Which task the worker thread in run() should do: 0 = transpose, 1 = load, 2 = save, 3 = play, 4 = copy track, 10 = tidy up rhythms. */
	private int threadTask; 
    
    /** new Handler that is used to handle messages passed to the UI thread from the threads started by this class. */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg)
        {
        	// Codes come from run(). arg1 0 closes the progress dialog and is sent after every
        	// score task, so a task's own code arrives before it; several codes also dismiss the
        	// dialog themselves.
        	if(msg.arg1 == 0){
            	System.out.println("should have dismiss the progressDailog...");
                pgdWorking.dismiss();
            }else if(msg.arg1 == 1){ //save complete
                Toast t = Toast.makeText(getApplicationContext(), "Saved " + path, Toast.LENGTH_SHORT);
            	t.show();
            	
        		    		tracker.trackPageView("fileSaved");
            	
            	
                showNormalView();
            }else if(msg.arg1 == 2){ //save error
                // The error text is read from sc.mh.exceptionMessage.
                Toast t = Toast.makeText(getApplicationContext(), "Error Saving " + sc.mh.exceptionMessage, Toast.LENGTH_SHORT);
            	t.show();
            	
        		    		tracker.trackPageView("errorSavingMidi");
            	
            }else if(msg.arg1 == 3){
            	sdc.startScrolling();
            }else if(msg.arg1 == 4){
            	Toast t = Toast.makeText(getApplicationContext(), "Error playing - " + sc.mh.exceptionMessage, Toast.LENGTH_SHORT);
            	t.show();
            }else if(msg.arg1 == 5){
            	// 5 means a load succeeded, and the stave is shown with the loaded score.
            	showNormalView();
            	
            }else if(msg.arg1 == 52){
            	// 52, 53 and 54 are failed loads, as the messages state; each replaces the score
            	// with a blank one before telling the user.
            	newScore();
                Toast t = Toast.makeText(getApplicationContext(), "Not a valid midi file - MThd not found.  New blank score created...", Toast.LENGTH_SHORT);
                t.show();
            }else if(msg.arg1 == 53){
            	newScore();
            	
            	Toast t = Toast.makeText(getApplicationContext(), "Error - only type 1 midi files can be opened.  New blank score created...", Toast.LENGTH_SHORT);
                t.show();
                
            }else if(msg.arg1 == 54){
            	newScore();
            	Toast t = Toast.makeText(getApplicationContext(), "Error - no tracks found in midi file.  New blank score created...", Toast.LENGTH_SHORT);
                t.show();
            }else if(msg.arg1 == 6){  //copying track done...
            	
            	pgdWorking.dismiss();
            	
            	// sc.tracks.size() is the 1-based number of the copy because it was appended last,
            	// and currentTrackNum then moves to it.
            	Toast t = Toast.makeText(getApplicationContext(), "Track " + (currentTrackNum + 1) + " - " + sc.getTrack(currentTrackNum).getTrackName() + " copied to track " + (sc.tracks.size()) + "...", Toast.LENGTH_SHORT);
            	t.show();
            	currentTrackNum = sc.tracks.size() - 1;
            	showSingleTrackMenu();
            }else if(msg.arg1 == 7){
            	
            	// 7 only changes the dialog text; 9 or 8 follows it and closes the dialog.
            	pgdWorking.setMessage("Pitch range is OK - transposing track...");
            	
            }else if(msg.arg1 == 8){
            	
            	pgdWorking.dismiss();
            	
            	Toast t = Toast.makeText(getApplicationContext(), "The track was not transposed as the pitch would have gone out of range...", Toast.LENGTH_SHORT);
            	t.show();
            	
            }else if(msg.arg1 == 9){
            	
            	pgdWorking.dismiss();
            	
            	Toast t = Toast.makeText(getApplicationContext(), "Transposed successfully...", Toast.LENGTH_SHORT);
            	t.show();
            	
            }else if(msg.arg1 == 10){
            	pgdWorking.dismiss();
            }
        }
    };
    
    
	/**
	 * Body of every worker thread this activity starts. If lightsThreadTask is above zero, the thread
	 * makes the lights connection. Otherwise threadTask picks the score task that was set just
	 * before the thread started. Every score task ends by sending arg1 0, which closes pgdWorking
	 * even when the task's own reply does not.
	 */
	@Override
	public void run() {
		if(lightsThreadTask>0){
			if(lightsThreadTask == 10){
				// Cleared before connecting, so score tasks started meanwhile take their own branch.
				lightsThreadTask = -1;
				try{
					// The address and port are read from the lights dialog fields on this worker
					// thread; an empty or non-numeric port throws NumberFormatException, which is
					// caught below like a socket error.
					client = new Socket(etIP.getText().toString(),Integer.parseInt(etPort.getText().toString()) );
	
					// printwriter flushes automatically on println, and socketOutputStream is a
					// public field exposing the same socket's raw stream.
					printwriter = new PrintWriter(client.getOutputStream(),true);
					
					socketOutputStream = client.getOutputStream();
	
					Message msg = new Message();
	                msg.arg1 = 2;
	                // lightsHandler arg1 2 shows "Connected" and leaves the connect button disabled.
	                lightsHandler.sendMessage(msg);
				}catch (Exception ex) {
					strError = ex.toString();
					System.out.println("error connecting2... " + ex);
					
					
					Message msg = new Message();
	                // lightsHandler arg1 1 shows strError and enables the connect button again for
	                // another try.
	                msg.arg1 = 1;
	                lightsHandler.sendMessage(msg);
				}
				
			}
			
			lightsThreadTask = -1;
		}else{
		
	        if(threadTask == 0){   //transposing the current track...
	        	
	        	int spnTransposeIndex = spnTransposeTrackAmount.getSelectedItemPosition();
	            int transposeSemitones;
	            
	            // Example: position 20 gives -(24 - 20) = -4, and position 30 gives 30 - 23 = 7.
	            if(spnTransposeIndex < 24){
	                transposeSemitones = -(24 - spnTransposeIndex);
	            }else{
	                transposeSemitones = spnTransposeIndex - 23;
	            }
	            
	            System.out.println("Transposeamount = " + transposeSemitones);
	            
	        	//Checking if able to transpose...
        		int i = 0;
	            boolean error = false;
        		while(error==false && i < sc.getTrack(currentTrackNum).getSize()){
	            	int currentPitch = sc.getTrack(currentTrackNum).getNote(i).getPitch();
	            	if(currentPitch != 0){   // pitch 0 is skipped (not a pitched note)
	            		// Results from 1 to 126 are accepted; for example pitch 120 with +7 would
	            		// reach 127, which ends the check with error set.
	            		if(currentPitch + transposeSemitones < 1 || currentPitch + transposeSemitones >= 127){
	            			error = true;
	            		}
	            	}
		            i++;
	            }
            	
            	Message msg = new Message();
            	if(error == false){
	                msg.arg1 = 7;
	                handler.sendMessage(msg);
	        		//Here we go: transposing...
	                for(i = 0;i < sc.getTrack(currentTrackNum).getSize();i++){
	                	sc.getTrack(currentTrackNum).getNote(i).incrementPitch(transposeSemitones);
	                }
	                Message msg1 = new Message();
	                msg1.arg1 = 9;
	                handler.sendMessage(msg1);
	        	}else{
	                msg.arg1 = 8;
	                handler.sendMessage(msg);
	        	}
	        	
	        }else if(threadTask == 1){
	        	// gotoTrack1Start is called on the canvas before the file is read into the score.
	        	sdc.gotoTrack1Start();
	        	int loadResult = sc.mh.loadMidiFromFile(path);
	        	
	        	Message msg = new Message();
	    		
	        	// loadResult 0 is success, and 2, 3 and 4 map to handler codes 52, 53 and 54. Any
	        	// other value leaves arg1 at Message's default 0, which only closes the progress
	        	// dialog.
	        	if(loadResult == 0){
	                
	        		sdc.setTicksPerCrotchet(sc.getTicksPerCrotchet());
	        		
	        		msg.arg1 = 5;
	        		
		        }else if(loadResult == 2){
		        	msg.arg1 = 52;
		        }else if(loadResult == 3){
		        	msg.arg1 = 53;
		        }else if(loadResult == 4){
		        	msg.arg1 = 54;
		        }
	        	
	        	handler.sendMessage(msg);
	        	
	        }else if(threadTask == 2){
	        	// writeMidiToFile returning 0 is success; any other value is reported with
	        	// sc.mh.exceptionMessage.
	        	if(sc.mh.writeMidiToFile(path) == 0){
	        		Message msg = new Message();
		            msg.arg1 = 1;
	            	handler.sendMessage(msg);
	        	}else{
	        		Message msg = new Message();
		            msg.arg1 = 2;
	            	handler.sendMessage(msg);
	        	}
	        }else if(threadTask == 3){
	        	sc.mh.play();
	        	// An empty exceptionMessage after play() counts as success, and the handler then
	        	// starts scrolling.
	        	if(sc.mh.exceptionMessage.equals("")){
		        	Message msg = new Message();
		            msg.arg1 = 3;
		            handler.sendMessage(msg);
	        	}else{
	        		Message msg = new Message();
		            msg.arg1 = 4;
		            handler.sendMessage(msg);
	        	}
	        }else if(threadTask == 4){  //copy track
	        	
	        	// The copy takes the channel, clef, instrument, name and a new Note built from
	        	// each source note; the mute flag is not copied, so the copy starts with Track's
	        	// default.
	        	Track newTrack = new Track();
	        	
	        	newTrack.setChannel(sc.getTrack(currentTrackNum).getChannel());
	        	newTrack.setClef(sc.getTrack(currentTrackNum).getClef());
	        	newTrack.setInstrument(sc.getTrack(currentTrackNum).getInstrument());
	        	newTrack.setTrackName(sc.getTrack(currentTrackNum).getTrackName());
	        	
	        	for(int i = 0;i < sc.getTrack(currentTrackNum).getSize();i++){
	        		newTrack.addNote(new Note(sc.getTrack(currentTrackNum).getNote(i)));
	        	}
	        		        	
	        	// Appended at the end, so the handler can take sc.tracks.size() - 1 as the copy's
	        	// index.
	        	sc.tracks.add(newTrack);
	        	
	        	Message msg = new Message();
	            msg.arg1 = 6;
	            handler.sendMessage(msg);
	        	
	        }else if(threadTask == 10){
	        	
	        	// The highlight is saved as a total delta time because rebuilding replaces the
	        	// notes. For example, a highlight at 1920 ticks is restored by stepping right from
	        	// the start until the position reaches 1920 or more.
	        	int oldHighlightedNoteTotalDeltaTime = sdc.highlightedNoteTotalDeltaTime;
	        	
	        	//rebuild the score from the midi data, then move the highlight back to where it was...
	        	sc.mh.createMidiData(false);
	        	sc.mh.parseMidiData();
	        	sdc.gotoStart();
	        	while(sdc.highlightedNoteTotalDeltaTime < oldHighlightedNoteTotalDeltaTime){
	        		sdc.moveHighlightedNoteRight();
	        	}
	        	
	        	Message msg = new Message();
	            msg.arg1 = 10;
	            handler.sendMessage(msg);
	        }
	        
	        // Sent after every score task, including a refused transpose or a failed load, so the
	        // progress dialog always gets a dismiss request.
	        Message msg = new Message();
            msg.arg1 = 0;
            handler.sendMessage(msg);
		}
	}
}
