/*
 * Drives SettingsActivity through its preference dialogs with the Prefs helpers, then checks what
 * lands in the default SharedPreferences and on the main screen. Each scenario opens settings from
 * the main screen's menu, picks up the started screen with Screens.next and hands its result back
 * with Screens.back. The scenarios cover a unit change that makes the main screen rescale stored
 * values, the reminder switch with its sound, vibration and ringtone, and the ranges accepted for
 * the glucose limits in each unit.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void unitsHalfDoseAndLimitsAreStoredAndTheMainScreenRescales() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = Screens.next(main.get(), SettingsActivity.class).get();

		Prefs.choose(settings, "Units_list_options", "grams");
		Prefs.choose(settings, "Half_dose", "on");
		Prefs.type(settings, "Hiper", "300");
		Prefs.type(settings, "Hipo", "72");
		// The glucose unit is chosen last because, as the next two asserts show, this choice
		// finishes the settings screen with RESULT_OK.
		Prefs.choose(settings, "Glucose_Units_list_options", "mmol/L");
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		Screens.back(main, settings);

		// Stored in the old units (mg/dL, KE), rescaled by the main screen to mmol/L and grams.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Worked numbers: Hiper 300 / 18 = 16.67 and Hipo 72 / 18 = 4.00, and the default raise of
		// 50 gives 50 / 18 = 2.78. CHO_quantity1 and snack, held as 1 KE, become 10.00 g.
		assertEquals("16.67", prefs.getString("Hiper", null));
		assertEquals("4.00", prefs.getString("Hipo", null));
		assertEquals("2.78", prefs.getString("raise", null));
		assertEquals("10.00", prefs.getString("CHO_quantity1", null));
		assertEquals("10.00", prefs.getString("snack", null));
		// With no glucose or carbohydrate typed, the labels show the new units and the bolus reads
		// 0.0.
		assertEquals("mmol/L", Screens.text(main.get(), R.id.textView3));
		assertEquals("g", Screens.text(main.get(), R.id.EditText05));
		assertEquals("0.0", Screens.text(main.get(), R.id.BolusValue));
	}

	@Test
	public void reminderSwitchSoundVibrationAndToneAreStored() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = Screens.next(main.get(), SettingsActivity.class).get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		// The switch starts on. Reading it back with a default of true proves that false was
		// actually stored.
		Prefs.tap(settings, "Desp_comidas");
		Prefs.choose(settings, "Sound_level", "high");
		Prefs.choose(settings, "Vibration", "off");
		assertEquals(false, prefs.getBoolean("Desp_comidas", true));
		assertEquals("high", prefs.getString("Sound_level", null));
		assertEquals("off", prefs.getString("Vibration", null));

		// The tone comes from the system's ringtone picker.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Tapping the tone entry starts the system ringtone picker for notification sounds instead
		// of a dialog.
		Prefs.tap(settings, "select_sound");
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		// receiveResult hands the picker's answer to the settings screen, the way the system
		// returns an activity result.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs.getString("ringTonePath", null));

		// The picker opens again on the stored tone; "Silent" returns no uri.
		Prefs.tap(settings, "select_sound");
		picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(tone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
		// A picker result without a picked uri is stored as the string "-1".
		assertEquals("-1", prefs.getString("ringTonePath", null));

		settings.onBackPressed();
		Screens.back(main, settings);

		// With the reminder off, a pre-meal measurement saved on the main screen sets no alarm.
		Screens.touch(main.get().findViewById(R.id.textView2));
		// Keys 2, 5, 0 and enter type 250 mg/dL as a pre-meal value. Touching textView4save then
		// saves the row.
		Screens.click(main.get(), R.id.Button2, R.id.Button5, R.id.Button11, R.id.enter);
		Screens.touch(main.get().findViewById(R.id.textView4save));
		AlarmManager alarms = (AlarmManager) main.get().getSystemService(Context.ALARM_SERVICE);
		// With the reminder switched off, saving schedules nothing.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void glucoseLimitsOutsideTheirRangeInTheChosenUnitAreRefused() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = Screens.next(main.get(), SettingsActivity.class).get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		// mg/dL: high 180..350, low 50..90, both ends included.
		for (String[] refused : new String[][] { { "Hiper", "179" }, { "Hiper", "351" }, { "Hiper", "2x0" },
				{ "Hipo", "49" }, { "Hipo", "91" } }) {
			ShadowToast.reset();
			Prefs.type(settings, refused[0], refused[1]);
			// The refused value is the assert message, so a failure names the input that was
			// wrongly accepted.
			assertEquals(refused[1], settings.getString(R.string.InvalidDoubleNumberFormat), ShadowToast.getTextOfLatestToast());
		}
		// The defaults are left untouched by every refused entry.
		assertEquals("250", prefs.getString("Hiper", null));
		assertEquals("60", prefs.getString("Hipo", null));
		// Typing exactly 350 and 50 shows that both range ends are accepted.
		Prefs.type(settings, "Hiper", "350");
		Prefs.type(settings, "Hipo", "50");
		assertEquals("350", prefs.getString("Hiper", null));
		assertEquals("50", prefs.getString("Hipo", null));

		// mmol/L: the same limits divided by 18 (high up to 19.44, low from 2.78).
		Prefs.choose(settings, "Glucose_Units_list_options", "mmol/L");
		Screens.back(main, settings);
		// The unit choice finished the screen, so settings is opened again from the menu to keep
		// typing.
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		settings = Screens.next(main.get(), SettingsActivity.class).get();
		Prefs.type(settings, "Hiper", "19.5");
		Prefs.type(settings, "Hipo", "2.7");
		// 19.5 and 2.7 fall outside the range and are refused. The stored values are still 350 and
		// 50, rescaled to 350 / 18 = 19.44 and 50 / 18 = 2.78 when the unit changed.
		assertEquals("19.44", prefs.getString("Hiper", null));
		assertEquals("2.78", prefs.getString("Hipo", null));
		Prefs.type(settings, "Hiper", "10");
		Prefs.type(settings, "Hipo", "5");
		// In-range values are stored exactly as typed, without being reformatted to two decimals.
		assertEquals("10", prefs.getString("Hiper", null));
		assertEquals("5", prefs.getString("Hipo", null));
	}
}
