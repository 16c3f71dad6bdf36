/*
 * Robolectric tests of the measurement list screen. They save two rows through the main screen,
 * open the list from its menu, and check the rows' texts and icons, the bolus-parts dialog,
 * deleting one row, and erasing all rows. The static helpers build that shared state and read rows
 * back, and ReportTest imports them. openList idles the main looper so work posted during setup
 * has run before a test reads the views.
 */
package brabeLor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.ManualDate;
import com.android.insulin.calculator.MyApplication;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class MyDataListTest {

	/**
	 * The test application's default preferences: the tests write unit and half-dose settings here
	 * and read the stored advice back.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Two saves on the main screen, with half doses on and the clock at Wednesday 11 June 2014
	 * 10:30 (block 07-12: 1 U/KE, target 80-130): 200 mg/dL with 3 KE now, and, with the manual
	 * time set to Monday 9 June 09:00, a post-meal entry with no measurement, exercise 1, Symlin
	 * and a 0.5 U bolus typed in.
	 */
	static Insulin_predictor mainWithTwoRows() {
		prefs().edit().putString("Half_dose", "on").commit();
		// GregorianCalendar months start at 0, so month 5 is June; the first save takes its time
		// from this clock.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2014, 5, 11, 10, 30).getTimeInMillis());
		ActivityController<Insulin_predictor> controller = Screens.startMain();
		Insulin_predictor main = controller.get();
		// Touching a field opens its keypad, the keys type the value, and enter confirms it. Here
		// that gives 200 for glucose and then 3 for carbohydrate.
		Screens.touch(main.findViewById(R.id.textView2));
		Screens.click(main, R.id.Button2, R.id.Button11, R.id.Button11, R.id.enter);
		Screens.touch(main.findViewById(R.id.textView2below));
		Screens.click(main, R.id.Button3, R.id.enter);
		Screens.touch(main.findViewById(R.id.textView4save));

		// The manual-time screen is started for a result. The main screen is paused while the
		// picker runs, as it would be on a device, and resumed after the result comes back.
		Screens.click(main, R.id.ManualInsert);
		Intent manual = shadowOf(main).getNextStartedActivity();
		controller.pause();
		ManualDate picker = Robolectric.buildActivity(ManualDate.class, manual).setup().get();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(2014, 5, 9);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(9);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(0);
		Screens.touch(picker.findViewById(R.id.button1n));
		// Robolectric does not pass results between these activities on its own, so the picker's
		// result intent is handed to the main screen by hand.
		shadowOf(main).receiveResult(manual, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		controller.resume();
		Screens.touch(main.findViewById(R.id.textView2));
		Screens.click(main, R.id.noMeas, R.id.TextView01, R.id.TextViewSym, R.id.textView6);
		Screens.touch(main.findViewById(R.id.BolusValue));
		Screens.click(main, R.id.dot, R.id.Button5, R.id.enter);
		Screens.touch(main.findViewById(R.id.textView4save));
		return main;
	}

	/** My measurements from the main screen's menu. */
	static MyDataListFragmentActivity openList(Insulin_predictor main) {
		// The menu click only records the started intent; the list activity is then built from
		// that intent.
		shadowOf(main).clickMenuItem(R.id.menu_measurements);
		MyDataListFragmentActivity list = Robolectric.buildActivity(MyDataListFragmentActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Runs work posted to the main thread during setup, so the rows are in place before the
		// caller reads them.
		ShadowLooper.idleMainLooper();
		return list;
	}

	static ListView list(Activity activity) {
		// The folder picker and the measurement list use different list ids, so this one helper
		// serves both screens.
		return (ListView) activity.findViewById(activity instanceof DirectoryPicker ? R.id.list : R.id.myDataList);
	}

	/**
	 * Joins the texts of the given views in a row, each followed by '|', so an empty view shows as
	 * an empty field; the older row ends in "E1 |Sy |".
	 */
	static String row(ListView list, int position, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(((TextView) list.getChildAt(position).findViewById(id)).getText()).append('|');
		return s.toString();
	}

	static int image(ListView list, int position, int id) {
		return shadowOf(((ImageView) list.getChildAt(position).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The nine portrait columns checked in each row, in the order row() joins them.
	 */
	static final int[] ROW = { R.id.TextView01, R.id.textView1, R.id.TextView02, R.id.textView2, R.id.TextView04,
			R.id.TextView05, R.id.TextView06, R.id.TextView08, R.id.TextView03 };

	/**
	 * With 0 it only returns the latest alert, so its title or message can be read. Otherwise it
	 * clicks that button and idles the looper so the click's work has run.
	 */
	static AlertDialog answer(int button) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (button != 0)
			alert.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return alert;
	}

	@Test
	public void listShowsTheStoredRowsNewestFirstInTheChosenUnits() {
		Insulin_predictor main = mainWithTwoRows();
		ListView list = list(openList(main));
		assertEquals(2, list.getChildCount());
		// Newest first: 200 mg/dL and 3.0 KE. The parts 3.0, 2.4 and 0.0 add to 5.4, and the total
		// reads 5.5 with half doses on. The last two fields, which read E1 and Sy in the older
		// row, are empty here.
		assertEquals("10:30|11Jun14|200|mg/dL|3.0|KE|5.5|||", row(list, 0, ROW));
		// The two rows carry different fork icons, and imageView1 is visible only on the older
		// row.
		assertEquals(R.drawable.fork_full_clock, image(list, 0, R.id.imageView3));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.imageView1).getVisibility());
		assertEquals("09:00|09Jun14|--|mg/dL|--|KE|0.5|E1 |Sy |", row(list, 1, ROW));
		assertEquals(R.drawable.fork_empty_clock, image(list, 1, R.id.imageView3));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageView1).getVisibility());

		// Landscape, in mmol/L and grams: the three bolus parts join the row.
		prefs().edit().putString("Glucose_Units_list_options", "mmol/L").putString("Units_list_options", "grams").commit();
		RuntimeEnvironment.setQualifiers("+land");
		// A fresh list is opened so the new preferences and the landscape qualifier apply to its
		// layout.
		list = list(openList(main));
		assertEquals("11.1|mmol/L|30.0|g|3.0|2.4|0.0|", row(list, 0, R.id.TextView02, R.id.textView2, R.id.TextView04,
				R.id.TextView05, R.id.TextView10, R.id.TextView13, R.id.TextView16));
	}

	@Test
	public void tappingARowShowsItsBolusPartsUntilTheButtonIsTouched() {
		ListView list = list(openList(mainWithTwoRows()));
		// Clicking the newest row opens a dialog with its three bolus parts, the same 3.0, 2.4 and
		// 0.0 that the landscape row shows.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Bolus parts", shadowOf(dialog).getTitle().toString());
		assertEquals("3.0 2.4 0.0", ((TextView) dialog.findViewById(R.id.TextViewC10)).getText() + " "
				+ ((TextView) dialog.findViewById(R.id.TextViewC13)).getText() + " "
				+ ((TextView) dialog.findViewById(R.id.TextViewC16)).getText());
		Screens.touch(dialog.findViewById(R.id.button1));
		assertFalse(dialog.isShowing());

		// The older row had no carbohydrate, so no carbohydrate part.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("0.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextViewC10)).getText());
	}

	@Test
	public void longPressDeletesAnOldRowButKeepsARowWhoseInsulinIsActive() {
		MyDataListFragmentActivity activity = openList(mainWithTwoRows());
		ListView list = list(activity);
		// The listener is called directly with the older row's view and position 1, which stands
		// for a long press without touch events.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		assertEquals("Confirm", shadowOf(answer(0)).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Erased.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());

		// The remaining row was saved at the test's current clock. A different message replaces
		// the confirmation, and the neutral button leaves the row in the list.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals(activity.getString(R.string.Text_data_in_use), shadowOf(answer(0)).getMessage().toString());
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("10:30|11Jun14|200|", row(list, 0, R.id.TextView01, R.id.textView1, R.id.TextView02));
	}

	@Test
	public void eraseAllEmptiesTheLogAndResetsTheStoredAdvice() {
		Insulin_predictor main = mainWithTwoRows();
		// The saves recorded a meal time, so the reset to 0 checked below is a real change.
		assertNotEquals(0L, prefs().getLong("last_meal", 0));
		// Advice given earlier
		prefs().edit().putString("recommended", "12.0").putString("recommended_slow", "15.0")
				.putLong("last_recommended_fast_time", 1L).putLong("last_recommended_slow_time", 1L).commit();
		MyDataListFragmentActivity activity = openList(main);
		shadowOf(activity).clickMenuItem(R.id.menu_database);
		assertEquals("Erase all the measurements?", shadowOf(answer(0)).getTitle().toString());
		answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals("Erased.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(activity).getAdapter().getCount());
		// The list holds the new, open cursor, not the one closed by the erase.
		assertFalse(((CursorAdapter) list(activity).getAdapter()).getCursor().isClosed());
		// The defaults of 9 make a removed key read as 9, so the expected zeros show the keys were
		// written as 0 or "0". The advice values are strings and the times are longs.
		assertEquals("0 0 0 0 0", prefs().getLong("last_meal", 9) + " " + prefs().getString("recommended", "")
				+ " " + prefs().getString("recommended_slow", "") + " " + prefs().getLong("last_recommended_fast_time", 9)
				+ " " + prefs().getLong("last_recommended_slow_time", 9));
		// Checks the database itself through the application, not only the list's adapter.
		assertEquals(0, ((MyApplication) activity.getApplication()).getDataBaseData().getAllValues().getCount());
	}
}
