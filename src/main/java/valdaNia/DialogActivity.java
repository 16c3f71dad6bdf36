/*
 * Shows the reminder raised when an alarm fires for a stored measurement entry: it reads the entry
 * id and alert time from the launching intent and opens the database. It stays silent if the
 * setting is off or a measurement already lies within half an hour of that time. Otherwise it
 * reads the entry's remaining alarm count, starts a background thread that plays the chosen sound
 * and vibrates, and shows a dialog with discard and repeat buttons. The thread, both buttons and
 * the dialog's cancel all end in returnResult, which either cancels the alarm or re-arms it five
 * minutes later, saves the count and closes the activity. The shared lock and the finish flag make
 * sure only the first of these paths acts.
 */
package valdaNia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;

import insulin.calculator.R;

import brabeLor.GlucoParamDbAdapter;

import miscelaneous.Conversion_utilities;

public class DialogActivity extends Activity {
		
	int thread_finished =-1;
	int id=0;
	/**
	 * Used only to cancel or re-arm the broadcast for this entry's id.
	 */
	Alarm alarm = new Alarm(); // instance
	private static final long VIBRATION_TIME = 1 * 1000;// in milliseconds
	/**
	 * Pause between plays; with the five-play limit the reminder sounds for roughly 15 seconds if
	 * nobody answers.
	 */
	private static final long SHORT_REPETITION_TIME = 3 * 1000;// in milliseconds
	/**
	 * Music stream volume captured before it is raised, restored by the sound thread when it ends.
	 */
	int old_volume=0;
	MediaPlayer backgroundSound = null;
	SharedPreferences sharedPref;
	Thread SoundVibrationThread;
	/**
	 * Set by returnResult; stops the play loop early and makes every later button, cancel or
	 * thread cleanup skip its work.
	 */
	boolean finish = false;
	/**
	 * Remaining number of times the reminder may sound for this entry; loaded from ALARM_COUNT and
	 * written back in returnResult.
	 */
	int alarm_count=0;
	Vibrator myVibrator;
	/**
	 * Static monitor shared by the sound thread's cleanup and the button and cancel handlers, so
	 * their checks of finish and calls to returnResult cannot interleave.
	 */
	public static final Object lock = new Object(); 
	AudioManager audioManager;
	Cursor closeMeasurements;
	GlucoParamDbAdapter myParamDb;
	Time alert_time = new Time();
	Intent srcIntent;
	Dialog dialog;
	// Define the margin time between the alarm time and another measurement
	long marginTime = 30 * 60 * 1000;// in milliseconds
	// Class that encapsulate some auxiliary methods
	Conversion_utilities my_conversion = new Conversion_utilities();
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		
		if(!((MyApplication) this.getApplication()).isTestDevice)
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		 
		// Lock to portrait orientation 
		my_conversion.lockOrientation(this);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		myVibrator = ((Vibrator) (this.getSystemService(VIBRATOR_SERVICE)));
		audioManager = ((AudioManager) this.getSystemService(AUDIO_SERVICE));
		
		myParamDb = new GlucoParamDbAdapter(this);
		dialog = new Dialog(this,R.style.AlertDialogTheme);
	
		
		try {
			myParamDb.open();
		} catch (SQLException e) {
			Log.d("Database open faile", e.toString());
			alarm_count = 0;
			// Without a database nothing can be checked, so the alarm is cancelled and the
			// activity closes at once.
			returnResult(true);
			return;
		}

		// Extract id received in Intent
		srcIntent = this.getIntent();
		if(srcIntent.getExtras()==null)
		{
			alarm_count = 0;
			returnResult(true);
		}
		else
		{
			// "-1" means no tone was chosen, "default" selects the bundled ding, and any other
			// value is treated as a ringtone URI.
			String ringTonePath = sharedPref.getString("ringTonePath", "-1");
			
			if(ringTonePath!=null && !ringTonePath.equals("-1"))
				if(ringTonePath.equals("default"))
					backgroundSound = MediaPlayer.create(this,
							R.drawable.ding);
				else
					backgroundSound = MediaPlayer.create(this,
							Uri.parse(ringTonePath));
			else
			{
				// A player is still created with the empty resource so the loop below runs its
				// timing and vibration the same way. MediaPlayer.create can still return null,
				// which is why every use is null-checked.
				backgroundSound = MediaPlayer.create(this,
						R.drawable.empty);
				Log.d("tone", "else");
			}

			// When this setting is off the reminder is suppressed and the alarm cancelled.
			if (sharedPref.getBoolean("Desp_comidas", true)) 
			{
				// Load measurement counter to launch the alarm
				id = srcIntent.getExtras().getInt("ID");
				// Load alert time
				long alert_time_mills = srcIntent.getExtras().getLong("ALERT_TIME",-1);
				// A missing ALERT_TIME extra gives -1 here, and the search window below is then
				// built around that value.
				alert_time.set(alert_time_mills);

				// Release previous cursor in case exists
				my_conversion.release_cursor(closeMeasurements);

				// Search for entries close to the alert time
				try {
					// Window is the alert time plus or minus marginTime; for an alert at 14:00 it
					// covers entries from 13:30 to 14:30.
					closeMeasurements = myParamDb.fetchValues(
							"NO_MEASUREMENT", alert_time_mills - marginTime,
							alert_time_mills + marginTime);
				} catch (IllegalStateException e) {
					// Show a Toast
					Toast toast = Toast.makeText(this.getApplicationContext(),
							this.getApplicationContext().getResources()
									.getString(R.string.app_name_short)
									+ ": "
									+ this.getApplicationContext()
											.getResources()
											.getString(
													R.string.internal_error),
							Toast.LENGTH_LONG);
					toast.show();
					returnResult(true);
					return;
				}

				int closeMeasurementsAmount = 0;

				// Only rows whose NO_MEASUREMENT value differs from 1 count as real measurements
				// that make the reminder unnecessary.
				for (int ind = 0; ind < closeMeasurements.getCount(); ind++) 
				{
					// Go to corresponding position
					closeMeasurements.moveToPosition(ind);

					// Count the entries whose NO_MEASUREMENT value is not 1
					if (closeMeasurements.getInt(0) != 1)
						closeMeasurementsAmount++;
				}

				Log.d("closeMeasurementsAmount",
						Integer.toString(closeMeasurementsAmount));

				// If previous measurements exist don't sound the alarm
				if (closeMeasurementsAmount > 0) 
				{
					alarm_count = 0;
					returnResult(true);
					return;
				}

				Cursor alarm_count_cursor = null;

				// Release previous cursor in case exists
				my_conversion.release_cursor(alarm_count_cursor);

				// Obtain the alarm count to check the active SNOOZE
				try {
					alarm_count_cursor = myParamDb.getValueFromId("ALARM_COUNT",id);
				} catch (IllegalStateException e) {
					// Show a Toast
					Toast toast = Toast.makeText(this.getApplicationContext(),
							this.getApplicationContext().getResources()
									.getString(R.string.app_name_short)
									+ ": "
									+ this.getApplicationContext()
											.getResources()
											.getString(
													R.string.internal_error),
							Toast.LENGTH_LONG);
					toast.show();
					returnResult(true);
					return;
				}

				// No row for this id means there is no count to work with, so the alarm is
				// cancelled instead of sounding.
				if (alarm_count_cursor.getCount() > 0) 
				{
					// Load the alarm count
					alarm_count = alarm_count_cursor.getInt(0);
					my_conversion.release_cursor(alarm_count_cursor);

					Log.d("alarm_count", "id " + Integer.toString(id) + " count "
							+ Integer.toString(alarm_count));
				} 
				else 
				{
					my_conversion.release_cursor(alarm_count_cursor);
					alarm_count = 0;
					returnResult(true);
					return;
				}

				Runnable SoundVibration = new Runnable() 
				{
					// Sound the alarm and repeat it up to five times
					public void run() 
					{
						Log.d("sound new al", " ");
						
						// Decrease the count of alarm
						alarm_count--;
						// Store old volume value
						old_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						// Set maximum volume for reminder
						if (!audioManager.isWiredHeadsetOn()
								&& !audioManager.isMusicActive()
								&& !audioManager.isBluetoothA2dpOn()) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
						}

						int i=0;
						// Stops after five plays or as soon as a button, cancel or error path has
						// set finish.
						while(i<5 && !finish)
						{
							if (backgroundSound != null)
							{

								// Maps the Sound_level setting to player volume: off 0, low 0.23,
								// med 0.46, high 1. Any other value leaves the player's own
								// volume.
								if (sharedPref.getString("Sound_level",
										"error").contentEquals("off")) 
								{
									backgroundSound.setVolume(
											0, 0);
								} 
								else if (sharedPref.getString("Sound_level","error").contentEquals("low")) 
								{
									backgroundSound.setVolume(
											0.23f, 0.23f);
								} 
								else if (sharedPref.getString("Sound_level","error").contentEquals("med")) 
								{
									backgroundSound.setVolume(
											0.46f, 0.46f);
								} 
								else if (sharedPref.getString("Sound_level","error").contentEquals("high")) 
								{
									backgroundSound.setVolume(
											1, 1);
								} 
								else if (sharedPref.getString("Sound_level","error").contentEquals("error"))
									Log.d("error", "units");
								try
								{
									backgroundSound.start();
								}
								catch(IllegalStateException e)
								{
									e.printStackTrace();
								}
							}

							if(sharedPref.getString("Vibration","error").contentEquals("on"))
								myVibrator.vibrate(VIBRATION_TIME);

							// Waits on the runnable's own monitor, which nothing in this class
							// notifies, so this acts as a timed pause; an interrupt only shortens
							// it.
							synchronized (this) {
								try
								{									
									wait(SHORT_REPETITION_TIME);									

								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								i++;
							}
						} 
						
						// Cleanup holds the shared lock so a button press cannot run returnResult
						// at the same moment.
						synchronized (lock) {
							// Return old volume
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, old_volume, 0);		
							if (backgroundSound != null) {
								backgroundSound.release();
							}
							Log.d("end", " ");
							// Reached only when nobody answered. Passing false re-arms the alarm
							// if the decremented count is still positive. For example, a count of
							// 3 is stored as 2 and the alarm sounds again in five minutes; at 0 it
							// is cancelled.
							if (!finish) 
							{
								dialog.dismiss();						
								returnResult(false);
							}
						}
					}
				};

				
				SoundVibrationThread = new Thread(SoundVibration);
				// Launches the vibration and sound thread
				SoundVibrationThread.start();
							
				// Load dialog
				showMyAlertDialog();

				
			} 
			else 
			{
				alarm_count = 0;
				returnResult(true);
				return;
			}		
		}

	}

	
	@SuppressWarnings("deprecation")
	void showMyAlertDialog()
	{

		// setup the alert dialog
		dialog.setContentView(R.layout.alert_custom_dialog);
		TextView content = (TextView) dialog
				.findViewById(R.id.TextViewC12content);
		// Define buttons
		TextView buttonDiscard = (TextView) dialog.findViewById(R.id.button1);
		TextView buttonRepeat = (TextView) dialog.findViewById(R.id.button1b);
		// Configure dialog window
		Window window = dialog.getWindow();
		
		// Formats the alert time as zero-padded hours and minutes, e.g. 9:05 becomes "09:05".
		content.setText(getString(R.string.Text_Reminder1) + " "
				+ String.format("%02d", alert_time.hour) + ":"
				+ String.format("%02d", alert_time.minute) + ". "
				+ getString(R.string.Text_Reminder2));

		buttonDiscard.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// change background color on keypad press
					v.setBackgroundColor(getResources().getColor(
							R.color.selected));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// restore background color on keypad release
					v.setBackgroundColor(getResources().getColor(
							R.color.deselected));
					// Call the OnClick method
					okButtononClick(v);
				}
				// Consuming every event means the action runs only on release, not through a
				// normal click.
				return true;
			}

			// This is triggered with a touch has been done
			public void okButtononClick(View v) 
			{
				synchronized (lock) 
				{
					if(!finish)
					{
						Toast.makeText(getApplicationContext(),
							R.string.Text_Long_Discard,
							Toast.LENGTH_SHORT).show();
						
						// Zeroing the count makes returnResult cancel the alarm and store 0, so
						// this entry will not sound again.
						alarm_count=0;
						
						// Stop sound
						if (backgroundSound != null) {
							try
							{
								backgroundSound.stop();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
						// Close itself
						returnResult(true);
					}
				}
			}
		});

		
		buttonRepeat.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// change background color on keypad press
					v.setBackgroundColor(getResources().getColor(
							R.color.selected));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// restore background color on keypad release
					v.setBackgroundColor(getResources().getColor(
							R.color.deselected));
					// Call the OnClick method
					okButtononClick(v);
				}
				return true;
			}

			// This is triggered with a touch has been done
			public void okButtononClick(View v) 
			{
				synchronized (lock) {
					if(!finish)
					{
						Toast.makeText(getApplicationContext(),
								R.string.Text_Long_Repeat,
								Toast.LENGTH_SHORT).show();
						// Undoes the thread's decrement, so returnResult re-arms the alarm five
						// minutes later with an unchanged stored count.
						alarm_count++;
						if (backgroundSound != null) {
							try
							{
								backgroundSound.stop();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}

						returnResult(false);						
					}
				}
			}
		});
		
		// Dismissing with the back key is handled exactly like discard.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog) 
			{
				synchronized (lock) 
				{
					if(!finish)
					{					
						Toast.makeText(getApplicationContext(),
								R.string.Text_Long_Discard,
								Toast.LENGTH_SHORT).show();
						
						// Stop sound
						alarm_count= 0;
						if (backgroundSound != null) {
							try
							{
								backgroundSound.stop();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}					
						returnResult(true);
					}
				}
			}
		});

		dialog.show();
		// The layout is set after show so the dialog spans the full screen width.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		if(!((MyApplication) this.getApplication()).isTestDevice) 
		{
			// Get tracker.
			((MyApplication) this.getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER);
		}
	}	
	

	@Override
	protected void onStart() 
	{
		if(!((MyApplication) this.getApplication()).isTestDevice)
		{
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			BugSenseHandler.startSession(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		if(!((MyApplication) this.getApplication()).isTestDevice)
		{
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
			BugSenseHandler.closeSession(this);
		}
		super.onStop();
	}
	
	
	// Repeat or cancel the alarm, store its count and close the activity
	private void returnResult(boolean ok)
	{		
		// Set first so the sound loop and any pending handler see the activity as finished.
		finish = true;
		
		// Discard, suppression and error paths pass ok=true and always cancel. An unanswered or
		// repeated reminder re-arms only while the count is above zero.
		if (ok || alarm_count<=0)
			alarm.CancelAlarm(this,id);
		else
		{			
			alarm.RepeatAlarm(this,id,alert_time.normalize(false));			
		}
		
		// Update alarm count
		try
		{
			// Persisting the count lets the next launch for this id continue from where this one
			// stopped.
			myParamDb.modifyValueFromId("ALARM_COUNT", Integer.toString(alarm_count),id);
		} catch (IllegalStateException e) {
			// Show a Toast
			Toast toast = Toast.makeText(getApplicationContext(),getApplicationContext().getResources()
					.getString(R.string.app_name_short)+": "+
					getApplicationContext().getResources().getString(R.string.internal_error),Toast.LENGTH_LONG);
			toast.show();		
		}
		my_conversion.release_cursor(closeMeasurements);
		try {
			myParamDb.close();
		} catch (SQLException e) {
			// Show a Toast
			Toast toast = Toast.makeText(getApplicationContext(),getApplicationContext().getResources()
					.getString(R.string.app_name_short)+": "+
					getApplicationContext().getResources().getString(R.string.internal_error),Toast.LENGTH_LONG);
			toast.show();			
		}

		
		// Without the sound thread, which releases the player itself, it is released here.
		if (SoundVibrationThread == null && backgroundSound != null)
			backgroundSound.release();
		dialog.dismiss();
		Log.d("sound end", " ");
		// The activity closes on every path that reaches returnResult, whether the alarm was
		// cancelled or re-armed.
		finish();
	}
}
