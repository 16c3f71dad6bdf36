/*
 * Stand-in for the BugSense crash-reporting client, which no package registry serves.
 * It reports nothing anywhere: it only logs the session calls that the app makes.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSense stand-in";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "initAndStartSession " + context.getClass().getSimpleName());
	}

	public static void startSession(Context context) {
		Log.d(TAG, "startSession " + context.getClass().getSimpleName());
	}

	public static void closeSession(Context context) {
		Log.d(TAG, "closeSession " + context.getClass().getSimpleName());
	}
}
