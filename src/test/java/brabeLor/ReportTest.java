/*
 * Robolectric tests of the glucose report. The list's report item starts a folder picker, the
 * chosen folder comes back as a result, and the report is written there as logbook.htm, with its
 * icons under files/, and zipped as Report.zip. The tests check the HTML tables and footer, one
 * line per day across clock changes, a folder where the log cannot be written, sharing the zip,
 * and a picker that refuses. Rows come from MyDataListTest's helpers, and storage() makes a
 * mounted card holding one visible folder, one hidden folder and one file.
 */
package brabeLor;

import static brabeLor.MyDataListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.ListView;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/** The list's report item: the folder picker it starts, and the intent that started it. */
	static Intent reportItem(MyDataListFragmentActivity list) {
		// The menu click records the picker's intent; that same intent is needed later to deliver
		// the picker's result.
		shadowOf(list).clickMenuItem(R.id.print_database);
		return shadowOf(list).getNextStartedActivity();
	}

	static DirectoryPicker start(Intent intent) {
		return Robolectric.buildActivity(DirectoryPicker.class, intent).setup().get();
	}

	/** Taps the folder at this position; the nested picker it starts, and its intent. */
	static Intent open(DirectoryPicker picker, int position) {
		ListView folders = list(picker);
		// Tapping a folder starts a nested picker for it instead of changing this one.
		folders.performItemClick(folders.getChildAt(position), position, position);
		return shadowOf(picker).getNextStartedActivity();
	}

	static File storage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Reports").mkdirs();
		new File(root, ".hidden").mkdirs();
		new File(root, "notes.txt").createNewFile();
		return root;
	}

	@Test
	public void reportIsWrittenZippedAndCopiedIntoTheChosenFolder() throws Exception {
		File root = storage();
		MyDataListFragmentActivity list = openList(mainWithTwoRows());
		prefs().edit().putString("Glucose_Units_list_options", "mmol/L").commit();
		Intent pickerIntent = reportItem(list);
		DirectoryPicker picker = start(pickerIntent);
		// One entry out of the three made by storage(): the hidden folder and notes.txt are not
		// listed.
		assertEquals(1, list(picker).getAdapter().getCount());
		assertEquals("Reports", list(picker).getAdapter().getItem(0));
		Intent childIntent = open(picker, 0);
		DirectoryPicker child = start(childIntent);
		// The nested picker shows the folder it stands in, and btnChoose finishes it with that
		// folder as its result.
		assertEquals("Reports", Screens.text(child, R.id.selectedDir));
		Screens.touch(child.findViewById(R.id.btnChoose));
		assertTrue(child.isFinishing());
		// Each result is handed up by hand: from the child to the picker, which then finishes, and
		// from the picker to the list, which writes the report.
		shadowOf(picker).receiveResult(childIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertTrue(picker.isFinishing());
		shadowOf(list).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		assertEquals("Report written.", ShadowToast.getTextOfLatestToast());
		File dir = new File(root, "Reports");
		String html = new String(Files.readAllBytes(new File(dir, "logbook.htm").toPath()), StandardCharsets.UTF_8);
		// Table 1: a line per day with readings, newest first, each reading in its time range.
		assertTrue(html.indexOf("Wednesday</td><td class=\"lL\">11.06.2014</td><td class=\"mN\">-</td>") < html.indexOf(
				"Monday</td><td class=\"lL\">09.06.2014</td><td class=\"mN\">--</td>"));
		// The 10:30 reading, 200 mg/dL shown as 11.1, lands in the column after the spacer images,
		// the 10:00-11:59 range named in the clock-change test.
		assertTrue(html.contains("11.06.2014</td><td class=\"mN\">-</td><td class=\"mL\"><div class=\"bmp\">"
				+ "<img src=\"files/empty.gif\" width=\"7px\"><img src=\"files/empty.gif\" width=\"7px\"><img src=\"files/empty.gif\" width=\"11px\">"
				+ "</div></td><td class=\"mN\">11.1</td>"));
		// Table 2: every row, newest first.
		assertTrue(html.contains("<th colspan=\"4\">Glucose (mmol/L)</th>"));
		assertTrue(html.indexOf("11.06.2014</td><td>10:30</td><td class=\"mN\">11.1</td><td class=\"mN\"><img src=\"files/bmeal.gif\">"
				+ "</td><td class=\"mN\">&nbsp;</td><td><img src=\"files/bghi.gif\"></td><td>30.0</td><td>5.5</td>") < html.indexOf(
				"09.06.2014</td><td>09:00</td><td class=\"mN\">--</td><td class=\"mN\"><img src=\"files/ameal.gif\">"));
		assertTrue(html.contains("<td>&nbsp;</td><td>0.5</td>"));
		// Exercise and Symlin, which the list shows as E1 and Sy, are spelled out in the row's
		// last cell.
		assertTrue(html.contains("<td class=\"r\"> Exercise 1 ,&nbsp;Symlin </td></tr>"));
		// Footer: 200 and (no measurement) 105 mg/dL, over 18.
		assertTrue(html.contains("<tr><th>Measurements</th><td>2</td><td>1</td><td>1</td></tr>"));
		assertTrue(html.contains("<tr><th>Mean (mmol/L)</th><td>8.5</td><td>11.1</td><td>5.8</td></tr>"));
		assertTrue(html.contains("<tr><th>Standard deviation (mmol/L)</th><td>2.6</td><td>0.0</td><td>0.0</td></tr>"));
		assertTrue(html.contains("<tr><th>Maximum (mmol/L)</th><td>11.1</td>"));
		assertTrue(html.contains("<tr><th>Minimum (mmol/L)</th><td>5.8</td>"));
		// With mmol/L chosen, no mg/dL may remain anywhere, nor any text containing v_.
		assertFalse(html.contains("mg/dL") || html.contains("v_"));

		// Each icon must sit under files/ beside the log, and the zip must hold exactly these
		// seven plus logbook.htm.
		String[] icons = { "ameal.gif", "bghi.gif", "bglo.gif", "bmeal.gif", "empty.gif", "loghypo.gif", "wkb.bmp" };
		List<String> expected = new ArrayList<>();
		for (String icon : icons) {
			assertTrue(new File(dir, "files/" + icon).isFile());
			expected.add("files/" + icon);
		}
		expected.add("logbook.htm");
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(dir, "Report.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
			assertEquals(html, new String(zip.getInputStream(zip.getEntry("logbook.htm")).readAllBytes(), StandardCharsets.UTF_8));
		}
		// Entry order is not asserted, so both lists are sorted before the compare; expected is
		// already built in sorted order.
		Collections.sort(entries);
		assertEquals(expected, entries);
	}

	/** A glucose typed on the main screen and saved, with the clock at this time. */
	static void save(ActivityController<Insulin_predictor> main, GregorianCalendar time, int... keys) {
		// The clock is set before the pause and resume, so the screen is back in front under the
		// new time before the keys are typed.
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
		main.pause().resume();
		Screens.type(main.get(), R.id.textView2, keys);
		Screens.click(main.get(), R.id.enter);
		Screens.touch(main.get().findViewById(R.id.textView4save));
	}

	/** The report item, with this folder chosen in the picker; the report written there. */
	static String report(MyDataListFragmentActivity list, File dir) throws Exception {
		// The picker is skipped: the list acts on a result carrying chosenDir, just as it did on
		// the picker's result in the first test.
		shadowOf(list).receiveResult(reportItem(list), Activity.RESULT_OK, new Intent().putExtra("chosenDir", dir.getPath()));
		return new String(Files.readAllBytes(new File(dir, "logbook.htm").toPath()), StandardCharsets.UTF_8);
	}

	/** The dates of table 1's lines, top down. */
	static List<String> days(String html) {
		List<String> days = new ArrayList<>();
		// Captures the date in each cell of class lL, which the first table uses for its day
		// column.
		Matcher m = Pattern.compile("class=\"lL\">([0-9.]+)<").matcher(html);
		while (m.find())
			days.add(m.group(1));
		return days;
	}

	@Test
	public void tableOneListsEachDayOnceAcrossDaylightSavingChanges() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The zone is fixed so the clock changes fall on known days; finally restores it so later
		// tests keep the default.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			File dir = new File(storage(), "Reports");
			SystemClock.setCurrentTimeMillis(new GregorianCalendar(2014, 9, 25, 9, 0).getTimeInMillis());
			ActivityController<Insulin_predictor> main = Screens.startMain();
			// Summer time ends on Sunday 26 October 2014.
			save(main, new GregorianCalendar(2014, 9, 25, 10, 0), R.id.Button1, R.id.Button2, R.id.Button11);
			save(main, new GregorianCalendar(2014, 9, 26, 11, 30), R.id.Button1, R.id.Button3, R.id.Button11);
			save(main, new GregorianCalendar(2014, 9, 27, 10, 0), R.id.Button1, R.id.Button4, R.id.Button11);
			MyDataListFragmentActivity list = openList(main.get());
			String html = report(list, dir);
			// Three days give three lines: the 25-hour day of the change is neither split nor
			// doubled.
			assertEquals(Arrays.asList("27.10.2014", "26.10.2014", "25.10.2014"), days(html));
			// 11:30 on the day of the change and 10:00 sharp are in the range 10:00-11:59 alone.
			String empty = "</td><td class=\"mN\">-</td><td class=\"mL\"><div class=\"bmp\"><img src=\"files/empty.gif\" width=\"7px\">"
					+ "<img src=\"files/empty.gif\" width=\"7px\"><img src=\"files/empty.gif\" width=\"11px\"></div></td><td class=\"mN\">";
			// Both readings sit in the same column as 10:00 on other days, so 11:30 on the day the
			// clock went back is not moved into the next range.
			assertTrue(html.contains("26.10.2014" + empty + "130</td>"));
			assertTrue(html.contains("27.10.2014" + empty + "140</td>"));

			// Summer time begins on Sunday 29 March 2015; the last reading is at 00:30 the day after.
			shadowOf(list).clickMenuItem(R.id.menu_database);
			answer(AlertDialog.BUTTON_POSITIVE);
			save(main, new GregorianCalendar(2015, 2, 28, 10, 30), R.id.Button1, R.id.Button2, R.id.Button11);
			save(main, new GregorianCalendar(2015, 2, 30, 0, 30), R.id.Button1, R.id.Button3, R.id.Button11);
			// The 23-hour day between the two readings has no reading and gets no line, and the
			// 00:30 reading counts on its own day, not the day before.
			assertEquals(Arrays.asList("30.03.2015", "28.03.2015"), days(report(openList(main.get()), dir)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aFolderWhereTheLogCannotBeWrittenGetsNoReport() throws Exception {
		File dir = new File(storage(), "Reports");
		// The log's name is taken by a folder there.
		new File(dir, "logbook.htm").mkdir();
		MyDataListFragmentActivity list = openList(mainWithTwoRows());
		shadowOf(list).receiveResult(reportItem(list), Activity.RESULT_OK, new Intent().putExtra("chosenDir", dir.getPath()));
		assertEquals("The report could not be written.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "Report.zip").exists());
	}

	@Test
	public void shareSendsTheFoldersReportZipThroughAChooser() throws Exception {
		File root = storage();
		File zip = new File(root, "Reports/Report.zip");
		// An empty zip with a fixed modification time, from which the share subject is built.
		zip.createNewFile();
		zip.setLastModified(new GregorianCalendar(2014, 2, 7, 12, 0).getTimeInMillis());
		DirectoryPicker picker = start(reportItem(openList(mainWithTwoRows())));
		Screens.touch(picker.findViewById(R.id.imageButtonShare));
		// The root holds no Report.zip, so sharing there only shows a toast and starts nothing.
		assertEquals("No report in this folder.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(picker).getNextStartedActivity());

		DirectoryPicker child = start(open(picker, 0));
		Screens.touch(child.findViewById(R.id.imageButtonShare));
		Intent chooser = shadowOf(child).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share the report", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// GregorianCalendar month 2 is March, which the subject shows as 3 with no padding.
		assertEquals("Glucose report 2014-3-7", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void pickerRefusesWithoutRowsOrAReadableFolder() throws Exception {
		storage();
		MyDataListFragmentActivity list = openList(Screens.startMain().get());
		DirectoryPicker picker = start(reportItem(list));
		// With no rows there is nothing to report: the toast shows, choosing is disabled, and no
		// folder list is set.
		assertEquals("No measurements", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.findViewById(R.id.btnChoose).isEnabled());
		assertNull(list(picker).getAdapter());

		// The card is taken out.
		ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory(), "gone").toPath());
		// Storage now points at a folder that does not exist and is marked removed; the toast ends
		// with that state string.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		picker = start(reportItem(list));
		assertEquals("The folder cannot be read or written. removed", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.findViewById(R.id.btnChoose).isEnabled());
	}
}
