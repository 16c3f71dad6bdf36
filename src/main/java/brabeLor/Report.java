/*
 * Builds an HTML logbook report from a cursor of glucose readings and packs it with its images
 * into a zip file. The constructor picks header, middle and footer templates from the assets by
 * device language, reads all three into memory, opens logbook.htm for writing and writes the
 * header. print_report then writes two tables and the footer, closes the file, copies the asset
 * folder "files" next to it and zips everything. The first table has one block per calendar day,
 * newest day first, with readings grouped into eight time-of-day ranges. The second table has one
 * row per reading, and the footer gets statistics from the private getters. Those getters move
 * myCursor on each call, and print_report closes the writer at its end.
 */
package brabeLor;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import insulin.calculator.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

import miscelaneous.Conversion_utilities;

public class Report {

	/**
	 * 24 * 60 * 60 * 1000. Days are not stepped by it: a day with a daylight-saving change has 23
	 * or 25 hours, so days are counted and stepped by calendar date.
	 */
	final long MILLISEC_PER_DAY = 86400000;
	final int  SAVE_FOLDER_RESULT_CODE = 0; 
	/**
	 * Number of time-of-day ranges. The four log_* arrays, log_measurements_in_range and the
	 * glucose, meal_ind and limits_ind arrays each hold this many entries, and the first-table row
	 * markup names slots 0 to 7 one by one.
	 */
	final int  NUM_RANGES = 8;
	
	InputStream  is = null;
    OutputStream os = null;
	int size = 0;
	String header = "header";
	String footer = "footer";
	String middle = "middle";

	/**
	 * Shading markup for alternate rows, chosen by the even flag; the off value adds nothing to
	 * the row.
	 */
	final String blue_background_on = "<tr class=\"c\">";
	final String blue_background_off = "";
	final String weekend_ind_on = "<img src=\"files/wkb.bmp\">";
	final String weekend_ind_off = "";
	final String before_meal_ind = "<img src=\"files/bmeal.gif\">";
	final String after_meal_ind = "<img src=\"files/ameal.gif\">";
	/**
	 * Placeholders for cells with no meal or limit mark: empty images with a fixed width.
	 */
	final String meal_ind_off = "<img src=\"files/empty.gif\" width=\"7px\">";
	final String glucose_off = "-";
	final String glucose_no_measurement = "--";
	final String hi_limit_ind = "<img src=\"files/bghi.gif\">";
	final String lo_limit_ind = "<img src=\"files/bglo.gif\">";
	final String hypo_limit_ind = "<img src=\"files/loghypo.gif\">";
	final String limis_ind_off = "<img src=\"files/empty.gif\" width=\"11px\">";
	/**
	 * Flipped once per written row. In the first table it carries over from one day to the next,
	 * so shading alternates across the whole table, not per day.
	 */
	boolean even = false;
	final String weekday_off = "";
	final String carb_off = "&nbsp;";
	final String insu_off = "&nbsp;";

	/**
	 * Length limits for the event list in the second table; extra_lenght moves the limit forward
	 * each time a breakable separator is added.
	 */
	final int max_comments_lenght = 25;
	int extra_lenght = 0;
	
	String blue_background = "";
	String weekend_ind = "";
	String weekday = "";
	String monthDay = "";
	String month = "";
	String year = "";
	String hour = "";
	String minute = "";
	String carbg = "";
	String insu = "";
	/**
	 * One slot per range for the first table's current row; the second table uses only slot 0.
	 */
	String[] glucose = {glucose_off, glucose_off,glucose_off, glucose_off, glucose_off, glucose_off, glucose_off, glucose_off};
	String[] meal_ind = {"", "","", "", "", "", "", ""};
	String[] limits_ind = {"", "","", "", "", "", "", ""};
	String events_array = "";
	String[] weekday_arr = null;
	String language = null;
	int duration = Toast.LENGTH_SHORT;
	
	Cursor[] log_measurements_in_range = new Cursor[NUM_RANGES];
	/**
	 * Range k runs from log_min_hour[k]:log_min_minute[k] to log_max_hour[k]:log_max_minute[k],
	 * both minutes inclusive. For example, range 2 is 12:00 to 14:29, range 5 is 23:00 to 23:29
	 * and range 6 is 23:30 to 03:59, the only one that crosses midnight.
	 */
	int[] log_min_hour = {8, 10, 12, 14, 19, 23, 23, 4};
	int[] log_min_minute = {0, 0, 0, 30, 0, 0, 30, 0};
	int[] log_max_hour = {9, 11, 14, 18, 22, 23, 3, 7};
	int[] log_max_minute = {59, 59, 29, 59, 59, 29, 59, 59};
	
	String line = null;
    /**
     * Passed with Time.weekDay to substractMod7; the result indexes weekday_arr, and results 5 and
     * 6 get the weekend mark.
     */
    int firstDayOfWeek = 1; 
    
    // Regarding the reports
	File report = null;
	FileWriter myFileWriter = null;
	BufferedWriter myBufferedWriter = null;
	
	String path;
	Context context;
	String glucoseUnits;
	double glucose_units_factor;
	Cursor myCursor;
	GlucoParamDbAdapter myParamDb;
	AssetManager asset;
	Conversion_utilities my_conversion;
	byte []inputBuffer;
	Time aux_time, start_time, end_time, start_time2, end_time2;


	/**
	 * The cursor must hold rows whose column 2 is a time in milliseconds; print_report reads its
	 * other columns by fixed index. If opening or writing logbook.htm fails, myBufferedWriter
	 * stays null.
	 */
	public Report (
							Context context,AssetManager asset, 
							String[] weekday_arr, String path, Cursor myCursor, 
							GlucoParamDbAdapter myParamDb, String glucoseUnits, 
							double glucose_units_factor)
	{
		
		this.glucoseUnits = glucoseUnits;
		this.glucose_units_factor = glucose_units_factor;
		this.weekday_arr = weekday_arr;
		this.context = context;
		  // Read once here. "es" picks the unsuffixed template names, "fr" and "de" pick suffixed
		  // ones, and any other language falls back to the English files.
		  language = Locale.getDefault().getLanguage();
		my_conversion = new Conversion_utilities();
		my_conversion.release_cursor(this.myCursor);
		this.myCursor = myCursor;
		this.myParamDb = myParamDb;
		this.path = path;
		this.asset = asset;
		// The report always goes to logbook.htm under path; the writer opened below truncates an
		// existing file.
		report = new File (this.path+"/logbook.htm");
	        
		try {
			
			 if (language.contentEquals("es")) { // spanish
				 	is = this.asset.open("header.htm");
			 	}
			 
			 else {
				 if (language.contentEquals("fr")){
						is = this.asset.open("headerfr.htm");
				 }
				 else{
					 if (language.contentEquals("de")) { // german
							is = this.asset.open("headerde.htm");
					 }
					 else{
						 is = this.asset.open("headeren.htm");
					 }
				 }
			 }
			 // Each template is read in one call into a buffer sized by available(), then decoded
			 // with the platform default charset.
			 size = is.available(); 
			 inputBuffer = new byte[size];
             is.read(inputBuffer);
             is.close();

           // The header is written at once; the middle and footer stay in memory until
           // print_report, which first replaces their placeholders.
           header = new String(inputBuffer);
           
           // Create the files to write the report
			myFileWriter = new FileWriter (report, false);
			myBufferedWriter = new BufferedWriter(myFileWriter);
			myBufferedWriter.append(header);
			
			// Add the second part
			if (language.contentEquals("es")) { // spanish
			 	is = this.asset.open("middle.htm");
		 	}
		 
		 	else {
		 		if (language.contentEquals("fr")){
		 			is = this.asset.open("middlefr.htm");
		 		}
		 		else{
		 			if (language.contentEquals("de")) { // German
		 				is = this.asset.open("middlede.htm");
		 			}
		 			else {
		 				is = this.asset.open("middleen.htm");
				 	}
		 		}
		 }
		 	size = is.available(); 
		 	inputBuffer = new byte[size];
		 	is.read(inputBuffer);
		 	is.close();

		 	middle = new String(inputBuffer);

			// Add the third part
			if (language.contentEquals("es")) { // spanish
			 	is = this.asset.open("footer.htm");
		 	}
		 
		 	else {
		 		if (language.contentEquals("fr")){
		 			is = this.asset.open("footerfr.htm");
		 		}
		 		else{
		 			if (language.contentEquals("de")) { // German
		 				is = this.asset.open("footerde.htm");
		 			}
		 			else {
		 				is = this.asset.open("footeren.htm");
				 	}
		 		}
		 }
		 	size = is.available(); 
		 	inputBuffer = new byte[size];
		 	is.read(inputBuffer);
		 	is.close();

		 	footer = new String(inputBuffer);
			
		} 
		
		// Report creation failed
		catch (IOException e) {
			
			e.printStackTrace();
			// On any read or open failure, only a toast is shown and construction carries on. If
			// logbook.htm could not be opened, print_report then writes nothing.
			Toast.makeText(this.context, this.context.getString(R.string.ReportNOk), duration).show();
		}
		
		// Initialize time objects
		aux_time = new Time();
		// These Time objects are reused through set() for every date computation in print_report.
		start_time = new Time();
		end_time = new Time();
		start_time2 = new Time();
		end_time2 = new Time();
	}
	
	
	/**
	 * Does nothing if the constructor could not open the report file. Otherwise the cursor needs
	 * at least one row, ordered from earliest to latest by column 2, and the writer is closed at
	 * the end.
	 */
	void print_report() throws IllegalStateException
	{
		
		if (myBufferedWriter == null)
		{
			return;
		}
		// Midnight, local time, of the first row's date is the base for every day the loop below
		// handles.
		myCursor.moveToPosition(0);
		aux_time.set(myCursor.getLong(2));
		aux_time.hour = 0;
		aux_time.minute = 0;
		aux_time.second = 0;
		long measurement_time_mills_init = aux_time.normalize(false);
		Log.d("log meas", aux_time.format2445());
		Log.d("log meas", Long.toString(measurement_time_mills_init));
		// Only the last row's time is needed, to find the last date.
		myCursor.moveToPosition(myCursor.getCount()-1);
		long measurement_time_mills_fin = myCursor.getLong(2);
		// Calendar days from the first row's date to the last row's. If the first row is at day 1
		// 08:00 and the last at day 3 10:00, this gives 2. The loop below then covers days 2, 1
		// and 0. The first row must be the earliest and the last the latest, and the cursor needs
		// at least one row.
		int num_days = -Time.getJulianDay(measurement_time_mills_init, aux_time.gmtoff);
		aux_time.set(measurement_time_mills_fin);
		num_days += Time.getJulianDay(measurement_time_mills_fin, aux_time.gmtoff);
		
		// Counting i down writes the newest day first.
		for (int i=num_days; i>=0; i--) 
		{
			// Midnight of day i, stepped by calendar date. normalize(true) here and below takes
			// the daylight-saving state of each time, not that of the time set before.
			aux_time.set(measurement_time_mills_init);
			aux_time.monthDay += i;
			long measurement_time_mills_day = aux_time.normalize(true);
			// Determine measurements per day range
			int max_values_per_range = 0;
			for (int k=0; k<NUM_RANGES; k++)
			{
				// Each range cursor from the previous day is released before it is replaced.
				my_conversion.release_cursor(log_measurements_in_range[k]);
				// time range crosses midnight: split it in two
				if (log_max_hour[k]*60+log_max_minute[k] < log_min_hour[k]*60+log_min_minute[k])
				{
					start_time.set(measurement_time_mills_day);
					start_time.hour = log_min_hour[k];
					start_time.minute = log_min_minute[k];
					end_time.set(measurement_time_mills_day);
					end_time.hour = 23;
					end_time.minute = 59;
					start_time2.set(measurement_time_mills_day);
					start_time2.hour = 0;
					start_time2.minute = 0;
					end_time2.set(measurement_time_mills_day);
					end_time2.hour = log_max_hour[k];
					end_time2.minute = log_max_minute[k];
					// The range crosses midnight, so it is queried as two windows on the same
					// calendar date: from the start time to the end of 23:59, and from 00:00 to
					// the end of the end minute. For range 6 on a given date that is
					// 23:30–23:59:59.999 and 00:00–03:59:59.999.
					log_measurements_in_range[k] = myParamDb.getValuesInDoubleTimeRange(start_time.normalize(true), end_time.normalize(true)+59999, start_time2.normalize(true), end_time2.normalize(true)+59999);
				}
				// time range within a single day
				else
				{
					start_time.set(measurement_time_mills_day);
					start_time.hour = log_min_hour[k];
					start_time.minute = log_min_minute[k];
					end_time.set(measurement_time_mills_day);
					end_time.hour = log_max_hour[k];
					end_time.minute = log_max_minute[k];
					// The added 59999 ms makes the end minute inclusive. An end of 9:59 queries up
					// to 9:59:59.999, so readings at 9:59:30 fall inside and 10:00:00 does not.
					log_measurements_in_range[k] = myParamDb.getValuesInTimeRange(start_time.normalize(true), end_time.normalize(true)+59999);
				}

				if (log_measurements_in_range[k].getCount() > max_values_per_range)
				{
					max_values_per_range = log_measurements_in_range[k].getCount();
				}
			}
			
			// Prepare the strings to write in the file: one daily row per loop
			for (int j=max_values_per_range-1; j>=0; j--)
			{
				even = !even;
				if (even == true) {
					blue_background = blue_background_on;
				}
				else {
					blue_background = blue_background_off;
				}
				
				for (int k=0; k<NUM_RANGES; k++)
				{
					// moveToPosition fails when a range has fewer than j+1 readings, and the slot
					// then gets blank placeholders.
					if(log_measurements_in_range[k].moveToPosition(j))
					{
					
						// Every range queries windows on this same calendar date, so whichever
						// range has a reading here yields the date, weekday and weekend mark for
						// the row.
						aux_time.set(log_measurements_in_range[k].getLong(2));
						// Write once per day
						if (j == 0)
						{
							weekday = weekday_arr[my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek)]; // switch to monday
						}
						else 
						{
							weekday = weekday_off;
						}
				
						if (my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek)== 5 || my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek)== 6)
						{
							weekend_ind = weekend_ind_on;
						}
						else 
						{
							weekend_ind = weekend_ind_off;
						}
						// Time.month counts from 0, hence the +1.
						monthDay   = String.format("%02d", aux_time.monthDay);
						month = String.format("%02d", (aux_time.month+1));
						year = String.format("%04d", aux_time.year);
						// Glucose
						
						int glucose_error = log_measurements_in_range[k].getInt(7);
						if (glucose_error == 1)
						{
							glucose[k] = glucose_no_measurement;
						}
						else 
						{
							// With factor 1 the stored value is cut to an integer of at least two
							// digits. Otherwise it is divided by the factor and printed with one
							// decimal in the US locale, so the decimal mark is always a point:
							// 99.0 with factor 10 gives "9.9".
							if (glucose_units_factor == 1)
							{
								int aux_glucose = (int)log_measurements_in_range[k].getDouble(0);
								glucose[k] = String.format("%02d",aux_glucose);
							}
							else
							{
								glucose[k] = String.format(Locale.US,"%.1f",log_measurements_in_range[k].getDouble(0)/glucose_units_factor);
							}
						}

						
						// Meal
						int meal = log_measurements_in_range[k].getInt(5);
						if (meal == 1)
						{
							meal_ind[k] = after_meal_ind;
						}
						else
						{
							int before_meal = log_measurements_in_range[k].getInt(18);
							if (before_meal == 1)
							{
								meal_ind[k] = before_meal_ind;
							}
							else
							{
								meal_ind[k] = meal_ind_off;
							}
						}
						
						// Alarms
						if (log_measurements_in_range[k].getDouble(0) < log_measurements_in_range[k].getDouble(19))
						{
							limits_ind[k] = hypo_limit_ind;
						}
						else if (log_measurements_in_range[k].getDouble(0) < log_measurements_in_range[k].getDouble(20))
						{
							limits_ind[k] = lo_limit_ind;
						}
						else if (log_measurements_in_range[k].getDouble(0) > log_measurements_in_range[k].getDouble(21))
						{
							limits_ind[k] = hi_limit_ind;
						}
						else
						{
							limits_ind[k] = limis_ind_off;
						}
					}
					else
					{
						// No reading at this index for the range, so every cell of the slot is
						// blank.
						glucose[k] = glucose_off;
						meal_ind[k] = meal_ind_off;
						limits_ind[k] = limis_ind_off;
					}
				}
				
				// A row is the weekend mark, weekday and date, then a value cell and a mark cell
				// for each of the eight ranges. meal_ind_off always sits between the meal mark and
				// the limit mark.
				line = blue_background+
						"<td class=\"o\">"+weekend_ind+
						"</td><td class=\"o\">"+weekday+
						"</td><td class=\"lL\">"+monthDay+"."+month+"."+year+
						"</td><td class=\"mN\">"+glucose[0]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[0]+meal_ind_off+limits_ind[0]+
						"</div></td><td class=\"mN\">"+glucose[1]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[1]+meal_ind_off+limits_ind[1]+
						"</div></td><td class=\"mN\">"+glucose[2]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[2]+meal_ind_off+limits_ind[2]+
						"</div></td><td class=\"mN\">"+glucose[3]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[3]+meal_ind_off+limits_ind[3]+
						"</div></td><td class=\"mN\">"+glucose[4]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[4]+meal_ind_off+limits_ind[4]+
						"</div></td><td class=\"mN\">"+glucose[5]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[5]+meal_ind_off+limits_ind[5]+
						"</div></td><td class=\"mN\">"+glucose[6]+
						"</td><td class=\"mL\"><div class=\"bmp\">"+meal_ind[6]+meal_ind_off+limits_ind[6]+
						"</div></td><td class=\"mN\">"+glucose[7]+
						"</td><td class=\"rL\"><div class=\"bmp\">"+meal_ind[7]+meal_ind_off+limits_ind[7]+
						"</div></td></tr>";
				
				
				
				// Write the string into the table: one daily row per loop
				try {
					// A failed write only shows a toast; the remaining rows are still attempted.
					myBufferedWriter.append(line+"\n");
				} 
				// Write failed
				catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
				}
				
			}
			
		}
		// The last day's range cursors are not reused by a later day, so they are released here.
		for (int k=0; k<NUM_RANGES; k++)
		{
			my_conversion.release_cursor(log_measurements_in_range[k]);
		}
		
		// Add the middle part of the report
		middle = middle.replace("mg/dL", glucoseUnits);
		try {
			myBufferedWriter.append(middle+"\n");
		} 
		// Write failed
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
		}
		
		// Reset so the second table's shading starts the same way on every report.
		even=false;
		// Prepare string to write in the 3rd part of the report
		for (int k=myCursor.getCount()-1; k>=0; k--) 
		{
			myCursor.moveToPosition(k);
			even = !even;
			if (even == true) {
				blue_background = blue_background_on;
			}
			else {
				blue_background = blue_background_off;
			}
			
			aux_time.set(myCursor.getLong(2));
			Log.d("date", aux_time.format2445());
			// Unlike the first table, every row here gets its weekday name.
			weekday = weekday_arr[my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek)]; // switch to monday
			Log.d("weekday",""+my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek));
			Log.d("weekday",""+weekday);
			// These Log calls only write to the log and change no output.
			Log.d("weekday",""+Calendar.getInstance().getFirstDayOfWeek());
	
			if (my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek)== 5 || my_conversion.substractMod7(aux_time.weekDay, firstDayOfWeek)== 6)
			{
				weekend_ind = weekend_ind_on;
			}
			else 
			{
				weekend_ind = weekend_ind_off;
			}
			
			monthDay   = String.format("%02d", aux_time.monthDay);
			month = String.format("%02d", (aux_time.month+1));
			Log.d("month", Integer.toString(aux_time.month+1));
			year = String.format("%04d", aux_time.year);
			hour   = String.format("%02d", aux_time.hour);
			minute = String.format("%02d", aux_time.minute);
			// Glucose
			int glucose_error = myCursor.getInt(7);
			if (glucose_error == 1)
			{
				glucose[0] = glucose_no_measurement;
			}
			else
			{
				if (glucose_units_factor == 1)
				{
					int aux_glucose = (int)myCursor.getDouble(0);
					glucose[0] = String.format("%02d",aux_glucose);
				}
				else
				{
					glucose[0] = String.format(Locale.US,"%.1f",myCursor.getDouble(0)/glucose_units_factor);
				}
			}
			
			// Meal
			int meal = myCursor.getInt(5);
			if (meal == 1)
			{
				meal_ind[0] = after_meal_ind;
			}
			else
			{
				int before_meal = myCursor.getInt(18);
				if (before_meal == 1)
				{
					meal_ind[0] = before_meal_ind;
				}
				else
				{
					meal_ind[0] = meal_ind_off;
				}
			}
			
			// Alarms
			if (myCursor.getDouble(0) < myCursor.getDouble(19))
			{
				limits_ind[0] = hypo_limit_ind;
			}
			else if (myCursor.getDouble(0) < myCursor.getDouble(20))
			{
				limits_ind[0] = lo_limit_ind;
			}
			else if (myCursor.getDouble(0) > myCursor.getDouble(21))
			{
				limits_ind[0] = hi_limit_ind;
			}
			else
			{
				limits_ind[0] = limis_ind_off;
			}
			
			// Carbs
			double carbs = myCursor.getDouble(6);
			if (carbs != 0)
			{
				carbg = String.format(Locale.US,"%.1f",myCursor.getDouble(6));
			}
			else
			{
				carbg = carb_off;
			}
			
			// Insulin
			double insulin = myCursor.getDouble(3);
			if (insulin != 0 )
			{
				insu = String.format(Locale.US,"%.1f",myCursor.getDouble(3));
			}
			else
			{
				insu = insu_off;
			}
			
			// Events
			events_array = "&nbsp;";
			extra_lenght = 0;
			
			

			// Column 8 is tested first, so it never needs a separator and its text simply replaces
			// the placeholder.
			if (myCursor.getInt(8) == 1)
			{
				events_array = context.getString(R.string.E1l);
				
			}
			if (myCursor.getInt(9) == 1)
			{
				// An event list still at "&nbsp;" is treated as empty, so no separator goes before
				// the first event. Below the length limit the separator uses a non-breaking space.
				// Once the limit is reached, a plain ", " is used so the browser may wrap there,
				// and the limit moves past the current length. For example, at 30 characters ", "
				// is appended (32) and extra_lenght becomes 32, so the next plain break comes at
				// 57.
				if (events_array.contentEquals("&nbsp;") == false && events_array.length()  < max_comments_lenght+extra_lenght)
				{
					events_array += ",&nbsp;";
				}
				else if (events_array.contentEquals("&nbsp;") == false && events_array.length()  >= max_comments_lenght+extra_lenght)
				{
					events_array+= ", ";
					extra_lenght = events_array.length();
				}
				events_array += context.getString(R.string.E2l);
				
				
			}
			// The same separator rule as column 9 applies here and to columns 11, 12, 13 and 22.
			if (myCursor.getInt(10) == 1)
			{
				
				
				if (events_array.contentEquals("&nbsp;") == false && events_array.length()  < max_comments_lenght+extra_lenght)
				{
					events_array += ",&nbsp;";
				}
				else if (events_array.contentEquals("&nbsp;") == false && events_array.length()  >= max_comments_lenght+extra_lenght)
				{
					events_array+= ", ";
					extra_lenght = events_array.length();
				}
				
				
				events_array += context.getString(R.string.Ill);
				
				
			}
			if (myCursor.getInt(11) == 1)
			{
				if (events_array.contentEquals("&nbsp;") == false && events_array.length()  < max_comments_lenght+extra_lenght)
				{
					events_array += ",&nbsp;";
				}
				else if (events_array.contentEquals("&nbsp;") == false && events_array.length()  >= max_comments_lenght+extra_lenght)
				{
					events_array+= ", ";
					extra_lenght = events_array.length();
				}
				events_array += context.getString(R.string.Stl);
				
			}
			if (myCursor.getInt(12) == 1)
			{
				if (events_array.contentEquals("&nbsp;") == false && events_array.length()  < max_comments_lenght+extra_lenght)
				{
					events_array += ",&nbsp;";
				}
				else if (events_array.contentEquals("&nbsp;") == false && events_array.length()  >= max_comments_lenght+extra_lenght)
				{
					events_array+= ", ";
					extra_lenght = events_array.length();
				}
				events_array += context.getString(R.string.Nml);
				
			}
			if (myCursor.getInt(13) == 1)
			{
				if (events_array.contentEquals("&nbsp;") == false && events_array.length()  < max_comments_lenght+extra_lenght)
				{
					events_array += ",&nbsp;";
				}
				else if (events_array.contentEquals("&nbsp;") == false && events_array.length()  >= max_comments_lenght+extra_lenght)
				{
					events_array+= ", ";
					extra_lenght = events_array.length();
				}
				events_array += context.getString(R.string.Prl);
				
			}
			if (myCursor.getInt(22) == 1)
			{
				if (events_array.contentEquals("&nbsp;") == false && events_array.length()  < max_comments_lenght+extra_lenght)
				{
					events_array += ",&nbsp;";
				}
				else if (events_array.contentEquals("&nbsp;") == false && events_array.length()  >= max_comments_lenght+extra_lenght)
				{
					events_array+= ", ";
					extra_lenght = events_array.length();
				}
				events_array += context.getString(R.string.Syl);
				
			}
			
			
			
			// The second-table row holds weekend mark, weekday, date, time, value, meal mark, an
			// empty cell, limit mark, carbs, insulin, three empty cells and the event list.
			line = blue_background+
					"<td class=\"o\">"+weekend_ind+
					"</td><td class=\"o\">"+weekday+
					"</td><td class=\"l\">"+monthDay+"."+month+"."+year+"</td><td>"+hour+":"+minute+
					"</td><td class=\"mN\">"+glucose[0]+
					"</td><td class=\"mN\">"+meal_ind[0]+
					"</td><td class=\"mN\">&nbsp;"+
					"</td><td>"+limits_ind[0]+
					"</td><td>"+carbg+
					"</td><td>"+insu+						
					"</td><td>&nbsp;"+
					"</td><td>&nbsp;"+
					"</td><td class=\"mN\">&nbsp;"+
					"</td><td class=\"r\"> "+events_array+"</td></tr>";
			
			
			
			try {
				myBufferedWriter.append(line+"\n");
			} 
			// Write failed
			catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
			}
			
			
		}
		
		// Finish writing the 3rd part of the report
		// Last measurement in ranges
		if (myCursor.getInt(7) == 1)
		{
			glucose[0] = glucose_no_measurement;
		}
		else
		{
			if (glucose_units_factor == 1)
			{
				int aux_glucose = (int)myCursor.getDouble(0);
				glucose[0] = String.format("%02d",aux_glucose);
			}
			else
			{
				glucose[0] = String.format(Locale.US,"%.1f",myCursor.getDouble(0)/glucose_units_factor);
			}
		}
		// Every footer placeholder is replaced in place. Each getter walks the whole cursor again,
		// and a result of -1.0, meaning no matching rows, becomes "--". Means and deviations are
		// divided by the units factor, while counts are not.
		footer = footer.replace("mg/dL", glucoseUnits);
		footer =  footer.replace("v_total_samples", Integer.toString(getTotalSamples()));
		footer =  footer.replace("v_samples_before_meal", Integer.toString(getSamplesBeforeMeal()));
		footer =  footer.replace("v_samples_after_meal", Integer.toString(getSamplesAfterMeal()));
		if (getTotalMeanGlucose() != -1.0)
		{
			footer =  footer.replace("v_total_mean_glucose",  String.format(Locale.US,"%.1f",getTotalMeanGlucose()/glucose_units_factor));
		}
		else
		{
			footer =  footer.replace("v_total_mean_glucose", "--");
		}
		if (getBeforeMealMeanGlucose() != -1.0)
		{
			footer =  footer.replace("v_before_meal_mean_glucose", String.format(Locale.US,"%.1f",getBeforeMealMeanGlucose()/glucose_units_factor));
		}
		else
		{
			footer =  footer.replace("v_before_meal_mean_glucose", "--");
		}
		if (getAfterMealMeanGlucose() != -1.0)
		{
			footer =  footer.replace("v_after_meal_mean_glucose", String.format(Locale.US,"%.1f",getAfterMealMeanGlucose()/glucose_units_factor));
		}
		else
		{
			footer =  footer.replace("v_after_meal_mean_glucose", "--");
		}
		if (getTotalSD() != -1.0)
		{
			footer =  footer.replace("v_total_SD",   String.format(Locale.US,"%.1f",getTotalSD()/glucose_units_factor));
		}
		else
		{
			footer =  footer.replace("v_total_SD", "--");
		}
		if (getBeforeMealSD() != -1.0)
		{
			footer =  footer.replace("v_before_meal_SD", String.format(Locale.US,"%.1f",getBeforeMealSD()/glucose_units_factor));
		}
		else
		{
			footer =  footer.replace("v_before_meal_SD", "--");
		}
		if (getAfterMealSD() != -1.0)
		{
			footer =  footer.replace("v_after_meal_SD",  String.format(Locale.US,"%.1f",getAfterMealSD()/glucose_units_factor));
		}
		else
		{
			footer =  footer.replace("v_after_meal_SD", "--");
		}
		// Maximum and minimum have no -1.0 case and are always formatted as numbers.
		footer =  footer.replace("v_maximum",  String.format(Locale.US,"%.1f",getMaximum()/glucose_units_factor));
		footer =  footer.replace("v_minimum", String.format(Locale.US,"%.1f",getMinimum()/glucose_units_factor));
		
		try {
			myBufferedWriter.append(footer+"\n");
		} 
		// Write failed
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
		}
		
		// Closing the BufferedWriter flushes the buffered rows to logbook.htm.
		try {
			myBufferedWriter.close();
			myFileWriter.close();
		} 
		// Write failed
		catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
		}
		

		// The row markup refers to images under "files/", so the asset folder is copied beside
		// logbook.htm before zipping.
		copyFolder("files", path, asset);
		
		// A missing path/files folder makes readFiles return null, and then only the failure toast
		// is shown.
		String zipFile = "Report.zip";
		String []files = readFiles(path);
		if (files != null)
		{
			try {
				Conversion_utilities.zip(files, zipFile, path);
				
			} catch (IOException e) {
				Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
				e.printStackTrace();
				// Returning here skips the success toast.
				return;	
			}
			Toast.makeText(context, context.getString(R.string.ReportOk), duration).show();
		}
		else
		{
			Toast.makeText(context, context.getString(R.string.ReportNOk), duration).show();
		}
		
	}
	
	
	private int getTotalSamples() {
		
		return myCursor.getCount();
	}
	/**
	 * Counts rows with column 18 set to 1. Like every getter below, it leaves myCursor on its last
	 * row.
	 */
	private int getSamplesBeforeMeal() {
		
		int total_before_meal = 0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getInt(18) == 1)
			{
				total_before_meal++;
			}
		}
		
		return total_before_meal;
	}
	private int getSamplesAfterMeal() {
		
		int total_after_meal = 0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getInt(5) == 1)
			{
				total_after_meal++;
			}
		}
		
		return total_after_meal;
	}
	/**
	 * Returns -1.0 for an empty cursor, which print_report shows as "--".
	 */
	private double getTotalMeanGlucose() {
		
		double glucose_total = 0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			glucose_total+=myCursor.getDouble(0);
		}
		
		return myCursor.getCount() != 0 ? glucose_total/myCursor.getCount():-1.0;
	}
	
	/**
	 * Averages only rows with column 18 set to 1: readings of 100 and 140 so flagged give 120.
	 */
	private double getBeforeMealMeanGlucose() {
		
		double glucose_total = 0;
		int bm=0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getInt(18) == 1)
			{
				glucose_total+=myCursor.getDouble(0);
				bm++;
			}
		}
		
		return bm !=0? glucose_total/bm:-1.0;
	}
	
	/**
	 * Same as the before-meal mean, but selects rows by column 5.
	 */
	private double getAfterMealMeanGlucose() {
		
		double glucose_total = 0;
		int am=0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getInt(5) == 1)
			{
				glucose_total+=myCursor.getDouble(0);
				am++;
			}
		}
		
		return am != 0 ? glucose_total/am:-1.0;
	}
	
	/**
	 * Population deviation, dividing by n: for 100 and 140 the mean is 120, the squared
	 * differences sum to 800, 800/2 = 400, and the root is 20.
	 */
	private double getTotalSD() {
		
		double difference = 0;
		double global_mean = getTotalMeanGlucose();
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			difference+=(myCursor.getDouble(0)-global_mean)*(myCursor.getDouble(0)-global_mean);
		}
		
		return myCursor.getCount() != 0 ? Math.sqrt(difference/myCursor.getCount()) : -1.0;
	}
	
	/**
	 * Uses the before-meal mean, so only flagged rows enter both the mean and the sum of squares.
	 */
	private double getBeforeMealSD() {
		
		double difference = 0;
		double global_mean = getBeforeMealMeanGlucose();
		int bm=0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getInt(18) == 1)
			{
				difference+=(myCursor.getDouble(0)-global_mean)*(myCursor.getDouble(0)-global_mean);
				bm++;
			}
		}
		
		return bm!=0 ? Math.sqrt(difference/bm) : -1.0;
	}
	
	private double getAfterMealSD() {
		
		double difference = 0;
		double global_mean = getAfterMealMeanGlucose();
		int am=0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getInt(5) == 1)
			{
				difference+=(myCursor.getDouble(0)-global_mean)*(myCursor.getDouble(0)-global_mean);
				am++;
			}
		}
		
		return am !=0 ? Math.sqrt(difference/am) : -1.0; 
	}
	
	/**
	 * Starts from 0 and keeps the largest column 0 value; an empty cursor gives 0.
	 */
	private double getMaximum() {
		
		double maximum = 0;
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getDouble(0) > maximum)
			{
				maximum = myCursor.getDouble(0);
			}
		}
		return maximum;
	}
	
	/**
	 * Starts from the maximum and lowers it: readings of 90, 150 and 120 give a start of 150 and a
	 * result of 90.
	 */
	private double getMinimum() {
		
		double minimum = getMaximum();
		
		for (int i=0; i<myCursor.getCount(); i++)
		{
			myCursor.moveToPosition(i);
			if (myCursor.getDouble(0) < minimum)
			{
				minimum = myCursor.getDouble(0);
			}
		}
		return minimum;
	}

	
	
	/**
	 * Names are relative to path, as the zip step takes them. A folder holding a.gif and b.gif
	 * gives {"files/a.gif", "files/b.gif", "logbook.htm"}, with the report always last.
	 */
	private String[] readFiles(String path)
	{
		File folder = new File(path+"/"+"files");
		
		if (folder.exists() && folder.isDirectory())

		{
			String []files_tmp = folder.list();
			String []files = new String[files_tmp.length+1];
			for (int i=0; i<files_tmp.length; i++)
			{
				files[i]="files/"+files_tmp[i];
			}
			files[files_tmp.length]="logbook.htm";
			
			return files;

		}
		else {
			return null;
		}
		
	}
	
	/**
	 * Copies only when external storage is mounted for reading and writing; in every other state
	 * it returns without copying or reporting anything.
	 */
	private void copyFolder(String SRC_FOLDER, String DST_FOLDER, AssetManager am) {
		String[] files = null;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state) == false) {
			if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
			} else {
				// We cannot read nor write the media
			}
		} else {
			// We can read and write the media
			try {
				files = am.list(SRC_FOLDER);
			} catch (IOException e) {
				Log.e("ERROR", "Failed to get asset file list.", e);
			}
			for(String filename : files) {

				// mkdir makes only the last folder level, so DST_FOLDER must already exist. The
				// existence check runs for each file but creates the folder at most once.
				File dir = new File(DST_FOLDER+"/"+SRC_FOLDER);
				// Create the destination folder if needed
				boolean dir_success = true;
				if (!dir.exists())
				{
					dir_success = dir.mkdir();
				}
			    if (dir_success) {
			        InputStream in = null;
			        OutputStream out = null;
			        try {
			          in = am.open(SRC_FOLDER+"/"+filename);
			          out = new FileOutputStream(DST_FOLDER+"/"+SRC_FOLDER+"/"+filename);
			          Log.i("WEBVIEW", DST_FOLDER+"/"+SRC_FOLDER+"/"+filename);
			          copyFile(in, out);
			          in.close();
			          out.flush();
			          out.close();
			        } catch (IOException e) {
			            Log.e("ERROR", "Failed to copy asset file: " + filename, e);
			            Toast.makeText(context, context.getString(R.string.Folder_error), duration).show();
			            try {
			              if (in != null) in.close();
			              if (out != null) out.close();
			            } catch (IOException e2) {
			            }
			        }
			      }            
			}
		}

	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; the caller opens and closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	byte[] buffer = new byte[1024];
	int read;
	while((read = in.read(buffer)) != -1){
	  out.write(buffer, 0, read);
	}
	}
}
