/*
 * Shows the help string in a padded text view inside a scroll view, so long help can be scrolled,
 * and makes the action bar's home arrow go back like the Back key.
 */
package preferences;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import insulin.calculator.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar() exists only from API 11, and it can still be null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		TextView help = new TextView(this);
		help.setPadding(24, 24, 24, 24);
		help.setText(R.string.help_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(help);
		setContentView(scroll);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without this branch the home arrow enabled in onCreate would do nothing; any other item
		// gets the default handling.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
