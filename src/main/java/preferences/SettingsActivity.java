/*
 * Shows the settings screen built from the prefs XML and checks user input before it is stored.
 * onCreate turns the saved glucose unit into a scale factor and then attaches listeners: the Hiper
 * and Hipo limits must be numbers inside mg/dL ranges divided by that factor, a unit change closes
 * the screen, and the sound entry opens the system notification picker. The picked sound comes
 * back through onActivityResult and is saved under ringTonePath. Back and Up both finish with
 * RESULT_OK, and crash and analytics sessions run only when the application reports it is not a
 * test device.
 */
package preferences;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;

import insulin.calculator.R;

import miscelaneous.Conversion_utilities;

@SuppressLint("InlinedApi") public class SettingsActivity extends PreferenceActivity{

	//Declaración de variables

	DialogPreference hiper_title;
	DialogPreference hipo_title;
	DialogPreference Glucose_Units_title;
	/**
	 * Divisor that turns the mg/dL limits below into the stored unit: 1 for the first entry of
	 * Glucose_Units_values and 18 for the second; it stays 1 for any other stored value.
	 */
	double glucose_units_factor;

	/**
	 * Upper and lower bounds for the Hiper preference, in mg/dL; with factor 18 the accepted range
	 * becomes 180/18 = 10 to 350/18 ≈ 19.44.
	 */
	static double max_hiper=350;
	static double min_hiper=180;

	/**
	 * Bounds for the Hipo preference, in mg/dL; with factor 18 they become about 2.78 (50/18) to 5
	 * (90/18).
	 */
	static double max_hipo=90;
	static double min_hipo=50;



	Conversion_utilities my_conversion;
	SharedPreferences sharedPref;
	SharedPreferences.Editor editor;

	Context context;

	Intent intent_aux;

	@Override
	protected void onCreate(Bundle savedInstanceState) {//OnCreate
		super.onCreate(savedInstanceState);

		// Crash reporting starts only off test devices, and onStart and onStop open and close
		// sessions under the same check.
		if (!((MyApplication) getApplication()).isTestDevice){ //if we are not running on a test device  
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");	
		}
	
		// getActionBar exists only from Honeycomb on and can still be null for a theme without an
		// action bar, so the Up arrow is enabled only when both conditions hold.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		glucose_units_factor=1; //mg/dL

		intent_aux=new Intent();


		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPref.edit();

		context=getApplicationContext();

		my_conversion = new Conversion_utilities(context);

		String[] glucose_units_array = getResources().getStringArray(R.array.Glucose_Units_values);
		// Each branch re-reads the same key with the default "mg/dL". A stored value that matches
		// neither array entry leaves the factor at 1, so the limits are then checked as mg/dL.
		if (sharedPref.getString("Glucose_Units_list_options","mg/dL").contentEquals(glucose_units_array[0]))
			glucose_units_factor=1;
		else if  (sharedPref.getString("Glucose_Units_list_options","mg/dL").contentEquals(glucose_units_array[1]))
			glucose_units_factor=18;
		else if (sharedPref.getString("Glucose_Units_list_options","mg/dL").contentEquals("error"))
			Log.d("error","glucose units");

		// This must run before any findPreference call, because the preferences looked up below
		// exist only after the XML is inflated.
		addPreferencesFromResource(R.xml.prefs); //add preferences fragment


		hiper_title=(DialogPreference)findPreference("Hiper");



		// The dialog title shows the unit as read once here, and it is not refreshed while the
		// screen stays open.
		hiper_title.setDialogTitle(my_conversion.from_glucose_option_to_string(sharedPref.getString("Glucose_Units_list_options","mg/dL")));
		// Returning false rejects the entry so it is not saved. Non-numbers and values outside
		// min_hiper..max_hiper divided by the factor both show the same toast.
		hiper_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {  //check user inputs

			public boolean onPreferenceChange(Preference preference, Object newValue) {//method onPreferenceChange

				boolean aux=true;
				Toast toast;

				if (my_conversion.is_double((String)newValue)==false){
					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;
				}
				else if ((Double.parseDouble((String) newValue)<(min_hiper/glucose_units_factor))
						||(Double.parseDouble((String) newValue)>(max_hiper/glucose_units_factor))){

					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;

				}

				return aux;

			}
		});


		hipo_title=(DialogPreference)findPreference("Hipo");

		hipo_title.setDialogTitle(my_conversion.from_glucose_option_to_string(sharedPref.getString("Glucose_Units_list_options","mg/dL")));
		// Same check as for Hiper, against min_hipo..max_hipo scaled by the factor.
		hipo_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {//method onPreferenceChange

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				boolean aux=true;
				Toast toast;

				if (my_conversion.is_double((String)newValue)==false){
					toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
					toast.show();
					aux=false;
				}
				else if ((Double.parseDouble((String) newValue)<(min_hipo/glucose_units_factor))
						||(Double.parseDouble((String) newValue)>(max_hipo/glucose_units_factor))){

						toast = Toast.makeText(context,getString(R.string.InvalidDoubleNumberFormat), Toast.LENGTH_LONG);
						toast.show();
						aux=false;

				}

				return aux;

			}
		});

		Glucose_Units_title=(DialogPreference)findPreference("Glucose_Units_list_options");
		// The new unit is accepted and the screen closes at once. The factor, the titles and the
		// limits are set only in onCreate, so otherwise they would keep using the old unit.
		Glucose_Units_title.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {//method onPreferenceChange

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				onBackPressed();
				return true;

			}
		});

		Preference myPref = findPreference("select_sound");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {//method onPreferenceClick
			public boolean onPreferenceClick(Preference preference) {

				Resources resources = context.getResources();

				// Builds a ringtone picker limited to notification sounds, whose default entry
				// points at the app's own ding resource as an android.resource URI.
				Intent tmpIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

				tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						(RingtoneManager.TYPE_NOTIFICATION));
				
				tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
						 Uri.parse(
	                            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
	                            resources.getResourcePackageName(R.drawable.ding) + '/' +
	                            resources.getResourceTypeName(R.drawable.ding) + '/' +
	                            resources.getResourceEntryName(R.drawable.ding) ));				
				
				// "-1" marks that no sound has been chosen, and the picker then offers the silent
				// option. If the stored value is the ding URI, the system default notification URI
				// is preselected instead; any other value is preselected as stored.
				String currentRingTone = sharedPref.getString("ringTonePath", "-1");

				if (currentRingTone.contentEquals("-1")) {
					tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				} 
				else if (currentRingTone.contentEquals(Uri.parse(
	                            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
	                            resources.getResourcePackageName(R.drawable.ding) + '/' +
	                            resources.getResourceTypeName(R.drawable.ding) + '/' +
	                            resources.getResourceEntryName(R.drawable.ding) ).toString())) {
					tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				else {
					tmpIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentRingTone));	
				}

				// The choice comes back through onActivityResult. Returning false lets the
				// preference's default click handling still run.
				startActivityForResult(tmpIntent, 0);

				return false;

			}
		});

		/*
		 * Tracker, used to send activities to the ga back-end. We don't need to track on development devices
		 */

		if (((MyApplication) getApplication()).isTestDevice==false){
			((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);	
		}
	}//OnCreate

	@Override
	protected void onStart() {  //on_start

		// Reports the activity start to Google Analytics and opens a BugSense session, mirroring
		// onStop; both are skipped on test devices.
		if (((MyApplication) getApplication()).isTestDevice==false){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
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
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
			/**
			 * Sends notification to bugsense App in order to close the application 
			 */
			BugSenseHandler.closeSession(this);
		}

		super.onStop();
	}//on_stop


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("resultCode after ",Integer.toString(resultCode));
		// Only the sound picker is started for a result in this class, so requestCode is not
		// examined. A null picked URI, which is the silent entry, is stored as "-1", and the click
		// listener reads that back as no sound.
		if (resultCode == RESULT_OK) {
			
			Uri pickedUri = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			
			if (pickedUri != null) {
				String ringToneUri = pickedUri.toString();
				
				Log.d("resultCode after ",ringToneUri);
				
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("ringTonePath", ringToneUri);
				// commit writes synchronously, so the value is stored before the next picker
				// launch reads it.
				editor.commit();

			}
			else {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("ringTonePath", "-1");
				editor.commit();
			}

		}
	}

	@Override
	public void onBackPressed() {  //method on_Backpressed
		
		// The result is set before super.onBackPressed finishes the activity, so the caller always
		// receives RESULT_OK with an empty intent, including after a unit change.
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
