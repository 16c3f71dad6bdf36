/*
 * Follows the main screen's first-run sequence, the steps its back key takes and its response to a
 * database it cannot use. Dialogs are found by title among every dialog Robolectric has shown. The
 * settings screens the main screen starts are built from its started intents and left with back,
 * so their results reach it. The first-run flag is read from the localPreferences file, and the
 * database is prepared on disk before the start.
 */
package com.android.insulin.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import insulin.calculator.R;
import preferences.SettingsActivity;
import preferences.SettingsAdvisorActivity;

/** The main screen's first run, its back key and its database error. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenFirstRunTest {

	/** The alert dialog with this title that is showing, or null. */
	private static AlertDialog showing(String title) {
		// Searches every shown dialog, not only the latest, because several may have been shown
		// and some closed. String.valueOf keeps a null title from failing the compare.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	/** The settings screen the main screen started, left with back as a user leaves it. */
	private static void backFrom(ActivityController<Insulin_predictor> main, Class<? extends Activity> screen) {
		// Fails inside Screens.next when the main screen did not start this class.
		Activity settings = Screens.next(main.get(), screen).get();
		settings.onBackPressed();
		Screens.back(main, settings);
	}

	@Test
	public void firstRunLeadsThroughSettingsToTheCookiesNoticeAndLaterStartsOpenTheKeypad() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		AlertDialog tips = showing("Tips");
		Screens.press(tips, DialogInterface.BUTTON_POSITIVE);
		// OK on the tips dialog keeps the tips panel visible, and the first run goes on to the
		// settings screens.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.Tips).getVisibility());

		// The general settings come first, then the advisor settings, each once the one before has
		// returned.
		backFrom(main, SettingsActivity.class);
		backFrom(main, SettingsAdvisorActivity.class);
		AlertDialog cookies = showing("Cookies");
		Screens.press(cookies, DialogInterface.BUTTON_NEUTRAL);
		// The neutral button on the cookies notice is what clears isFirstRun.
		assertFalse(main.get().getSharedPreferences("localPreferences", 0).getBoolean("isFirstRun", true));

		// A later start must show no new dialog, must open the glucose keypad at once and must
		// leave the no-measurement key enabled.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Insulin_predictor later = Screens.startMain().get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(View.VISIBLE, later.findViewById(R.id.include_layout).getVisibility());
		assertTrue(later.findViewById(R.id.noMeas).isEnabled());
	}

	@Test
	public void backHidesTheTipsThenClosesTheKeypadThenLeaves() {
		ActivityController<Insulin_predictor> controller = Screens.startMain();
		Insulin_predictor main = controller.get();
		// Back on the tips dialog cancels it, which opens the settings too.
		showing("Tips").cancel();
		// The cancel listener runs from the looper; once it has run, the settings screen has been
		// started.
		ShadowLooper.idleMainLooper();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.Tips).getVisibility());

		main.onBackPressed();
		// The first back hides the tips panel but does not leave.
		assertEquals(View.GONE, main.findViewById(R.id.Tips).getVisibility());
		assertFalse(main.isFinishing());

		Screens.touch(main.findViewById(R.id.textView2));
		Screens.click(main, R.id.Button2, R.id.Button11, R.id.Button11);
		// 200 was typed but not entered, so back closes the keypad and drops the unentered value.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.include_layout).getVisibility());
		assertEquals("", Screens.text(main, R.id.textView2));
		assertFalse(main.isFinishing());

		// With nothing left open, back finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aDatabaseThatCannotBeOpenedOrHasOtherColumnsShowsAnErrorWhoseOkCloses() {
		File path = RuntimeEnvironment.getApplication().getDatabasePath("GlucoParam");
		// A folder where the database file belongs cannot be opened.
		assertTrue(path.mkdirs());
		Insulin_predictor main = Screens.startMain().get();
		AlertDialog error = showing("The database could not be opened.");
		assertNotNull(error);
		Screens.press(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		// The folder is removed so that a database file can be created in its place.
		assertTrue(path.delete());
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// A table with only these four columns at version 2 opens but does not match the app,
		// which gives the same error.
		db.execSQL("create table MeasuresTable (GLUCOSE double, TARGET_GLUCOSE double, MESU_TIME double, CORRECTION_BOLUS double)");
		db.setVersion(2);
		db.close();
		main = Screens.startMain().get();
		error = showing("The database could not be opened.");
		assertNotNull(error);
		Screens.press(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
