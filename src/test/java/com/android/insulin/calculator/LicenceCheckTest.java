/*
 * Runs the paid program's licence check under Robolectric and follows each way out of it: the
 * refused-licence alert's buy, check-again and quit buttons, and the licence dialog's exit button
 * and cancel. The tests read the app's default shared preferences to check that every way out
 * clears the first-run flag and writes no LICENSED key.
 */
package com.android.insulin.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import insulin.calculator.R;

/** The paid program: its licence check runs against the stand-in licence server, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	private SharedPreferences prefs;

	@Before
	public void paidProgram() {
		// As MyApplication's package rule sets it under insulin.calculatorpaid.
		((MyApplication) RuntimeEnvironment.getApplication()).FREE_VERSION = false;
		// Read from the same application the activity runs in, so values the screen writes are
		// visible here.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The latest start's licence dialog. */
	private static Dialog licenceDialog() {
		// Later matches overwrite earlier ones, so when a test starts the screen more than once,
		// the newest licence dialog is returned. The result is null when no shown dialog has the
		// status view.
		Dialog licence = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.status_text) != null)
				licence = dialog;
		return licence;
	}

	private static String status() {
		// Throws a NullPointerException when no licence dialog has been shown.
		return ((TextView) licenceDialog().findViewById(R.id.status_text)).getText().toString();
	}

	@Test
	public void theRefusedLicenceOffersBuyCheckAgainAndQuit() {
		// Only create() runs here, so the status can be read before the check gets its answer; the
		// rest of the lifecycle runs four lines down.
		ActivityController<Insulin_predictor> controller = Robolectric.buildActivity(Insulin_predictor.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
		Insulin_predictor main = controller.get();
		assertEquals(main.getString(R.string.checking_license), status());
		controller.start().postCreate(null).resume().visible();
		// Runs the check's posted replies, which change the status to the refused text and show
		// the alert.
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.dont_allow), status());
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(main.getString(R.string.unlicensed_dialog_title), shadowOf(refused).getTitle().toString());

		// The positive button opens the store page for this package and closes the alert.
		Screens.press(refused, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=" + main.getPackageName(), store.getDataString());
		assertFalse(refused.isShowing());

		// Check again: refused again.
		Screens.touch(licenceDialog().findViewById(R.id.licenseOkButton));
		// The same alert object shows again, so refused is still the dialog to press.
		assertEquals(main.getString(R.string.dont_allow), status());
		assertTrue(refused.isShowing());

		// The negative button quits: the activity finishes, firstTime is cleared and no LICENSED
		// key is written.
		Screens.press(refused, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(prefs.getBoolean("firstTime", true));
		assertFalse(prefs.contains("LICENSED"));
	}

	@Test
	public void exitOrCancellingTheLicenceDialogClosesTheAppAndResetsTheFirstRun() {
		Insulin_predictor main = Screens.startMain().get();
		// The exit button is touched rather than clicked because it acts in a touch listener.
		Screens.touch(licenceDialog().findViewById(R.id.licenseExitButton));
		assertTrue(main.isFinishing());
		assertFalse(prefs.getBoolean("firstTime", true));

		// Starting again writes firstTime back to true, so the cancel below has a flag to reset.
		main = Screens.startMain().get();
		assertTrue(prefs.getBoolean("firstTime", false));
		licenceDialog().cancel();
		// The cancel listener runs from the looper, so the looper must be idled before the
		// activity is finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertFalse(prefs.getBoolean("firstTime", true));
		assertFalse(prefs.contains("LICENSED"));
	}
}
