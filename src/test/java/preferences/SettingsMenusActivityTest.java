/*
 * Sets the three preset carbohydrate amounts in SettingsMenusActivity and checks that negative or
 * non-numeric input is refused with a toast while zero is accepted. It then returns to the main
 * screen, where touching the first two preset labels fills the carbohydrate field.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenusActivityTest {

	@Test
	public void presetAmountsAreCheckedStoredAndFillTheCarbohydrate() {
		ActivityController<Insulin_predictor> main = Screens.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings_menus);
		SettingsMenusActivity menus = Screens.next(main.get(), SettingsMenusActivity.class).get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menus);

		Prefs.type(menus, "Menu1_Id", "2.5");
		Prefs.type(menus, "Menu2_Id", "4");
		// Both "-1" and "abc" give the double-format toast, and Menu3_Id is stored only once "0"
		// is typed.
		for (String refused : new String[] { "-1", "abc" }) {
			ShadowToast.reset();
			Prefs.type(menus, "Menu3_Id", refused);
			assertEquals(menus.getString(R.string.InvalidDoubleNumberFormat), ShadowToast.getTextOfLatestToast());
		}
		Prefs.type(menus, "Menu3_Id", "0");
		assertEquals("2.5", prefs.getString("Menu1_Id", null));
		assertEquals("4", prefs.getString("Menu2_Id", null));
		assertEquals("0", prefs.getString("Menu3_Id", null));
		menus.onBackPressed();
		// Back on this list returns RESULT_OK, so the main screen reloads the presets.
		assertEquals(Activity.RESULT_OK, shadowOf(menus).getResultCode());
		Screens.back(main, menus);

		Screens.touch(main.get().findViewById(R.id.TextView08));
		assertEquals("2.5", Screens.text(main.get(), R.id.textView2below));
		Screens.touch(main.get().findViewById(R.id.TextView09));
		// The preset "4" is shown as 4.0, so the field holds the amount as a decimal number, not
		// the stored text.
		assertEquals("4.0", Screens.text(main.get(), R.id.textView2below));
	}
}
