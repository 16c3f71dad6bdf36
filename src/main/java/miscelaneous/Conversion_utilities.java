package miscelaneous;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;

import insulin.calculator.R;

/**
 * Number, unit, cursor and file helpers shared by the screens.
 */
public class Conversion_utilities {

	private Context context;

	public Conversion_utilities() {
	}

	public Conversion_utilities(Context context) {
		this.context = context;
	}

	public void release_cursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	public double round_one(double value) {
		return Math.round(value * 10.0) / 10.0;
	}

	// to the nearest half unit
	public double round_half(double value) {
		return Math.round(value * 2.0) / 2.0;
	}

	// 2.0 -> "2", 1.5 -> "1.5"
	public String fmt(double value) {
		if (value == (long) value)
			return Long.toString((long) value);
		return Double.toString(value);
	}

	public double get_double(String key, SharedPreferences sharedPref) {
		return Double.parseDouble(sharedPref.getString(key, "0"));
	}

	public int get_integer(String key, SharedPreferences sharedPref) {
		return Integer.parseInt(sharedPref.getString(key, "0"));
	}

	public boolean is_double(String text) {
		try {
			double value = Double.parseDouble(text);
			return !Double.isNaN(value) && !Double.isInfinite(value);
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}

	public boolean is_integer(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// carbohydrate unit setting (Units_values) -> its label (Units_entries)
	public String from_option_to_string(String option) {
		int index = Arrays.asList(context.getResources().getStringArray(R.array.Units_values)).indexOf(option);
		return index < 0 ? option : context.getResources().getStringArray(R.array.Units_entries)[index];
	}

	// the glucose unit settings are their own labels
	public String from_glucose_option_to_string(String option) {
		return option;
	}

	// (a - b) mod 7, never negative
	public int substractMod7(int a, int b) {
		return ((a - b) % 7 + 7) % 7;
	}

	// keeps the orientation the activity has now
	public void lockOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// the downloaded dishes are stored with a "." after their name
	public String parseName(String name) {
		if (name != null && name.endsWith("."))
			return name.substring(0, name.length() - 1);
		return name;
	}

	public boolean checkDir(File dir) {
		return dir.isDirectory() || dir.mkdirs();
	}

	// the plain files directly in dir; its folders stay
	public boolean DeleteOnlyFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return false;
		boolean deleted = true;
		for (File file : files) {
			if (file.isFile())
				deleted &= file.delete();
		}
		return deleted;
	}

	/**
	 * Extracts the archive into destDir, keeping the entries' folders, and returns the path of
	 * the data file it holds (the entry that is not a picture), or null when there is none.
	 */
	public String unzip(InputStream zipStream, File destDir) throws IOException {
		String dataFile = null;
		ZipInputStream zip = new ZipInputStream(zipStream);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(destDir, entry.getName());
			if (entry.isDirectory()) {
				checkDir(file);
				continue;
			}
			checkDir(file.getParentFile());
			OutputStream out = new FileOutputStream(file);
			copy(zip, out);
			out.close();
			if (dataFile == null && !entry.getName().toLowerCase().endsWith(".png"))
				dataFile = file.getAbsolutePath();
		}
		return dataFile;
	}

	// writes path/zipFile holding the files, named by their paths relative to path
	public static void zip(String[] files, String zipFile, String path) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(path, zipFile)));
		try {
			for (String name : files) {
				zip.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(new File(path, name)));
				copy(in, zip);
				in.close();
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}
}
