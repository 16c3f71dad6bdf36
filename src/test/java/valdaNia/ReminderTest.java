/*
 * Drives the main screen with start, save and later, reads the alarm schedule through
 * ShadowAlarmManager, and fires alarms to start DialogActivity. Each alarm carries the row's ID as
 * an extra, and the row's ALARM_COUNT column tracks what happened to that reminder. start() must
 * run before save, later, alarmCount or any db use, because those rely on the controller, main and
 * db fields it fills. fire advances the shadow clock to the alarm's time and returns the reminder
 * once its sound thread waits. endRinging interrupts that thread until it ends, so the 3 s pauses
 * cost no real time.
 */
package valdaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedInputStream;
import java.time.Duration;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.TextView;

import brabeLor.GlucoParamDbAdapter;
import brabeLor.MyDataListFragmentActivity;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

/** The post-meal reminder: scheduled by a pre-meal save, fired by the alarm service. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	/**
	 * Time from a pre-meal measurement to its reminder, in ms (7,200,000).
	 */
	static final long TWO_HOURS = 2 * 60 * 60 * 1000L;
	/**
	 * Delay of a snoozed or unanswered reminder, in ms (300,000).
	 */
	static final long FIVE_MINUTES = 5 * 60 * 1000L;
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the shadow of the application's AlarmManager, which lists the alarms the app
	 * schedules.
	 */
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ActivityController<Insulin_predictor> controller;
	Insulin_predictor main;
	GlucoParamDbAdapter db;

	@Before
	public void registerSounds() {
		// ShadowMediaPlayer.create(ctx, resId) opens "android.resource://<package>/<id>"; the host
		// plays only media registered for it, as ShadowMediaPlayer documents.
		for (int sound : new int[] { R.drawable.ding, R.drawable.empty })
			ShadowMediaPlayer.addMediaInfo(resource(sound), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@Test
	public void preMealSaveSchedulesOneReminderPerRow() {
		start();
		// Each pre-meal save returns the stored measurement time, which the alarm times are
		// derived from.
		long first = save(true);
		later(Duration.ofMinutes(10));
		long second = save(true);
		save(false); // a post-meal row gets no reminder
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// Rows 1 and 2 each get an RTC_WAKEUP alarm two hours after their measurement.
		assertAlarm(scheduled.get(0), first + TWO_HOURS, 1);
		assertAlarm(scheduled.get(1), second + TWO_HOURS, 2);

		// With the reminder switch off, a further pre-meal save adds no alarm.
		prefs.edit().putBoolean("Desp_comidas", false).commit();
		save(true);
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void firedReminderRingsVibratesAndSnoozesWhenUnanswered() throws Exception {
		start();
		long measured = save(true);
		DialogActivity reminder = fire(alarms.getScheduledAlarms().get(0));

		Time alert = new Time();
		alert.set(measured + TWO_HOURS);
		assertEquals(String.format("Post-meal measurement due at %02d:%02d. Measure your glucose now.", alert.hour,
				alert.minute), dialogText());
		// The default tone is the ding resource, and "med" plays at 0.46 volume.
		assertPlaying(reminder, resource(R.drawable.ding), 0.46f); // Sound_level "med"
		assertEquals(1000, shadowOf(reminder.myVibrator).getMilliseconds());
		AudioManager audio = app.getSystemService(AudioManager.class);
		// The music stream is raised to its maximum while the reminder rings.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		long fired = now();
		endRinging(reminder); // nobody answers
		assertTrue(reminder.isFinishing());
		// A reminder that nobody answers is scheduled again five minutes after it fired, and its
		// row's count becomes 2.
		assertEquals(2, alarmCount(1));
		assertEquals(fired + FIVE_MINUTES, alarms.getScheduledAlarms().get(0).triggerAtTime);

		// a pre-meal save now finds the snoozed row still fresh, and does not schedule it again
		later(Duration.ZERO);
		long next = save(true);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// The snoozed alarm for row 1 keeps its time, and only the new row 2 gets an alarm.
		assertEquals(2, scheduled.size());
		assertEquals(fired + FIVE_MINUTES, scheduled.get(0).triggerAtTime);
		assertAlarm(scheduled.get(1), next + TWO_HOURS, 2);
	}

	@Test
	public void discardOrBackEndsTheReminderAndRepeatSnoozesIt() throws Exception {
		List<ScheduledAlarm> scheduled = threeRemindersAMinuteApart();

		DialogActivity reminder = fire(scheduled.get(0));
		// button1 discards the reminder, so its row's count drops to 0 and its alarm is not
		// scheduled again.
		Screens.touch(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
		endRinging(reminder);
		assertTrue(reminder.isFinishing());
		assertEquals(0, alarmCount(1));
		assertEquals(2, alarms.getScheduledAlarms().size());

		reminder = fire(scheduled.get(1));
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		endRinging(reminder);
		assertTrue(reminder.isFinishing());
		assertEquals(0, alarmCount(2));
		assertEquals(1, alarms.getScheduledAlarms().size());

		reminder = fire(scheduled.get(2));
		long fired = now();
		ScheduledAlarm again = snooze(reminder);
		assertTrue(reminder.isFinishing());
		// The repeat button (button1b) reschedules row 3 five minutes after it fired. Firing that
		// alarm brings back a reminder for the same row.
		assertEquals(3, alarmCount(3));
		assertEquals(fired + FIVE_MINUTES, again.triggerAtTime);
		reminder = fire(again);
		assertEquals(3, reminder.id);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		String due = dialogText();

		// once a one-shot alarm has fired, the system may drop its PendingIntent before a repeat
		PendingIntent.getBroadcast(app, 3, new Intent(app, Alarm.class), PendingIntent.FLAG_NO_CREATE).cancel();
		reminder = fire(snooze(reminder));
		assertEquals(3, reminder.id);
		assertEquals(due, dialogText());
		endRinging(reminder);
	}

	@Test
	public void reminderClosesSilentlyWhenMeasuredRowGoneOrSwitchedOff() throws Exception {
		List<ScheduledAlarm> scheduled = threeRemindersAMinuteApart();

		prefs.edit().putBoolean("Desp_comidas", false).commit();
		// Switching the reminder off, erasing the row, and a post-meal measurement saved after the
		// pre-meal row each close the reminder without sound, dialog or vibration.
		assertClosedSilently(fire(scheduled.get(0)));
		prefs.edit().putBoolean("Desp_comidas", true).commit();

		db.erase_row(2);
		assertClosedSilently(fire(scheduled.get(1)));

		later(Duration.ZERO);
		save(false); // a real measurement a minute before the last reminder is due
		assertClosedSilently(fire(scheduled.get(2)));
		// A silent close schedules nothing again, so the schedule ends up empty.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	void assertClosedSilently(DialogActivity reminder) {
		assertTrue(reminder.isFinishing());
		assertNull(reminder.SoundVibrationThread);
		// fire resets ShadowDialog first, so null here means this reminder showed no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(shadowOf(reminder.myVibrator).isVibrating());
	}

	@Test
	public void toneLevelAndVibrationFollowTheSettings() throws Exception {
		start();
		save(true);
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// a "no measurement" entry near the reminder's time does not silence it
		later(Duration.ofMillis(alarm.triggerAtTime - now()));
		Screens.click(main, R.id.textView6);
		Screens.touch(main.findViewById(R.id.textView2));
		Screens.click(main, R.id.noMeas);
		Screens.touch(main.findViewById(R.id.textView4save));

		prefs.edit().putString("ringTonePath", "-1").putString("Sound_level", "low").putString("Vibration", "off").commit();
		DialogActivity reminder = fire(alarm);
		// ringTonePath "-1" plays the silent resource, and "low" plays at 0.23 volume.
		assertPlaying(reminder, resource(R.drawable.empty), 0.23f);
		assertFalse(shadowOf(reminder.myVibrator).isVibrating());
		alarm = snooze(reminder);

		Uri picked = Uri.parse("content://media/internal/audio/media/12");
		// A picked tone must be registered with ShadowMediaPlayer before it can be prepared and
		// played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo(500, 0));
		prefs.edit().putString("ringTonePath", picked.toString()).putString("Sound_level", "high").commit();
		reminder = fire(alarm);
		assertPlaying(reminder, DataSource.toDataSource(app, picked), 1f);
		alarm = snooze(reminder);

		prefs.edit().putString("ringTonePath", "default").putString("Sound_level", "off").commit();
		reminder = fire(alarm);
		// ringTonePath "default" falls back to the ding, and "off" still starts the player, at
		// volume 0.
		assertPlaying(reminder, resource(R.drawable.ding), 0f);
		snooze(reminder);
	}

	/** Taps the reminder's repeat button; gives the alarm scheduled again. */
	ScheduledAlarm snooze(DialogActivity reminder) throws InterruptedException {
		Screens.touch(ShadowDialog.getLatestDialog().findViewById(R.id.button1b));
		endRinging(reminder);
		// The fired alarm has left the schedule, so the one alarm listed is the reminder scheduled
		// again.
		return alarms.getScheduledAlarms().get(0);
	}

	@Test
	public void erasingAllMeasurementsCancelsEveryReminder() {
		start();
		save(true);
		later(Duration.ofMinutes(1));
		save(true);
		assertEquals(2, alarms.getScheduledAlarms().size());

		shadowOf(main).clickMenuItem(R.id.menu_measurements);
		Intent started; // the free version may show its ad page too
		// Started activities are skipped until the measurement list appears.
		do
			started = shadowOf(main).getNextStartedActivity();
		while (!started.getComponent().getClassName().equals(MyDataListFragmentActivity.class.getName()));
		MyDataListFragmentActivity list = Robolectric.buildActivity(MyDataListFragmentActivity.class, started).setup().get();
		// The database menu item asks for confirmation. Confirming erases every row and cancels
		// their alarms.
		shadowOf(list).clickMenuItem(R.id.menu_database);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, db.getAllValues().getCount());
	}

	@Test
	public void tonesAreRealPlayableSounds() throws Exception {
		for (int sound : new int[] { R.drawable.ding, R.drawable.empty }) {
			AudioInputStream in = AudioSystem
					.getAudioInputStream(new BufferedInputStream(app.getResources().openRawResource(sound)));
			// The resource is decoded into PCM bytes with javax.sound.
			byte[] pcm = in.readAllBytes();
			// The length in seconds is bytes / frame size / frame rate, and it must exceed 0.2 s.
			assertTrue(pcm.length / in.getFormat().getFrameSize() / in.getFormat().getFrameRate() > 0.2);
			boolean audible = false;
			for (byte b : pcm)
				audible |= b != 0;
			// The ding must contain a nonzero sample, while the silent tone must be all zeros.
			assertEquals(sound == R.drawable.ding, audible);
		}
	}

	// --- the app as the user and the system drive it

	void start() {
		controller = Screens.startMain();
		main = controller.get();
		// A separate adapter on the same database lets the checks read rows and ALARM_COUNT
		// directly.
		db = new GlucoParamDbAdapter(app).open();
	}

	/** Types 200 mg/dL (post-meal toggled on unless preMeal) and taps Save; gives the stored time. */
	List<ScheduledAlarm> threeRemindersAMinuteApart() throws Exception {
		// Three pre-meal rows saved a minute apart give rows 1 to 3 each an alarm two hours after
		// their measurement.
		start();
		save(true);
		later(Duration.ofMinutes(1));
		save(true);
		later(Duration.ofMinutes(1));
		save(true);
		return alarms.getScheduledAlarms();
	}

	long save(boolean preMeal) {
		if (!preMeal)
			Screens.click(main, R.id.textView6);
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button11, R.id.enter);
		Screens.touch(main.findViewById(R.id.textView4save));
		Cursor rows = db.getAllValues();
		rows.moveToLast();
		// The newest row is the one just saved, and its MESU_TIME is the measurement time that
		// reminders are based on.
		long measured = rows.getLong(rows.getColumnIndex("MESU_TIME"));
		rows.close();
		return measured;
	}

	/** The user comes back to the main screen after a while. */
	void later(Duration duration) {
		// The main screen is stopped and restarted around the clock advance, and it resumes with
		// the new time.
		controller.pause().stop();
		ShadowSystemClock.advanceBy(duration);
		controller.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	/** The alarm service sends the alarm's PendingIntent at its time; the receiver starts the reminder. */
	DialogActivity fire(ScheduledAlarm alarm) throws Exception {
		// The clock only moves forward. An alarm already due fires at the present time.
		if (alarm.triggerAtTime > now())
			ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - now()));
		// Dialogs and started activities from earlier steps are cleared, so the reads that follow
		// see only this reminder.
		ShadowDialog.reset();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		alarms.fireAlarm(alarm); // a one-shot alarm leaves the schedule and sends its PendingIntent
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
		DialogActivity reminder = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
		// the first ring is over when the sound thread waits out its first pause
		Thread sound = reminder.SoundVibrationThread;
		// The wait for the sound thread to sleep is capped at 2000 polls of 5 ms, about 10 s.
		for (int i = 0; i < 2000 && sound != null && sound.isAlive() && sound.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(5);
		return reminder;
	}

	/** Lets the 3 s pauses between rings pass at once, until the ringing ends. */
	static void endRinging(DialogActivity reminder) throws InterruptedException {
		Thread sound = reminder.SoundVibrationThread;
		// Each interrupt cuts one 3 s pause short. The loop repeats until the thread has run out
		// of rings.
		while (sound.isAlive()) {
			sound.interrupt();
			sound.join(20);
		}
		// Work the thread posted to the main looper, such as finishing or rescheduling, runs here.
		ShadowLooper.idleMainLooper();
	}

	static void assertPlaying(DialogActivity reminder, DataSource tone, float volume) {
		// backgroundSound is the reminder's MediaPlayer. Its data source, state and left volume
		// show which tone played and how loud.
		ShadowMediaPlayer player = shadowOf(reminder.backgroundSound);
		assertEquals(tone, player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(volume, player.getLeftVolume(), 0.001f);
	}

	static void assertAlarm(ScheduledAlarm alarm, long at, int id) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at, alarm.triggerAtTime);
		assertTrue(alarm.allowWhileIdle);
		// The PendingIntent's saved intent carries the row ID that the receiver passes on.
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1));
	}

	String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextViewC12content)).getText().toString();
	}

	int alarmCount(int id) {
		// Reads ALARM_COUNT for the row with this ID from the first row of the returned cursor.
		return db.getValueFromId("ALARM_COUNT", id).getInt(0);
	}

	DataSource resource(int id) {
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
	}


	static long now() {
		// The current time is read through Time, the same kind of value used here to compare
		// measurement and alarm times.
		Time now = new Time();
		now.setToNow();
		return now.toMillis(false);
	}
}
