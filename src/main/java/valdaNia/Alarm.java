package valdaNia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import insulin.calculator.R;

import brabeLor.GlucoParamDbAdapter;

import miscelaneous.Conversion_utilities;

/**
 * Receiver that schedules one reminder per recent measurement row and, when a reminder fires,
 * opens DialogActivity for that row.
 */
public class Alarm extends BroadcastReceiver {

	
	GlucoParamDbAdapter myParamDb;
	Cursor activeAlarms;
	Cursor activeAlarmsIds;
	/**
	 * Reminders fire this long after the stored MESU_TIME: 2 h = 7,200,000 ms.
	 */
	long waitTime = (long) 2 * 60 * 60 * 1000;
	private static final long LARGE_REPETITION_TIME = 5 * 60 * 1000;// in milliseconds

	Conversion_utilities my_conversion = new Conversion_utilities();
	
	public void onReceive(Context context, Intent intent_received)
	{
		Log.d("set", "received");

		PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);
		// Keeps the CPU awake only until the activity launch has been handed off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		
		Time alarm_set = new Time();
		alarm_set.set(intent_received.getExtras().getLong("ALARM_SET"));
		
		// Extract id received in Intent
		int id_local = intent_received.getExtras().getInt("ID");

		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("ALERT_TIME",alarm_set.normalize(false));
		intent.putExtra("ID", id_local);						
		// NEW_TASK is required to start an activity from a receiver context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
		

		wl.release();
	}
	

	// Set alarm given the MESU_TIME
	public void SetAlarm(Context context) throws IllegalStateException
	{
		AlarmManager am =( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Time now = new Time();
		now.setToNow();

		myParamDb = new GlucoParamDbAdapter(context);
		
		try {
			myParamDb.open();
		} catch (SQLException e) {
			Log.d("Database open faile", e.toString());
			return;
		}

		// Release previous cursor in case exists
		my_conversion.release_cursor(activeAlarms);
		my_conversion.release_cursor(activeAlarmsIds);
		
		// Obtains the list of future alarms in order to program them 
		activeAlarms = myParamDb.fetchAlarms("MESU_TIME", now.normalize(false)-waitTime-2000, now.normalize(false)+2000);
		// Rows are paired with the query above by position, so both queries must return the same
		// rows in the same order.
		activeAlarmsIds = myParamDb.fetchAlarms("_id", now.normalize(false)-waitTime-2000, now.normalize(false)+2000);
		Log.d("active alarms", Integer.toString(activeAlarms.getCount()));
		for(int ind=0; ind<activeAlarms.getCount();ind++)
		{
			// Go to corresponding position
			activeAlarms.moveToPosition(ind);
			activeAlarmsIds.moveToPosition(ind);

			Intent i = new Intent(context, Alarm.class);

			// Check if it is already set, so no cancel the previous and set the new one
			if(PendingIntent.getBroadcast(context, activeAlarmsIds.getInt(0), i, PendingIntent.FLAG_NO_CREATE)==null)
			{
				// Pass the id to Extra because it is necessary for alarm cancel and for extract data
				i.putExtra("ID", activeAlarmsIds.getInt(0));
				// Pass the waittime and the measurement time to Extra to extract data from the database
				i.putExtra("ALARM_SET", activeAlarms.getLong(0)+waitTime);

				// CancelAlarm and RepeatAlarm rebuild this same intent and request code so they
				// reach this PendingIntent.
				PendingIntent pi=PendingIntent.getBroadcast(context, activeAlarmsIds.getInt(0), i, 0);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				{
					am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, activeAlarms.getLong(0)+waitTime ,pi);
					Log.d("active version","23");
				}
				else	
				{
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
					{
						am.setExact(AlarmManager.RTC_WAKEUP, activeAlarms.getLong(0)+waitTime,pi);
						Log.d("active version","19");
					}
					else
					{
						// Before KitKat this repeats every 5 minutes until CancelAlarm is called,
						// which is why RepeatAlarm schedules nothing there.
						am.setInexactRepeating(AlarmManager.RTC_WAKEUP, activeAlarms.getLong(0)+waitTime, LARGE_REPETITION_TIME, pi);
						Log.d("active version","0");
					}
				}

			}
		}

		// Cursors are released whether or not the close succeeds.
		try {
			myParamDb.close();
		} catch (SQLException e) {
			// Show a Toast
			Toast toast = Toast.makeText(context, context.getResources().getString(R.string.app_name_short)+": "+
					context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			toast.show();		
		}
		// Release cursor properly
		my_conversion.release_cursor(activeAlarms);
		my_conversion.release_cursor(activeAlarmsIds);
	}
	
	
	// Cancel specific alarms given an alarm id
	public void CancelAlarm(Context context, int id_received)
	{
		Log.d("set", "canceled");

		Intent intent = new Intent(context, Alarm.class);
		// Flags 0 return the PendingIntent that SetAlarm registered for this id, so cancel removes
		// that reminder.
		PendingIntent sender = PendingIntent.getBroadcast(context, 
				id_received, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	
	// Repeat specific alarms with time margin (given an alarm id and its alert time)
	public void RepeatAlarm(Context context, int id_received, long alarm_set)
	{
		Log.d("set", "repeat");

		Time now = new Time();
		now.setToNow();
		Intent intent = new Intent(context, Alarm.class);
		// Flags 0 reuse the existing PendingIntent with its original extras; once the system has
		// dropped it after the firing, the new one gets the same ID and ALARM_SET extras.
		intent.putExtra("ID", id_received);
		intent.putExtra("ALARM_SET", alarm_set);
		PendingIntent sender = PendingIntent.getBroadcast(context, 
				id_received, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
		{
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.normalize(false)+LARGE_REPETITION_TIME,sender);
			Log.d("active version rep","23");
		}
		else	
		{
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			{
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, now.normalize(false)+LARGE_REPETITION_TIME,sender);
				Log.d("active version rep","19");
			}
			else
			{
				Log.d("active version rep","0");
			}
		}
	}


}
