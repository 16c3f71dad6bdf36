/*
 * Drives the advisor settings, the time-block editor and the insulin-action editor, then checks
 * both the stored preferences and their effect on the main screen's bolus, active insulin and
 * advice dialogs. openAdvisor opens the advisor from the main menu and returns its controller, so
 * Screens.back can later hand the result to the main screen. leaveAnswering presses back on an
 * edited screen and answers its save dialog. blocks flattens the time-block titles into one
 * string. The save and typeGlucoseAndCarbohydrate helpers type values on the main screen the way a
 * user does.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdvisorActivityTest {

	/**
	 * The controller is returned instead of the activity, because Screens.back needs it to deliver
	 * the result.
	 */
	private static ActivityController<SettingsAdvisorActivity> openAdvisor(ActivityController<Insulin_predictor> main) {
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings_advisor);
		return Screens.next(main.get(), SettingsAdvisorActivity.class);
	}

	/** Back on a changed screen asks to save; the answer is the dialog's button. */
	private static void leaveAnswering(Activity screen, int button) {
		// The looper runs after back so that the save dialog is showing, and again after the click
		// so that saving and finishing are processed.
		screen.onBackPressed();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String blocks(SettingsAdvisorActivity advisor) {
		// Each block title is followed by ';', so the whole list of blocks and its order can be
		// compared in one assert.
		PreferenceCategory list = (PreferenceCategory) advisor.findPreference("time_blocks");
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getPreferenceCount(); i++)
			titles.append(list.getPreference(i).getTitle()).append(';');
		return titles.toString();
	}

	private static void typeGlucoseAndCarbohydrate(Insulin_predictor main) {
		Screens.touch(main.findViewById(R.id.textView2));
		// Keys 2, 0, 0 type 200 mg/dL. The key 3 in the carbohydrate field (textView2below) gives
		// 3 KE.
		Screens.click(main, R.id.Button2, R.id.Button11, R.id.Button11, R.id.enter);
		Screens.touch(main.findViewById(R.id.textView2below));
		Screens.click(main, R.id.Button3, R.id.enter);
	}

	@Test
	public void snackRiseAndEventPercentagesAreCheckedStoredAndUsed() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		SettingsAdvisorActivity advisor = openAdvisor(main).get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(advisor);

		// snack 0..24 g in KE (0..2.4), raise 50..200 mg/dL, events -50..50 %.
		for (String[] refused : new String[][] { { "snack", "2.5", "1" }, { "snack", "-0.1", "1" },
				{ "raise", "49", "50" }, { "raise", "201", "50" }, { "exercise1", "51", "-20" },
				{ "Symlin", "-51", "0" }, { "illness", "1.5", "10" } }) {
			ShadowToast.reset();
			Prefs.type(advisor, refused[0], refused[1]);
			// snack and raise are decimal fields and report the double-format message. The event
			// percentages are whole numbers, so "1.5" for illness is refused with the integer
			// message.
			int message = refused[0].equals("snack") || refused[0].equals("raise") ? R.string.InvalidDoubleNumberFormat
					: R.string.InvalidIntegerNumberFormat;
			assertEquals(refused[1], advisor.getString(message), ShadowToast.getTextOfLatestToast());
			// The third column holds the default that a refused value leaves stored.
			assertEquals(refused[2], prefs.getString(refused[0], null));
		}
		// These are the range ends and in-between values, each expected to be stored as typed.
		String[][] accepted = { { "snack", "2.4" }, { "raise", "200" }, { "no_meal", "-50" }, { "exercise1", "50" },
				{ "exercise2", "-30" }, { "stress", "20" }, { "illness", "15" }, { "premenstrual", "5" }, { "Symlin", "-5" } };
		for (String[] value : accepted)
			Prefs.type(advisor, value[0], value[1]);
		for (String[] value : accepted)
			assertEquals(value[1], prefs.getString(value[0], null));
		advisor.onBackPressed();
		// Back on the advisor list needs no dialog and returns RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(advisor).getResultCode());
		Screens.back(main, advisor);

		// The exercise 1 button adds its 50 % to the bolus.
		typeGlucoseAndCarbohydrate(main.get());
		String plain = Screens.text(main.get(), R.id.BolusValueDecimal);
		Screens.click(main.get(), R.id.TextView01);
		// The decimal bolus reads like "(4.00)". Stripping the parentheses gives 4.00, and the 50
		// % exercise button should then show "(6.00)".
		double bolus = Double.parseDouble(plain.substring(1, plain.length() - 1));
		assertEquals(String.format(Locale.US, "(%.2f)", bolus * 1.5), Screens.text(main.get(), R.id.BolusValueDecimal));
	}

	@Test
	public void aTimeBlockEndingAtMidnightBecomesTheOnlyBlockAndSetsTheBolus() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		ActivityController<SettingsAdvisorActivity> advisor = openAdvisor(main);
		// The four default blocks cover the day with boundaries at 07, 12 and 19.
		assertEquals("From 00:00 to 07:00;From 07:00 to 12:00;From 12:00 to 19:00;From 19:00 to 00:00;",
				blocks(advisor.get()));

		Prefs.tap(advisor.get(), "1");
		Time_blocks_activity block = Screens.next(advisor.get(), Time_blocks_activity.class).get();
		// The entry with key "1" opens the editor for index "0".
		assertEquals("0", block.getIntent().getStringExtra("ACTIVITY"));
		assertEquals("Time block 1", Screens.text(block, R.id.textView2));
		// Each click lowers the end by an hour, so seven clicks take 07:00 to 00:00.
		for (int i = 0; i < 7; i++)
			Screens.click(block, R.id.ImageButton05);
		assertEquals("00:00", Screens.text(block, R.id.EditText07) + ":" + Screens.text(block, R.id.EditText08));
		((EditText) block.findViewById(R.id.EditText02)).setText("2");
		leaveAnswering(block, DialogInterface.BUTTON_POSITIVE);
		assertTrue(block.isFinishing());
		Screens.back(advisor, block);
		// With its end at 00:00, block 1 now spans the whole day and is the only title left.
		assertEquals("From 00:00 to 00:00;", blocks(advisor.get()));

		advisor.get().onBackPressed();
		Screens.back(main, advisor.get());
		// All day: 2 U per KE, target 100-160, 1 U per 40 mg/dL. 3 KE and 200 mg/dL give
		// 6.0 + (200 - 130) / 40 = 7.8 (the correction rounded to one decimal).
		typeGlucoseAndCarbohydrate(main.get());
		// BolusValue shows the whole-unit rounding of 7.8, while BolusValueDecimal keeps two
		// decimals.
		assertEquals("8", Screens.text(main.get(), R.id.BolusValue));
		assertEquals("(7.80)", Screens.text(main.get(), R.id.BolusValueDecimal));
	}

	@Test
	public void aLaterEndMovesTheFollowingBlocksAndABadValueIsNotSaved() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		ActivityController<SettingsAdvisorActivity> advisor = openAdvisor(main);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(advisor.get());

		// Block 2 (07-12) now ends at 20:00: block 3 (12-19) is squeezed to 20-20, block 4 starts at 20.
		Prefs.tap(advisor.get(), "2");
		Time_blocks_activity block = Screens.next(advisor.get(), Time_blocks_activity.class).get();
		// Eight clicks raise block 2's end from 12:00 to 20:00, one hour per click.
		for (int i = 0; i < 8; i++)
			Screens.click(block, R.id.ImageButton04);
		leaveAnswering(block, DialogInterface.BUTTON_POSITIVE);
		Screens.back(advisor, block);
		assertEquals("From 00:00 to 07:00;From 07:00 to 20:00;From 20:00 to 20:00;From 20:00 to 00:00;",
				blocks(advisor.get()));

		// The end never goes before the start; a wrong field gives a toast and nothing is saved.
		Prefs.tap(advisor.get(), "3");
		block = Screens.next(advisor.get(), Time_blocks_activity.class).get();
		Screens.click(block, R.id.ImageButton05, R.id.ImageButton07);
		assertEquals("20:00", Screens.text(block, R.id.EditText07) + ":" + Screens.text(block, R.id.EditText08));
		((EditText) block.findViewById(R.id.editText1)).setText("45");
		// Back with an invalid field finishes the editor without a save dialog. It only shows a
		// toast naming the field, so min3 keeps its 80.
		block.onBackPressed();
		assertTrue(block.isFinishing());
		assertEquals("Ideal interval: " + block.getString(R.string.InvalidDoubleNumberFormat),
				ShadowToast.getTextOfLatestToast());
		assertEquals("80", prefs.getString("min3", null));

		// Answering no leaves the block as it was.
		Prefs.tap(advisor.get(), "4");
		block = Screens.next(advisor.get(), Time_blocks_activity.class).get();
		((EditText) block.findViewById(R.id.EditText04)).setText("1.5");
		leaveAnswering(block, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(block.isFinishing());
		assertEquals("1", prefs.getString("CHO_quantity4", null));
	}

	private static String dialogText(int id) {
		// Reads a text view from whichever dialog was shown most recently.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Types the given glucose keys into the glucose field, confirms them with enter and taps save.
	 */
	private static void save(Insulin_predictor main, int... glucoseKeys) {
		Screens.touch(main.findViewById(R.id.textView2));
		Screens.click(main, glucoseKeys);
		Screens.click(main, R.id.enter);
		Screens.touch(main.findViewById(R.id.textView4save));
	}

	@Test
	public void aLongerInsulinDelayKeepsTheActiveInsulinOnTheMainScreen() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		save(main.get(), R.id.Button2, R.id.Button5, R.id.Button11);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		// Pausing and resuming makes the main screen recompute the active insulin at the advanced
		// clock.
		main.pause().resume();
		String full = Screens.text(main.get(), R.id.TextView12);
		// Default action: 1 h delay, 4 h active; two hours later a third of it is gone.
		ShadowSystemClock.advanceBy(Duration.ofHours(2));
		main.pause().resume();
		// Worked example: 121 minutes after the dose, 61 minutes lie past the 1 h delay, out of
		// the 180 minutes between the delay and the 4 h end. So 61/180 of the insulin is gone.
		double left = Double.parseDouble(full) * (1 - 61.0 / 180);
		assertEquals(String.format(Locale.US, "%.2f", left), Screens.text(main.get(), R.id.TextView12));

		ActivityController<SettingsAdvisorActivity> advisor = openAdvisor(main);
		Prefs.tap(advisor.get(), "insulin_action_data");
		Insulin_action action = Screens.next(advisor.get(), Insulin_action.class).get();
		// Two clicks raise the delay from 01 to 03 hours, and the active time stays at 04.
		Screens.click(action, R.id.ImageButtonA04, R.id.ImageButtonA04);
		leaveAnswering(action, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(action).getResultCode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(action);
		assertEquals("03", prefs.getString("delay_hour", null));
		assertEquals("04", prefs.getString("active_hour", null));
		Screens.back(advisor, action);
		advisor.get().onBackPressed();
		Screens.back(main, advisor.get());

		// A 3 h delay: the insulin given 2 h ago still acts in full.
		assertEquals(full, Screens.text(main.get(), R.id.TextView12));
	}

	@Test
	public void theActiveTimeNeverGoesBelowTheDelayAndNoKeepsTheOldAction() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		ActivityController<SettingsAdvisorActivity> advisor = openAdvisor(main);
		Prefs.tap(advisor.get(), "insulin_action_data");
		Insulin_action action = Screens.next(advisor.get(), Insulin_action.class).get();
		// These clicks push the active time down toward the delay, and it stops at the 1 h delay
		// (01:00).
		for (int i = 0; i < 4; i++)
			Screens.click(action, R.id.ImageButtonB01);
		Screens.click(action, R.id.ImageButtonB03);
		assertEquals("01:00", Screens.text(action, R.id.editTextB2) + ":" + Screens.text(action, R.id.EditTextB06));
		leaveAnswering(action, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(action.isFinishing());
		// Answering No cancels the screen and keeps the stored active_hour of "04".
		assertEquals(Activity.RESULT_CANCELED, shadowOf(action).getResultCode());
		assertEquals("04", PreferenceManager.getDefaultSharedPreferences(action).getString("active_hour", null));
	}

	@Test
	public void theLastFastAndSlowAdviceOfASaveAreShown() {
		// Robolectric's clock starts at 0 ms, which the advice screen reads as "never".
		ShadowSystemClock.advanceBy(Duration.ofDays(400));
		ActivityController<Insulin_predictor> main = Screens.startMain();
		// 50 mg/dL is below the low limit: fast carbohydrate advice.
		save(main.get(), R.id.Button5, R.id.Button11);
		// 250 mg/dL gets a correction; 100 mg/dL a minute later, with that insulin acting: slow advice.
		save(main.get(), R.id.Button2, R.id.Button5, R.id.Button11);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		main.pause().resume();
		// The keys 1, 0, 0 type 100 mg/dL. Together with the 250 saved a minute earlier, this
		// produces the slow advice.
		save(main.get(), R.id.Button1, R.id.Button11, R.id.Button11);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
		// The advice is stored in grams, and the dialogs show it divided by 10 as KE.
		double fast = Double.parseDouble(prefs.getString("recommended", null));
		double slow = Double.parseDouble(prefs.getString("recommended_slow", null));
		assertTrue(fast > 0 && slow > 0);

		SettingsAdvisorActivity advisor = openAdvisor(main).get();
		Prefs.tap(advisor, "recommended_callback");
		Time time = new Time();
		// The date line is rebuilt from the stored advice time with Time, and the month name comes
		// from R.array.months.
		time.set(prefs.getLong("last_recommended_fast_time", 0));
		String shown = dialogText(R.id.TextViewC12content);
		assertEquals("Last fast carbohydrate advice", dialogText(R.id.textViewtitle));
		assertTrue(shown, shown.startsWith(String.format(Locale.US, "Date: %02d:%02d. %02d/%s/%d.\n\nEat %.2f KE of fast",
				time.hour, time.minute, time.monthDay, advisor.getResources().getStringArray(R.array.months)[time.month],
				time.year, fast / 10)));
		// Worked example: fast = 15 g shows "1.50 KE", and Math.round(1.5) = 2 sugar packets.
		assertTrue(shown, shown.contains("    " + Math.round(fast / 10.0) + " sugar packets"));
		// The fast-advice dialog is closed before the slow one is opened, so dialogText then reads
		// the new dialog.
		Screens.touch(ShadowDialog.getLatestDialog().findViewById(R.id.button1));

		Prefs.tap(advisor, "recommended_slow_callback");
		shown = dialogText(R.id.TextViewC12content);
		assertTrue(shown, shown.contains(String.format(Locale.US, "Eat at least %.2f KE of slow carbohydrate.", slow / 10)));
		assertTrue(shown, shown.contains("    " + Math.round(slow / 10.0) + " slices of bread"));
	}
}
