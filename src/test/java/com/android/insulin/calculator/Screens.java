package com.android.insulin.calculator;

import static org.robolectric.Shadows.shadowOf;

import java.util.GregorianCalendar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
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

	/** A field touched to open the keypad, then the keys clicked. */
	public static void type(Activity main, int field, int... keys) {
		touch(main.findViewById(field));
		click(main, keys);
	}

	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 15 March 2024, 10:00: the default block 07-12 has 1 U per KE, 1 U per 40 mg/dL, target 80-130. */
	public static final long TEN_AM = new GregorianCalendar(2024, 2, 15, 10, 0).getTimeInMillis();

	/** The phone's clock, which Robolectric starts at 1970, set to TEN_AM. */
	public static void clockAtTenAm() {
		SystemClock.setCurrentTimeMillis(TEN_AM);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Builds the screen that the caller has just started, with the caller's intent, as the system does. */
	public static <T extends Activity> ActivityController<T> next(Activity caller, Class<T> screen) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(new ComponentName(caller, screen), intent.getComponent());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** The finished screen's result goes back to its caller, which then resumes. */
	public static void back(ActivityController<? extends Activity> caller, Activity finished) {
		caller.pause();
		shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		caller.resume();
		ShadowLooper.idleMainLooper();
	}
}
