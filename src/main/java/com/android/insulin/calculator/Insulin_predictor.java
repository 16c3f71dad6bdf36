/*
 * Runs the main bolus-calculator screen: the user enters a glucose reading, carbohydrates and
 * optionally a bolus through a custom on-screen keypad, toggles situation buttons, and one
 * Bolus_algorithm instance computes the dose and stores records. settings_modified reads
 * preferences, converts them to internal units (grams and mg/dL) and pushes them into the
 * algorithm with Set_settings. Each later input change calls a Set_ method, then Get_values, then
 * update_view, which redraws every field from the returned status. Saving writes a record, stores
 * follow-up advice in preferences, may show a warning dialog, and resets the inputs. Around this
 * sit a first-run setup chain, a license check for the paid build and interstitial ads for the
 * free build.
 */
package com.android.insulin.calculator;

import valdaNia.Alarm;

import algorithm.Bolus_algorithm;
import algorithm.Bolus_algorithm.glucose_units_type;
import algorithm.Bolus_algorithm.units_type;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import foodList.FoodListFragmentActivity;

import insulin.calculator.R;

import java.util.ArrayList;
import java.util.Locale;

import brabeLor.GlucoParamDbAdapter;
import brabeLor.MyDataListFragmentActivity;

import miscelaneous.Adjust_screen;
import miscelaneous.Conversion_utilities;

import preferences.HelpActivity;
import preferences.Init_preferences;
import preferences.SettingsActivity;
import preferences.SettingsAdvisorActivity;
import preferences.SettingsMenusActivity;

/**
 * All screen state lives in fields. onCreate must allocate the lists and Time fields before its
 * first settings_modified call, and every handler afterwards works through the single
 * Bolus_algorithm_var instance and redraws from its status snapshot.
 */
public class Insulin_predictor extends ActionBarActivity {
	
	/**
	 * Limits are in internal units: carbohydrates in grams, glucose in mg/dL, bolus in insulin
	 * units. MAX_CHARACTERS caps keypad input at four characters, so "12.5" or "1234" is the
	 * longest entry.
	 */
	private double MAX_CARBOHYDRATES = 240;	private double MAX_GLUCOSE = 800;	private  double MAX_BOLUS = 50;	private double MAX_CHARACTERS = 4;
	/**
	 * Request codes let onActivityResult tell child screens apart; the menus settings screen is
	 * also started with SETTINGS_ADVISOR_REQ_CODE, so its result is handled like the advisor's.
	 */
	private  final static int SETTINGS_REQ_CODE = 0;	private final static int FOOD_LIST_REQ_CODE = 1;	private  final static int SETTINGS_ADVISOR_REQ_CODE = 2;
	private final static int MANUAL_REQ_CODE = 10;
	
	/**
	 * Blink half-period in milliseconds for the keypad cursor: the cursor is drawn for 500 ms and
	 * hidden for 500 ms, one full blink per second.
	 */
	private static final int CURSOR_TIME = 500;
	/**
	 * Ids handed to showDialogLimits; each selects the text, icon and title of the warning shown
	 * in the shared dialog.
	 */
	private static final int DIALOG_NO_MEAL = 10;
	private static final int DIALOG_MEAL = 11;
	private static final int DIALOG_HYPER = 12;
	private static final int DIALOG_SLOW_NO_MEAL = 13;
	private static final int DIALOG_SLOW_MEAL = 14;
	/**
	 * Displays whose diagonal, as reported by Adjust_screen, is under this many inches get no
	 * action bar; a 3.5 inch screen hides it.
	 */
	private static final double MIN_INCHES = 3.7;
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final int NO_AD_ERROR = -1;
	
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * Added to a time block's end in settings_modified to move it onto the next day for overnight
	 * or whole-day blocks.
	 */
	static long hours_24 = 86400000; // one day in miliseconds
	
	/**
	 * License fields are only created in a paid build whose preferences lack a true "LICENSED";
	 * otherwise they stay null, which is why onDestroy checks mChecker first.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	/**
	 * Created on the UI thread in onCreate; license results are posted through it so the dialog's
	 * views are changed on that thread.
	 */
	private Handler mHandler;
	private TextView mStatusText; 
	private TextView mCheckLicenseButton; 
	private TextView mExitLicenseButton; 
	ProgressBar licenseBar;
	
	/**
	 * Application object supplying the shared clock (updateNow, getNow), the database holder, the
	 * FREE_VERSION and isTestDevice flags, and the access page logging.
	 */
	MyApplication app;
	Dialog dialogLicense;
	ProgressBar waitbar;
	TextView dimmedbackground;
	/**
	 * Default preferences: units, per-block dose tables, thresholds, menu presets, last meal time,
	 * stored recommendations and the LICENSED flag.
	 */
	SharedPreferences sharedPref;
	AdRequest adRequest;
	InterstitialAd interstitial;
	Context context;
	Intent serviceIntent;
	LinearLayout KeyboardL;
	/**
	 * True from init_preferences on a first start until the advisor settings return RESULT_OK,
	 * which ends the setup chain in onActivityResult.
	 */
	boolean first_time = false;
	int Ad_failed_to_load = -1; // last ad load error code, -1 if none
	
	TextView Glucose_text;
	TextView Carbohydrate_text;
	TextView Bolus_text;
	TextView Bolus_text_decimal;

	TextView Active_insulin_text;
	TextView pre_meal_button;    
	TextView post_meal_button;
	TextView exercise1_button;
	TextView exercise2_button;
	TextView illness_button;
	TextView stress_button;
	TextView no_meal_button;
	TextView premenstrual_button;
	TextView Symlin_button;
	ImageView menus_button;
	ImageView manual_button;
	ImageView slow_button;
	TextView save_button;
	TextView Tips;
	
	/**
	 * Value field the keypad currently edits; stays null until HandleKeyboard first runs, which
	 * KeyPressed checks before touching it.
	 */
	TextView selected_text;
	/**
	 * Keypad container; the Bottom and Top layouts are the variants shown depending on whether
	 * HandleKeyboard docks the keypad at the bottom or the top.
	 */
	RelativeLayout includeView;
	RelativeLayout includeViewBottom;
	RelativeLayout includeViewTop;
	RelativeLayout MyMainLayout;
	TextView menu1_button;
	TextView menu2_button;
	TextView menu3_button;
	
	GlucoParamDbAdapter myParamDb;
	/**
	 * Re-entrancy guard for save_onclick: false while a save is in progress, so a second tap
	 * returns -1 instead of storing twice.
	 */
	boolean save_finished = true;
	/**
	 * Cursor from the record count after the last save; released before being replaced and again
	 * in onDestroy.
	 */
	Cursor database_cursor;
	ContentValues DB_values;
	Adjust_screen myScreenInfo;
	
	/**
	 * Parallel per-time-block tables: index i holds the values stored under preference suffix i+1,
	 * already scaled to grams or mg/dL; all are cleared and refilled together by
	 * settings_modified.
	 */
	ArrayList<Double> glucose_quantity;
	ArrayList<Double> CHO_quantity;
	ArrayList<Double> CHO_insulin_ud;
	ArrayList<Double> correction_insulin_ud;
	ArrayList<Double> min;
	ArrayList<Double> max;
	
	/**
	 * Time of the last saved meal, loaded from the "last_meal" preference that save_onclick
	 * writes.
	 */
	Time last_meal;
	Time now;
	/**
	 * Copy of now that keeps only hour and minute on the date produced by set(0), so it compares
	 * directly with init_time and end_time, which are built the same way.
	 */
	Time now_only_hour_minute;
	ArrayList<Time> init_time; 
	ArrayList<Time> end_time;
	/**
	 * units and units_factor must always agree: KE is 10, grs 1, BE 12 and CC 15 grams per
	 * displayed unit. They also record which unit the stored preferences are written in, which is
	 * how settings_modified detects a unit switch.
	 */
	units_type units = units_type.KE;
	glucose_units_type glucose_units = glucose_units_type.mgdL;
	double units_factor = 10;
	boolean half_dose = false;
	/**
	 * Multiplying a displayed glucose by this gives mg/dL; like units, glucose_units records the
	 * unit in which stored thresholds are written.
	 */
	double glucose_units_factor = 1; // mg/dl 1 mmol/l = 18
	
	/**
	 * Start at 0 and are passed unchanged into Set_settings; the recommendations actually shown
	 * come from the status returned after Save.
	 */
	double recommended_fast_CHO;
	double recommended_slow_CHO;
	/**
	 * Low and high glucose thresholds in mg/dL, scaled in settings_modified; hiper decides whether
	 * a save shows the high-glucose dialog.
	 */
	double hipo;
	double hiper;
	
	Bolus_algorithm Bolus_algorithm_var;
	/**
	 * Latest snapshot from Get_values; every setter call is followed by a fresh Get_values so this
	 * matches the algorithm before it is drawn.
	 */
	Bolus_algorithm.Status_class status_values; 
	/**
	 * Snapshot last drawn by update_view; showDialogLimits reads recommendations from here.
	 */
	Bolus_algorithm.Status_class global_status_values;
	/**
	 * Situation factors are preference percentages divided by 100, so "20" becomes 0.20.
	 */
	double excercise_1_factor;
	double excercise_2_factor;
	double illness_factor;
	double stress_factor;
	double no_meal_factor;
	double pre_menstrual_factor;
	double Symlin_factor;
	double snack;
	double rise;
	/**
	 * Delay and active insulin periods in milliseconds, built from hour and minute preferences in
	 * settings_modified.
	 */
	long delay_time;
	long active_time;
	int duration;	
	Conversion_utilities my_conversion;
	/**
	 * One themed dialog reused by every showDialogLimits call; its content view is replaced each
	 * time.
	 */
	Dialog dialog;
	/**
	 * Reminder alarm set after a pre-meal save when the "Desp_comidas" preference is on.
	 */
	Alarm alarm = new Alarm();

	TextView glucotitle;
	TextView glucounits;
	TextView carbtitle;
	TextView carbunits;
	TextView bolustitle;
	TextView bolusunits;
	TextView activebolustitle;
	TextView activebolusunits;
	TextView menutitle;
	
	/**
	 * Original text colors of the license check button, restored whenever the button is
	 * re-enabled.
	 */
	ColorStateList  myColors;
	
	TextView fakeKey;
	Button Enterbutton;
	Button dot_button;
	Button no_meas_button;

	
	/**
	 * Frames around the glucose (1), carbohydrate (2) and bolus (3) fields, highlighted by
	 * set_active_text while that field is edited.
	 */
	View leftBar1;
	View lowBar1;
	View rightBar1;
	
	View leftBar2;
	View lowBar2;
	View rightBar2;
	
	View leftBar3;
	View lowBar3;
	View rightBar3;

	
	/**
	 * Blinking cursors for the same three fields; CursorTask refers to them by index 0, 1 and 2.
	 */
	View myCursor1;
	View myCursor2;
	View myCursor3;
	
	TextView outside;
	TextView shadow;
	
	/**
	 * Most recently started blinking task; each field activation replaces it, and deactivation
	 * cancels it.
	 */
	CursorTask myCursorTask;
	

	/**
	 * Holds the first-run flag; quitAndSetFirstTime sets it again so the next start repeats setup.
	 */
	Init_preferences init_preferences;
	
	/**
	 * Separate "localPreferences" file holding "isFirstRun", which gates the cookie notice.
	 */
	SharedPreferences settings;
	
	
	
    /**
     * Builds the screen in a fixed order: services and layout, the database check, view lookups,
     * the algorithm, unit settings, then settings_modified and a first update_view; touch
     * listeners and the license dialog come last.
     */
    @Override    
    public void onCreate(Bundle savedInstanceState) {       
       super.onCreate(savedInstanceState);
       
       app = (MyApplication) getApplication();
       	       
       // Crash reporting is skipped on test devices; onStart and onStop apply the same check to
       // their sessions.
       if (!((MyApplication)this.getApplication()).isTestDevice){
    	   BugSenseHandler.initAndStartSession(this,"YOUR_BUGSENSE_API_KEY");
       }
       
       // Window features must be requested before setContentView, otherwise the framework throws.
       requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
       setContentView(R.layout.main_layout);
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       // Loads the AsyncTask class here on the main thread; any failure is ignored so startup
       // continues.
       try {
           Class.forName("android.os.AsyncTask");
       } catch(Throwable ignore) {
           // ignored
       }
       
       sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
       
       // Free build only: an interstitial is requested now so it may already be loaded when
       // displayInterstitial runs; a load failure code is remembered in Ad_failed_to_load for that
       // method.
       if(app.FREE_VERSION){
	       interstitial = new InterstitialAd(this);
	       interstitial.setAdUnitId(MY_AD_UNIT_ID);
	       adRequest = new AdRequest.Builder()
		        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)	        
		        .addTestDevice("YOUR_TEST_DEVICE_ID")
		        .build();
	       // Reset before each load so a failure from an earlier request is not replayed by
	       // displayInterstitial.
	       Ad_failed_to_load = -1;
	       interstitial.loadAd(adRequest);
	       interstitial.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {

			    }
			    @Override
			        public void onAdFailedToLoad(int errorCode) {
			    	Ad_failed_to_load = errorCode;
			        }
			    @Override
			    public void onAdClosed() {
			    }
			});
       }  
       
       // Screen information is used here only for the action-bar size check below.
       myScreenInfo = new Adjust_screen(this,getWindowManager().getDefaultDisplay());
       context = getApplicationContext();
       
       final ActionBar actionBar = getSupportActionBar();
   	   actionBar.setTitle(context.getResources().getString(R.string.app_name_short));
   	   actionBar.setIcon(R.drawable.ic_launcher);
   	   if(myScreenInfo.getDisplaySizeInches() < MIN_INCHES){
   		   actionBar.hide();
   	   }
       
       duration = Toast.LENGTH_LONG;

   	   my_conversion = new Conversion_utilities(context);
   	   // With readAgain false the XML defaults are applied only the first time, so values the user
   	   // has already set are kept.
   	   PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
   	   PreferenceManager.setDefaultValues(this, R.xml.prefs_advisor, false);

   	   init_preferences = new Init_preferences(context);
       // Shared warning dialog used by showDialogLimits.
       dialog = new Dialog(this,R.style.MyDataDialogTheme);
       myParamDb = new GlucoParamDbAdapter(this); 
       
       Log.d("Database","before");
       Log.d("device_id",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)); 
       Log.d("build.model",Build.MODEL);
       // A cursor whose column count differs from what the adapter expects, or a read-only
       // database, counts as unusable: an error dialog appears and its OK button finishes the
       // activity. Startup carries on underneath while the dialog is open.
       try{
    	   myParamDb.open();
       	
    	   Cursor myCursor;
       	   myCursor = myParamDb.getAllValues();
       	   
       	   //Test if the database is correct
       	   if (myCursor.getColumnCount() != myParamDb.getColumns() || myParamDb.isReadonly()){
        	   Log.d("Database","error aqui " + Integer.toString(myCursor.getColumnCount()) + " " + Integer.toString(myParamDb.getColumns()) );

        	   new AlertDialog.Builder(this)
        	   .setTitle(R.string.error_text)
        	   .setMessage(R.string.generic_error)
        	   .setPositiveButton(R.string.Text_OK, new DialogInterface.OnClickListener() {
        	   @Override
        	   public void onClick(DialogInterface dialog, int which) {
               
        		   quit();
        	        }
        	    })
        	    .show();
      		         
	       }
       	   // The check cursor is released at once; it is not needed after the column test.
       	   my_conversion.release_cursor(myCursor);
           DB_values = new ContentValues();
          
       }
       catch (SQLException excp){
    	   
    	   Log.d("Database","error aqui2");
    	   // An SQLException while opening shows the same error dialog, and OK finishes the
    	   // activity.
    	   new AlertDialog.Builder(this)
    	   .setTitle(R.string.error_text)
    	   .setMessage(R.string.generic_error)
    	   .setPositiveButton(R.string.Text_OK, new DialogInterface.OnClickListener() {
    	   @Override
    	   public void onClick(DialogInterface dialog, int which) {
        	   quit();
    	        }
    	    })
    	    .show();
    	   Log.d("Database open faile", excp.toString());
       }
       Log.d("Database","beafter");
       // The application keeps the adapter so other screens share it; onDestroy closes it through
       // app.closeDataBaseData.
       app.setDataBaseData(myParamDb);
       leftBar1 = findViewById(R.id.left1);
       lowBar1 = findViewById(R.id.base1);
       rightBar1 = findViewById(R.id.right1);
       
       leftBar2 = findViewById(R.id.left2);
       lowBar2 = findViewById(R.id.base2); 
       rightBar2 = findViewById(R.id.right2);
       
       leftBar3= findViewById(R.id.left3);
       lowBar3 = findViewById(R.id.base3);
       rightBar3 = findViewById(R.id.right3);   
       
       // The three editable value fields; HandleKeyboard and KeyPressed tell them apart by view
       // id.
       Glucose_text = (TextView)findViewById(R.id.textView2);
   	   
   	   Carbohydrate_text = (TextView)findViewById(R.id.textView2below);
   	   
   	   Bolus_text = (TextView)findViewById(R.id.BolusValue);
	   Bolus_text_decimal = (TextView)findViewById(R.id.BolusValueDecimal);

   	   
   	   Active_insulin_text = (TextView)findViewById(R.id.TextView12);
   	   
   	   // Situation toggles: set_active_button and toggle_button use each view's focusable flag as
   	   // its on/off state.
   	   pre_meal_button = (TextView)findViewById(R.id.textView4);
       post_meal_button = (TextView)findViewById(R.id.textView6);
       exercise1_button = (TextView)findViewById(R.id.TextView01);
       exercise2_button = (TextView)findViewById(R.id.TextView02);
       illness_button = (TextView)findViewById(R.id.TextView03);
       stress_button = (TextView)findViewById(R.id.TextView04);
       no_meal_button = (TextView)findViewById(R.id.TextView05);
       premenstrual_button = (TextView)findViewById(R.id.TextView06);
       Symlin_button = (TextView)findViewById(R.id.TextViewSym);
       
       menus_button = (ImageView)findViewById(R.id.imageView1);
       manual_button = (ImageView)findViewById(R.id.ManualInsert);
       slow_button = (ImageView)findViewById(R.id.SlowView);
       save_button = (TextView)findViewById(R.id.textView4save);
       Tips = (TextView)findViewById(R.id.Tips);
       
       KeyboardL = (LinearLayout)findViewById(R.id.KeyboardLayout);
       
       
       menu1_button = (TextView)findViewById(R.id.TextView08);
       menu2_button = (TextView)findViewById(R.id.TextView09);
       menu3_button = (TextView)findViewById(R.id.TextView10);
            
       glucotitle = (TextView)findViewById(R.id.textView1);
	   glucounits = (TextView)findViewById(R.id.textView3);
	   
	   carbtitle = (TextView)findViewById(R.id.textView1below);
	   carbunits = (TextView)findViewById(R.id.EditText05);
	   
	   bolustitle = (TextView)findViewById(R.id.BolusTitle);
	   bolusunits = (TextView)findViewById(R.id.BolusUnits);
	   
	   activebolustitle = (TextView)findViewById(R.id.TextView11);
	   activebolusunits = (TextView)findViewById(R.id.BolusUnits2);
	   
	   menutitle = (TextView)findViewById(R.id.TextView07);
	   
	   waitbar = (ProgressBar)findViewById(R.id.progressBar1);
	   MyMainLayout = (RelativeLayout) findViewById(R.id.MainLayoutId);
	   dimmedbackground = (TextView)findViewById(R.id.textViewbackground);
       
	   myCursor1 = findViewById(R.id.cursor1);
	   myCursor2 = findViewById(R.id.cursor2);
	   myCursor3 = findViewById(R.id.cursor3);
	   
	   Enterbutton = (Button)findViewById(R.id.enter);
	   
	   includeView = (RelativeLayout) findViewById(R.id.include_layout) ;
	   includeViewBottom = (RelativeLayout) findViewById(R.id.include_layout_bottom);

	   includeViewTop = (RelativeLayout) findViewById(R.id.include_layout_top);
	   
	   dot_button = (Button)findViewById(R.id.dot);
	   
	   no_meas_button = (Button)findViewById(R.id.noMeas);
	   
       // Starts with glucose and carbohydrates at 0; the algorithm stores records through
       // myParamDb using the DB_values container.
       Bolus_algorithm_var = new Bolus_algorithm(0,0,myParamDb,DB_values, this);
       
       // These lists and Time objects must exist before settings_modified, which clears and
       // refills them.
       now = new Time();
       glucose_quantity = new ArrayList<Double>();
       correction_insulin_ud= new ArrayList<Double>();
   	   min= new ArrayList<Double>(); 
   	   max= new ArrayList<Double>();
   	   CHO_quantity = new ArrayList<Double>();
   	   CHO_insulin_ud = new ArrayList<Double>();
   	   init_time = new ArrayList<Time>(); 
       end_time = new ArrayList<Time>();
   	   
       last_meal = new Time();
       now_only_hour_minute =  new Time();
       
   	   // Working values start at 0; settings_modified replaces delay_time, active_time, hipo and
   	   // hiper from preferences.
   	   delay_time = 0;
   	   active_time = 0;
   	   recommended_fast_CHO = 0;
   	   recommended_slow_CHO = 0;
   	   hipo = 0;
   	   hiper = 0;
   	   
   	   // Units are read here so units and units_factor already match preferences; the
   	   // settings_modified call below then sees no switch and converts nothing. Example: the third
   	   // entry of Units_values selects BE with factor 12.
   	   String[] units_array = getResources().getStringArray(R.array.Units_values);
       if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[0])){
    	   
    	   units_factor = 10.0;
    	   units = units_type.KE;
       }	    	
       else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[1])){
    	   
	    	units = units_type.grs;
	    	units_factor = 1.0;
	    			    	
       }
       else if( sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[2])){
    	   	
    	    units = units_type.BE;
    	   	units_factor = 12.0;
	    	
       }
       else if( sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[3])){
    	   	
    	   	units = units_type.CC;
    	   	units_factor = 15.0;
	    	
       }
       else if (sharedPref.getString("Units_list_options", "KE").contentEquals("error")) {
	    	Log.d("error", "units");
	    }
       
       // Same selection for glucose: the first entry gives mg/dL with factor 1, the second mmol/L
       // with factor 18.
       String[] glucose_units_array = getResources().getStringArray(R.array.Glucose_Units_values);
       if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[0])){
    	   
    	   glucose_units_factor = 1.0;
    	   glucose_units = glucose_units_type.mgdL;
       }	    	
       else if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[1])){
    	   
    	   glucose_units_factor = 18.0;
    	   glucose_units = glucose_units_type.mmolL;    			    	

       }
       else if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals("error")) {
	    	Log.d("error", "glucose units");
	    }
       
       // The first HalfDose entry turns half doses off, the second on; update_view and
       // HandleKeyboard change their display and input rules on it.
       String[] half_dose_options = getResources().getStringArray(R.array.HalfDose_status_values);
       if(sharedPref.getString("Half_dose", "off").contentEquals(half_dose_options[0])){
    	   
    	   half_dose = false;
       }	    	
       else if(sharedPref.getString("Half_dose", "off").contentEquals(half_dose_options[1])){
    	   
    	   half_dose = true;    		    	

       }
       else if (sharedPref.getString("Half_dose", "off").contentEquals("error")) {
	    	Log.d("error", "half dose");
	    }
       
       // Fills the per-block tables, refreshes the clock and passes everything to the algorithm
       // before the first status is drawn.
       settings_modified();
       
       status_values = Bolus_algorithm_var.Get_values(); 
       update_view(status_values);
    
       settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
       // On a first start the tips dialog runs first_screen whether it is confirmed or cancelled,
       // which starts the settings, advisor and cookie chain continued in onActivityResult.
       first_time = init_preferences.isFirstTime();
       
       if (first_time){

    	   new AlertDialog.Builder(this)
    	   .setOnCancelListener(new OnCancelListener(){
    		   @Override
    		   public void onCancel(DialogInterface dialog){
    			   
    			   first_screen();
    	        }
    	   })
    	   .setTitle(R.string.initial_tips)
    	   .setMessage(R.string.initial_advise)
    	   .setPositiveButton(R.string.Text_OK, new DialogInterface.OnClickListener(){
    		   @Override
    		   public void onClick(DialogInterface dialog, int which) {
    		   
    			   first_screen();
    	        }
    	   })
    	   .show();
    	   
       }
       else{
           
           // The cookie notice appears on each start until its close button records "isFirstRun"
           // as false; in the paid build Cookies_dialog shows nothing.
           if(settings.getBoolean("isFirstRun", true)){
        	   
        	   Cookies_dialog();
           }
    	   // Opens the keypad on the glucose field at once, since a reading is the usual first
    	   // input.
    	   HandleKeyboard(Glucose_text);	
       }
       
       
       
       // Each value field opens the keypad for itself on ACTION_UP; returning true consumes the
       // whole gesture so no click handling runs as well.
       Glucose_text.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // PRESSED
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                	 HandleKeyboard(Glucose_text);
                }

                return true;
            }
        });
       
       Carbohydrate_text.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
               	 HandleKeyboard(Carbohydrate_text);
               }

               return true;
           }
       });

       Bolus_text.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
               	 HandleKeyboard(Bolus_text);
               }

               return true;
           }
       });
       
       // Swaps to the pressed background on ACTION_DOWN and back on ACTION_UP, then opens the food
       // list; the free build may show an interstitial over it.
       menus_button.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
        	   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
        		   menus_button.setBackgroundResource(R.drawable.keyredunpress);
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
               	 menus_button.setBackgroundResource(R.drawable.keyredun);
               	 listado_ch(v);
               	 if(app.FREE_VERSION){
               		 displayInterstitial();
               	 }
               }
               return true;
           }
       });
       
       // Preset menus are stored in display units: the value is formatted to one decimal and
       // CarbohydrateUpdate then scales and clamps it. Example: "2.25" becomes "2.3", which in KE
       // is stored as 23 g.
       menu1_button.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
        	   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
        		   menu1_button.setBackgroundResource(R.drawable.keyredunpress);
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
            	   menu1_button.setBackgroundResource(R.drawable.keyredun);
            	   
            	   Carbohydrate_text.setText(String.format(Locale.US, "%.1f", Double.parseDouble(sharedPref.getString("Menu1_Id", "0"))));
            	   CarbohydrateUpdate(); 
            	  
               }
               return true;
           }
       });
       
       menu2_button.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
        	   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
        		   menu2_button.setBackgroundResource(R.drawable.keyredunpress);
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
            	   menu2_button.setBackgroundResource(R.drawable.keyredun);
            	   
            	   Carbohydrate_text.setText(String.format(Locale.US, "%.1f", Double.parseDouble(sharedPref.getString("Menu2_Id", "0"))));
            	   CarbohydrateUpdate(); 
            	  
               }
               return true;
           }
       });
       
       menu3_button.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
        	   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
        		   menu3_button.setBackgroundResource(R.drawable.keyredunpress);
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
            	   menu3_button.setBackgroundResource(R.drawable.keyredun);
            	   
            	   Carbohydrate_text.setText(String.format(Locale.US, "%.1f", Double.parseDouble(sharedPref.getString("Menu3_Id", "0"))));
            	   CarbohydrateUpdate(); 

               }
               return true;
           }
       });
       
       // Press feedback as for the menu buttons; the save itself runs on ACTION_UP.
       save_button.setOnTouchListener(new OnTouchListener() {

           @Override
           public boolean onTouch(View v, MotionEvent event) {
        	   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // PRESSED
        		   save_button.setBackgroundResource(R.drawable.keyredunpress);
               } else if(event.getAction() == MotionEvent.ACTION_UP) {
            	   save_button.setBackgroundResource(R.drawable.keyredun);
            	   save_onclick(v);
               }
               return true;
           }
       });
       
       // The license check runs only in the paid build and only until a successful check has
       // stored "LICENSED" as true.
       if(!app.FREE_VERSION && !sharedPref.getBoolean("LICENSED", false)){
    	   
    	   mLicenseCheckerCallback = new MyLicenseCheckerCallback();
    	   dialogLicense = new Dialog(this,R.style.MyDataDialogTheme);
    		dialogLicense.setContentView(R.layout.license_dialog);
    		mStatusText = (TextView) dialogLicense.findViewById(R.id.status_text);
    		
    		mCheckLicenseButton = (TextView) dialogLicense.findViewById(R.id.licenseOkButton);
    		myColors = mCheckLicenseButton.getTextColors();
    		mExitLicenseButton = (TextView) dialogLicense.findViewById(R.id.licenseExitButton);
    		licenseBar = (ProgressBar)dialogLicense.findViewById(R.id.progressBarLicense);
    		dialogLicense.setTitle(getString(R.string.licenseTitle));
    		
    		// The check button restarts doCheck; doCheck disables it until a result arrives.
    		mCheckLicenseButton.setOnTouchListener(new OnTouchListener(){
    			   @Override
					public boolean onTouch(View v, MotionEvent event) {
    				   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                           // PRESSED
    					   v.setBackgroundColor(getResources().getColor(R.color.selected));
                       } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    	   v.setBackgroundColor(getResources().getColor(R.color.deselected));
                    	   okButtononClick(v);

                       }

                       return true;
                   }
    			   public void okButtononClick(View view){    					   
    				   doCheck();    				   
    			   }
    		   });

    		// Exit keeps the app open only if a check has already succeeded; otherwise it finishes
    		// and resets the first-run flag.
    		mExitLicenseButton.setOnTouchListener(new OnTouchListener(){
    			   @Override
					public boolean onTouch(View v, MotionEvent event) {
    				   if (event.getAction() == MotionEvent.ACTION_DOWN) {
                           // PRESSED
    					   v.setBackgroundColor(getResources().getColor(R.color.selected));
                       } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    	   v.setBackgroundColor(getResources().getColor(R.color.deselected));
                    	   okButtononClick(v);

                       }

                       return true;
                   }
    			   public void okButtononClick(View view){    					   
    				   if (sharedPref.getBoolean("LICENSED", false)) {
    					   dialogLicense.dismiss();
    				   }else{
    					   quitAndSetFirstTime();
    				   }
    			   }
    		   });  
    		
    		// The handler must be created here on the UI thread so displayResult and displayDialog
    		// run their view updates there.
    		mHandler = new Handler();
    		String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
    		
    		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
    	        // Construct the LicenseChecker with a Policy.
    	        mChecker = new LicenseChecker( getApplicationContext(), 
    	                new ServerManagedPolicy(this,new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
    	      
    	      
    	   // The dialog is shown before doCheck so the check writes into visible views; cancelling
    	   // it with back quits unless the license was already granted.
    	   dialogLicense.show();  
    	   dialogLicense.setOnCancelListener(new OnCancelListener(){
    			@Override
    		   	public void onCancel(DialogInterface dialog){
    				if (!app.FREE_VERSION && !sharedPref.getBoolean("LICENSED", false)) {
    					Log.d("salir", " ");
    					quitAndSetFirstTime();
    					
    				}else{
    					dialogLicense.dismiss();
    				}
    		   }
    	   });
    	   
    	   doCheck();
    	   // The window size is set after show so the dialog spans the screen width.
    	   Window window = dialogLicense.getWindow();
    	   window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
       }
       

       // Records the "main.htm" page through app.access; the other screens pass their own page
       // names.
       app.access("main.htm");  
       
       // Get tracker.
       Log.d("tracker", "get tracker");
       // The analytics tracker is only obtained on devices that are not test devices.
       if (!app.isTestDevice){
	       ((MyApplication) this.getApplication()).getTracker(
	           MyApplication.TrackerName.APP_TRACKER); 
       }

    }
    
    /**
     * In the free build only, shows a cookie notice whose links are clickable through
     * LinkMovementMethod; its close button writes "isFirstRun" false to localPreferences so
     * onCreate stops showing it. In the paid build it does nothing.
     */
    void Cookies_dialog(){
 	   
 	   if (app.FREE_VERSION){
        	   	
        	TextView cookies_message = new TextView(this);
        	cookies_message.setTextSize(16);
        	cookies_message.setText(R.string.cookiesMessage);
        	cookies_message.setBackgroundColor(getResources().getColor(R.color.White));
        	
        	cookies_message.setMovementMethod(LinkMovementMethod.getInstance());

        	new AlertDialog.Builder(this)
        	.setTitle(getString(R.string.cookiesTitle))
        	.setView(cookies_message)
        	.setNeutralButton(getString(R.string.cookiesClose), new DialogInterface.OnClickListener() {

        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {

        	    	settings
            		    .edit()
            		    .putBoolean("isFirstRun", false)
            		    .commit();

        	    }
        	})
        	.show();

        
 	   }

    	
    }
    
    /**
     * Opens general settings for a result and overlays the tips image; onBackPressed or
     * tips_clicked hides the tips again.
     */
    void first_screen(){

    	Intent settings = new Intent(this, SettingsActivity.class);
        startActivityForResult(settings, SETTINGS_REQ_CODE);
        Tips.setVisibility(View.VISIBLE);
        Tips.setBackgroundResource(R.drawable.tips);
    	
    }
    
    /**
     * Tapping outside the keypad works like Enter, so the typed value is applied rather than lost.
     */
    public void outside_clicked (View view){

    	KeyPressed(Enterbutton);

    }

    
    /**
     * Delegates to onBackPressed, whose first branch hides the visible tips overlay.
     */
    public void tips_clicked (View view){
    	   	
    	onBackPressed();
    	
    }
       
    
	/**
	 * Reads the glucose field, converts it to mg/dL, clamps it to 0..MAX_GLUCOSE and redraws. A
	 * no-measurement state set through the keypad is kept and shown as "--".
	 */
	void GlucoseUpdate(){
	
			try{
				
				// Example: "5.5" in mmol/L becomes 99 mg/dL inside the algorithm; in mg/dL "120"
				// stays 120.
				Bolus_algorithm_var.Set_glucose(Double.parseDouble(Glucose_text.getText().toString())*glucose_units_factor);
			}
			catch(NumberFormatException except){
			
				// Empty or unparsable text such as "" or "." sets glucose to 0; the view is
				// redrawn here and again at the end of the method.
				Log.d("number exception", except.toString());
				Bolus_algorithm_var.Set_glucose(0);
				status_values = Bolus_algorithm_var.Get_values();
				Log.d("glucval aft ", Double.toString(status_values.glucose));
				Log.d("glucval aft", Boolean.toString(status_values.no_measurement));
				
				update_view(status_values);
			
			}
		    
			status_values = Bolus_algorithm_var.Get_values();

			// Negative values are raised to 0.
			if(status_values.glucose < 0) {
				
				Bolus_algorithm_var.Set_glucose(0);
				status_values = Bolus_algorithm_var.Get_values();
				
				}
			else if(status_values.glucose > MAX_GLUCOSE) {
				
				// Example in mmol/L: "50" gives 900 mg/dL, which is stored as 800 and the toast
				// shows the range "0 - 44.4".
				Bolus_algorithm_var.Set_glucose(MAX_GLUCOSE);
				status_values = Bolus_algorithm_var.Get_values();
				Toast toast = Toast.makeText(context, getString(R.string.glucose_exceeded) + " 0 - " + String.format(Locale.US, "%.1f", MAX_GLUCOSE/glucose_units_factor) + " " + my_conversion.from_glucose_option_to_string(sharedPref.getString("Glucose_Units_list_options", "mg/dL")),Toast.LENGTH_LONG);
				toast.show();
				
			}
			else if (status_values.no_measurement){
				
				// Keeps the "--" marker while no measurement is flagged; update_view below writes
				// the same marker.
				Glucose_text.setText("--");
				Log.d("nomeas", " ");
			}

			update_view(status_values);
	}
  
    /**
     * Reads the carbohydrate field in display units, converts it to grams with units_factor,
     * clamps it to 0..MAX_CARBOHYDRATES and redraws.
     */
    void CarbohydrateUpdate(){
    	
		try{
			// Example: "4.5" in KE becomes 45 g; in grams "45" stays 45.
			Bolus_algorithm_var.Set_carbohydrate(units_factor*Double.parseDouble(Carbohydrate_text.getText().toString()));
			
		}
		catch(NumberFormatException except){
		
			Log.d("number exception", except.toString());
			// Empty or unparsable text sets carbohydrates to 0.
			Bolus_algorithm_var.Set_carbohydrate(0);
			status_values = Bolus_algorithm_var.Get_values();
			update_view(status_values);
		
		}
	
		status_values = Bolus_algorithm_var.Get_values();

		if(status_values.carbohydrate < 0) {
			
			Bolus_algorithm_var.Set_carbohydrate(0);
			status_values = Bolus_algorithm_var.Get_values();
			
			}
		else if(status_values.carbohydrate> MAX_CARBOHYDRATES) {
			
			// The toast shows the limit in display units: 240 g reads as 24.0 in KE, 20.0 in BE
			// and 16.0 in CC.
			Bolus_algorithm_var.Set_carbohydrate(MAX_CARBOHYDRATES);
			status_values = Bolus_algorithm_var.Get_values();
			Toast toast = Toast.makeText(context, getString(R.string.carbs_exceeded) + " 0 - " + String.format(Locale.US, "%.1f", MAX_CARBOHYDRATES/units_factor) + " " + my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")),Toast.LENGTH_LONG);
			toast.show();
			
		}
		update_view(status_values);
		Log.d("texto","texto carbohyd");

    }
    /**
     * Reads a manually entered bolus, rounds it with round_half, clamps it to 0..MAX_BOLUS and
     * redraws.
     */
    void BolusUpdate(){
    	
    	try{
			
			// Unlike glucose and carbohydrates, a parse failure leaves the previous bolus in place
			// instead of resetting it to 0.
			Bolus_algorithm_var.Set_bolus(my_conversion.round_half(Double.parseDouble(Bolus_text.getText().toString())));
		}
		catch(NumberFormatException except){
		
			Log.d("number exception", except.toString());
		}
	
		status_values = Bolus_algorithm_var.Get_values();

		if(status_values.final_bolus < 0) {
			
			Bolus_algorithm_var.Set_bolus(0);
			status_values = Bolus_algorithm_var.Get_values();
			
			}
		else if(status_values.final_bolus> MAX_BOLUS) {
			
			// Anything above 50 units is stored as 50 and the toast shows the range "0 - 50.0 U.".
			Bolus_algorithm_var.Set_bolus(MAX_BOLUS);
			status_values = Bolus_algorithm_var.Get_values();
			Toast toast = Toast.makeText(context, getString(R.string.bolus_exceeded) + " 0 - " + MAX_BOLUS + " U.",Toast.LENGTH_LONG);
			toast.show();
			
		}
		update_view(status_values);
		Log.d("texto","texto bolo");
    }
	/**
	 * Shows the wait overlay, which onResume hides again, and opens the food list; its total comes
	 * back as "TOTAL_CARB" in onActivityResult.
	 */
	public void listado_ch (View view) 
	{
		
		waitbar.setVisibility(View.VISIBLE);
	    dimmedbackground.setVisibility(View.VISIBLE);
	    
		Intent gr_activity = new Intent(this, FoodListFragmentActivity.class);
        startActivityForResult(gr_activity,FOOD_LIST_REQ_CODE);

        app.access("food.htm");	 
		
		
	}

   /**
    * Pre-meal and post-meal exclude each other: turning pre-meal on turns post-meal off in both
    * the view and the algorithm, while turning it off leaves both off.
    */
   public void pre_meal_onclick (View view) 
   {
	   	Log.d("texto","pre");
	   	toggle_button(pre_meal_button);
	   	if(pre_meal_button.isFocusable()){
	   		
	   		set_active_button(post_meal_button, false);
	   		Bolus_algorithm_var.Post_meal(false);
	   	}
	   	// The new state comes from the focusable flag that toggle_button just flipped.
	   	Bolus_algorithm_var.Pre_meal(pre_meal_button.isFocusable());
	    status_values = Bolus_algorithm_var.Get_values();
	    update_view(status_values);

   }
    
   /**
    * Mirror of pre_meal_onclick: turning post-meal on clears pre-meal.
    */
   public void post_meal_onclick (View view){

   		
   		Log.d("texto","post no");
   		toggle_button(post_meal_button);
   		if(post_meal_button.isFocusable()){
   			set_active_button(pre_meal_button, false);
	   		Bolus_algorithm_var.Pre_meal(false);
   		}
   		Bolus_algorithm_var.Post_meal(post_meal_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }

   
   /**
    * Each situation toggle flips its button, passes the new state to the matching algorithm
    * setter, then redraws; update_view reapplies every button from the algorithm's status, so the
    * algorithm's state is the one shown. The factor handed to Set_settings here is
    * excercise_1_factor, read from "exercise1" divided by 100.
    */
   public void exercise1_onclick (View view) 
   {
   	
   		toggle_button(exercise1_button);
        Bolus_algorithm_var.Excercise_1(exercise1_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }
   
   /**
    * Same pattern; its factor is excercise_2_factor, from the "exercise2" percentage.
    */
   public void exercise2_onclick (View view) 
   {	   
   		toggle_button(exercise2_button);
        Bolus_algorithm_var.Excercise_2(exercise2_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }
   
   /**
    * Same pattern; its factor is illness_factor, from the "illness" percentage.
    */
   public void illness_onclick (View view) 
   {
   		toggle_button(illness_button);
        Bolus_algorithm_var.Illness(illness_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }
   
   /**
    * Same pattern; its factor is stress_factor, from the "stress" percentage.
    */
   public void stress_onclick (View view) 
   {
   		toggle_button(stress_button);
        Bolus_algorithm_var.Stress(stress_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }
   
   /**
    * Same pattern; its factor is no_meal_factor, from the "no_meal" percentage.
    */
   public void no_meal_onclick (View view) 
   {
   		toggle_button(no_meal_button);
        Bolus_algorithm_var.No_meal(no_meal_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }
   
   
   /**
    * Same pattern; its factor is pre_menstrual_factor, from the "premenstrual" percentage.
    */
   public void premenstrual_onclick (View view) 
   {
   		toggle_button(premenstrual_button);
        Bolus_algorithm_var.Pre_menstrual(premenstrual_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }
   
   /**
    * Same pattern; its factor is Symlin_factor, from the "Symlin" percentage.
    */
   public void Symlin_onclick (View view) 
   {
   		toggle_button(Symlin_button);
        Bolus_algorithm_var.Symlin_F(Symlin_button.isFocusable());
        status_values = Bolus_algorithm_var.Get_values();
        update_view(status_values);
   }

   public void manual_onclick (View view) {
   		
		// The manual button's focusable flag records whether a manual time is in force.
		toggle_button(manual_button);

   		// Turning manual on opens the date picker; turning it off restores now from the
   		// application clock, in the algorithm too.
   		if(manual_button.isFocusable()){
   			
   			// The picked date and time arrive in onActivityResult under MANUAL_REQ_CODE, which
   			// accepts only times earlier than now.
   			Intent manual_intent = new Intent(this, ManualDate.class);
            startActivityForResult(manual_intent, MANUAL_REQ_CODE);
   			
   		}
   		else{
   			
   			now.set(app.getNow());
   			// Rebuilds the hour-and-minute copy the same way settings_modified does: reset with
   			// set(0), then only minute and hour taken from now.
   			now_only_hour_minute.set(0);
   	   		now_only_hour_minute.set(now_only_hour_minute.second, now.minute, now.hour, now_only_hour_minute.monthDay, now_only_hour_minute.month, now_only_hour_minute.year);
   	   		Bolus_algorithm_var.Set_mesu_time(-1);
   	   		// settings_modified refreshes now from the application clock again and passes the
   	   		// settings to the algorithm.
   	   		settings_modified();
   	   		update_view(status_values);
   		}
   	
   }
   
   /**
    * The slow button is shown only after a save that recommended slow carbohydrates with none
    * entered. Its tag holds that save's carbohydrate amount as a String; tapping hides the button
    * and shows the slow-carbohydrate advice when that amount is not above 0.
    */
   public void slow_onclick (View view) {
	   
	   Log.d("geetae", "  " + slow_button.getTag());
	   slow_button.setVisibility(View.GONE);
	   if(!(Double.parseDouble((String) slow_button.getTag())> 0)){
			showDialogLimits(DIALOG_SLOW_NO_MEAL);
	   }

   }
   
   /**
    * Stores the current entry and returns 0, or returns -1 when a save is already running, no
    * glucose is entered or the record count cannot be read.
    */
   public int save_onclick (View view){

	   // Taps during a running save fall through to the final else and return -1.
	   if(save_finished){
		   save_finished = false;
			   status_values = Bolus_algorithm_var.Get_values();
			   // A positive glucose is required; an empty field or a no-measurement entry gets the
			   // title_no_data_stored toast instead.
			   if (status_values.glucose > 0){
			   	 //Store data in the database
			   	   	waitbar.setVisibility(View.VISIBLE);
				    dimmedbackground.setVisibility(View.VISIBLE);
				    
					// Save stores the record; the status read right after it carries the
					// recommendations used below.
					Bolus_algorithm_var.Save();
					status_values = Bolus_algorithm_var.Get_values();
				    update_view(status_values);
				    
				    SharedPreferences.Editor editor = sharedPref.edit();
				    // Stored as normalized milliseconds; settings_modified reads it back into
				    // last_meal.
				    editor.putLong("last_meal", status_values.last_meal.normalize(false));
				    
					Log.d("meal s:", " " + Long.toString(status_values.last_meal.normalize(false)));
					
					Log.d("recslo:", " " + Double.toString(status_values.recommended_slow_CHO));
					// Only one advice path runs per save, in priority order: fast carbohydrates,
					// then slow carbohydrates, then high glucose. The fast case stores the amount
					// with its time and shows the meal or no-meal variant depending on whether
					// carbohydrates were entered.
					if(status_values.recommended_fast_CHO > 0){
						
						editor.putString("recommended", Double.toString(status_values.recommended_fast_CHO));
						editor.putLong("last_recommended_fast_time", status_values.now.normalize(false));
						if (status_values.carbohydrate > 0)
						{
							showDialogLimits(DIALOG_MEAL);
						}
						else{
							showDialogLimits(DIALOG_NO_MEAL);
						}
					}
					else if(status_values.recommended_slow_CHO > 0){
						
						// The slow recommendation and its time are stored; showDialogLimits reads
						// "recommended_slow" back when the slow button is tapped.
						editor.putString("recommended_slow", Double.toString(status_values.recommended_slow_CHO));
						editor.putLong("last_recommended_slow_time", status_values.now.normalize(false));
						
						Log.d("nowsave:", "now : " + status_values.now.format2445());
						if (!(status_values.carbohydrate > 0))
						{
							// The slow button only appears when no carbohydrates were entered with
							// this save.
							slow_button.setVisibility(View.VISIBLE);
						}
						// Stored as a String because slow_onclick parses the tag with
						// Double.parseDouble.
						slow_button.setTag(Double.toString(status_values.carbohydrate));
					}
					else if (status_values.glucose >= hiper){
						
						// Both values are in mg/dL; with Hiper at 250 a reading of 250 or more
						// shows the high-glucose dialog.
						showDialogLimits(DIALOG_HYPER);
					}
						
					// Preferences are committed before the database query, so they persist even if
					// the count below fails.
					editor.commit();
					
					// The previous count cursor is released before being replaced.
					my_conversion.release_cursor(database_cursor);
					try{
						//Read how many lines are stored
						database_cursor = myParamDb.fetchValues("GLUCOSE", 0, now.normalize(false));
					
	    		    	Toast toast = Toast.makeText(context, getString(R.string.text_measurement) + Integer.toString(database_cursor.getCount()) + getString(R.string.text_stored),duration);
	    	    		toast.show();
	    	    		         	   		 
	    	    		// The reminder is only set for pre-meal saves, and only while
	    	    		// "Desp_comidas" is on, which it is by default.
	    	    		if (status_values.pre_meal && sharedPref.getBoolean("Desp_comidas", true)){
			    		 
	    	    			alarm.SetAlarm(context);	
	    	    		}
   	    	    		    		 
					}
					catch (IllegalStateException excp){
					
						// On failure the overlay and guard are released and -1 is returned; the
						// record and preferences are already written, but the inputs are not
						// reset.
						Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
		 				toast.show();
		 				waitbar.setVisibility(View.GONE);
				 		dimmedbackground.setVisibility(View.GONE);
				 		save_finished = true;
						return -1;
	    		 	}
		    		    		         
					//Update the screen parameters
					Glucose_text.setText("");
					Bolus_algorithm_var.Set_glucose(-1);
							    		    
					Carbohydrate_text.setText("");
					Bolus_algorithm_var.Set_carbohydrate(0);
				    
					Bolus_algorithm_var.No_measurement(false);
				    		    		    
					// Pre-meal is the default state after a save; every other situation and the
					// manual time are switched off in both view and algorithm.
					set_active_button(pre_meal_button, true);
					set_active_button(post_meal_button, false);
					Bolus_algorithm_var.Pre_meal(true);
					Bolus_algorithm_var.Post_meal(false);
					
					set_active_button(exercise1_button, false);
					Bolus_algorithm_var.Excercise_1(false);
					
					set_active_button(exercise2_button, false);
					Bolus_algorithm_var.Excercise_2(false);
					
					set_active_button(illness_button, false);
					Bolus_algorithm_var.Illness(false);
					
					set_active_button(stress_button, false);
					Bolus_algorithm_var.Stress(false);
					
					set_active_button(no_meal_button, false);
					Bolus_algorithm_var.No_meal(false);
					
					set_active_button(premenstrual_button, false);
					Bolus_algorithm_var.Pre_menstrual(false);
					
					set_active_button(Symlin_button, false);
					Bolus_algorithm_var.Symlin_F(false);
					
					set_active_button(manual_button, false);

	   		 		// Set_mesu_time(-1) drops any manual time passed in onActivityResult, so the
	   		 		// reload of preferences and time below gives the next record the current time.
	   		 		Bolus_algorithm_var.Set_mesu_time(-1);
			    			 			
	   		 		// This reload also reads back the "last_meal" time written above.
	   		 		settings_modified(); //set the current time and bloc time
	   		 		status_values = Bolus_algorithm_var.Get_values();
	   		 		update_view(status_values);
	   		 		
	   		 		// The guard is released and the overlay hidden only after the reset, so a new
	   		 		// save cannot start on half-reset state.
	   		 		save_finished = true;
	   		 		waitbar.setVisibility(View.GONE);
			 		dimmedbackground.setVisibility(View.GONE);
					return 0;
			   }
	    		
			   else {
						
				    // No positive glucose: nothing is written, the guard is released and -1
				    // returned.
				    Toast toast = Toast.makeText(context, getString(R.string.title_no_data_stored) ,duration);
		    		toast.show();
		    		
		    		save_finished = true;
		    		return -1;

		
			   }

				
	   }    												
	   
	   else{
		   // A save is already running, so this tap does nothing.
		   return -1;
	   }
	   
   }
  
   
   /**
    * Redraws every field from the given status and remembers it in global_status_values, which
    * showDialogLimits reads.
    */
   void update_view(Bolus_algorithm.Status_class status_values1){
   
	    Log.d("Glucose_text:", Glucose_text.getText().toString());
	    
	    global_status_values = status_values1;
	    
	    // Without half doses the bolus is truncated to a whole number, 3.7 shows "3"; with half
	    // doses it shows one decimal, "3.7".
	    if(!half_dose){
	    	Bolus_text.setText(Integer.toString((int)status_values1.final_bolus));
	    }
	    else{
	    	
	    	Bolus_text.setText(String.format(Locale.US, "%.1f", status_values1.final_bolus));
	    }
	    
	    // The unrounded value follows in parentheses with two decimals, for example "(3.74)".
	    Bolus_text_decimal.setText("(" + String.format(Locale.US, "%.2f", status_values1.final_bolus_decimal) + ")");
	    
	    Active_insulin_text.setText(String.format(Locale.US, "%.2f", status_values1.active_insulin));
        // Glucose is shown only when positive and measured. mg/dL is truncated to a whole number,
        // 99.9 shows "99"; mmol/L divides by 18 and shows one decimal, 99 shows "5.5".
        if(status_values1.glucose > 0 && !status_values1.no_measurement){
        	
            if (glucose_units == glucose_units_type.mgdL){
            	
            	Glucose_text.setText(Integer.toString((int)(status_values1.glucose/glucose_units_factor)));
            }
            else{
            
            	Glucose_text.setText(String.format(Locale.US, "%.1f", status_values1.glucose/glucose_units_factor));
            }
        }
        else if(status_values1.no_measurement){
        	
        	Glucose_text.setText("--");
        }
        else{
        	
        	Glucose_text.setText("");
        }
        
        Log.d("Glucose_text desp:", Glucose_text.getText().toString());
        
        // Carbohydrates are shown in display units with Double.toString: 45 g shows "4.5" in KE
        // and 30 g shows "2.5" in BE; zero shows an empty field.
        if(status_values1.carbohydrate/units_factor > 0){
        	
        	Carbohydrate_text.setText(Double.toString(status_values1.carbohydrate/units_factor));
        }
        else{
        	
        	Carbohydrate_text.setText("");
        }
        
	    // Reapplies each toggle from the algorithm's flags; for these views set_active_button only
	    // changes focus and background.
	    set_active_button(pre_meal_button, status_values1.pre_meal);
	    set_active_button(post_meal_button, status_values1.post_meal);
	    set_active_button(exercise1_button, status_values1.excercise_1);
	    set_active_button(exercise2_button, status_values1.excercise_2);
	    set_active_button(illness_button, status_values1.illness);
	    set_active_button(stress_button, status_values1.stress);
	    set_active_button(no_meal_button, status_values1.no_meal);
	    set_active_button(premenstrual_button, status_values1.pre_menstrual);
	    set_active_button(Symlin_button, status_values1.Symlin);
	    // Unit labels follow the current preferences, so they update after a unit change without a
	    // restart.
	    carbunits.setText(my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")));
	    glucounits.setText(my_conversion.from_glucose_option_to_string(sharedPref.getString("Glucose_Units_list_options", "mg/dL")));
	    
   }
  
  
	/** Called  before the activity is destroyed */
    @Override
    protected void onDestroy()  {
    	
	    // The database is closed through the application, the count cursor released, any blinking
	    // task cancelled and the algorithm released.
	    super.onDestroy();
	    app.closeDataBaseData();
	    my_conversion.release_cursor(database_cursor);
	    // The keypad cursor's blinking task runs until it is cancelled.
	    if (myCursorTask != null)
	    	myCursorTask.cancel(true);
	    // Lets the algorithm free what it holds before the database is closed again.
	    Bolus_algorithm_var.release();
	    app.closeDataBaseData();
	    
	    // The license checker exists only in a paid build that ran a check.
	    if (mChecker != null){
			mChecker.onDestroy();
		}
	    Log.d("cursor:", "fin");

    }
    
    @Override
    protected void onStart() {
        // Analytics and crash-report sessions open here and close in onStop, both skipped on test
        // devices.
        if (!((MyApplication)this.getApplication()).isTestDevice){
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    	BugSenseHandler.startSession(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
    	
    	Log.d("onstop:", "fin");
    	// Mirrors onStart: sessions are closed only where onStart opened them.
    	if (!((MyApplication)this.getApplication()).isTestDevice){
	    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    	BugSenseHandler.closeSession(this);
    	}
        super.onStop();
    }

    /** Called when the activity is resumed */
    @Override
    protected void onResume()  {
 	   
	   // Hides the overlay that listado_ch, save_onclick and the measurements menu show before
	   // leaving this screen.
	   waitbar.setVisibility(View.GONE);
	   dimmedbackground.setVisibility(View.GONE);
	   // The free build requests a new interstitial on every resume and clears the remembered
	   // failure code first.
	   if(app.FREE_VERSION){
	       interstitial = new InterstitialAd(this);
	       interstitial.setAdUnitId(MY_AD_UNIT_ID);
	       AdRequest adRequest = new AdRequest.Builder()
		        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		        .addTestDevice("YOUR_TEST_DEVICE_ID")
		        .build();
	       Ad_failed_to_load = -1;
	       interstitial.loadAd(adRequest);
	       interstitial.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {

			    }
			    @Override
			        public void onAdFailedToLoad(int errorCode) {
			    	Ad_failed_to_load = errorCode;
			        }
			    @Override
			    public void onAdClosed() {
			    }
			});
	   }  
	   Log.d("resume"," ");

	   super.onResume();
	   
	   // Reloads settings on every resume so the current time and any preference changes reach the
	   // algorithm; when returning from a child screen this runs after onActivityResult.
	   settings_modified();
	   
	   update_view(status_values);
	   
   }
 
 
   /**
    * Fills the shared dialog for the given id. Each case sets the content, icon and title,
    * installs an OK button that dismisses the dialog, then shows it and widens its window.
    */
   void showDialogLimits(final int id){
	   	
		dialog.setContentView(R.layout.low_glucose_custom_dialog);
		TextView title = (TextView)dialog.findViewById(R.id.textViewtitle);
		TextView content = (TextView)dialog.findViewById(R.id.TextViewC12content);
		ImageView icon = (ImageView)dialog.findViewById(R.id.imageView1Icon);
		TextView dialogButton = (TextView)dialog.findViewById(R.id.button1);
		
		// setLayout is called after show in each case so the window spans the screen width.
		Window window = dialog.getWindow();
		
		switch(id) {
			
			case DIALOG_NO_MEAL:
				
				
				// The fast-carbohydrate amount is shown in display units followed by equivalents
				// computed from the gram value. Example with 20 g in KE: "2.00", then 20/3.5=5.71
				// rounds to 6 and halves to 3 for the block-pair line, 20/8=2.5 rounds to 3, 20/10
				// gives 2, 20/5 gives 4, and 20/6=3.33 rounds to 3.
				StringBuilder low_text = new StringBuilder(getString(R.string.Text_eat));
				low_text.append(String.format(Locale.US, "%.2f", global_status_values.recommended_fast_CHO/units_factor));
				low_text.append(" ");
				low_text.append(this.my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")));
				low_text.append(getString(R.string.Text_fast_CHO)).append("\n\n");
				low_text.append(getString(R.string.Text_fast_CHO_eq)).append("\n").append("    ");
				// Rounding x/3.5 and halving gives the count in steps of one half, so 10 g gives
				// round(2.86)=3 and 1.5.
				low_text.append(my_conversion.fmt(Math.round(global_status_values.recommended_fast_CHO / (7.0 / 2.0)) / 2.0)).append(" ").append(getString(R.string.Text_fast_sugar_block_pair)).append("\n").append("    ");
				low_text.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 8.0))).append(" ").append(getString(R.string.Text_fast_sugar_block)).append("\n").append("    ");
				low_text.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 10.0))).append(" ").append(getString(R.string.Text_fast_sugar_packet)).append("\n").append("    ");
				low_text.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 5.0))).append(" ").append(getString(R.string.Text_fast_sugar_small_packet)).append("\n").append("    ");
				low_text.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 6.0))).append(" ").append(getString(R.string.Text_fast_sugar_dessert_spoon)).append("\n");
				content.setText(low_text.toString());
				
				
				icon.setImageResource(R.drawable.sugar);
				
				title.setText(getString(R.string.text_Hypo));
				
				// Touch feedback as elsewhere: pressed color on ACTION_DOWN, normal color and
				// dismissal on ACTION_UP.
				dialogButton.setOnTouchListener(new OnTouchListener(){
					
					   @Override
						public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                   // PRESSED
							v.setBackgroundColor(getResources().getColor(R.color.selected));
		               } else if(event.getAction() == MotionEvent.ACTION_UP) {
		            	   v.setBackgroundColor(getResources().getColor(R.color.deselected));
		            	   okButtononClick(v);

		               }

		               return true;
		           }
					   public void okButtononClick(View view){
						   
						   dialog.dismiss();
					   }
				});
				
				dialog.show();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		   		break;
	        	   
			case DIALOG_MEAL:
				
				
				// Same equivalents as the no-meal case, only with the "eat at least" wording used
				// when carbohydrates were entered with the save.
				StringBuilder low_text_meal = new StringBuilder(getString(R.string.Text_eat_at_least));
				low_text_meal.append(String.format(Locale.US, "%.2f", global_status_values.recommended_fast_CHO/units_factor));
				low_text_meal.append(" ");
				low_text_meal.append(this.my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")));
				low_text_meal.append(getString(R.string.Text_fast_CHO)).append("\n\n");
				low_text_meal.append(getString(R.string.Text_fast_CHO_eq)).append("\n").append("    ");
				low_text_meal.append(my_conversion.fmt(Math.round(global_status_values.recommended_fast_CHO / (7.0 / 2.0)) / 2.0)).append(" ").append(getString(R.string.Text_fast_sugar_block_pair)).append("\n").append("    ");
				low_text_meal.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 8.0))).append(" ").append(getString(R.string.Text_fast_sugar_block)).append("\n").append("    ");
				low_text_meal.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 10.0))).append(" ").append(getString(R.string.Text_fast_sugar_packet)).append("\n").append("    ");
				low_text_meal.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 5.0))).append(" ").append(getString(R.string.Text_fast_sugar_small_packet)).append("\n").append("    ");
				low_text_meal.append(Long.toString(Math.round(global_status_values.recommended_fast_CHO / 6.0))).append(" ").append(getString(R.string.Text_fast_sugar_dessert_spoon)).append("\n");
				content.setText(low_text_meal.toString());
				
				
				icon.setImageResource(R.drawable.sugar);
				
				title.setText(getString(R.string.text_Hypo));
				
				dialogButton.setOnTouchListener(new OnTouchListener(){
					
					   @Override
						public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                   // PRESSED
							v.setBackgroundColor(getResources().getColor(R.color.selected));
		               } else if(event.getAction() == MotionEvent.ACTION_UP) {
		            	   v.setBackgroundColor(getResources().getColor(R.color.deselected));
		            	   okButtononClick(v);

		               }

		               return true;
		           }
					   public void okButtononClick(View view){
						   
						   dialog.dismiss();
					   }
				});
				
				dialog.show();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		   		break;
		   		
			 case DIALOG_SLOW_NO_MEAL:
				// Reads back the slow recommendation stored by save_onclick. Example with 30 g in
				// KE: "3.00", then 30/9.2=3.26 rounds to 3 for the milk line and 30/10 gives 3 for
				// the bread line.
				double rec = Double.parseDouble(sharedPref.getString("recommended_slow", "error"));
				StringBuilder low_text2 = new StringBuilder(getString(R.string.Text_recommended_intake));
				low_text2.append("\n").append("\n").append(getString(R.string.Text_eat_at_least)).append(String.format(Locale.US, "%.2f",rec/units_factor)).append(" ").append(this.my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE"))).append(getString(R.string.Text_slow_CHO)).append("\n\n");
				low_text2.append(getString(R.string.Text_fast_CHO_eq)).append("\n").append("    ").append(Long.toString(Math.round(rec/9.2))).append(" ").append(getString(R.string.Text_slow_glass_milk)).append("\n").append("    ").append(Long.toString(Math.round(rec/10.0))).append(" ").append(getString(R.string.Text_slow_slice_bread)).append("\n");
				content.setText(low_text2.toString());
				
				icon.setImageResource(R.drawable.slow);
				
				title.setText(getString(R.string.text_slow_advise));
				
				dialogButton.setOnTouchListener(new OnTouchListener(){
					
					   @Override
						public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                   // PRESSED
							v.setBackgroundColor(getResources().getColor(R.color.selected));
		               } else if(event.getAction() == MotionEvent.ACTION_UP) {
		            	   v.setBackgroundColor(getResources().getColor(R.color.deselected));
		            	   okButtononClick(v);

		               }

		               return true;
		           }
					   public void okButtononClick(View view){
						   
						   dialog.dismiss();
					   }
				});
				
				dialog.show();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		   		break;
			 case DIALOG_HYPER:

				// The high-glucose advice is a fixed text with no computed values.
				content.setText(getString(R.string.Text_Hyper_recommend));
				
				icon.setImageResource(R.drawable.ketones);
				
				title.setText(getString(R.string.text_Hyper));
				
				dialogButton.setOnTouchListener(new OnTouchListener(){
					
					   @Override
						public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		                   // PRESSED
							v.setBackgroundColor(getResources().getColor(R.color.selected));
		               } else if(event.getAction() == MotionEvent.ACTION_UP) {
		            	   v.setBackgroundColor(getResources().getColor(R.color.deselected));
		            	   okButtononClick(v);

		               }

		               return true;
		           }
					   public void okButtononClick(View view){
						   
						   dialog.dismiss();
					   }
				});
				
				dialog.show();
				window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		   		break;
	   	  }
	   
   }
   
   
  
   
   /**
    * Inflates the settings, advisor, menus, measurements and help entries into the action bar.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       
	   // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.activity_insulin_predictor, menu);
       Log.d("settings", "aquí");
       return true;
   }
   

   /**
    * Settings screens return through onActivityResult; measurements and help are plain starts,
    * followed by an interstitial in the free build. Every item is also passed on to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
       switch (item.getItemId()) {
           case R.id.menu_settings:
               Intent settings = new Intent(this, SettingsActivity.class);
               startActivityForResult(settings, SETTINGS_REQ_CODE);
               app.access("general.htm");
               break;
           case R.id.menu_settings_advisor:
               Intent settings_advisor = new Intent(this, SettingsAdvisorActivity.class);
               startActivityForResult(settings_advisor, SETTINGS_ADVISOR_REQ_CODE);

               app.access("advise.htm");	
               break;
           case R.id.menu_settings_menus:
               Intent settings_menus = new Intent(this, SettingsMenusActivity.class);
               // Shares the advisor request code, so a RESULT_OK from the menus screen also
               // reloads settings and, during first run, continues the setup chain.
               startActivityForResult(settings_menus, SETTINGS_ADVISOR_REQ_CODE);
               break;
           case R.id.menu_measurements:
        	   		// The overlay shown here is hidden by onResume on return.
        	   		waitbar.setVisibility(View.VISIBLE);
        	   		dimmedbackground.setVisibility(View.VISIBLE);
        	   	     Intent my_data_intent = new Intent(context, MyDataListFragmentActivity.class);
        	   	     startActivity(my_data_intent);
        	   	  	if(app.FREE_VERSION){
        	   	  		displayInterstitial();
        	   	  	}
        	   	    app.access("mydata.htm");	 
        	   	    break;
           case R.id.menu_help:
        	  	     Intent help_intent = new Intent(this, HelpActivity.class);
                   startActivity(help_intent);
                   if(app.FREE_VERSION){
           	  		displayInterstitial();
           	  	}
                   app.access("help.htm");
                   break;
           default:
               break;
       }
       return super.onOptionsItemSelected(item);
   }
   
   
   /** Called when an activity launched exits, giving you the requestCode
    *  you started it with, the resultCode it returned, and any additional data 
    *  from it. The resultCode will be RESULT_CANCELED if the activity explicitly 
    *  returned that, didn't return any result, or crashed during its operation. 
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   
	   Log.d("result", Integer.toString(requestCode));
   		// A confirmed general settings screen reloads settings and redraws; during first run it
   		// then opens the advisor settings.
   		if (requestCode == SETTINGS_REQ_CODE){
   		
   			if (resultCode == RESULT_OK){
	     
   				settings_modified();
   				update_view(status_values);
   				Log.d("result 2 ", Integer.toString(resultCode));
	     
				if (first_time){
	   	
					Intent settings_advisor = new Intent(this, SettingsAdvisorActivity.class);
					startActivityForResult(settings_advisor, SETTINGS_ADVISOR_REQ_CODE);
	   		       
				} 

   			}
   		}
   		else if (requestCode == SETTINGS_ADVISOR_REQ_CODE){ 
	       
   			if (resultCode == RESULT_OK){ 
  				
   				settings_modified();
   				update_view(status_values);
   				Log.d("result 2 ", Integer.toString(resultCode));
	     
   				// Returning from the advisor during first run ends setup: the cookie notice is
   				// shown and first_time cleared, so later returns skip this step.
   				if (first_time){
   					Cookies_dialog();
	   			
   					first_time = false;
	   	
   				} 

   			}
   		}
   		else if (requestCode == FOOD_LIST_REQ_CODE){

   			if (resultCode == RESULT_OK){ 
    	
   				// "TOTAL_CARB" is passed to the algorithm as it is, without units_factor, unlike
   				// keypad input; a missing extra gives 0.
   				Bolus_algorithm_var.Set_carbohydrate(data.getDoubleExtra("TOTAL_CARB", 0));
   				status_values = Bolus_algorithm_var.Get_values();
   				update_view(status_values);
	   
   			}

   		}
   		else if (requestCode == MANUAL_REQ_CODE){

   			// The manual result is read whatever the result code.
   			Log.d("MANUAL_YEAR ", Integer.toString(data.getIntExtra("MANUAL_YEAR", 0)));
   			Log.d("MANUAL_MONTH ", Integer.toString(data.getIntExtra("MANUAL_MONTH", 0)));
   			Log.d("MANUAL_DAY ", Integer.toString(data.getIntExtra("MANUAL_DAY", 0)));
   			Log.d("MANUAL_HOUR ", Integer.toString(data.getIntExtra("MANUAL_HOUR", 0)));
   			Log.d("MANUAL_MINUTE ", Integer.toString(data.getIntExtra("MANUAL_MINUTE", 0)));

   			Time manual_time = new Time();
   			// Seconds are set to 0; minute, hour, day, month and year come from the extras, each
   			// defaulting to 0.
   			manual_time.set(0, data.getIntExtra("MANUAL_MINUTE", 0), data.getIntExtra("MANUAL_HOUR", 0), data.getIntExtra("MANUAL_DAY", 0), data.getIntExtra("MANUAL_MONTH", 0), data.getIntExtra("MANUAL_YEAR", 0));
   			
   			
   			// Only times earlier than the current now are accepted: at 12:00 a pick of 11:30 is
   			// taken, 12:30 is rejected, the manual button is turned off and a time_error toast
   			// shown.
   			if (manual_time.normalize(false) < now.normalize(false)){
   				
   				// now becomes the picked time, the hour-and-minute copy is rebuilt from it and the
   				// algorithm's measurement time is set to its milliseconds; it stays until
   				// Set_mesu_time(-1) in manual_onclick or after a save.
   				now.set(0);
   				now.set(0, data.getIntExtra("MANUAL_MINUTE", 0), data.getIntExtra("MANUAL_HOUR", 0), data.getIntExtra("MANUAL_DAY", 0), data.getIntExtra("MANUAL_MONTH", 0), data.getIntExtra("MANUAL_YEAR", 0));
   				now_only_hour_minute.set(0);    		
   				now_only_hour_minute.set(now_only_hour_minute.second, now.minute, now.hour, now_only_hour_minute.monthDay, now_only_hour_minute.month, now_only_hour_minute.year);
   				Bolus_algorithm_var.Set_mesu_time(now.normalize(false));
   				
   				status_values = Bolus_algorithm_var.Get_values();
   				update_view(status_values);
   				Log.d("date ", now.format2445());

   			}
   			else{
   				
   				set_active_button(manual_button, false);
   				Toast toast = Toast.makeText(context, getString(R.string.time_error), Toast.LENGTH_LONG);
   	 			toast.show();
   				
   			}
   			
   		}
   			
		}
   
  /**
   * Reloads every setting from preferences into fields and the algorithm. When the chosen
   * carbohydrate or glucose unit differs from the one the fields record, the stored per-block
   * values, snack, menus and thresholds are rewritten in the new unit using the old factor. The
   * per-block tables are then rebuilt, now is refreshed from the application clock, and everything
   * goes to Set_settings; the rewrites are committed at the end.
   */
  void settings_modified(){
	   SharedPreferences.Editor editor = sharedPref.edit();
	   int i;

	   String[] units_array = getResources().getStringArray(R.array.Units_values);
		// Converting to KE multiplies each stored value by old factor/10: 45 g becomes 4.50 KE and
		// 2 BE becomes 2.40 KE.
		if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[0])){
	    	   
			if(units != units_type.KE){
				
				i = 0;
				// Walks the time blocks: block 1 always, then the next one while its Init_hour_ or
				// Init_minute_ is non-zero. With blocks starting at 07:00 and 12:00 and no third
				// block, the missing key reads "00" and the loop stops after two. A later block
				// starting at 00:00 also ends the list.
				do{
					// conversion
					editor.putString("CHO_quantity" + Integer.toString(i + 1), String.format(Locale.US, "%.2f",(units_factor/10.0)*Double.parseDouble(sharedPref.getString("CHO_quantity" + Integer.toString(i + 1),"1"))));
								
					i++;
				}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));

				// The snack and three menu presets are converted with the same factor; a missing
				// menu defaults to "0".
				editor.putString("snack", String.format(Locale.US, "%.2f", (units_factor/10.0)*Double.parseDouble(sharedPref.getString("snack","1"))));
				editor.putString("Menu1_Id", String.format(Locale.US,"%.2f",(units_factor/10.0)*Double.parseDouble(sharedPref.getString("Menu1_Id", "0"))));
				editor.putString("Menu2_Id",String.format(Locale.US, "%.2f", (units_factor/10.0)*Double.parseDouble(sharedPref.getString("Menu2_Id", "0"))));
				editor.putString("Menu3_Id", String.format(Locale.US, "%.2f", (units_factor/10.0)*Double.parseDouble(sharedPref.getString("Menu3_Id", "0"))));
				
				 Log.d("KE  ", String.format(Locale.US, "%.2f",(units_factor/10.0)));
			}

	    	Log.d("units KE ", units.toString());
	    		        	   
	    	// The factor changes only after the rewrites above, because they need the old one.
	    	units_factor = 10.0;
			units = units_type.KE;
	    	   
		}	    	
		else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[1])){
	    	   
			// Converting to grams multiplies by the old factor: 1.5 KE becomes 15.00 g.
			if(units != units_type.grs){
				
				i = 0;
				do{
					// conversion
					editor.putString("CHO_quantity" + Integer.toString(i + 1), String.format(Locale.US, "%.2f", (units_factor/1.0)*Double.parseDouble(sharedPref.getString("CHO_quantity" + Integer.toString(i + 1),"1"))));
		
					i++;
				}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
				
				editor.putString("snack", String.format(Locale.US, "%.2f", (units_factor/1.0)*Double.parseDouble(sharedPref.getString("snack","1"))));
				editor.putString("Menu1_Id", String.format(Locale.US, "%.2f",(units_factor/1.0)*Double.parseDouble(sharedPref.getString("Menu1_Id", "0"))));
				editor.putString("Menu2_Id", String.format(Locale.US, "%.2f",(units_factor/1.0)*Double.parseDouble(sharedPref.getString("Menu2_Id", "0"))));
				editor.putString("Menu3_Id", String.format(Locale.US, "%.2f",(units_factor/1.0)*Double.parseDouble(sharedPref.getString("Menu3_Id", "0"))));
				
				Log.d("gramos  ", String.format(Locale.US, "%.2f",(units_factor/1.0)));
			}

			Log.d("units gramos ", units.toString());
		    
	    	units = units_type.grs;
	    	units_factor = 1.0;
	    			    	
		}
		else if( sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[2])){
	    	   
			// Converting to BE multiplies by old factor/12: 24 g becomes 2.00 BE and 2.5 KE
			// becomes 2.08 BE.
			if(units != units_type.BE){
				
				i = 0;
				do{
					// conversion
					editor.putString("CHO_quantity" + Integer.toString(i + 1), String.format(Locale.US, "%.2f", (units_factor/12.0)*Double.parseDouble(sharedPref.getString("CHO_quantity" + Integer.toString(i + 1),"1"))));
		
					i++;
				}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
				
				editor.putString("snack", String.format(Locale.US, "%.2f", (units_factor/12.0)*Double.parseDouble(sharedPref.getString("snack","1"))));
				editor.putString("Menu1_Id", String.format(Locale.US, "%.2f",(units_factor/12.0)*Double.parseDouble(sharedPref.getString("Menu1_Id", "0"))));
				editor.putString("Menu2_Id", String.format(Locale.US, "%.2f",(units_factor/12.0)*Double.parseDouble(sharedPref.getString("Menu2_Id", "0"))));
				editor.putString("Menu3_Id", String.format(Locale.US, "%.2f",(units_factor/12.0)*Double.parseDouble(sharedPref.getString("Menu3_Id", "0"))));
				
			}
	    	
			units = units_type.BE;
	    	units_factor = 12.0;
	    			    	
		}
		else if( sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[3])){
	    	   
			// Converting to CC multiplies by old factor/15: 3 KE becomes 2.00 CC.
			if(units != units_type.CC){
				
				i = 0;
				do{
					// conversion
					editor.putString("CHO_quantity" + Integer.toString(i + 1), String.format(Locale.US, "%.2f", (units_factor/15.0)*Double.parseDouble(sharedPref.getString("CHO_quantity" + Integer.toString(i + 1),"1"))));
		
					i++;
				}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
				
				editor.putString("snack", String.format(Locale.US, "%.2f", (units_factor/15.0)*Double.parseDouble(sharedPref.getString("snack","1"))));
				editor.putString("Menu1_Id", String.format(Locale.US, "%.2f",(units_factor/15.0)*Double.parseDouble(sharedPref.getString("Menu1_Id", "0"))));
				editor.putString("Menu2_Id", String.format(Locale.US, "%.2f",(units_factor/15.0)*Double.parseDouble(sharedPref.getString("Menu2_Id", "0"))));
				editor.putString("Menu3_Id", String.format(Locale.US, "%.2f",(units_factor/15.0)*Double.parseDouble(sharedPref.getString("Menu3_Id", "0"))));

			}
			
			units = units_type.CC;
	    	units_factor = 15.0;
	    	
	    			    	
		}
		else if (sharedPref.getString("Units_list_options", "KE").contentEquals("error")) {
			Log.d("error", "units");
	    }
       
	    String[] half_dose_options = getResources().getStringArray(R.array.HalfDose_status_values);
	    
		// Half-dose mode is re-read on every call, so update_view and HandleKeyboard follow a
		// change straight away.
		if(sharedPref.getString("Half_dose", "off").contentEquals(half_dose_options[0])){
	    	   
			half_dose = false;
		}	    	
	    else if(sharedPref.getString("Half_dose", "off").contentEquals(half_dose_options[1])){
	    	   
			half_dose = true;
	    }
	    else if (sharedPref.getString("Half_dose", "off").contentEquals("error")) {
	    	Log.d("error", "half dose");
	    }
	   
	    String[] glucose_units_array = getResources().getStringArray(R.array.Glucose_Units_values);
		// Converting glucose to mg/dL multiplies by the old factor: 5.5 mmol/L becomes 99.0.
		// Missing min, max and glucose_quantity keys default to 100, 160 and 40.
		if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[0])){
	    	   
			if(glucose_units != glucose_units_type.mgdL){
				
				i = 0;
				do{
					// conversion
					editor.putString("min" + Integer.toString(i + 1), String.format(Locale.US, "%.1f", (glucose_units_factor/1.0)*Double.parseDouble(sharedPref.getString("min" + Integer.toString(i + 1),"100"))));
					editor.putString("max" + Integer.toString(i + 1), String.format(Locale.US, "%.1f", (glucose_units_factor/1.0)*Double.parseDouble(sharedPref.getString("max" + Integer.toString(i + 1),"160"))));
					editor.putString("glucose_quantity" + Integer.toString(i + 1), String.format(Locale.US, "%.1f", (glucose_units_factor/1.0)*Double.parseDouble(sharedPref.getString("glucose_quantity" + Integer.toString(i + 1),"40"))));
		
					i++;
				}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
				
				// raise, Hiper and Hipo are converted too, with defaults 50, 250 and 60 when
				// missing.
				editor.putString("raise", String.format(Locale.US, "%.1f", (glucose_units_factor/1.0)*Double.parseDouble(sharedPref.getString("raise","50"))));
				editor.putString("Hiper", String.format(Locale.US, "%.1f",(glucose_units_factor/1.0)*Double.parseDouble(sharedPref.getString("Hiper", "250"))));
				editor.putString("Hipo", String.format(Locale.US, "%.1f",(glucose_units_factor/1.0)*Double.parseDouble(sharedPref.getString("Hipo", "60"))));
				
				Log.d("mg/dl  ", String.format(Locale.US, "%.1f",(glucose_units_factor/1.0)));
			}

	    	Log.d("units mg/dl ", glucose_units.toString());
	    	glucose_units_factor = 1.0;
	    	glucose_units = glucose_units_type.mgdL;
	    	   
		}	    	
		else if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[1])){
	    	   
			// Converting to mmol/L multiplies by old factor/18 and keeps two decimals: 180 mg/dL
			// becomes 10.00 and a Hiper of 250 becomes 13.89.
			if(glucose_units != glucose_units_type.mmolL){
				
				i = 0;
				do{
					// conversion
					editor.putString("min" + Integer.toString(i + 1), String.format(Locale.US, "%.2f", (glucose_units_factor/18.0)*Double.parseDouble(sharedPref.getString("min" + Integer.toString(i + 1),"100"))));
					editor.putString("max" + Integer.toString(i + 1), String.format(Locale.US, "%.2f", (glucose_units_factor/18.0)*Double.parseDouble(sharedPref.getString("max" + Integer.toString(i + 1),"160"))));
					editor.putString("glucose_quantity" + Integer.toString(i + 1), String.format(Locale.US, "%.2f", (glucose_units_factor/18.0)*Double.parseDouble(sharedPref.getString("glucose_quantity" + Integer.toString(i + 1),"40"))));
		
					i++;
				}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
				
				editor.putString("raise", String.format(Locale.US, "%.2f", (glucose_units_factor/18.0)*Double.parseDouble(sharedPref.getString("raise","50"))));
				editor.putString("Hiper", String.format(Locale.US, "%.2f",(glucose_units_factor/18.0)*Double.parseDouble(sharedPref.getString("Hiper", "250"))));
				editor.putString("Hipo", String.format(Locale.US, "%.2f",(glucose_units_factor/18.0)*Double.parseDouble(sharedPref.getString("Hipo", "60"))));
				
				Log.d("mmmolL  ", String.format(Locale.US, "%.2f",(glucose_units_factor/18.0)));
			}
	    	
	    	Log.d("units mmmolL", glucose_units.toString());	   
	    	glucose_units_factor = 18.0;
	    	glucose_units = glucose_units_type.mmolL;
	    	   
		}
		else if (sharedPref.getString("Units_list_options", "KE").contentEquals("error")) {
			Log.d("error", "units");
	    }
		
	    // Percentages become fractions: "20" becomes 0.20.
	    this.excercise_1_factor = my_conversion.get_double("exercise1", sharedPref)/100.0;
	    this.excercise_2_factor = my_conversion.get_double("exercise2", sharedPref)/100.0;
	    this.illness_factor = my_conversion.get_double("illness", sharedPref)/100.0;
	    this.stress_factor = my_conversion.get_double("stress", sharedPref)/100.0;
	    this.no_meal_factor = my_conversion.get_double("no_meal", sharedPref)/100.0;
	    this.pre_menstrual_factor = my_conversion.get_double("premenstrual", sharedPref)/100.0;
	    this.Symlin_factor = my_conversion.get_double("Symlin", sharedPref)/100.0;
	    // Scaled to internal units: raise, Hipo and Hiper into mg/dL, snack into grams. Example: a
	    // Hipo of 3.3 mmol/L becomes 59.4 mg/dL.
	    this.rise = glucose_units_factor*my_conversion.get_double("raise", sharedPref);
	    this.snack = units_factor*my_conversion.get_double("snack", sharedPref);
	    this.hipo = glucose_units_factor*my_conversion.get_double("Hipo", sharedPref);
	    this.hiper = glucose_units_factor*my_conversion.get_double("Hiper", sharedPref);
	    
	    // All tables are cleared together so each one ends with exactly one entry per block.
	    CHO_quantity.clear();
	    CHO_insulin_ud.clear();
   	    glucose_quantity.clear();
   	    correction_insulin_ud.clear();
      	min.clear();
      	max.clear();
      	init_time.clear();
      	end_time.clear();

      	i = 0;
      	do{
	   		       				       				       				       				       				       				
			// Each entry is read with get_double and scaled by the current factor into grams or
			// mg/dL; insulin ratios are kept unscaled.
			this.CHO_quantity.add(i, units_factor*my_conversion.get_double("CHO_quantity" + Integer.toString(i + 1), sharedPref));
			this.CHO_insulin_ud.add(i, my_conversion.get_double("CHO_insulin_ud" + Integer.toString(i + 1), sharedPref));
			this.glucose_quantity.add(i, glucose_units_factor*my_conversion.get_double("glucose_quantity" + Integer.toString(i + 1), sharedPref));
	   		this.correction_insulin_ud.add(i, my_conversion.get_double("correction_insulin_ud" + Integer.toString(i + 1), sharedPref));
	   		this.min.add(i, glucose_units_factor*my_conversion.get_double("min" + Integer.toString(i + 1), sharedPref));
	   		this.max.add(i, glucose_units_factor*my_conversion.get_double("max" + Integer.toString(i + 1), sharedPref));
	   		this.init_time.add(i, new Time());
	   		this.end_time.add(i, new Time());
	   		// set(0) followed by setting only minute and hour puts every block time on the same
	   		// reset date, so they compare with now_only_hour_minute.
	   		this.init_time.get(i).set(0);
	   		this.end_time.get(i).set(0);	   		    	
	   		this.init_time.get(i).set(this.init_time.get(i).second, my_conversion.get_integer("Init_minute_" + Integer.toString(i + 1), sharedPref), my_conversion.get_integer("Init_hour_" + Integer.toString(i + 1), sharedPref), this.init_time.get(i).monthDay, this.init_time.get(i).month, this.init_time.get(i).year);
	   		this.end_time.get(i).set(this.end_time.get(i).second, my_conversion.get_integer("End_minute_" + Integer.toString(i + 1), sharedPref), my_conversion.get_integer("End_hour_" + Integer.toString(i + 1), sharedPref), this.end_time.get(i).monthDay, this.end_time.get(i).month, this.end_time.get(i).year);
	   		// A block that crosses midnight gets its end moved a day later: 22:00 to 06:00 ends at
	   		// 06:00 of the following day.
	   		if (this.init_time.get(i).after(this.end_time.get(i))){
	   		 	this.end_time.get(i).set(this.end_time.get(i).normalize(false) + hours_24);
	   		}
	   		else if((this.init_time.get(i).toMillis(true) == this.end_time.get(i).toMillis(true)) && this.init_time.get(i).hour == 0 && this.init_time.get(i).minute == 0){
	   			
	   			this.end_time.get(i).set(this.end_time.get(i).normalize(false) + hours_24);
	   		}
	   		       				       				       				       				       				       				       				       				       				       				       		
	   		i++;
      	}while((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) || (Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
	   		   		   		   		   		   		   		   		   		 

	   	
	   	Log.d("now 1 ", now.format2445());
   	  // The application clock is advanced first, then copied into now.
   	  app.updateNow();
   	  now.set(app.getNow());
   	  
     	Log.d("now 2 ", now.format2445());
     	// The hour-and-minute copy is rebuilt from the refreshed now.
     	now_only_hour_minute.set(0);    		
  		now_only_hour_minute.set(now_only_hour_minute.second, now.minute, now.hour, now_only_hour_minute.monthDay, now_only_hour_minute.month, now_only_hour_minute.year);
	   	
  		// Reads back the milliseconds stored by save_onclick; 0 when nothing has been saved yet.
  		last_meal.set(sharedPref.getLong("last_meal", 0));
  		
	   	Log.d("meal s5:", " " + Long.toString(sharedPref.getLong("last_meal", 0)));
	   	// Hours and minutes become milliseconds: 1 h 30 min gives 5,400,000 ms.
	   	delay_time = 60000L*my_conversion.get_integer("delay_minute", sharedPref) + 3600000L*my_conversion.get_integer("delay_hour", sharedPref);
	   	active_time = 60000L*my_conversion.get_integer("active_minute", sharedPref) + 3600000L*my_conversion.get_integer("active_hour", sharedPref);
	   							
		// Every amount passed here is in internal units, grams and mg/dL, whatever the display
		// units are.
		Bolus_algorithm_var.Set_settings(now, now_only_hour_minute, init_time, end_time, units, units_factor, half_dose, CHO_quantity, CHO_insulin_ud, glucose_quantity, correction_insulin_ud, min, max, last_meal, excercise_1_factor, excercise_2_factor, illness_factor, stress_factor, no_meal_factor, pre_menstrual_factor, Symlin_factor, delay_time, active_time, rise, snack, hipo, recommended_fast_CHO, recommended_slow_CHO);

		// The unit rewrites are committed here; units already equal the preference, so the next
		// call does not convert again.
		editor.commit();

   }
  
    
   /**
    * Flips the view's focusable flag, used as on/off, and shows the pressed background when on and
    * the normal one when off.
    */
   void toggle_button(View view){
   
	   if (!view.isFocusable()){
		   view.setFocusable(true);
		   view.setBackgroundResource(R.drawable.keyredunpress);
		 
	   }
		 else{
		  	view.setFocusable(false);
		  	view.setBackgroundResource(R.drawable.keyredun);
		 }
		
   }
   
   /**
    * Sets a view's on/off state. For the three value fields, turning on starts a blinking task
    * with cursor index 0, 1 or 2 and highlights the frame, and turning off cancels the task. Other
    * views only swap background.
    */
   void set_active_button(View view, boolean active){
   

	   if (active){

		   view.setFocusable(true);
		   
		  if(view.getId() == R.id.textView2 || view.getId() == R.id.textView2below || view.getId() == R.id.BolusValue){
			   
			   if (view.getId() == R.id.textView2){

				   	// Each activation replaces myCursorTask with a new task; a previous task stops
				   	// only when its field is deactivated first.
				   	myCursorTask = new CursorTask();
					myCursorTask.execute(0);
					   
			   }
			   
			   if (view.getId() == R.id.textView2below){
			  
				   	myCursorTask = new CursorTask();
					myCursorTask.execute(1);
					   
			   }
			   
			   if (view.getId() == R.id.BolusValue){
					  
				   	myCursorTask = new CursorTask();
					myCursorTask.execute(2);
					   
			   }				   
			   
		   }
		   else{
			   
			   view.setBackgroundResource(R.drawable.keyredunpress);
			   
		   }
		 
	   }
	   else{
		   
		   view.setFocusable(false);
		   if(view.getId() == R.id.textView2 || view.getId() == R.id.textView2below || view.getId() == R.id.BolusValue){
			   
			   //stop the cursor
			   myCursorTask.cancel(true);
			   
		   }
		   else{
			   
			   view.setBackgroundResource(R.drawable.keyredun);				  
		   }
	   }
		 
	   // The frame and cursor of whichever value field this is follow its new state.
	   if (view.getId() == R.id.textView2){
		   
		   set_active_text(leftBar1, lowBar1, rightBar1, myCursor1, active);
	   }

	   if (view.getId() == R.id.textView2below){
		   
		   set_active_text(leftBar2, lowBar2, rightBar2, myCursor2, active);
	   }
	   
	   if (view.getId() == R.id.BolusValue){
		   
		   set_active_text(leftBar3, lowBar3, rightBar3, myCursor3, active);
	   }
	   
   }

   /**
    * Turning on paints the frame in the selected color and shows the cursor; turning off paints it
    * dark_opaque and hides the cursor.
    */
   void set_active_text(View left, View low, View right, View selectedCursor, boolean active){
	   
	   if (active){

		   left.setFocusable(true);
		   left.setBackgroundColor(getResources().getColor(R.color.selected));
		   low.setFocusable(true);
		   low.setBackgroundColor(getResources().getColor(R.color.selected));
		   right.setFocusable(true);
		   right.setBackgroundColor(getResources().getColor(R.color.selected));
		   selectedCursor.setVisibility(View.VISIBLE);
	   }
	   else{
		   
		   left.setFocusable(false);
		   left.setBackgroundColor(getResources().getColor(R.color.dark_opaque));
		   low.setFocusable(false);
		   low.setBackgroundColor(getResources().getColor(R.color.dark_opaque));
		   right.setFocusable(false);
		   right.setBackgroundColor(getResources().getColor(R.color.dark_opaque));
		   selectedCursor.setVisibility(View.INVISIBLE);

	   }

   }
   
   
   
   /**
    * Closes the activity; used when the database check fails.
    */
   void quit(){

	   finish();

   }

   /**
    * Resets the first-run flag before closing, so the next start goes through setup again; used
    * when the license is not granted.
    */
   void quitAndSetFirstTime() {
	   
	   init_preferences.setFirstTime();
	   finish();
	   
   }
   
   /**
    * Back works in layers: it first hides the tips, then closes an open keypad, and only then
    * leaves the screen, after an interstitial in the free build.
    */
   @Override
   public void onBackPressed(){
   
	   if (Tips.getVisibility() == View.VISIBLE){
           
		   Tips.setVisibility(View.GONE);

	    }
	    else if(includeView.getVisibility() == View.VISIBLE){
	    	
	    	includeView.setVisibility(View.GONE);
	    	includeViewBottom.setVisibility(View.GONE);
	    	includeViewTop.setVisibility(View.GONE);
	    	enableButtons(true);
	    	// The typed text is discarded without reaching the algorithm, and the field is left
	    	// empty until the next update_view.
	    	selected_text.setText("");
	    	set_active_button(selected_text,false);
	    
	    } 
	    else{ 
	    	if(app.FREE_VERSION){
           	 displayInterstitial();
	    	}
	    	super.onBackPressed();
	    }
    
}
  
   /**
    * Disables or re-enables every control and label while the keypad is open; HandleKeyboard
    * re-enables the field being edited and its labels. The food and manual icons switch to grey
    * versions when disabled.
    */
   void enableButtons(boolean enable){
   
	   Glucose_text.setEnabled(enable);    	
	   Carbohydrate_text.setEnabled(enable);
	   Bolus_text.setEnabled(enable);
	   Bolus_text_decimal.setEnabled(enable);

	   Active_insulin_text.setEnabled(enable);
	   pre_meal_button.setEnabled(enable);    
	   post_meal_button.setEnabled(enable);
	   exercise1_button.setEnabled(enable);
	   exercise2_button.setEnabled(enable);
	   illness_button.setEnabled(enable);
	   stress_button.setEnabled(enable);
	   no_meal_button.setEnabled(enable);
	   premenstrual_button.setEnabled(enable);
	   Symlin_button.setEnabled(enable);
	   menus_button.setEnabled(enable);
	   manual_button.setEnabled(enable);
	       
	   save_button.setEnabled(enable);
	   menu1_button.setEnabled(enable);
	   menu2_button.setEnabled(enable);
	   menu3_button.setEnabled(enable);
	   glucotitle.setEnabled(enable);
	   glucounits.setEnabled(enable);
	   carbtitle.setEnabled(enable);
	   carbunits.setEnabled(enable);
	   bolustitle.setEnabled(enable);
	   bolusunits.setEnabled(enable);
	   activebolustitle.setEnabled(enable);
	   activebolusunits.setEnabled(enable);
	   menutitle.setEnabled(enable);
	   manual_button.setEnabled(enable);
	   
	   if(!enable){
		   
		   menus_button.setImageResource(R.drawable.mealsicon_grey);
	   }
	   else{
		   
		   menus_button.setImageResource(R.drawable.mealsicon);   
	   }
	   
	   if(!enable){
		   
		   manual_button.setImageResource(R.drawable.manualicon_grey);
	   }
	   else{
		   
		   manual_button.setImageResource(R.drawable.manualicon);   
	   }
   }
   
   
   /**
    * Opens the keypad for one value field: it disables other controls, clears the field so typing
    * starts fresh, starts its cursor and places the keypad. Each field also gets its own dot and
    * no-measurement key rules.
    */
   void HandleKeyboard(TextView view){
       	
	    includeView.setVisibility(View.VISIBLE);    
	    enableButtons(false);
	    selected_text = view;
	    selected_text.setText("");
	    set_active_button(selected_text,true);
	    
	   // Carbohydrates: keypad docked at the bottom, decimal point allowed and no-measurement
	   // disabled.
	   if(selected_text.getId() == R.id.textView2below){
	       	
	       	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)includeView.getLayoutParams();
	       	params.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
	       	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
	       	includeView.setLayoutParams(params);
	       	
	       	
	       	includeViewBottom.setVisibility(View.VISIBLE);
	       	includeViewTop.setVisibility(View.GONE);            
            
	       	selected_text.setEnabled(true);
	       	no_meas_button.setEnabled(false);
	       	dot_button.setEnabled(true);
	       	
	       	   glucotitle.setEnabled(false);
	    	   glucounits.setEnabled(false);
	    	   carbtitle.setEnabled(true);
	    	   carbunits.setEnabled(true);
	    	   bolustitle.setEnabled(false);
	    	   bolusunits.setEnabled(false);
	    
	    }
	    else if(selected_text.getId() == R.id.textView2){
	    	
	       	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)includeView.getLayoutParams();
	       	params.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
	       	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,1);
	       	includeView.setLayoutParams(params);
	       	
	    		    	
	       	includeViewBottom.setVisibility(View.VISIBLE);
	       	includeViewTop.setVisibility(View.GONE);
	       	
	       	selected_text.setEnabled(true);
	       	// Glucose: the decimal point is only enabled for mmol/L, so mg/dL entries are digits
	       	// only; no-measurement is available.
	       	if (glucose_units == glucose_units_type.mgdL){
            	
	       		dot_button.setEnabled(false);
            }
            else{
               
	       		dot_button.setEnabled(true);
	       	}
	       	no_meas_button.setEnabled(true);
	       	 glucotitle.setEnabled(true);
	    	 glucounits.setEnabled(true);
	    	 carbtitle.setEnabled(false);
	    	 carbunits.setEnabled(false);
	    	 bolustitle.setEnabled(false);
	    	 bolusunits.setEnabled(false);
	    	 
	    	 // Clears any earlier no-measurement flag so a new reading replaces "--".
	    	 Bolus_algorithm_var.No_measurement(false);
	    	
	    }
	    else if(selected_text.getId() == R.id.BolusValue){
	    	
	       	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)includeView.getLayoutParams();
	       	// Bolus: keypad docked at the top; the decimal point is only enabled in half-dose
	       	// mode.
	       	params.addRule(RelativeLayout.ALIGN_PARENT_TOP,1);
	       	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
	       	includeView.setLayoutParams(params);
	       	
	    		    	
	       	includeViewTop.setVisibility(View.VISIBLE);
	       	includeViewBottom.setVisibility(View.GONE);
	       	
	       	selected_text.setEnabled(true);
	       	if (!half_dose){
            	
	       		dot_button.setEnabled(false);
	       	}
            else{
            
            	dot_button.setEnabled(true);
            	
            }
	       	no_meas_button.setEnabled(false);
	       	
	       	  glucotitle.setEnabled(false);
	    	  glucounits.setEnabled(false);
	    	  carbtitle.setEnabled(false);
	    	  carbunits.setEnabled(false);
	    	  bolustitle.setEnabled(true);
	    	  bolusunits.setEnabled(true);
	    	 }
   }
   
   

    
   /**
    * Handles every keypad key for the field in selected_text; nothing happens before a field has
    * been selected.
    */
   public void KeyPressed(View view){
    	
    	Button buttonView = (Button)view;
    	
    	String text;
    	
    	if (selected_text != null){
    		
    		switch(buttonView.getId()){
    		
        		case R.id.Button1:
        	
        			text = selected_text.getText().toString();
              
        			// Digits and the dot are appended only while the text is shorter than four
        			// characters: "123" plus "4" gives "1234", and a fifth key is ignored.
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("1"));
              
        			}
         
        		break;
        	
        		case R.id.Button2:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("2"));
              
        			}
        	
        		break;
        	
        		case R.id.Button3:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("3"));
              
        			}
        	
        		break;
       	
        		case R.id.Delete:
        	
        			text = selected_text.getText().toString();
              
        			// Delete removes the last character and does nothing on an empty field.
        			if (text.length() >0){
              
        				selected_text.setText(text.substring(0,text.length()-1));
              
        			}
        	
        		break;
        	
        		case R.id.Button4:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("4"));
              
        			}
        	
        		break;
        	
        		case R.id.Button5:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("5"));
              
        			}
        	
        		break;
        	
        		case R.id.Button6:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("6"));
              
        			}
        	
        		break;
        	
        		case R.id.noMeas:

        			Log.d("glucval 1", Double.toString(status_values.glucose));
					Log.d("glucval 1", Boolean.toString(status_values.no_measurement));
					// Flags no measurement, then runs the Enter path, so GlucoseUpdate shows "--"
					// and the keypad closes.
					Bolus_algorithm_var.No_measurement(true);
					
        			Log.d("glucval 2", Double.toString(status_values.glucose));
					Log.d("glucval 2", Boolean.toString(status_values.no_measurement));
				
        			Enterbutton=(Button)findViewById(R.id.enter);
               	 	KeyPressed(Enterbutton);
        	
        		break;
        	
        		case R.id.Button7:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("7"));
              
        			}
        	
        		break;
        	
        		case R.id.Button8:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("8"));
              
        			}
        	
        		break;
        	
        		case R.id.Button9:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("9"));
              
        			}
        	
        		break;
            
        		case R.id.dot:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("."));
              
        			}
        	
        		break;
        	
        		case R.id.Button11:
        	
        			text = selected_text.getText().toString();
              
        			if (text.length() < MAX_CHARACTERS){
              
        				selected_text.setText(text.concat("0"));
              
        			}
        	
        		break;
        	
        		case R.id.enter:
            
        			// Enter closes the keypad, re-enables the controls, applies the typed text
        			// through the update method of the edited field and stops its cursor.
        			includeView.setVisibility(View.GONE);
        			includeViewBottom.setVisibility(View.GONE);
        			includeViewTop.setVisibility(View.GONE);
    				enableButtons(true);
    				
    		    	if (selected_text.getId() == R.id.textView2){
    		    		
    		    		GlucoseUpdate();
    		    		
    		    	}
    		    	else if (selected_text.getId() == R.id.textView2below){
    		    		
    		    		CarbohydrateUpdate();
    		    		
    		    	}
    		    	else if (selected_text.getId() == R.id.BolusValue){
    		    		
    		    		BolusUpdate();
    		    		
    		    	}
    		    	
    		    	set_active_button(selected_text,false);
	    
        		break;
        	
        		default:
        		break;
    		
    		}
    	}
 
   }   
   
   /**
    * Blinks one value field's cursor from a background thread until cancelled: every 500 ms it
    * publishes on/off for the chosen cursor and off for the other two.
    */
   private class CursorTask extends AsyncTask<Integer, Boolean, Long> {
	   
	     @Override
	     protected Long doInBackground(Integer... textBoxNumber) {
	    
	    	 boolean onoff = false;
	    	 
	    	 do{
	    		 // Index 0, 1 or 2 picks the glucose, carbohydrate or bolus cursor; the others are
	    		 // always published off, so a leftover blink is cleared.
	    		 if (textBoxNumber[0] == 0){
	    			 
	    			 this.publishProgress(onoff,false,false);
	    			 
	    		 }
	    		 else if(textBoxNumber[0] == 1){
	    			 
	    			 this.publishProgress(false,onoff,false);
	    			 
	    		 }
	    		 else if(textBoxNumber[0] == 2){
	    			 
	    			 this.publishProgress(false,false,onoff);
	    			 
	    		 }
	    		 
	    		 if (onoff){
	    			 onoff = false;
	    		 }
	    		 else{
	    			 onoff = true;
	    		 }
	    		
	    		 // wait needs the task's own monitor; cancel(true) interrupts the wait, the trace
	    		 // is printed and the loop ends on its isCancelled check.
	    		 synchronized (this) {
                     
	    			 try {
						this.wait(CURSOR_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			 
	    		 }
	    		
	    	 }while (!isCancelled());
	    	 
	         // The result is not used; onPostExecute does nothing.
	         return 0L;
	     }

	     /**
	      * Runs on the UI thread and paints each cursor black when on and transparent when off.
	      */
	     @Override
	     protected void onProgressUpdate(Boolean ... onoff) {
	    	 
	    	 if (onoff[0]){
	    		 
	    		 myCursor1.setBackgroundColor(getResources().getColor(R.color.Black));
	    		 
	    	 }
	    	 else{
	    		 
	    		 myCursor1.setBackgroundColor(getResources().getColor(R.color.transparent));
	    	 }
	    	 
	    	 if (onoff[1]){
	    		 
	    		 myCursor2.setBackgroundColor(getResources().getColor(R.color.Black));
	    		 
	    	 }
	    	 else{
	    		 
	    		 myCursor2.setBackgroundColor(getResources().getColor(R.color.transparent));
	    	 }
	    	 
	    	 if (onoff[2]){
	    		 
	    		 myCursor3.setBackgroundColor(getResources().getColor(R.color.Black));
	    		 
	    	 }
	    	 else{
	    		 
	    		 myCursor3.setBackgroundColor(getResources().getColor(R.color.transparent));
	    	 }
	     }

	     @Override
	     protected void onPostExecute(Long result) {
	    	 
	     }
	     
   } 
   
   
	   /**
	    * Receives the outcome of doCheck's license request and reports it through displayResult
	    * and displayDialog, which post to the UI thread.
	    */
	   private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		    
		   	@Override
		    public void allow(int policyReason) {
		        // No views are updated once the activity is finishing.
		        if (isFinishing()) {
		            // Don't update UI if Activity is finishing.
		            return;
		        }
		        // Should allow user access.
		        SharedPreferences.Editor editor = sharedPref.edit();
		        // Storing "LICENSED" makes later starts skip the license block in onCreate.
		        editor.putBoolean("LICENSED", true);
		        editor.commit();
		       
		        displayResult(getString(R.string.allow));
		    }
	
		   	@Override
		    public void dontAllow(int policyReason) {
		        if (isFinishing()) {
		            // Don't update UI if Activity is finishing.
		            return;
		        }
		        displayResult(getString(R.string.dont_allow));
		        // If the reason for the lack of license is that the service is
		        // unavailable or there is another problem, we display a
		        // retry button on the dialog and a different message.
		        displayDialog(policyReason == Policy.RETRY);
		    }
	
		    @Override
		    public void applicationError(int errorCode) {
		        if (isFinishing()) {
		            // Don't update UI if Activity is finishing.
		            return;
		        }
		    	
		    	// An error code with no matching case leaves the message as a single space.
		    	String result = " ";
		    	
		    	switch(errorCode){
		    	
		    		case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
		    			
		    			result = String.format(getString(R.string.application_error), errorCode) + " (" + getString(R.string.ERROR_INVALID_PACKAGE_NAME) +  ").";
		    			break;
		    			
		    		case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
		    				
			    		result = String.format(getString(R.string.application_error), errorCode) + " (" + getString(R.string.ERROR_NON_MATCHING_UID) +  ").";
			    		break;
			    		
		    		case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
		    			
		    			result = String.format(getString(R.string.application_error), errorCode) + " (" + getString(R.string.ERROR_NOT_MARKET_MANAGED) +  ").";
		    			break;
		    			
		    		case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
		    			result = String.format(getString(R.string.application_error), errorCode) + " (" + getString(R.string.ERROR_CHECK_IN_PROGRESS) +  ").";
		    			break;
		    		
		    		case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
		    			
		    			result = String.format(getString(R.string.application_error), errorCode) + " (" + getString(R.string.ERROR_INVALID_PUBLIC_KEY) +  ").";
		    			break;
		    			
		    		case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
		    			
		    			result = String.format(getString(R.string.application_error), errorCode) + " (" + getString(R.string.ERROR_MISSING_PERMISSION) +  ").";
		    			break;
		    	
		    	}
		    	
		    	
		        displayResult(result);
		    }
	
	}
	   
	    /**
	     * Disables and greys the check button, shows progress and starts the request; it relies on
	     * the license views and mChecker that onCreate creates only in the paid-build branch.
	     */
	    private void doCheck() {
	    	
	        mCheckLicenseButton.setEnabled(false);
	        mCheckLicenseButton.setTextColor( getResources().getColor(R.color.light));
	        licenseBar.setVisibility(View.VISIBLE);
	        
	        mStatusText.setText(R.string.checking_license);
	        
	        mChecker.checkAccess(mLicenseCheckerCallback);
	        
	    }
	
	    /**
	     * Posts the text to the UI thread. Only the exact "allow" text keeps the check button
	     * disabled; any other result re-enables it with its original color so the user can retry.
	     */
	    private void displayResult(final String result) {
	    	
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                mStatusText.setText(result);
	                licenseBar.setVisibility(View.INVISIBLE);
	                if (result.contentEquals(getString(R.string.allow))){
	                	mCheckLicenseButton.setEnabled(false);
	                	mCheckLicenseButton.setTextColor( getResources().getColor(R.color.light));
	                }
	                else{
	                	 mCheckLicenseButton.setEnabled(true);
	                	 mCheckLicenseButton.setTextColor(myColors.getDefaultColor());
	                }
	               
	            }
	        });

	    }
	
		/**
		 * Hides the progress bar, opens the unlicensed dialog (id 1 with retry, 0 with buy) and
		 * re-enables the check button.
		 */
		private void displayDialog(final boolean showRetry) {
			
	        mHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                licenseBar.setVisibility(View.INVISIBLE);
	                showDialog(showRetry ? 1 : 0);
	                mCheckLicenseButton.setEnabled(true);
	                mCheckLicenseButton.setTextColor( myColors.getDefaultColor());
	            }
	        });

	    
	    }
	    
	    
	    /**
	     * Builds the unlicensed dialog: id 1 offers a retry that reruns doCheck, any other id a
	     * buy button that opens this package's store page; the negative button quits and resets
	     * the first-run flag.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) {
	        final boolean bRetry = id == 1;
	        return new AlertDialog.Builder(this)
	            .setTitle(R.string.unlicensed_dialog_title)
	            .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body)
	            .setPositiveButton(bRetry ? R.string.retry_button : R.string.buy_button, 

	            new DialogInterface.OnClickListener() {
	                boolean mRetry = bRetry;
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if ( mRetry ) {
	                        doCheck();
	                    } else { 
	                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
	                                Uri.parse("http://market.android.com/details?id=" + getPackageName()));
	                        startActivity(marketIntent);
	                    }
	                }
	            })
	            .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {          
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	quitAndSetFirstTime();
	                }
	            })
	            .create();
	    }
	    
	    /**
	     * Shows the interstitial at once when it is loaded. Otherwise it installs a listener that
	     * shows the ad when loading finishes or opens DummyAdd with the error code when loading
	     * fails; if a failure was already recorded, that failure path runs straight away.
	     */
	    public void displayInterstitial() {
	    	
	 	   if(interstitial.isLoaded()){
	 	   	    
	 		   interstitial.show();
	 	   }
	 	   else{
			   interstitial.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				 	   interstitial.show();
				    }
				    @Override
					public void onAdFailedToLoad(int errorCode) {
				    	
				    	// ad failed, show the placeholder screen instead
				    	Intent dummy_intent = new Intent(context, DummyAdd.class);
					    dummy_intent.putExtra("ERROR_CODE", errorCode);
						startActivity(dummy_intent);
	
					}
				    @Override
				    public void onAdClosed() {
	
				    }
				});
			   
				if (Ad_failed_to_load != -1){
					
					interstitial.getAdListener().onAdFailedToLoad(Ad_failed_to_load);
				    
				}
				    
	 		   
	 	   }

	    }

}
