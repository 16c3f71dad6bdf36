/*
 * Edits one numbered time block of a daily schedule kept in the default SharedPreferences: its
 * start and end time, its ideal glucose interval, its carbohydrate ratio and its correction
 * factor. onCreate reads the block index from the "ACTIVITY" extra and works out the carbohydrate
 * and glucose units. It fills the fields from keys suffixed with the block number and takes a
 * snapshot of what it showed. onBackPressed compares the fields with that snapshot, checks changed
 * values against fixed ranges scaled by the unit factors, and asks for confirmation. Confirming
 * saves this block, adjusts the times and defaults of the following blocks, commits once and
 * closes with RESULT_OK.
 */
package preferences;

import algorithm.Bolus_algorithm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;

import insulin.calculator.R;

import java.util.Locale;

import miscelaneous.Conversion_utilities;

/**
 * onCreate, onBackPressed and the two dialog listeners share the fields below. The listeners rely
 * on editor, sharedPref and value, which onCreate sets only when a non-null "ACTIVITY" extra is
 * present.
 */
public class Time_blocks_activity extends Activity {

	/**
	 * Start time of this block, copied in onCreate and given to the end picker as its minimum hour
	 * and minute.
	 */
	int min_hour_picker2, min_minute_picker2;
	/**
	 * Id passed to showDialog, which leads to onCreateDialog building the save confirmation.
	 */
	final static private int DIALOG_CONFIRMATION = 0;
	Context context = this;
	/**
	 * Block index as a decimal string from the intent. Block numbers in preference keys are this
	 * value plus one, so index 0 edits the keys ending in 1. Integer.parseInt throws
	 * NumberFormatException if the string is not an integer.
	 */
	String value = null;
	SharedPreferences sharedPref;
	SharedPreferences.Editor editor;
	Intent intent_aux;
	
	TextView title, min_text, max_text, CHO_text, glucose_quantity_text;
	EditText min_interval, max_interval, CHO_insulin_ud, CHO_quantity, correction_insulin_ud, glucose_quantity;
	
	/**
	 * Passed to both Time_picker constructors as the hour and minute step arguments.
	 */
	static int step_minute = 15, step_hour = 1;
	Time_picker time_picker1, time_picker2;
	
	Conversion_utilities my_conversion;
	
	/**
	 * Bounds used by onBackPressed. Glucose bounds are in mg/dL and are divided by
	 * glucose_units_factor. CHO_quantity bounds are divided by units_factor, and the two insulin
	 * bounds are used as they stand. For example, in mmol/L the ideal minimum must lie between
	 * 50/18 ≈ 2.78 and 140/18 ≈ 7.78.
	 */
	static double min_min_interval = 50, max_min_interval = 140,
	              max_max_interval = 300, min_max_interval = 100,
	              min_CHO_insulin_ud = 0.01, max_CHO_insulin_ud = 50,
	              min_CHO_quantity = 0.1, max_CHO_quantity = 240,
	              min_correction_insulin_ud = 0.01, max_correction_insulin_ud = 50,
	              min_glucose_quantity = 1, max_glucose_quantity = 999;
	
	/**
	 * These starting values are the KE case, so they stay in effect when the stored units option
	 * matches no array entry.
	 */
	Bolus_algorithm.units_type units = Bolus_algorithm.units_type.KE;
	/**
	 * Divisor for the CHO_quantity range and default: 10 for KE, 1 for grs, 12 for BE, 15 for CC,
	 * as chosen in onCreate.
	 */
	double units_factor = 10;
	Bolus_algorithm.glucose_units_type glucose_units = Bolus_algorithm.glucose_units_type.mgdL;
	/**
	 * 1 for mg/dL and 18 for mmol/L; glucose defaults and bounds written in mg/dL are divided by
	 * it.
	 */
	double glucose_units_factor = 1;
	
	// For backpressed management
	int old_hour_pick_1 = -1, old_minute_pick_1 = -1, old_hour_pick_2 = -1, old_minute_pick_2 = 0;
	/**
	 * Snapshot of the picker times and field texts, taken after loading and again when a valid
	 * save is requested. onBackPressed closes without a prompt when every current value equals it.
	 */
	String old_min_int, old_max_int, old_CHO_ins_ud, old_CHO_quant, old_corr_insulin_ud, old_glucose_quant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The crash reporting session starts only when the application is not flagged as a test
		// device; onStart and onStop follow the same rule before calling super.
		if (!((MyApplication) this.getApplication()).isTestDevice) {
			BugSenseHandler.initAndStartSession(Time_blocks_activity.this, "YOUR_BUGSENSE_API_KEY");
		}

		// getActionBar exists from API 11. This enables the up arrow, which onOptionsItemSelected
		// receives as android.R.id.home.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	    setContentView(R.layout.time_block1);
        // Empty result intent, returned with RESULT_OK after a confirmed save.
        intent_aux = new Intent();
        
        // For units and glucose conversion
        my_conversion = new Conversion_utilities(context);
        
        // Each picker is built from the activity and view ids of the layout set just above. The
        // first shows the block start and the second the block end.
        time_picker1 = new Time_picker(context, step_hour, step_minute, R.id.imageButton1,
    			R.id.ImageButton01, R.id.ImageButton02, R.id.ImageButton03, R.id.TextView11, R.id.editText2, R.id.EditText06);
        time_picker2 = new Time_picker(context, step_hour, step_minute, R.id.ImageButton04,
    			R.id.ImageButton05, R.id.ImageButton06, R.id.ImageButton07, R.id.TextView12, R.id.EditText07, R.id.EditText08);
		
        // Get links to textviews
        title = (TextView) this.findViewById(R.id.textView2);	
        // References to the six editable values; their texts are both loaded and saved as plain
        // strings.
        min_interval = (EditText) this.findViewById(R.id.editText1);
        max_interval = (EditText) this.findViewById(R.id.EditText01);
        CHO_insulin_ud = (EditText) this.findViewById(R.id.EditText02);
        CHO_quantity = (EditText) this.findViewById(R.id.EditText04);
        correction_insulin_ud = (EditText) this.findViewById(R.id.EditText05);
        glucose_quantity = (EditText) this.findViewById(R.id.EditText03);
        
        CHO_text = (TextView) this.findViewById(R.id.TextView06);
        min_text = (TextView) this.findViewById(R.id.textView5);
        max_text = (TextView) this.findViewById(R.id.TextView02);
        glucose_quantity_text = (TextView) this.findViewById(R.id.TextView10);
        
	    // Without extras, or without the "ACTIVITY" string, the activity finishes at once and
	    // nothing below is loaded.
	    Bundle extras = getIntent().getExtras(); 
	    if (extras !=null)
	    {
	        value = extras.getString("ACTIVITY");
	        if (value == null) this.finish();
	        else {
	        	Log.d("activity ", value);

	        	sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

	        	// For units and glucose conversion
	        	String[] units_array = getResources().getStringArray(R.array.Units_values);
	        	// Each comparison reads the same preference with default "KE" and checks it
	        	// against the Units_values array in order. A value matching none keeps the field
	        	// defaults, and only the literal "error" is logged.
	        	if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[0])){
	        		units_factor = 10;
	        		units = Bolus_algorithm.units_type.KE;
	        	}
	        	else {
	        		if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[1])){
	        			units = Bolus_algorithm.units_type.grs;
	        			units_factor = 1;
	        		}
	        		else {
	        			if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[2])){
	        				units = Bolus_algorithm.units_type.BE;
	        				units_factor = 12;
	        			}
	        			else {
	        				if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[3])){
	        					units = Bolus_algorithm.units_type.CC;
	        					units_factor = 15;
	        				}
	        				else if (sharedPref.getString("Units_list_options", "KE").contentEquals("error"))
	        				{
	        					Log.d("error", "units");
	        				}	
	        			}
	        		}
	        	}
	        	
	        	// Index 0 of Glucose_Units_values maps to mg/dL with factor 1, and index 1 to
	        	// mmol/L with factor 18. Any other value keeps the mg/dL defaults.
	        	String[] glucose_units_array = getResources().getStringArray(R.array.Glucose_Units_values);
	        	if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[0])){
	        		glucose_units_factor = 1;
	        		glucose_units = Bolus_algorithm.glucose_units_type.mgdL;
	        	}
	        	else {
	        		if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[1])){
	        			glucose_units_factor = 18;
	        			glucose_units = Bolus_algorithm.glucose_units_type.mmolL;
	        		}
	        		else if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals("error"))
        			{
        				Log.d("error", "glucose units");
        			}		
	        	}

	        	// One editor serves the whole activity; OkOnClickListener queues every change on
	        	// it and commits once.
	        	editor = sharedPref.edit();
	        	
	        	// The unit labels next to the fields come from the same stored options that chose
	        	// the factors.
	        	CHO_text.setText(my_conversion.from_option_to_string(sharedPref.getString(
	        			"Units_list_options", "KE")));
	        	min_text.setText(my_conversion.from_glucose_option_to_string(sharedPref.getString(
	        			"Glucose_Units_list_options", "mg/dL")));
	        	max_text.setText(my_conversion.from_glucose_option_to_string(sharedPref.getString(
	        			"Glucose_Units_list_options", "mg/dL")));
	        	glucose_quantity_text.setText(my_conversion.from_glucose_option_to_string(sharedPref.getString(
	        			"Glucose_Units_list_options", "mg/dL")));
	        	
	        	// Settings
	        	title.setText(getString(R.string.Text_time_block) + Integer.toString(Integer.parseInt(
	        			value) + 1));
	        	// Loads actual time for init hour
	        	Log.d("houre ", sharedPref.getString("Init_hour_" + Integer.toString(Integer.parseInt(
		        			value) + 1), "0"));
	        	// Times are stored as strings and parsed here. A missing key parses as "00", that
	        	// is 0.
	        	time_picker1.setHour(Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(Integer.parseInt(
	        			value) + 1), "00")));
	        	time_picker1.setMinute(Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(Integer.parseInt(
	        			value) + 1), "00")));
	        	// The start picker is disabled. A block's start is written instead when the
	        	// previous block's end is saved.
	        	time_picker1.setEnabled(false);
	        	time_picker2.setHour(Integer.parseInt(sharedPref.getString("End_hour_" + Integer.toString(Integer.parseInt(
	        			value) + 1), "00")));
	        	time_picker2.setMinute(Integer.parseInt(sharedPref.getString("End_minute_" + Integer.toString(Integer.parseInt(
	        			value) + 1), "00")));
	        	
        		// Disables the end picker of a non-first block whose start and end are both 00:00
	        	if ((Integer.parseInt(value) != 0) && 
	        			(time_picker2.getHour() == 0) && (time_picker2.getMinute() == 0) &&
	        			(time_picker1.getHour() == 0) && (time_picker1.getMinute() == 0)) time_picker2.setEnabled(false);
	        	
	        	// Default when the key is missing: in mg/dL the integer 100 shows as "100", and in
	        	// mmol/L 100/18 shows with two decimals as "5.56". Locale.US keeps a dot as the
	        	// decimal sign, which Double.parseDouble later accepts.
	        	if (glucose_units == Bolus_algorithm.glucose_units_type.mgdL)
	        		min_interval.setText(sharedPref.getString("min" + Integer.toString(Integer.parseInt(value) + 1), 
	        				Integer.toString((int) (100 / glucose_units_factor))));
	        	else min_interval.setText(sharedPref.getString("min" + Integer.toString(Integer.parseInt(value) + 1), 
	        				String.format(Locale.US,"%.2f", 100 / glucose_units_factor)));
	        	
	        	// Same scheme with 160: "160" in mg/dL or "8.89" in mmol/L.
	        	if (glucose_units == Bolus_algorithm.glucose_units_type.mgdL)
	        		max_interval.setText(sharedPref.getString("max" + Integer.toString(Integer.parseInt(value) + 1), 
	        				Integer.toString((int) (160 / glucose_units_factor))));
	        	else max_interval.setText(sharedPref.getString("max" + Integer.toString(Integer.parseInt(value) + 1), 
	        				String.format(Locale.US,"%.2f", 160 / glucose_units_factor)));
	        	
	        	CHO_insulin_ud.setText(sharedPref.getString("CHO_insulin_ud" + Integer.toString(Integer.parseInt(value) + 1), "1"));
	        	
	        	// The default is 10 divided by units_factor: "1.00" for KE, "10.00" for grs,
	        	// "0.83" for BE, "0.67" for CC.
	        	CHO_quantity.setText(sharedPref.getString("CHO_quantity" + Integer.toString(Integer.parseInt(value) + 1), 
        				String.format(Locale.US,"%.2f", 10 / units_factor)));
	        	
	        	correction_insulin_ud.setText(sharedPref.getString("correction_insulin_ud" + Integer.toString(Integer.parseInt(
	        			value) + 1), "1"));
	        	
	        	// Default 40: "40" in mg/dL, or 40/18 = "2.22" in mmol/L.
	        	if (glucose_units == Bolus_algorithm.glucose_units_type.mgdL)
	        		glucose_quantity.setText(sharedPref.getString("glucose_quantity" + Integer.toString(Integer.parseInt(value) + 1), 
	        				Integer.toString((int) (40 / glucose_units_factor))));
	        	else glucose_quantity.setText(sharedPref.getString("glucose_quantity" + Integer.toString(Integer.parseInt(value) + 1), 
	        				String.format(Locale.US,"%.2f", 40 / glucose_units_factor)));
	        	// The end picker's lower bound is this block's start time.
	        	min_hour_picker2 = time_picker1.getHour();
	        	time_picker2.setMinHour(min_hour_picker2);
	        	min_minute_picker2 = time_picker1.getMinute();
	        	time_picker2.setMinMinute(min_minute_picker2);
	        	
	        	// For backpressed
	        	old_hour_pick_1 = time_picker1.getHour();
	        	old_minute_pick_1 = time_picker1.getMinute();
	        	old_hour_pick_2 = time_picker2.getHour();
	        	old_minute_pick_2 = time_picker2.getMinute();
	        	old_min_int = min_interval.getText().toString();
	        	old_max_int = max_interval.getText().toString(); 
	        	old_CHO_ins_ud = CHO_insulin_ud.getText().toString();
	        	old_CHO_quant = CHO_quantity.getText().toString();
	        	old_corr_insulin_ud = correction_insulin_ud.getText().toString();
	        	old_glucose_quant = glucose_quantity.getText().toString();
	        }
	    }
	    else this.finish();
    }
    
    @Override
    protected void onStart() {
		if (!((MyApplication) this.getApplication()).isTestDevice) {
			BugSenseHandler.startSession(Time_blocks_activity.this);
		}
        super.onStart();
    }
    
    @Override
    protected void onStop() {
		if (!((MyApplication) this.getApplication()).isTestDevice) {
			BugSenseHandler.closeSession(Time_blocks_activity.this);
		}
        super.onStop();
    }
    
    /**
     * These handlers each forward one step to the end picker.
     */
    public void up_hour_picker2(View v) {
    	time_picker2.upHour();
    }
    
    public void down_hour_picker2(View v) {
    	time_picker2.downHour();
    }
    
    public void up_minute_picker2(View v) {
    	time_picker2.upMinute();
    }
    
    public void down_minute_picker2(View v) {
    	time_picker2.downMinute();
    }
    
	/**
	 * Builds and shows the Yes/No save dialog itself for any id, then returns the superclass
	 * result rather than the built dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Text_settings_mod));
		builder.setMessage(getString(R.string.Text_save_changes));
		builder.setCancelable(true);
		
		builder.setPositiveButton(getString(R.string.Text_yes), new OkOnClickListener());
		builder.setNegativeButton(getString(R.string.Text_no), new CancelOnClickListener());
		AlertDialog dialog = builder.create();
		dialog.show(); 
		return super.onCreateDialog(id);
	}
        
    /**
     * Unchanged values close the screen directly. Otherwise the fields are checked in order:
     * minimum interval, maximum interval, CHO ratio, CHO quantity, correction ratio, glucose
     * quantity. The first one that is not a number or is out of range shows a toast and closes
     * without saving anything.
     */
    @Override
    public void onBackPressed() {	    
		   // Checking for some error
        if ((old_hour_pick_1 == time_picker1.getHour()) && (old_minute_pick_1 == time_picker1.getMinute()) && 
      		 (old_hour_pick_2 == time_picker2.getHour()) && (old_minute_pick_2 == time_picker2.getMinute()) && 
      		 (old_min_int.contentEquals(min_interval.getText().toString())) && 
       		 (old_max_int.contentEquals(max_interval.getText().toString())) &&
       		 (old_CHO_ins_ud.contentEquals(CHO_insulin_ud.getText().toString())) &&
       		 (old_CHO_quant.contentEquals(CHO_quantity.getText().toString())) &&
       		 (old_corr_insulin_ud.contentEquals(correction_insulin_ud.getText().toString())) &&
       		 (old_glucose_quant.contentEquals(glucose_quantity.getText().toString()))) 
        super.onBackPressed();
        
        else {
	    	// is_double is checked before each Double.parseDouble of the same text.
	    	if (!my_conversion.is_double(min_interval.getText().toString())) {
	    		Toast toast = Toast.makeText(context,  getString(R.string.Ideal_interval) + ": " +
	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
    			toast.show();
    			super.onBackPressed();
	    	}
	    	else {
	    		// Example: in mg/dL, 45 is below 50 and rejected; in mmol/L, 2.5 is below 50/18 ≈
	    		// 2.78 and rejected.
	    		if ((Double.parseDouble(min_interval.getText().toString()) < min_min_interval / glucose_units_factor) || 
	    				(Double.parseDouble(min_interval.getText().toString()) > max_min_interval / glucose_units_factor)) {
	    			Toast toast = Toast.makeText(context,  getString(R.string.Ideal_interval) + ": " +
		    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
	    			toast.show();
	    			super.onBackPressed();
	    		}   
	    		
    	    	else if (!my_conversion.is_double(max_interval.getText().toString())) {
    	    		Toast toast = Toast.makeText(context,  getString(R.string.Ideal_interval) + ": " +
    	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
        			toast.show();
        			super.onBackPressed();
    	    	}
    	    	else {
    	    		// Accepted range is 100 to 300 in mg/dL, or about 5.56 to 16.67 in mmol/L.
    	    		if ((Double.parseDouble(max_interval.getText().toString()) < min_max_interval / glucose_units_factor) || 
    	    				(Double.parseDouble(max_interval.getText().toString()) > max_max_interval / glucose_units_factor)) {
        	    		Toast toast = Toast.makeText(context,  getString(R.string.Ideal_interval) + ": " +
        	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
            			toast.show();
            			super.onBackPressed();
    	    		}	    		

        	    	else if (!my_conversion.is_double(CHO_insulin_ud.getText().toString())) {
        	    		Toast toast = Toast.makeText(context,  getString(R.string.CHO_rate) + ": " +
        	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
            			toast.show();
            			super.onBackPressed();
        	    	}
        	    	else {
        	    		// The bounds 0.01 to 50 are used as they stand, not scaled by any unit
        	    		// factor.
        	    		if ((Double.parseDouble(CHO_insulin_ud.getText().toString()) < min_CHO_insulin_ud) || 
        	    				(Double.parseDouble(CHO_insulin_ud.getText().toString()) > max_CHO_insulin_ud)) {
            	    		Toast toast = Toast.makeText(context,  getString(R.string.CHO_rate) + ": " +
            	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                			toast.show();
                			super.onBackPressed();
        	    		}	    		

            	    	else if (!my_conversion.is_double(CHO_quantity.getText().toString())) {
            	    		Toast toast = Toast.makeText(context,  getString(R.string.CHO_rate) + ": " +
            	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                			toast.show();
                			super.onBackPressed();
            	    	}
            	    	else {
            	    		// With KE the accepted quantity runs from 0.1/10 = 0.01 up to 240/10 =
            	    		// 24; with grs it runs from 0.1 to 240.
            	    		if ((Double.parseDouble(CHO_quantity.getText().toString()) < min_CHO_quantity / units_factor) || 
            	    				(Double.parseDouble(CHO_quantity.getText().toString()) > max_CHO_quantity / units_factor)) {
                	    		Toast toast = Toast.makeText(context,  getString(R.string.CHO_rate) + ": " +
                	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                    			toast.show();
                    			super.onBackPressed();
            	    		}	    		

                	    	else if (!my_conversion.is_double(correction_insulin_ud.getText().toString())) {
                	    		Toast toast = Toast.makeText(context,  getString(R.string.Insulin_sensitivity) + ": " +
                	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                    			toast.show();
                    			super.onBackPressed();
                	    	}
                	    	else {
                	    		// Same unscaled bounds, 0.01 to 50, as the CHO ratio.
                	    		if ((Double.parseDouble(correction_insulin_ud.getText().toString()) < min_correction_insulin_ud) || 
                	    				(Double.parseDouble(correction_insulin_ud.getText().toString()) > max_correction_insulin_ud)) {
                    	    		Toast toast = Toast.makeText(context,  getString(R.string.Insulin_sensitivity) + ": " +
                    	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                        			toast.show();
                        			super.onBackPressed();
                	    		}	    		

                    	    	else if (!my_conversion.is_double(glucose_quantity.getText().toString())) {
                    	    		Toast toast = Toast.makeText(context,  getString(R.string.Insulin_sensitivity) + ": " +
                    	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                        			toast.show();
                        			super.onBackPressed();
                    	    	}
                    	    	else {
                    	    		// Accepted range is 1 to 999 in mg/dL, or about 0.056 to 55.5
                    	    		// in mmol/L.
                    	    		if ((Double.parseDouble(glucose_quantity.getText().toString()) < min_glucose_quantity / glucose_units_factor) || 
                    	    				(Double.parseDouble(glucose_quantity.getText().toString()) > max_glucose_quantity / glucose_units_factor)) {
                        	    		Toast toast = Toast.makeText(context,  getString(R.string.Insulin_sensitivity) + ": " +
                        	    				getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
                            			toast.show();
                            			super.onBackPressed();
                    	    		}	    		
                	    		
                    	    	else {
                    	    		// After the prompt is requested, the snapshot is reset to the
                    	    		// current values. Cancel's repeated onBackPressed therefore
                    	    		// finds no change and closes without saving.
                    	    		showDialog(DIALOG_CONFIRMATION);
                    	        	// For backpressed
                    	        	old_hour_pick_1 = time_picker1.getHour();
                    	        	old_minute_pick_1 = time_picker1.getMinute();
                    	        	old_hour_pick_2 = time_picker2.getHour();
                    	        	old_minute_pick_2 = time_picker2.getMinute();
                    	        	old_min_int = min_interval.getText().toString();
                    	        	old_max_int = max_interval.getText().toString(); 
                    	        	old_CHO_ins_ud = CHO_insulin_ud.getText().toString();
                    	        	old_CHO_quant = CHO_quantity.getText().toString();
                    	        	old_corr_insulin_ud = correction_insulin_ud.getText().toString();
                    	        	old_glucose_quant = glucose_quantity.getText().toString();
                    	    	}
	    		
                    	    	}
            	    		
                	    	}
        	    		
            	    	}
    	    		
        	    	}
    	    	}
	    	}
        }             
    }
    
    /**
     * Lets the listener reach Activity.onBackPressed directly, skipping the change check and
     * validation in the override.
     */
    void finalOnBackPressed() {
    	super.onBackPressed();
    }
	
	// The 'Ok' option of the dialog box
	private final class OkOnClickListener implements
		DialogInterface.OnClickListener  {
		
		/**
		 * Every write goes to the shared editor and is committed at the end, while every read in
		 * the loops goes to sharedPref. The loops therefore see the stored schedule as it was
		 * before this save.
		 */
		public void onClick(DialogInterface dialog, int which) {		
		
    		int i;
    		// The new end is compared below in minutes since midnight, hour*60 + minute.
    		int current_end_hour = time_picker2.getHour();
    		int current_end_minute = time_picker2.getMinute();
    		
    		
    		// End time picker
    		editor.putString("End_hour_" + Integer.toString(Integer.parseInt(value) + 1), time_picker2.getTextHour());
    		// The end of this block is also queued as the start of the next block, whose key
    		// number is value plus two.
    		editor.putString("End_minute_" + Integer.toString(Integer.parseInt(value) + 1), time_picker2.getTextMinute());
    		
    		// For next 
       		editor.putString("Init_hour_" + Integer.toString(Integer.parseInt(value)+2), 
        				time_picker2.getTextHour());
       		editor.putString("Init_minute_" + Integer.toString(Integer.parseInt(value)+2), 
    				time_picker2.getTextMinute());
    			
	    		// If end time is 00:00, it means end of day, so ends all following blocks
	    		if ((current_end_hour == 0) && (current_end_minute == 0)) {
	    			// An end of 00:00 means the block runs to the end of the day. Starting with
	    			// the next block, each block's keys are removed. The loop moves on while the
	    			// stored start of the block after it is not 00:00; a missing key reads "00"
	    			// and stops it. For index 0 the first pass removes block 2 and then tests
	    			// block 3.
	    			i = Integer.parseInt(value) + 1;
	    			do {
	    				// Remove all the values of the following blocks
			    	  	editor.remove("Init_hour_" + Integer.toString(i + 1));
			    	  	editor.remove("Init_minute_" + Integer.toString(i + 1));
			    	  	editor.remove("End_hour_" + Integer.toString(i + 1));
			    	  	editor.remove("End_minute_" + Integer.toString(i + 1));	    	 
			    	  	editor.remove("min" + Integer.toString(i + 1));
			    	  	editor.remove("max" + Integer.toString(i + 1));
			    	  	editor.remove("CHO_insulin_ud" + Integer.toString(i + 1));
			    	  	editor.remove("CHO_quantity" + Integer.toString(i + 1));
			    	  	editor.remove("correction_insulin_ud" + Integer.toString(i + 1));
			    	  	editor.remove("glucose_quantity" + Integer.toString(i + 1));
			    	  	i++;
	    			} while ((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) ||
	    	    			(Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
	    			
	    		}
	    		else {
		    		// The same walk over the following blocks, stopping at the first block whose
		    		// stored start is 00:00 or missing. The block right after this one is always
		    		// visited, even if it has no stored keys.
		    		i = Integer.parseInt(value) + 1;
		    		do {	
		    			// Next block initialization
		    			if (((current_end_hour*60 + current_end_minute) > (Integer.parseInt(sharedPref.getString("Init_hour_" + 
		    					Integer.toString(i + 1), "0"))*60 + 
		    	    			Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "0")))) &&
		    	    			(!((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "0")) == 0) && 
		    						(Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "0")) == 0)))	) {
		    				// A following block whose stored start is earlier than the new end,
		    				// and not 00:00, moves to start at the new end. For example, an end of
		    				// 10:30 (630 minutes) moves a stored start of 09:00 (540) to 10:30.
		    				editor.putString("Init_hour_" + Integer.toString(i + 1), time_picker2.getTextHour());
		    				editor.putString("Init_minute_" + Integer.toString(i + 1), time_picker2.getTextMinute());
		    			}
		    			
		    			// Or end of pass next time blocks to 00:00, because no time is left
		    			if ((current_end_hour*60 + current_end_minute) > (Integer.parseInt(sharedPref.getString("End_hour_" + 
		    					Integer.toString(i + 1), "0"))*60 + 
		    	    			Integer.parseInt(sharedPref.getString("End_minute_" + Integer.toString(i + 1), "0")))) {
		    				
		    				// A stored end of 00:00 (end of day) is kept. Any other stored end
		    				// earlier than the new end is set to it, so that block becomes zero
		    				// length. For example, with a new end of 12:00, a stored end of 11:00
		    				// becomes 12:00.
		    				if ((Integer.parseInt(sharedPref.getString("End_hour_" + 
		    					Integer.toString(i + 1), "0")) == 0) && (Integer.parseInt(sharedPref.getString("End_minute_" + 
		    	    					Integer.toString(i + 1), "0")) == 0)) {
		    					editor.putString("End_hour_" + Integer.toString(i + 1), "00");
			    				editor.putString("End_minute_" + Integer.toString(i + 1), "00");
		    				}
		    				else {
			    				editor.putString("End_hour_" + Integer.toString(i + 1), time_picker2.getTextHour());
			    				editor.putString("End_minute_" + Integer.toString(i + 1), time_picker2.getTextMinute());
		    				}
		    			}
	    				
	    	    		// Existing values are rewritten unchanged, and missing ones get defaults.
	    	    		// In mg/dL these defaults use one decimal ("100.0", "160.0", "40.0"),
	    	    		// unlike the integers onCreate shows; in mmol/L they use two decimals, as
	    	    		// in onCreate.
	    	    		if (glucose_units == Bolus_algorithm.glucose_units_type.mgdL)
	    	    			editor.putString("min" + Integer.toString(i + 1), sharedPref.getString(("min" + Integer.toString(i + 1)),
	    	    					String.format(Locale.US,"%.1f", 100 / glucose_units_factor)));
	    	    		else editor.putString("min" + Integer.toString(i + 1), sharedPref.getString(("min" + Integer.toString(i+1)),
	    	    				String.format(Locale.US,"%.2f", 100 / glucose_units_factor)));
	    	    		
	    	    		if (glucose_units == Bolus_algorithm.glucose_units_type.mgdL)
	    	    			editor.putString("max" + Integer.toString(i + 1), sharedPref.getString(("max" + Integer.toString(i + 1)),
	    	    					String.format(Locale.US,"%.1f", 160 / glucose_units_factor)));
	    	    		else editor.putString("max" + Integer.toString(i + 1), sharedPref.getString(("max" + Integer.toString(i + 1)),
	    	    				String.format(Locale.US,"%.2f", 160 / glucose_units_factor)));
	    	    		// Missing ratios default to "1", as in onCreate.
	    	    		editor.putString("CHO_insulin_ud" + Integer.toString(i + 1), sharedPref.getString(("CHO_insulin_ud" + Integer.toString(i + 1)), "1"));
	    	    		editor.putString("CHO_quantity" + Integer.toString(i + 1), sharedPref.getString(("CHO_quantity" + Integer.toString(i + 1)),
	    	    				String.format(Locale.US,"%.2f", 10 / units_factor)));

	    	    		editor.putString("correction_insulin_ud" + Integer.toString(i + 1), sharedPref.getString(("correction_insulin_ud" + Integer.toString(i + 1)), "1"));
	    	    		
	    	    		if (glucose_units == Bolus_algorithm.glucose_units_type.mgdL)
	    	    			editor.putString("glucose_quantity" + Integer.toString(i + 1), sharedPref.getString(("glucose_quantity" + Integer.toString(i + 1)),
	    	    					String.format(Locale.US,"%.1f", 40 / glucose_units_factor)));
	    	    		else editor.putString("glucose_quantity" + Integer.toString(i + 1), sharedPref.getString(("glucose_quantity" + Integer.toString(i + 1)),
	    	    				String.format(Locale.US,"%.2f", 40 / glucose_units_factor)));
	    	    		
	    	 
	    	    	  	// The loop condition then reads the stored start of the block after the
	    	    	  	// one just handled.
	    	    	  	i++;
		    	    } while ((Integer.parseInt(sharedPref.getString("Init_hour_" + Integer.toString(i + 1), "00")) != 0) ||
		    	    			(Integer.parseInt(sharedPref.getString("Init_minute_" + Integer.toString(i + 1), "00")) != 0));
	    		}
				        	    
            // Current block values
        	editor.putString("min" + Integer.toString(Integer.parseInt(value) + 1), min_interval.getText().toString());
        	editor.putString("max" + Integer.toString(Integer.parseInt(value) + 1), max_interval.getText().toString());
        	editor.putString("CHO_insulin_ud" + Integer.toString(Integer.parseInt(value) + 1), CHO_insulin_ud.getText().toString());
        	editor.putString("CHO_quantity" + Integer.toString(Integer.parseInt(value) + 1), CHO_quantity.getText().toString());
        	editor.putString("correction_insulin_ud" + Integer.toString(Integer.parseInt(value) + 1), correction_insulin_ud.getText().toString());
        	editor.putString("glucose_quantity" + Integer.toString(Integer.parseInt(value) + 1), glucose_quantity.getText().toString());
        	
        	// RESULT_OK tells the caller a save happened. commit writes synchronously before the
        	// activity closes through finalOnBackPressed.
        	setResult(RESULT_OK, intent_aux);
        	editor.commit();
        	finalOnBackPressed();
        }
	}
      
	// The 'Cancel' option of the dialog box
	private final class CancelOnClickListener implements
	      DialogInterface.OnClickListener  {
	       public void onClick(DialogInterface dialog, int which) {
	    	     	   
	    	   // Runs onBackPressed again. The snapshot was refreshed when the dialog was
	    	   // requested, so the values now match and the activity closes without saving.
	    	   Time_blocks_activity.this.onBackPressed();
	       }
	 }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow takes the same path as the back key, including the change check and the
		// save prompt.
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Only delegates to the superclass; nothing is saved on pause.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	}
}
