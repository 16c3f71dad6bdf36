/*
 * Launches the main activity under Robolectric on a 360 by 640 dp xhdpi screen. When the
 * start.screen property is "food", it goes on to the meals list. It then prints every visible text
 * of the activity and of each dialog still showing, and saves a PNG of the activity with those
 * dialogs drawn centred over it. The print helper walks each view tree depth first; the screenshot
 * is composed from the same decor views the texts were read from.
 */
package com.android.insulin.calculator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start command (mvn -B test -Pstart): starts the app as a phone would, prints the texts its
 * screen shows and writes a screenshot to target/. It is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// The launcher intent is limited to the app's own package, so it resolves to this app's
		// launcher activity only.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
		// The whole lifecycle runs up to visible(), so the window is attached and laid out before
		// texts and pixels are read.
		ActivityController<Insulin_predictor> controller = Robolectric.buildActivity(Insulin_predictor.class, launcher)
				.create().start().postCreate(null).resume().visible();
		// Runs work posted to the main looper during startup, such as dialogs shown from the
		// lifecycle callbacks, before anything is inspected.
		ShadowLooper.idleMainLooper();
		android.app.Activity activity = controller.get();
		if ("food".equals(System.getProperty("start.screen"))) {
			// -Dstart.screen=food: the user closes the main screen's notice, then taps the meals button
			Dialog notice = ShadowDialog.getLatestDialog();
			if (notice instanceof android.app.AlertDialog && notice.isShowing())
				((android.app.AlertDialog) notice).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// The tap starts the food list for a result; Robolectric only records that intent, so
			// it is taken back and the activity is built from it by hand.
			Screens.touch(activity.findViewById(insulin.calculator.R.id.imageView1));
			Intent food = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
			activity = Robolectric.buildActivity(foodList.FoodListFragmentActivity.class, food).setup().get();
			ShadowLooper.idleMainLooper();
		}
		System.out.println("Package: " + activity.getPackageName() + " (free: "
				+ ((MyApplication) activity.getApplication()).FREE_VERSION + ")");
		System.out.println("Screen texts:");
		print(activity.getWindow().getDecorView());
		// Every dialog still showing, oldest first (the paid start shows the licence dialog and
		// the refused-licence dialog over it).
		List<Dialog> dialogs = new ArrayList<>();
		// getShownDialogs also keeps dialogs that were dismissed, so isShowing filters them out.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				dialogs.add(dialog);
				System.out.println("Dialog texts:");
				print(dialog.getWindow().getDecorView());
			}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a window with zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Dialogs are drawn in the order they were shown, so a later one covers an earlier one.
		for (Dialog dialog : dialogs) {
			View dialogView = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			// Each dialog is shifted to sit centred on the root; a 600 px wide dialog on a 720 px
			// root starts at x = 60.
			canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// The target directory must already exist, or FileOutputStream throws.
		File file = new File("target/start-" + activity.getPackageName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Depth first; an invisible or gone view skips its whole subtree, and only non-empty TextView
	 * texts print, button labels included.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
