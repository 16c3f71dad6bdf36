package com.android.insulin.calculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.text.format.Time;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

	@Test
	public void bolusFromGlucoseAndCarbohydrateTypedOnTheKeypad() {
		Insulin_predictor main = Screens.startMain().get();

		Screens.type(main, R.id.textView2, R.id.Button2, R.id.Button11, R.id.Button11, R.id.enter);
		Screens.type(main, R.id.textView2below, R.id.Button3, R.id.enter);

		// Default blocks: 00-07 0.8 U/KE and target 100-160, 07-12 1 U/KE and 80-130,
		// 12-19 0.8 U/KE and 80-130, 19-24 1 U/KE and 80-130; 1 U per 40 mg/dL.
		// 3 KE and 200 mg/dL: meal bolus plus (200 - target mean) / 40, each to one decimal.
		Time now = new Time();
		now.setToNow();
		String[] expected = now.hour < 7 ? new String[] { "4", "(4.20)" }
				: now.hour < 12 ? new String[] { "5", "(5.40)" }
				: now.hour < 19 ? new String[] { "5", "(4.80)" } : new String[] { "5", "(5.40)" };
		assertEquals("200", Screens.text(main, R.id.textView2));
		assertEquals("3.0", Screens.text(main, R.id.textView2below));
		assertEquals(expected[0], Screens.text(main, R.id.BolusValue));
		assertEquals(expected[1], Screens.text(main, R.id.BolusValueDecimal));
	}
}
