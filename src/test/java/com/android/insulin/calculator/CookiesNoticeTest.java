/*
 * Robolectric tests of the cookies notice on the main screen. The first start shows the tips
 * instead, each later start shows the notice until its Close button is tapped, and it never shows
 * when FREE_VERSION is false. startAgain runs one full start and finish to use up the first run.
 */
package com.android.insulin.calculator;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Dialog;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class CookiesNoticeTest {

	/** The cookies notice if one is showing. */
	private static AlertDialog cookies() {
		// Finds the notice among all shown dialogs by its title, and only while it is still
		// showing.
		String title = RuntimeEnvironment.getApplication().getString(R.string.cookiesTitle);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	private static void startAgain() {
		Screens.startMain().pause().stop().destroy();
	}

	@Test
	public void laterStartsShowTheCookiesNoticeUntilItsCloseIsTapped() {
		startAgain(); // first run: the tips, no notice
		assertNull(cookies());
		Screens.startMain();
		// Cancelling does not count as closing, so the next start shows the notice again.
		cookies().cancel(); // dismissed without Close: shown again
		ShadowLooper.idleMainLooper();
		Screens.startMain();
		// The neutral button is Close; after it, no later start shows the notice.
		cookies().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(cookies());
		Screens.startMain();
		assertNull(cookies());
	}

	@Test
	public void thePaidProgramNeverShowsIt() {
		// As MyApplication's package rule sets it under insulin.calculatorpaid.
		((MyApplication) RuntimeEnvironment.getApplication()).FREE_VERSION = false;
		startAgain();
		Screens.startMain();
		assertNull(cookies());
	}
}
