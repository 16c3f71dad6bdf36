/*
 * Opens help from the main screen's menu under Robolectric, checks that the help screen shows the
 * help_text string, and checks that the up (home) item finishes the help screen.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void helpFromTheMenuShowsTheHelpTextAndUpReturns() {
		Insulin_predictor main = Screens.startMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		HelpActivity help = Screens.next(main, HelpActivity.class).get();

		// The content frame's first child is expected to be a scrolling container whose first
		// child is the TextView holding the help text.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
		help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(help.isFinishing());
	}
}
