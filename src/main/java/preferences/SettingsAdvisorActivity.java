/*
 * Settings screen for the insulin advisor. It loads advisor preferences from XML and reads the
 * chosen carbohydrate and glucose units. Those unit factors scale the input limits, and the
 * attached listeners reject any out-of-range snack, glucose-rise or percentage value before it is
 * stored. It also builds one sub-screen per stored time block, opens an editor activity when one
 * is clicked, and rebuilds the whole list in onActivityResult. Two entries open one reused custom
 * dialog that shows the last recommended fast or slow carbohydrate intake with food equivalents.
 * Analytics and crash reporting run only when the application is not flagged as a test device.
 */
package preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;

import insulin.calculator.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import miscelaneous.Conversion_utilities;

/**
 * Keeps the unit factors and the preference handles in fields, so the listeners registered in
 * onCreate read them later, when the user edits a value.
 */
public class SettingsAdvisorActivity extends PreferenceActivity {
	
	/**
	 * Alias of the activity for use inside anonymous listeners, where this refers to the listener
	 * instead.
	 */
	Context							context = this;
	/**
	 * Preferences whose edits pass through a validating change listener set in onCreate.
	 */
	DialogPreference				rise_title, snack_title, no_meal, exercise1, exercise2, stress, illness, premenstrual, Symlin;
	/**
	 * Limits are kept in the units whose factor is 1, and the listeners divide them by the current
	 * factor. With units_factor 10 the snack range becomes 0 to 2.4; with glucose_units_factor 18
	 * the rise range becomes about 2.78 to 11.11.
	 */
	static double					min_snack = 0, max_snack = 24, min_rise = 50, max_rise = 200; 
	/**
	 * Inclusive range shared by every integer percentage preference below, so -50 and 50 are both
	 * accepted.
	 */
	static int 						min_percentage = -50, max_percentage = 50; 
	Preference						preference_last , preference_last_slow;
	Preference 						active_time, delay_time;
	/**
	 * Divisors chosen in onCreate from the unit preferences. These defaults stay if the stored
	 * option matches none of the known values.
	 */
	double 							units_factor = 10, glucose_units_factor = 1;
	Conversion_utilities			my_conversion;
	Dialog 							dialog;
	Intent 							intent_aux, time_blocks, insulin_action_intent;
	/**
	 * Time-block sub-screens: position i holds the screen whose key is i+1. The list is cleared
	 * and refilled together with the category in onActivityResult.
	 */
	ArrayList<PreferenceScreen> 	preference;
	/**
	 * Counts the blocks built by a build loop; when the loop ends it equals the number of blocks
	 * shown.
	 */
	int 							time_block_index;
	SharedPreferences 				sharedPref;
	MyApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// The theme has to be applied before super.onCreate so the preference views are inflated
    	// with it.
    	this.setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        // The crash-report session starts only when the application is not marked as a test
        // device, matching the checks in onStart and onStop.
        if(!((MyApplication)getApplication()).isTestDevice)	BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        // The up arrow needs an action bar, which exists from API 11. Pressing it reaches
        // onOptionsItemSelected as android.R.id.home.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (getActionBar() != null))	getActionBar().setDisplayHomeAsUpEnabled(true); //añado el up
        app = (MyApplication)getApplication();
        
        // Empty intent handed back as the activity result whenever the user leaves; see
        // onBackPressed.
        intent_aux = new Intent();
        
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The XML must be inflated before any findPreference call below, or those lookups find
        // nothing.
        addPreferencesFromResource(R.xml.prefs_advisor);
        my_conversion = new Conversion_utilities (context);

        //custom dialog to show the last recommended intake
        dialog = new Dialog(context, R.style.MyDataDialogTheme);
        
        // Maps the carbohydrate unit option to a divisor: array entries 0, 1, 2 and 3 give 10, 1,
        // 12 and 15. The snack limits and the displayed intakes are divided by it.
        String[] units_array = getResources().getStringArray(R.array.Units_values);
        if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[0]))    {units_factor = 10;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[1]))    {units_factor = 1;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[2]))    {units_factor = 12;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[3]))    {units_factor = 15;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals("error"))
        	Log.d("error", "units");
        
        // Glucose option 0 keeps factor 1 and option 1 uses 18. The rise limits 50..200 therefore
        // become about 2.78..11.11 in the second unit.
        String[] glucose_units_array = getResources().getStringArray(R.array.Glucose_Units_values);
        if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[0]))        	glucose_units_factor = 1;
        else if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[1]))    	glucose_units_factor = 18;
        else if(sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals("error"))
        	Log.d("error", "glucose units");
        
        snack_title = (DialogPreference) findPreference("snack");
        // The dialog title shows the unit name, so the user knows the unit in which to type the
        // amount.
        snack_title.setDialogTitle(my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")));
        // Accepts only a decimal inside [min_snack/units_factor, max_snack/units_factor].
        // Returning false makes the framework drop the new value, so nothing is saved and the
        // toast is the only feedback.
        snack_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_double((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Double.parseDouble((String)newValue) < min_snack/units_factor) || 
						(Double.parseDouble((String)newValue) > max_snack/units_factor))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});        
        
        rise_title = (DialogPreference) findPreference("raise");
        // Titles the dialog with the glucose unit name, matching the factor chosen above.
        rise_title.setDialogTitle(my_conversion.from_glucose_option_to_string(sharedPref.getString("Glucose_Units_list_options", "mg/dL")));
        // Same pattern as the snack check, but on the rise value scaled by the glucose factor.
        rise_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_double((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Double.parseDouble((String)newValue) < min_rise/glucose_units_factor) || 
						(Double.parseDouble((String)newValue) > max_rise/glucose_units_factor))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});
        
        no_meal = (DialogPreference) findPreference("no_meal");
        // Integer percentage check: non-integers and values outside min_percentage..max_percentage
        // are refused and left unsaved.
        no_meal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});      
        
        exercise1 = (DialogPreference) findPreference("exercise1");
        // Same integer percentage check as no_meal.
        exercise1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});      
        
        exercise2 = (DialogPreference) findPreference("exercise2");
        // Same integer percentage check as no_meal.
        exercise2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});      
        
        stress = (DialogPreference) findPreference("stress");
        // Same integer percentage check as no_meal.
        stress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});      
        
        illness = (DialogPreference) findPreference("illness");
        // Same integer percentage check as no_meal.
        illness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});      
        
        premenstrual = (DialogPreference) findPreference("premenstrual");
        // Same integer percentage check as no_meal.
        premenstrual.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});     
        
        Symlin = (DialogPreference) findPreference("Symlin");
        // Same integer percentage check as no_meal.
        Symlin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference,final Object newValue) 
			{
				boolean result = true;
				if(!my_conversion.is_integer((String)newValue))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else if((Integer.parseInt((String)newValue) < min_percentage) || (Integer.parseInt((String)newValue) > max_percentage))
				{
					Toast toast = Toast.makeText(context, getString(R.string.InvalidIntegerNumberFormat), Toast.LENGTH_LONG);
	            	toast.show();
	            	result = false;
				}
				else	result = true;
			return result;
			}
		});
        
        ////////////////////
        //time blocks
        ////////////////////
		preference = new ArrayList<PreferenceScreen>();
    	// The category is emptied first, so the block entries come only from the stored times and
    	// never from the XML.
    	PreferenceCategory targetCategory = (PreferenceCategory)findPreference("time_blocks");
 	   	targetCategory.removeAll();
 	   	
 	   	time_block_index = 0;
	   	
 	   	// Builds block 1 unconditionally, then keeps going while the next block's stored start is
 	   	// not 00:00. With starts 00:00, 07:00, 13:00 and a fourth block at 00:00, exactly three
 	   	// screens are built.
 	   	while(true)
 	   	{
 	   	preference.add(time_block_index, getPreferenceManager().createPreferenceScreen(this)); 	   	
        // The key is the 1-based block number. The click listener reads it back to know which
        // block was chosen.
        preference.get(time_block_index).setKey(Integer.toString(time_block_index+1));
        // The title reads like "from HH:MM to HH:MM", built from the block's stored strings. Any
        // missing value shows as "00".
        preference.get(time_block_index).setTitle(getString(R.string.Text_from) +
        		sharedPref.getString("Init_hour_"+Integer.toString(time_block_index+1), "00")+":"+
        		sharedPref.getString("Init_minute_"+Integer.toString(time_block_index+1), "00")+
        		getString(R.string.Text_to)+
        		sharedPref.getString("End_hour_"+Integer.toString(time_block_index+1), "00")+":"+
                sharedPref.getString("End_minute_"+Integer.toString(time_block_index+1), "00")); 
 
        targetCategory.addPreference(preference.get(time_block_index));
        Log.d("time_block_index", Integer.toString(time_block_index));
        // Passes key-1 both as the ACTIVITY extra and as the request code, so block "3" opens the
        // editor with 2.
        preference.get(time_block_index).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) 
			{ 
				time_blocks = new Intent(context, Time_blocks_activity.class);
				time_blocks.putExtra("ACTIVITY", Integer.toString(Integer.parseInt(preference.getKey())-1));
				startActivityForResult(time_blocks, Integer.parseInt(preference.getKey())-1);
			     
			return true;
			}
		});	 	
        time_block_index++;
 	   	// After the increment, time_block_index+1 names the next block's number. A missing start
 	   	// counts as "00", which ends the loop. The stored hour and minute strings are parsed as
 	   	// integers.
 	   	if(Integer.parseInt(sharedPref.getString("Init_hour_"+Integer.toString(time_block_index+1), "00")) == 0)
 	   		if(Integer.parseInt(sharedPref.getString("Init_minute_"+Integer.toString(time_block_index+1), "00")) == 0)
 	   				break;
 	   	}
         
        // The entries that open the last-recommendation dialog, option 0 for fast and option 1 for
        // slow.
        preference_last = findPreference("recommended_callback");
        preference_last_slow = findPreference("recommended_slow_callback");
        ////////////////////
        //insulin action time or delay time
        ////////////////////
        active_time = findPreference("insulin_action_data");
        // Opens the insulin action editor with extra "4" and request code 4. On return,
        // onActivityResult rebuilds the time-block list.
        active_time.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) 
			{ 
				insulin_action_intent = new Intent(context, Insulin_action.class);
				insulin_action_intent.putExtra("ACTIVITY", "4");
				startActivityForResult(insulin_action_intent, 4);
			     
			return true;
			}
		});

    	// Option 0 shows the last fast carbohydrate recommendation.
    	preference_last.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showMyDialog(0);           
			return true;
			}
    	});
    	
    	// Option 1 shows the last slow carbohydrate recommendation.
    	preference_last_slow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showMyDialog(1);
			return true;
			}
    	});        

         // Requests the app tracker only on non-test devices, as with the other reporting calls.
         if(!((MyApplication)getApplication()).isTestDevice)	((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
    }
    
  @Override
  protected void onStart()
  {
	  	// Paired with onStop, so the analytics and crash sessions start and end with the visible
	  	// lifetime of the activity.
	  	if(!((MyApplication)getApplication()).isTestDevice)
			{
			 	GoogleAnalytics.getInstance(this).reportActivityStart(this);
			 	BugSenseHandler.startSession(this);
			}
	  	super.onStart();
   }

  @Override
  protected void onStop()
  {
	  	// Closes what onStart opened, under the same test-device condition.
	  	if(!((MyApplication)getApplication()).isTestDevice)
			{
			 	GoogleAnalytics.getInstance(this).reportActivityStop(this);
			 	BugSenseHandler.closeSession(this);
			}
	  	super.onStop();
  }

  	void showDialogLimits(final int decision)
	{
  		//no limits dialog is shown yet
	}
  	
  	
    /**
     * Fills the shared dialog for option 0 (fast) or option 1 (slow) from stored preferences and
     * then shows it. Any other option leaves the dialog unshown.
     */
    protected void showMyDialog(final int option)
    {
        // The factor is read again here, so the current unit option is used even if it changed
        // after onCreate. It starts at 0 and keeps that value only when no option matches.
        double units_factor = 0;
        String[] units_array = getResources().getStringArray(R.array.Units_values);
        if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[0]))    {units_factor = 10.0;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[1]))    {units_factor = 1.0;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[2]))    {units_factor = 12.0;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[3]))    {units_factor = 15.0;}
        else if(sharedPref.getString("Units_list_options", "KE").contentEquals("error"))
        	Log.d("error", "units");

        // Setting the layout on every call gives fresh views, so the lookups below and the
        // listeners always belong to the current content.
        dialog.setContentView(R.layout.low_glucose_custom_dialog);
        TextView       title    		= (TextView)    dialog.findViewById(R.id.textViewtitle); 
        TextView       content  		= (TextView)    dialog.findViewById(R.id.TextViewC12content);
        ImageView      icon     		= (ImageView)   dialog.findViewById(R.id.imageView1Icon);
        TextView       dialogButton 	= (TextView)    dialog.findViewById(R.id.button1);
        Window window = dialog.getWindow();
        //Time
        DecimalFormat df = new DecimalFormat("00");

        switch(option)
        {
        case 0:
        	// The stored amount is in the units whose factor is 1; it is divided by units_factor
        	// only for display.
        	double last_CHO  = Double.parseDouble(sharedPref.getString("recommended", "error"));
        	
    		Time last_recommended_fast_time = new Time();
            // The stored value is epoch milliseconds. Time.month is 0-based, so it indexes the
            // months array directly.
            last_recommended_fast_time.set(sharedPref.getLong("last_recommended_fast_time", 0));
            String[] months_array = getResources().getStringArray(R.array.months);

        	// A stored time of 0 means no time was recorded, so the date line is left out. The
        	// else branch prefixes the same text with the time and date.
        	if(sharedPref.getLong("last_recommended_fast_time", 0) == 0)
        	{
        	// Example with last_CHO 15 and factor 10: "1.50" is shown. The block-pair figure is
        	// round(15/3.5)=4, halved to 2.0. The other equivalents are round(15/8)=2,
        	// round(15/10)=2, round(15/5)=3 and round(15/6)=3. Locale.US keeps the decimal point a
        	// dot.
        	content.setText(getString(R.string.Text_eat) + 
        					String.format(Locale.US, "%.2f", last_CHO/units_factor) + " " + 
        					my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")) + 
        					getString(R.string.Text_fast_CHO) +
        					"\n\n" + 
        					getString(R.string.Text_fast_CHO_eq) + "\n" + 
        					"    " + my_conversion.fmt(Math.round(last_CHO/(7.0/2.0))/2.0) + " " + getString(R.string.Text_fast_sugar_block_pair) + "\n" + 
        					"    " + Long.toString(Math.round(last_CHO/8.0)) + " " + getString(R.string.Text_fast_sugar_block) + "\n" + 
        					"    " + Long.toString(Math.round(last_CHO/10.0)) + " " + getString(R.string.Text_fast_sugar_packet) + "\n" + 
        					"    " + Long.toString(Math.round(last_CHO/5.0)) + " " + getString(R.string.Text_fast_sugar_small_packet) + "\n" + 
        					"    " + Long.toString(Math.round(last_CHO/6.0)) + " " + getString(R.string.Text_fast_sugar_dessert_spoon) + "\n");
        	}
        	else
        	{
        	//Time
        	content.setText(getString(R.string.Text_date) + 
        					df.format(last_recommended_fast_time.hour) + ":" +
        					df.format(last_recommended_fast_time.minute) + ". " +
        					df.format(last_recommended_fast_time.monthDay) + "/" +
        					months_array[last_recommended_fast_time.month] + "/" +
        					df.format(last_recommended_fast_time.year) + ".\n\n" +
        					getString(R.string.Text_eat) + 
        					String.format(Locale.US, "%.2f",last_CHO/units_factor) + " " + 
        					my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")) + 
		        			getString(R.string.Text_fast_CHO) +
		        			"\n\n" + 
		        			getString(R.string.Text_fast_CHO_eq) + "\n" + 
		        			"    " + my_conversion.fmt(Math.round(last_CHO/(7.0/2.0))/2.0) + " " + getString(R.string.Text_fast_sugar_block_pair) + "\n" + 
		        			"    " + Long.toString(Math.round(last_CHO/8.0)) + " " + getString(R.string.Text_fast_sugar_block) + "\n" + 
		        			"    " + Long.toString(Math.round(last_CHO/10.0)) + " " + getString(R.string.Text_fast_sugar_packet) + "\n" + 
		        			"    " + Long.toString(Math.round(last_CHO/5.0)) + " " + getString(R.string.Text_fast_sugar_small_packet) + "\n" + 
		        			"    " + Long.toString(Math.round(last_CHO/6.0)) + " " + getString(R.string.Text_fast_sugar_dessert_spoon) + "\n");
        	}
        	icon.setImageResource(R.drawable.sugar);
        	title.setText(getString(R.string.Text_last_CHO));
        	// A touch listener on the text "button": press highlights it, release restores the
        	// colour and dismisses the dialog.
        	dialogButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
            	if (arg1.getAction() == MotionEvent.ACTION_DOWN)
            	{
            		arg0.setBackgroundColor(getResources().getColor(R.color.selected));
            	}
            	
    	      	else if(arg1.getAction() == MotionEvent.ACTION_UP) 
    	      	{
    	           	arg0.setBackgroundColor(getResources().getColor(R.color.deselected));
    	           	okButtononClick(arg0);
    	      	}
    	      	// Consuming every event means the view never gets click events; dismissal happens
    	      	// only on ACTION_UP.
    	      	return true;
            }
    	    public void okButtononClick(View v)
    	    {
    	       dialog.dismiss();
    	    }
        	});
        	// The layout is widened after show(), so the dialog spans the screen width and wraps
        	// its height.
        	dialog.show();
        	window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);	
        break;
        
        case 1:
            // Same as option 0, but reads the slow recommendation and its own timestamp key.
            double last_slow_CHO  = Double.parseDouble(sharedPref.getString("recommended_slow", "error"));
    		Time last_recommended_slow_time = new Time();
            last_recommended_slow_time.set(sharedPref.getLong("last_recommended_slow_time", 0));
            months_array = getResources().getStringArray(R.array.months);

        	// A time of 0 again drops the date line, while the intake text stays the same.
        	if(sharedPref.getLong("last_recommended_slow_time", 0) == 0)
        	{
            	// Example with last_slow_CHO 20: round(20/9.2)=2 glasses of milk and
            	// round(20/10)=2 slices of bread.
            	content.setText(getString(R.string.Text_recommended_intake) + "\n" +
            					"\n" +
            					getString(R.string.Text_eat_at_least) + 
            					String.format(Locale.US, "%.2f",last_slow_CHO/units_factor) + " " + 
            					my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")) + 
            					getString(R.string.Text_slow_CHO) +
            					"\n\n" + 
            					getString(R.string.Text_fast_CHO_eq) + "\n" + 
            					"    " + Long.toString(Math.round(last_slow_CHO/9.2)) + " " + getString(R.string.Text_slow_glass_milk) + "\n" + 
            					"    " + Long.toString(Math.round(last_slow_CHO/10.0)) + " " + getString(R.string.Text_slow_slice_bread) + "\n");
        	}
        	else
        	{
                //Time
            	content.setText(getString(R.string.Text_date) + 
            					df.format(last_recommended_slow_time.hour) + ":" +
            					df.format(last_recommended_slow_time.minute) + ". " +
            					df.format(last_recommended_slow_time.monthDay) + "/" +
            					months_array[last_recommended_slow_time.month] + "/" +
            					df.format(last_recommended_slow_time.year) + ".\n\n" +
	            				getString(R.string.Text_recommended_intake) +
	            				"\n\n" + 
	            				getString(R.string.Text_eat_at_least) + 
            					String.format(Locale.US, "%.2f",last_slow_CHO/units_factor) + " " + 
            					my_conversion.from_option_to_string(sharedPref.getString("Units_list_options", "KE")) + 
	            				getString(R.string.Text_slow_CHO) +
	            				"\n\n" + 
				        		getString(R.string.Text_fast_CHO_eq) + "\n" + 
				        		"    " + Long.toString(Math.round(last_slow_CHO/9.2)) + " " + getString(R.string.Text_slow_glass_milk) + "\n" + 
				        		"    " + Long.toString(Math.round(last_slow_CHO/10.0)) + " " + getString(R.string.Text_slow_slice_bread) + "\n");
        	}
        	icon.setImageResource(R.drawable.slow);
        	title.setText(getString(R.string.Text_last_slow_CHO));
        	// Same highlight-and-dismiss handling as for the fast dialog.
        	dialogButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
            	if (arg1.getAction() == MotionEvent.ACTION_DOWN)
            	{
            		arg0.setBackgroundColor(getResources().getColor(R.color.selected));
            	}
            	
    	      	else if(arg1.getAction() == MotionEvent.ACTION_UP) 
    	      	{
    	           	arg0.setBackgroundColor(getResources().getColor(R.color.deselected));
    	           	okButtononClick(arg0);
    	      	}
    	      	return true;
            }
    	    public void okButtononClick(View v)
    	    {
    	       dialog.dismiss();
    	    }
        	});
           	// Shown before resizing, as in option 0.
           	dialog.show();
           	window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);	
        	break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   	
		// Ignores requestCode, resultCode and data, and rebuilds every block from preferences.
		// Titles therefore reflect whatever the editor saved, whichever activity returned.
		PreferenceCategory targetCategory = (PreferenceCategory)findPreference("time_blocks");
		targetCategory.removeAll();
		preference.clear();
		
		time_block_index = 0;
		// Same build and stop rule as in onCreate: block 1 always, then each next block whose
		// start is not 00:00.
		while(true)
		{
			preference.add(time_block_index, getPreferenceManager().createPreferenceScreen(this)); 	   	
            preference.get(time_block_index).setKey(Integer.toString(time_block_index+1));
            preference.get(time_block_index).setTitle(getString(R.string.Text_from) +
            		sharedPref.getString("Init_hour_"+Integer.toString(time_block_index+1), "00")+":"+
            		sharedPref.getString("Init_minute_"+Integer.toString(time_block_index+1), "00")+
            		getString(R.string.Text_to)+
            		sharedPref.getString("End_hour_"+Integer.toString(time_block_index+1), "00")+":"+
                    sharedPref.getString("End_minute_"+Integer.toString(time_block_index+1), "00")); 
     
            targetCategory.addPreference(preference.get(time_block_index));
            // Same listener as in onCreate: key-1 becomes the extra and the request code.
            preference.get(time_block_index).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) 
				{ 
					time_blocks = new Intent(context, Time_blocks_activity.class);
					time_blocks.putExtra("ACTIVITY", Integer.toString(Integer.parseInt(preference.getKey())-1));
					startActivityForResult(time_blocks, Integer.parseInt(preference.getKey())-1);
				    
				return true;
				}
			});					
            time_block_index++;
 	   	if(Integer.parseInt(sharedPref.getString("Init_hour_"+Integer.toString(time_block_index+1), "00")) == 0)
			if(Integer.parseInt(sharedPref.getString("Init_minute_"+Integer.toString(time_block_index+1), "00")) == 0)
						break;
		}
    }

	
    @Override
    public void onBackPressed() 
    {
    	// Leaving by back or up always reports OK with an empty intent. It is set before super,
    	// which finishes the activity.
    	setResult(RESULT_OK, intent_aux);
	    super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	    	// Up behaves exactly like back, so it also sets RESULT_OK with the empty intent.
	    	case android.R.id.home:
	    		
    			onBackPressed();
    			return true;
	    }
    	return super.onOptionsItemSelected(item);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {
		super.onPreferenceTreeClick(preferenceScreen , preference);
      
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
    		if (preference instanceof PreferenceScreen) 
    		{
    			// The nested screen's dialog has been shown by the super call, so
    			// initializeActionBar finds it.
    			initializeActionBar((PreferenceScreen) preference);
    		}
		}
		else
		{
      	    if (preference instanceof PreferenceScreen) 
      	    {
      	    	// A screen that has no dialog is left unstyled.
      	    	if (((PreferenceScreen) preference).getDialog() != null) 
      	    	{
      	    		((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.White));
      	    	}
      	    }
		}
      	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

	/**
	 * Enables the up arrow on a nested screen's dialog and makes pressing it dismiss the dialog.
	 * Nothing happens if the screen has no dialog.
	 */
	public static void initializeActionBar(PreferenceScreen preferenceScreen) 
	  {
	      final Dialog dialog = preferenceScreen.getDialog();

	      if (dialog != null) 
	      {
	          // Dialogs without an action bar skip the arrow, but the home view lookup still runs.
	          if (dialog.getActionBar() != null)
	        	  dialog.getActionBar().setDisplayHomeAsUpEnabled(true); //this is set to enable the back button
	          // Get the home button of the screen
	          final View homeBtn = dialog.findViewById(android.R.id.home);

	          // Without a home view, no dismiss listener is attached.
	          if (homeBtn != null) {
	        	  View.OnClickListener dismissDialogClickListener = new View.OnClickListener() 
	        	  {
	        		  @Override
	        		  public void onClick(View v) 
	        		  {
	        			  dialog.dismiss();
	        		  }
	        		};
	        		    			
	          
              // Get the ViewParent of the homeBtn.
	        	  final ViewParent homeBtnContainer = homeBtn.getParent();
	              // When the homeBtnContainer is a FrameLayout ->
	              // set an ClickListener to the parent.
	              if (homeBtnContainer instanceof FrameLayout) {
	                  // When the home view sits in a FrameLayout, the listener goes on the
	                  // enclosing LinearLayout if there is one, otherwise on the frame. This
	                  // widens the tap area beyond the icon.
	                  final ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
	                  if (containerParent instanceof LinearLayout) {
	                      // Skip the odd IconMarginFrame, we don't need it
	                      ((LinearLayout) containerParent).setOnClickListener(dismissDialogClickListener);
	                  }
	                  else{
	                      ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
	                  }
	              }// Otherwise add the listener to the homeBtn
	              else{
	                  // Home view not inside a FrameLayout, so the listener goes on it directly.
	                  homeBtn.setOnClickListener(dismissDialogClickListener);
	              }

	         

	          }
	      }

	  }
	
}
