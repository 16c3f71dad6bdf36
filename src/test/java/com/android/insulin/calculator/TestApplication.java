package com.android.insulin.calculator;

import android.provider.Settings;
import android.widget.ProgressBar;

/**
 * The device's part under Robolectric, set in robolectric.properties.
 */
public class TestApplication extends MyApplication {

	@Override
	public void onCreate() {
		// A phone always has an ANDROID_ID; Robolectric has none.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// A phone's zygote preloads the framework's progress drawables. appcompat 23's TintResources
		// loads drawable classes through the system class loader, which under Robolectric holds
		// the uninstrumented framework, so they are loaded here first, through the app's resources.
		for (int style : new int[] { android.R.attr.progressBarStyle, android.R.attr.progressBarStyleSmall,
				android.R.attr.progressBarStyleSmallTitle, android.R.attr.progressBarStyleLarge,
				android.R.attr.progressBarStyleHorizontal })
			new ProgressBar(this, null, style);
		super.onCreate();
	}
}
