/*
 * Types glucose, carbohydrate and bolus values on the main screen's keypad and checks the bolus
 * the screen derives from them with the clock at 10:00. Each test starts the launcher activity
 * through Screens, presses keys by id and reads the text fields back. Percentages, menus and half
 * dose are written to the default shared preferences before the start. Units are changed through
 * the settings screen, so the main screen picks them up when it resumes. Expected strings follow
 * the screen's own formats: a bracketed two-decimal bolus beside a rounded one.
 */
package com.android.insulin.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import insulin.calculator.R;
import preferences.SettingsActivity;

/** Entries on the main screen at 10:00: 1 U per KE (10 g), 1 U per 40 mg/dL, target mean 105. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenEntryTest {

	private SharedPreferences prefs;

	@Before
	public void clock() {
		// Set before each start, so that every test falls in the 07-12 block whose factors the
		// expected values assume.
		Screens.clockAtTenAm();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A unit chosen in the settings screen, opened from the menu; back on the main screen stored amounts are rescaled. */
	private void units(ActivityController<Insulin_predictor> main, String key, String value) {
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		Activity settings = Screens.next(main.get(), SettingsActivity.class).get();
		// Written straight to the preferences while the settings screen is open, in place of
		// tapping its list.
		prefs.edit().putString(key, value).commit();
		// Back finishes the settings screen, so that its result can be handed to the main screen.
		settings.onBackPressed();
		// Hands the result back and resumes the main screen, so the new unit applies to the keys
		// typed next.
		Screens.back(main, settings);
	}

	@Test
	public void glucoseAndCarbohydrateOnTheKeypadGiveTheBolus() {
		Insulin_predictor main = Screens.startMain().get();
		// Touching the glucose field opens the keypad. In mg/dL the dot is off and the
		// no-measurement key is on, the reverse of the carbohydrate field below.
		Screens.touch(main.findViewById(R.id.textView2));
		assertFalse(main.findViewById(R.id.dot).isEnabled());
		assertTrue(main.findViewById(R.id.noMeas).isEnabled());
		// 2, 0, 5, delete, 0, then a tap outside the keypad acts as Enter.
		Screens.click(main, R.id.Button2, R.id.Button11, R.id.Button5, R.id.Delete, R.id.Button11, R.id.include_layout_bottom);
		// The keypad is hidden after the outside tap, which ended the glucose entry without Enter.
		assertEquals(View.GONE, main.findViewById(R.id.include_layout).getVisibility());

		Screens.touch(main.findViewById(R.id.textView2below));
		assertTrue(main.findViewById(R.id.dot).isEnabled());
		assertFalse(main.findViewById(R.id.noMeas).isEnabled());
		Screens.click(main, R.id.Button2, R.id.dot, R.id.Button5, R.id.enter);

		// 2.5 U for 2.5 KE plus (200 - 105) / 40 = 2.4 U of correction.
		assertEquals("200", Screens.text(main, R.id.textView2));
		assertEquals("2.5", Screens.text(main, R.id.textView2below));
		// BolusValue rounds the 4.9 U sum to 5 whole units, while BolusValueDecimal keeps 4.90.
		assertEquals("5", Screens.text(main, R.id.BolusValue));
		assertEquals("(4.90)", Screens.text(main, R.id.BolusValueDecimal));
		// TextView12 stays at 0.00 because nothing has been saved yet.
		assertEquals("0.00", Screens.text(main, R.id.TextView12));
	}

	@Test
	public void valuesPastTheLimitsAreClampedWithAToastAndAnEmptyFieldCountsAsZero() {
		Insulin_predictor main = Screens.startMain().get();
		// Five nines: the keypad takes four.
		Screens.type(main, R.id.textView2, R.id.Button9, R.id.Button9, R.id.Button9, R.id.Button9, R.id.Button9, R.id.enter);
		// Four nines make 9999, which is above the 800 limit, so the field is set to the limit and
		// a toast names the range.
		assertEquals("800", Screens.text(main, R.id.textView2));
		assertEquals("Glucose out of range: 0 - 800.0 mg/dL", ShadowToast.getTextOfLatestToast());
		Screens.type(main, R.id.textView2below, R.id.Button9, R.id.Button9, R.id.Button9, R.id.enter);
		// 999 KE is cut to the 24.0 KE limit.
		assertEquals("24.0", Screens.text(main, R.id.textView2below));
		assertEquals("Carbohydrate out of range: 0 - 24.0 KE", ShadowToast.getTextOfLatestToast());
		Screens.type(main, R.id.BolusValue, R.id.Button6, R.id.Button11, R.id.enter);
		// 60 U is cut to the 50 U limit.
		assertEquals("50", Screens.text(main, R.id.BolusValue));
		assertEquals("Bolus out of range: 0 - 50.0 U.", ShadowToast.getTextOfLatestToast());

		Screens.type(main, R.id.textView2, R.id.enter);
		assertEquals("", Screens.text(main, R.id.textView2));
		// With glucose emptied, the bolus is 24 KE × 1 U = 24.00 with no correction added.
		assertEquals("(24.00)", Screens.text(main, R.id.BolusValueDecimal));
		Screens.type(main, R.id.textView2below, R.id.enter);
		assertEquals("", Screens.text(main, R.id.textView2below));
		// With carbohydrate emptied as well, nothing is left, and the whole-unit bolus reads 0.
		assertEquals("0", Screens.text(main, R.id.BolusValue));
	}

	@Test
	public void mmolPerLitreAndTheFourCarbohydrateUnitsConvertToTheSameBolus() {
		ActivityController<Insulin_predictor> controller = Screens.startMain();
		Insulin_predictor main = controller.get();
		units(controller, "Glucose_Units_list_options", "mmol/L");
		units(controller, "Units_list_options", "grams");
		Screens.touch(main.findViewById(R.id.textView2));
		// In mmol/L the glucose field takes a dot, unlike in mg/dL.
		assertTrue(main.findViewById(R.id.dot).isEnabled());
		// 11.1 mmol/L × 18 = 199.8 mg/dL, so the correction matches the 200 mg/dL case: (199.8 -
		// 105) / 40 = 2.37, shown as 2.4.
		Screens.click(main, R.id.Button1, R.id.Button1, R.id.dot, R.id.Button1, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.Button11, R.id.enter);
		// 11.1 mmol/L = 199.8 mg/dL and 30 g: 3 U plus 2.4 U, as in mg/dL and KE.
		assertEquals("11.1", Screens.text(main, R.id.textView2));
		assertEquals("30.0", Screens.text(main, R.id.textView2below));
		assertEquals("g", Screens.text(main, R.id.EditText05));
		// 30 g at 10 g per KE is 3 KE, so 3 U plus the 2.4 U correction gives 5.40.
		assertEquals("(5.40)", Screens.text(main, R.id.BolusValueDecimal));

		// Each pair is a unit and the amount of it equal to the 30 g above, so the bolus stays at
		// 5.40: 30 / 2.5 = 12 g per BE and 30 / 2 = 15 g per CC.
		String[][] units = { { "BE", "2.5" }, { "CC", "2.0" }, { "KE", "3.0" } };
		// Keys for the amounts, in the same order. Enter is clicked separately because type takes
		// the keys as one array.
		int[][] keys = { { R.id.Button2, R.id.dot, R.id.Button5 }, { R.id.Button2 }, { R.id.Button3 } };
		for (int i = 0; i < units.length; i++) {
			units(controller, "Units_list_options", units[i][0]);
			Screens.type(main, R.id.textView2below, keys[i]);
			Screens.click(main, R.id.enter);
			// The unit name is the assert message, so a failure reports which unit broke.
			assertEquals(units[i][0], units[i][1], Screens.text(main, R.id.textView2below));
			assertEquals(units[i][0], "(5.40)", Screens.text(main, R.id.BolusValueDecimal));
		}

		Screens.type(main, R.id.textView2, R.id.Button5, R.id.Button11, R.id.enter);
		// 50 mmol/L is past the limit, which in this unit is 800 / 18 = 44.4.
		assertEquals("44.4", Screens.text(main, R.id.textView2));
		assertEquals("Glucose out of range: 0 - 44.4 mmol/L", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preAndPostMealExcludeEachOtherAndEventsChangeTheBolusByTheirPercentages() {
		// Percentages for the events from TextView04 to TextViewSym; the first three events keep
		// their defaults.
		prefs.edit().putString("stress", "30").putString("no_meal", "-40").putString("premenstrual", "20")
				.putString("Symlin", "-50").commit();
		Insulin_predictor main = Screens.startMain().get();
		Screens.type(main, R.id.textView2below, R.id.Button1, R.id.Button11, R.id.enter);
		// 10 KE at 1 U each with no glucose gives the 10.00 base that every event changes.
		assertEquals("(10.00)", Screens.text(main, R.id.BolusValueDecimal));

		Screens.click(main, R.id.textView6);
		// Focusability shows which of pre-meal and post-meal is selected; tapping one turns the
		// other off.
		assertTrue(main.findViewById(R.id.textView6).isFocusable());
		assertFalse(main.findViewById(R.id.textView4).isFocusable());
		Screens.click(main, R.id.textView4);
		assertTrue(main.findViewById(R.id.textView4).isFocusable());
		assertFalse(main.findViewById(R.id.textView6).isFocusable());

		// Exercise 1 -20 %, exercise 2 -10 %, illness +10 % (the defaults), then the ones set above.
		int[] events = { R.id.TextView01, R.id.TextView02, R.id.TextView03, R.id.TextView04, R.id.TextView05,
				R.id.TextView06, R.id.TextViewSym };
		// 10 U with each percentage applied: -20 % gives 8, -10 % gives 9, +10 % gives 11, +30 %
		// gives 13, -40 % gives 6, +20 % gives 12 and -50 % gives 5.
		String[] bolus = { "(8.00)", "(9.00)", "(11.00)", "(13.00)", "(6.00)", "(12.00)", "(5.00)" };
		for (int i = 0; i < events.length; i++) {
			Screens.click(main, events[i]);
			assertEquals(bolus[i], Screens.text(main, R.id.BolusValueDecimal));
			// A second click turns the event off, so each event is measured alone from 10.00.
			Screens.click(main, events[i]);
			assertEquals("(10.00)", Screens.text(main, R.id.BolusValueDecimal));
		}
		// Percentages add up: -20 % + 10 %.
		Screens.click(main, R.id.TextView01, R.id.TextView03);
		assertEquals("(9.00)", Screens.text(main, R.id.BolusValueDecimal));
	}

	@Test
	public void menuPresetsSetTheCarbohydrate() {
		// Menu carbohydrates in KE, stored as strings.
		prefs.edit().putString("Menu1_Id", "2.5").putString("Menu2_Id", "4").putString("Menu3_Id", "1.5").commit();
		Insulin_predictor main = Screens.startMain().get();
		int[] menus = { R.id.TextView08, R.id.TextView09, R.id.TextView10 };
		String[] carbohydrate = { "2.5", "4.0", "1.5" };
		for (int i = 0; i < menus.length; i++) {
			// The menus act in a touch listener, so they are touched rather than clicked.
			Screens.touch(main.findViewById(menus[i]));
			assertEquals(carbohydrate[i], Screens.text(main, R.id.textView2below));
			// With no glucose the bolus is the carbohydrate at 1 U per KE, for example 2.5 KE
			// gives (2.50).
			assertEquals("(" + carbohydrate[i] + "0)", Screens.text(main, R.id.BolusValueDecimal));
		}
	}

	@Test
	public void halfDoseShowsHalfUnitsAndTakesADotOnTheBolus() {
		prefs.edit().putString("Half_dose", "on").commit();
		Insulin_predictor main = Screens.startMain().get();
		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button11, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);
		// 5.4 U is shown as 5.5 in half units; without half dose the field would show 5.
		assertEquals("5.5", Screens.text(main, R.id.BolusValue));
		assertEquals("(5.40)", Screens.text(main, R.id.BolusValueDecimal));

		Screens.touch(main.findViewById(R.id.BolusValue));
		// The bolus field takes a dot only with half dose; in mg/dL without it the dot is off.
		assertTrue(main.findViewById(R.id.dot).isEnabled());
		Screens.click(main, R.id.Button4, R.id.dot, R.id.Button3, R.id.enter);
		// The typed 4.3 comes out as 4.5, so a typed bolus is also put on the half-unit grid.
		assertEquals("4.5", Screens.text(main, R.id.BolusValue));
	}
}
