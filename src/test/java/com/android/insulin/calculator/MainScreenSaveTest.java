/*
 * Saves entries from the main screen and checks what a save writes, the toast it shows, the advice
 * that can follow and how the form resets. The clock is set to 10:00 before each test. Rows are
 * read back through the application's database helper. A time picked in ManualDate replaces the
 * clock until the next save. Advice is read from the latest dialog and then closed, so each call
 * to advice sees only what the save before it showed.
 */
package com.android.insulin.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.TextView;

import insulin.calculator.R;

/**
 * Saving, its advice and the manual time, at 10:00 (Screens.TEN_AM: target mean 105). 03:00 falls
 * in the block 00-07: 0.8 U per KE, target 100-160.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSaveTest {

	/**
	 * The clock value stored in MESU_TIME by every save made without a manual time.
	 */
	private static final long NOW = Screens.TEN_AM;

	@Before
	public void clock() {
		Screens.clockAtTenAm();
	}

	private static void save(Activity main) {
		// The save view acts in a touch listener, so it is touched rather than clicked.
		Screens.touch(main.findViewById(R.id.textView4save));
	}

	/** The stored rows, oldest first, on the first one. */
	private static Cursor rows(Activity main) {
		// Reads through the same helper the app writes with. On an empty table moveToFirst finds
		// no row, but getCount still works.
		Cursor rows = ((MyApplication) main.getApplication()).getDataBaseData().getAllValues();
		rows.moveToFirst();
		return rows;
	}

	private static double value(Cursor rows, String column) {
		// getColumnIndexOrThrow throws when the column is missing, instead of reading index -1.
		return rows.getDouble(rows.getColumnIndexOrThrow(column));
	}

	/** Title and text of the advice dialog on show, closed with its button; "" when none shows. */
	private static String advice() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title view tells the advice dialog apart from other dialogs. Closing it with its
		// button makes the next call return "".
		if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.textViewtitle) == null)
			return "";
		String text = ((TextView) dialog.findViewById(R.id.textViewtitle)).getText() + ": "
				+ ((TextView) dialog.findViewById(R.id.TextViewC12content)).getText();
		Screens.touch(dialog.findViewById(R.id.button1));
		return text;
	}

	/** The date and time picked in ManualDate, opened by the clock button, and its OK. */
	private static void manualTime(ActivityController<Insulin_predictor> main, int day, int hour) {
		Screens.click(main.get(), R.id.ManualInsert);
		ManualDate screen = Screens.next(main.get(), ManualDate.class).get();
		((DatePicker) screen.findViewById(R.id.datePicker1)).updateDate(2024, 2, day);
		((TimePicker) screen.findViewById(R.id.timePicker1)).setCurrentHour(hour);
		((TimePicker) screen.findViewById(R.id.timePicker1)).setCurrentMinute(0);
		// OK finishes ManualDate, and Screens.back then hands its result to the main screen.
		Screens.touch(screen.findViewById(R.id.button1n));
		Screens.back(main, screen);
	}

	@Test
	public void saveStoresTheRowCountsItResetsTheFormAndSchedulesTheReminder() {
		Insulin_predictor main = Screens.startMain().get();
		save(main);
		// With the glucose field empty, nothing is written.
		assertEquals("No glucose: nothing stored.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(main).getCount());

		// 205 mg/dL, 3 KE and exercise 1 selected.
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button5, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);
		Screens.click(main, R.id.TextView01);
		save(main);
		assertEquals("Measurement 1 stored.", ShadowToast.getTextOfLatestToast());
		Cursor row = rows(main);
		assertEquals(1, row.getCount());
		assertEquals(205, value(row, "GLUCOSE"), 0);
		assertEquals(30, value(row, "CARBOHYDRATE"), 0);
		assertEquals(1, value(row, "EXERCISE_1"), 0);
		assertEquals(1, value(row, "PRE_MEAL"), 0);
		// MESU_TIME holds the clock in milliseconds, here TEN_AM.
		assertEquals(NOW, value(row, "MESU_TIME"), 0);
		// (3 U + (205 - 105) / 40) - 20 % = 4.4
		assertEquals(4, value(row, "FINAL_BOLUS"), 0);
		// CORRECTION_BOLUS is the correction before the exercise percentage: (205 - 105) / 40 =
		// 2.5.
		assertEquals(2.5, value(row, "CORRECTION_BOLUS"), 1e-9);
		assertEquals("", advice());

		assertEquals("", Screens.text(main, R.id.textView2));
		assertEquals("", Screens.text(main, R.id.textView2below));
		// After the save: no bolus to give, and the 2.5 U of correction just taken is active.
		assertEquals("(0.00) 2.50", Screens.text(main, R.id.BolusValueDecimal) + " " + Screens.text(main, R.id.TextView12));
		// The form goes back to pre-meal with no event selected.
		assertTrue(main.findViewById(R.id.textView4).isFocusable());
		assertFalse(main.findViewById(R.id.TextView01).isFocusable());
		// A save schedules an alarm with the AlarmManager.
		assertNotNull(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void aSaveThatCannotCountTheRowsShowsTheErrorAndLeavesLaterSavesOpen() {
		Insulin_predictor main = Screens.startMain().get();
		((MyApplication) main.getApplication()).closeDataBaseData();
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button5, R.id.enter);
		// Both passes show the error, so one failed save does not block the next. The reset clears
		// the toast, so each pass checks its own.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			save(main);
			assertEquals("Internal error", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void oneAdviceFollowsASave() {
		Insulin_predictor main = Screens.startMain().get();
		// 2.5 U of correction, still active, raises the allowed glucose to 205.
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button5, R.id.enter);
		// No advice follows, and the 2.5 U just saved becomes active correction.
		save(main);
		assertEquals("", advice());

		// Under the target without carbohydrate: ((60 - 78) / 40 + 2.5 U) per 0.1 U/g = 20.5 g slow.
		Screens.type(main, R.id.textView2, R.id.Button7, R.id.Button8, R.id.enter);
		// The active correction is still 2.50 before this save.
		assertEquals("2.50", Screens.text(main, R.id.TextView12));
		save(main);
		assertEquals("", advice());
		// This advice does not open on the save; it waits behind SlowView.
		assertEquals(View.VISIBLE, main.findViewById(R.id.SlowView).getVisibility());
		// Clicking SlowView hides it and opens the slow-carbohydrate dialog, whose 2.05 KE is the
		// 20.5 g above at 10 g per KE.
		Screens.click(main, R.id.SlowView);
		assertEquals(View.GONE, main.findViewById(R.id.SlowView).getVisibility());
		assertEquals("Slow carbohydrate: Recommended intake to avoid a low glucose later.\n\n"
				+ "Eat at least 2.05 KE of slow carbohydrate.\n\nEquivalent to:\n"
				+ "    2 glasses of milk\n    2 slices of bread\n", advice());

		Screens.type(main, R.id.textView2, R.id.Button3, R.id.Button11, R.id.Button11, R.id.enter);
		// At 300 mg/dL the high-glucose advice opens straight after the save.
		save(main);
		assertEquals("High glucose: Your glucose is high: check your ketones and drink water.", advice());

		// At or under 60: (105 - 41) / 40 U, as carbohydrate: 16 g.
		Screens.type(main, R.id.textView2, R.id.Button4, R.id.Button1, R.id.enter);
		// (105 - 41) / 40 = 1.6 U, which at 1 U per KE is 1.60 KE.
		save(main);
		assertEquals("Low glucose: Eat 1.60 KE of fast carbohydrate.\n\nEquivalent to:\n"
				+ "    2.5 pairs of sugar cubes\n    2 big sugar cubes\n    2 sugar packets\n"
				+ "    3 small sugar packets\n    3 dessert spoons of sugar\n", advice());

		// With a meal of 1 KE, not enough for the 11.75 g needed, raised to 12 g.
		Screens.type(main, R.id.textView2, R.id.Button5, R.id.Button8, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button1, R.id.enter);
		save(main);
		assertEquals("Low glucose: Eat at least 1.20 KE of fast carbohydrate.\n\nEquivalent to:\n"
				+ "    1.5 pairs of sugar cubes\n    2 big sugar cubes\n    1 sugar packets\n"
				+ "    2 small sugar packets\n    2 dessert spoons of sugar\n", advice());
		// The five saves in this test give five rows, and the count includes the first.
		assertEquals("Measurement 5 stored.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noMeasurementShowsDashesAndWorksFromTheTargetMean() {
		Insulin_predictor main = Screens.startMain().get();
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);
		Screens.type(main, R.id.textView2, R.id.noMeas);
		// The no-measurement key takes the place of typed digits.
		assertEquals("--", Screens.text(main, R.id.textView2));
		// With no glucose the target mean is used, so there is no correction and 3 KE gives 3.00.
		assertEquals("(3.00)", Screens.text(main, R.id.BolusValueDecimal));
		save(main);
		Cursor row = rows(main);
		// The stored glucose is the target mean, 105, marked by NO_MEASUREMENT.
		assertEquals(105, value(row, "GLUCOSE"), 0);
		assertEquals(1, value(row, "NO_MEASUREMENT"), 0);
	}

	@Test
	public void aBolusTypedInTheBolusFieldOverridesTheCalculatedOne() {
		Insulin_predictor main = Screens.startMain().get();
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button11, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);
		assertEquals("5", Screens.text(main, R.id.BolusValue));
		Screens.touch(main.findViewById(R.id.BolusValue));
		// In mg/dL without half dose the bolus field has no dot, so a typed bolus is in whole
		// units.
		assertFalse(main.findViewById(R.id.dot).isEnabled());
		Screens.click(main, R.id.Button7, R.id.enter);
		assertEquals("7", Screens.text(main, R.id.BolusValue));
		save(main);
		// The typed 7 is stored in place of the calculated 5.
		assertEquals(7, value(rows(main), "FINAL_BOLUS"), 0);
	}

	@Test
	public void anEarlierManualTimeIsTheMeasurementTimeAndItsBlockUntilTheSave() {
		ActivityController<Insulin_predictor> controller = Screens.startMain();
		Insulin_predictor main = controller.get();
		// 03:00 on the day before the clock's day.
		manualTime(controller, 14, 3);
		// Focusability shows that manual time is on.
		assertTrue(main.findViewById(R.id.ManualInsert).isFocusable());
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button1, R.id.Button11, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);
		// Block 00-07: 3 x 0.8 U plus (210 - 130) / 40 U.
		assertEquals("(4.40)", Screens.text(main, R.id.BolusValueDecimal));
		save(main);
		// The save turns manual time off again.
		assertFalse(main.findViewById(R.id.ManualInsert).isFocusable());

		Screens.type(main, R.id.textView2, R.id.Button1, R.id.Button8, R.id.Button5, R.id.enter);
		save(main);
		Cursor rows = rows(main);
		// The first row keeps the picked time; the second, saved after it, has the clock's time.
		assertEquals(new GregorianCalendar(2024, 2, 14, 3, 0).getTimeInMillis(), value(rows, "MESU_TIME"), 0);
		rows.moveToNext();
		assertEquals(NOW, value(rows, "MESU_TIME"), 0);
	}

	@Test
	public void aLaterManualTimeIsRefusedAndTurningManualOffGoesBackToNow() {
		ActivityController<Insulin_predictor> controller = Screens.startMain();
		Insulin_predictor main = controller.get();
		// The day after the clock's day is later than now, so it is refused and manual time stays
		// off.
		manualTime(controller, 16, 3);
		assertEquals("The time must be earlier than now.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.findViewById(R.id.ManualInsert).isFocusable());

		manualTime(controller, 14, 3);
		// A second click on the clock button turns manual time off before any save.
		Screens.click(main, R.id.ManualInsert);
		assertFalse(main.findViewById(R.id.ManualInsert).isFocusable());
		Screens.type(main, R.id.textView2, R.id.Button1, R.id.Button8, R.id.Button5, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);
		// Block 07-12 again: 3 U plus (185 - 105) / 40 U.
		assertEquals("(5.00)", Screens.text(main, R.id.BolusValueDecimal));
		save(main);
		// The row's time is the clock's, so the picked time was dropped.
		assertEquals(NOW, value(rows(main), "MESU_TIME"), 0);
	}
}
