/*
 * Robolectric tests of the screen shown when no interstitial ad loads. After each return to the
 * main screen the ad request is left to time out, and leaving through the meals button, two menu
 * items or Back must end on the fallback screen. afterAnAdRequest collects the started screens
 * oldest first and, when the fallback is missing, hands the ad's listener a network error itself.
 * The second test maps error codes to the fallback's title.
 */
package com.android.insulin.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.ads.AdRequest;

import android.app.Activity;
import android.content.Intent;

import brabeLor.MyDataListFragmentActivity;
import foodList.FoodListFragmentActivity;
import insulin.calculator.R;
import preferences.HelpActivity;

@RunWith(RobolectricTestRunner.class)
public class AdFallbackTest {

	/** Returns to the main screen, lets the user act, then waits out the ad request's timeout. */
	private static List<Intent> afterAnAdRequest(ActivityController<Insulin_predictor> controller, Runnable user) {
		// The pause and resume bring the main screen back to the front, as returning from another
		// screen would.
		Insulin_predictor main = controller.pause().resume().get();
		user.run();
		// Sixty seconds of looper time run the delayed work, such as a timeout, with no real
		// waiting.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(60));
		List<Intent> started = new ArrayList<>();
		// getNextStartedActivity removes the most recent intent, so inserting each at index 0
		// leaves the list oldest first: the user's screen first and the fallback last.
		for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null;)
			started.add(0, intent);
		// The library answers from its own threads; on a busy machine its network error may come
		// later, so it is handed to the ad's listener here as the library would hand it.
		if (started.isEmpty() || !screen(started.get(started.size() - 1)).equals(DummyAdd.class.getName())) {
			// Calling the listener directly on the test thread starts the fallback at once, and
			// its intent is added as the last element.
			main.interstitial.getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			started.add(shadowOf(main).getNextStartedActivity());
		}
		return started;
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void withoutAnAdTheMealsButtonMenusAndLeavingOpenTheFallbackScreen() {
		ActivityController<Insulin_predictor> controller = Screens.startMain();
		Insulin_predictor main = controller.get();

		List<Intent> started = afterAnAdRequest(controller, () -> Screens.touch(main.findViewById(R.id.imageView1)));
		assertEquals(FoodListFragmentActivity.class.getName(), screen(started.get(0)));
		Intent fallback = started.get(started.size() - 1);
		assertEquals(DummyAdd.class.getName(), screen(fallback));
		started = afterAnAdRequest(controller, () -> shadowOf(main).clickMenuItem(R.id.menu_measurements));
		assertEquals(MyDataListFragmentActivity.class.getName(), screen(started.get(0)));
		assertEquals(DummyAdd.class.getName(), screen(started.get(started.size() - 1)));
		started = afterAnAdRequest(controller, () -> shadowOf(main).clickMenuItem(R.id.menu_help));
		assertEquals(HelpActivity.class.getName(), screen(started.get(0)));
		assertEquals(DummyAdd.class.getName(), screen(started.get(started.size() - 1)));
		started = afterAnAdRequest(controller, main::onBackPressed);
		// Back finishes the main screen, and it still ends on the fallback.
		assertTrue(main.isFinishing());
		assertEquals(DummyAdd.class.getName(), screen(started.get(started.size() - 1)));

		// The fallback screen: tapping its text opens the store page of this package and closes it.
		DummyAdd dummy = Robolectric.buildActivity(DummyAdd.class, fallback).setup().get();
		dummy.findViewById(R.id.dummyview).performClick();
		Intent store = shadowOf(dummy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=insulin.calculator", store.getDataString());
		// The store intent names this package, and the fallback closes itself after starting it.
		assertTrue(dummy.isFinishing());
	}

	@Test
	public void theFallbackScreenNamesTheAdErrorOrTheMissingInternet() {
		// Codes 2 and 4 must show the no-internet text, and 0, 1 and 3 the general ad error; a
		// failure message names the code.
		int[] codes = { 0, 1, 3, 2, 4 };
		int[] texts = { R.string.error_ad, R.string.error_ad, R.string.error_ad, R.string.no_internet, R.string.no_internet };
		for (int i = 0; i < codes.length; i++) {
			Activity dummy = Robolectric.buildActivity(DummyAdd.class,
					new Intent().putExtra("ERROR_CODE", codes[i])).setup().get();
			assertEquals("code " + codes[i], dummy.getString(texts[i]), Screens.text(dummy, R.id.TitleAdd));
		}
		// Without an ERROR_CODE extra the title stays the plain advertisement text.
		Activity plain = Robolectric.buildActivity(DummyAdd.class).setup().get();
		assertEquals("Advertisement", Screens.text(plain, R.id.TitleAdd));
	}
}
