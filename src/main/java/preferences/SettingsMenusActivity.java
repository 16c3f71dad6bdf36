/*
 * Shows the menu settings screen from prefs_menus and allows three menu entries to take only
 * non-negative numbers. onCreate labels each entry's dialog with the unit stored under
 * Units_list_options, which defaults to KE, and attaches the same validating listener to each
 * entry. Leaving by Back or Up finishes with RESULT_OK. BugSense sessions are opened and closed
 * around the visible period unless the application reports a test device.
 */
package preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;

import insulin.calculator.R;

import brabeLor.GlucoParamDbAdapter;

import miscelaneous.Conversion_utilities;

@SuppressLint("InlinedApi") public class SettingsMenusActivity extends PreferenceActivity{

	//Declaración de variables

	DialogPreference menu1_title;
	DialogPreference menu2_title;
	DialogPreference menu3_title;

	Conversion_utilities my_conversion;
	SharedPreferences sharedPref;
	
	GlucoParamDbAdapter myParamDb;

	Context context;

	Intent intent_aux;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Crash reporting starts only off test devices, matching the checks in onStart and onStop.
		if (!((MyApplication) getApplication()).isTestDevice){ //if we are not running on a test device  
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");	
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		intent_aux=new Intent();

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		context=getApplicationContext();

		my_conversion = new Conversion_utilities(context);

		// Inflating prefs_menus must come before the findPreference calls below, which expect the
		// three entries to exist.
		addPreferencesFromResource(R.xml.prefs_menus); //add preferences fragment


		menu1_title=(DialogPreference)findPreference("Menu1_Id");
		// The title is computed once from the saved unit and is not updated while this screen is
		// open.
		menu1_title.setDialogTitle(my_conversion.from_option_to_string(sharedPref.getString("Units_list_options","KE")));
		// Returning false rejects the value so it is not stored. Text that is not a number and
		// negative numbers both show the invalid-number toast, so 0 is accepted and -0.5 is not.
		menu1_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				boolean aux=true;
				Toast toast;

				if (my_conversion.is_double((String)newValue)==false){
					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;
				}
				else if (Double.parseDouble((String) newValue)<0){

					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;

				}
				return aux;

			}
		});

		menu2_title=(DialogPreference)findPreference("Menu2_Id");
		menu2_title.setDialogTitle(my_conversion.from_option_to_string(sharedPref.getString("Units_list_options","KE")));
		// Same rule as Menu1: any non-negative number is kept.
		menu2_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				boolean aux=true;
				Toast toast;

				if (my_conversion.is_double((String)newValue)==false){
					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;
				}
				else if (Double.parseDouble((String) newValue)<0){

					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;

				}
				return aux;

			}
		});

		menu3_title=(DialogPreference)findPreference("Menu3_Id");
		menu3_title.setDialogTitle(my_conversion.from_option_to_string(sharedPref.getString("Units_list_options","KE")));
		// Same rule again for the third menu entry.
		menu3_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				boolean aux=true;
				Toast toast;

				if (my_conversion.is_double((String)newValue)==false){
					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;
				}
				else if (Double.parseDouble((String) newValue)<0){

					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;

				}

				return aux;

			}
		});
		
	}//OnCreate
	

	@Override
	protected void onStart() {  //on_start

		// Only BugSense is notified here; this screen reports no analytics start.
		if (((MyApplication) getApplication()).isTestDevice==false){
			/**
			 * Sends notification to bugsense App in order to start the session while user is looking the application 
			 */
			BugSenseHandler.startSession(this);
		}

		super.onStart();
	}//on_start


	@Override
	protected void onStop() { //on_stop

		if (((MyApplication) getApplication()).isTestDevice==false){
			/**
			 * Sends notification to bugsense App in order to close the application 
			 */
			BugSenseHandler.closeSession(this);
		}

		super.onStop();
		
	}//on_stop


	@Override
	public void onBackPressed() {  //method on_Backpressed
		
		// Set before finishing so that the caller always receives RESULT_OK with an empty intent.
		setResult(RESULT_OK,    intent_aux);
		super.onBackPressed();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button behaves like the back button

			onBackPressed();
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}

	
}
