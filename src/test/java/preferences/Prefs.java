package preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.robolectric.shadows.ShadowLooper;

/** Edits preferences as the user does: the entry is tapped and its dialog answered. */
class Prefs {

	/** Types the text in the entry's dialog and confirms with OK. */
	static void type(PreferenceActivity screen, String key, String text) {
		EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks the entry of the list dialog that has this value. */
	static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference preference = (ListPreference) screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		ListView list = ((AlertDialog) preference.getDialog()).getListView();
		list.performItemClick(null, preference.findIndexOfValue(value), 0);
		// The item click posts the dialog's dismissal to its window's view, which Robolectric
		// runs only once that view is drawn; this is that posted dismissal.
		if (preference.getDialog() != null)
			preference.getDialog().dismiss();
		ShadowLooper.idleMainLooper();
	}

	/** Taps an entry that acts on click. */
	static void tap(PreferenceActivity screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}
}
