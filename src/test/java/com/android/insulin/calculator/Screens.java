package com.android.insulin.calculator;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Test helpers: start screens as the system does and touch them as a user does.
 */
public class Screens {

	/** The launcher activity, started as the launcher starts it. */
	public static ActivityController<Insulin_predictor> startMain() {
		ActivityController<Insulin_predictor> controller = Robolectric.buildActivity(Insulin_predictor.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** A finger down and up on the view, for the views that act in a touch listener. */
	public static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the views with these ids, for android:onClick handlers. */
	public static void click(Activity activity, int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** The screen the activity started last, built from its intent as the system builds it. */
	public static <T extends Activity> T started(Activity parent, Class<T> screen) {
		Intent intent = shadowOf(parent).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Back from a screen started for a result: its result reaches the parent, which resumes. */
	public static void returnResult(ActivityController<? extends Activity> parent, Activity child) {
		parent.pause();
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		parent.resume();
		ShadowLooper.idleMainLooper();
	}

	/** Stored before the first start: every default time block gets 1 U per KE, 1 U per 40 mg/dL, target 80-130. */
	public static void sameBlocksAllDay() {
		android.content.SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		editor.putString("CHO_insulin_ud1", "1").putString("CHO_insulin_ud3", "1");
		editor.putString("min1", "80").putString("max1", "130").commit();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
