/*
 * Computes a recommended insulin bolus from a glucose reading, a carbohydrate amount and therapy
 * settings that depend on the time of day, and stores the result as a database row. A single
 * Status_class snapshot is the shared state. Most setters write one input into it and rerun
 * calculate, which finds the time block that holds the current time, derives the ratios and target
 * range, and fills in the bolus and carbohydrate suggestions. calculate uses obtain_meal_rise and
 * obtain_total_glucose_delta_bgs, which evaluate Curves over the active time for the last meal and
 * for earlier saved corrections read through GlucoParamDbAdapter. Set_settings must run before the
 * other setters, because calculate reads the block lists it supplies. Set_bolus then lets the
 * caller override the dose, and Save inserts the snapshot.
 */
package algorithm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import insulin.calculator.R;

import java.util.ArrayList;

import brabeLor.GlucoParamDbAdapter;

import miscelaneous.Conversion_utilities;

/**
 * One instance holds one dose calculation. The constructor only fills in defaults and does not
 * calculate, so results appear only after the first Set_settings call.
 */
public class Bolus_algorithm {
	
	
	
	public enum units_type
	{
		KE, grs, BE, CC	
	}
	
	public enum glucose_units_type
	{
		mgdL, mmolL
	}
	
	// input and output values of the alorithm
	public class Status_class{
		/**
		 * Glucose reading. calculate replaces it with the target mean when no_measurement is set,
		 * and No_measurement(false) sets it to -1, which fails every glucose > 0 test in
		 * calculate.
		 */
		public double glucose;
		public boolean no_measurement;
		public double carbohydrate;
		public boolean post_meal;
		public boolean pre_meal;
		/**
		 * After calculate this is a whole number, or a value passed through round_half when
		 * half_dose is set, and it is never negative. Set_bolus overwrites it.
		 */
		public double final_bolus; // applied bolus
		public double final_bolus_decimal; // value in decimal, to calculate active insulin
		/**
		 * Sum of the Curves values of earlier positive correction boluses inside the active time,
		 * filled in by calculate and used in the slow carbohydrate formula.
		 */
		public double active_insulin;
		
		// events
		public boolean excercise_1;
		public boolean excercise_2;
		public boolean illness; 
		public boolean stress;
		public boolean no_meal;
		public boolean pre_menstrual; 
		public  boolean Symlin;
		// user defined event factors
		public  double excercise_1_factor; 
		public  double excercise_2_factor;
		public  double illness_factor;
		public  double stress_factor;
		public  double no_meal_factor;
		public  double pre_menstrual_factor;
		public  double Symlin_factor;

				
		// curves configuration
		long delay_time;
		/**
		 * Length of the window before now in which the last meal and earlier boluses still count.
		 * It is subtracted from normalize(false) millisecond values, so it and delay_time are in
		 * milliseconds.
		 */
		long active_time;
		
		
	    // needed internal variables
		public Time now;
		/**
		 * Compared with the block limits in calculate. When Set_settings builds it from mesu_time,
		 * it carries the hour and minute of now and the other fields of time zero.
		 */
		Time now_only_hour_minute;
		
		double units_factor;
		units_type units;
		double correction_factor; // insulin units per glucose unit
		
		/**
		 * Parallel lists with one entry per therapy time block: index i of every list describes
		 * the same block. They need equal lengths and at least one entry, because calculate reads
		 * index 0 before it checks the size.
		 */
		ArrayList<Time> init_time;
		ArrayList<Time> end_time;
		ArrayList<Double> CHO_quantity;
		ArrayList<Double> CHO_insulin_ud;
		ArrayList<Double> glucose_quantity;
		ArrayList<Double> correction_insulin_ud;
		ArrayList<Double> min;
		ArrayList<Double> max;
		
		double target_glucose_min;
		double target_glucose_max;
		double target_glucose_mean;
		double rise;
		double hipo;
		/**
		 * Given in the units of the carbohydrate input. Save lifts a nonzero fast value under 12
		 * to 12 and drops a nonzero slow value under 12 to 0.
		 */
		public double recommended_fast_CHO;
		public double recommended_slow_CHO;
		/**
		 * Chooses round_half instead of whole-unit rounding for the final bolus.
		 */
		boolean half_dose;
		/**
		 * Carbohydrate times CHO_rate, saved as CHO_BOLUS.
		 */
		double meal_bolus;
		
		/**
		 * Part of the dose that comes from glucose. It is negative when glucose is under the mean,
		 * reset to 0 by every calculate, and shifted by Set_bolus.
		 */
		double correction_bolus;
		double event_bolus;
		
		/**
		 * Save moves this to now when the saved carbohydrate counts as a meal. obtain_meal_rise
		 * measures the meal window from it.
		 */
		public Time last_meal;
		/**
		 * Carbohydrate threshold. Amounts at or above it are treated as a meal by both calculate
		 * and Save.
		 */
		double snack;
		
		/**
		 * -1 means that Set_settings uses the clock times passed to it. Any other value is a
		 * millisecond timestamp that Set_settings turns into now.
		 */
		long mesu_time;
		
	}
	
	/**
	 * Pair returned by obtain_total_glucose_delta_bgs. The single instance bolus_bundle is reused
	 * and overwritten on every call.
	 */
	public class Bolus_bundle_class{
		public double delta_bg;
		public double active_insuin;
		
		Bolus_bundle_class (double rec_delta_bg, double rec_active_insuin){
			delta_bg = rec_delta_bg;
			active_insuin = rec_active_insuin;
		}
	}
	
	
	/**
	 * Target that Save stores as TARGET_GLUCOSE. calculate sets it to the target mean, or to the
	 * allowed glucose when it corrects above that value, and Set_bolus shifts it to match a
	 * changed dose. Later history queries read it back as the reference for each past correction.
	 */
	double objective_glucose = 0;

	GlucoParamDbAdapter myParamDb;
	/**
	 * Kept as fields so that release can pass them to release_cursor before new queries are made
	 * and when the caller is done.
	 */
	Cursor historic_glucoses;
	Cursor historic_mean_target_glucoses;
	Cursor historic_times;
	Cursor historic_correction_boluses;
	ContentValues DB_values;

	Conversion_utilities my_conversion = new Conversion_utilities();
		
	Bolus_bundle_class bolus_bundle = new Bolus_bundle_class(0,0);
	
	// internal status snapshot
	Status_class status_snapshot = new Status_class(); 
	
	
	Context mycontext;

	
	/**
	 * Fills the snapshot with defaults only. Target limits and the correction factor start at -1
	 * and the block lists stay null until Set_settings runs, so no calculation happens here.
	 */
	public Bolus_algorithm ( double glucose, double carbohydrate, GlucoParamDbAdapter rec_myParamDb, ContentValues rec_DB_values, Context context)
	{
		 myParamDb = rec_myParamDb;
		 DB_values = rec_DB_values;
		 status_snapshot.glucose = glucose;
		 status_snapshot.carbohydrate = carbohydrate;
		 status_snapshot.no_measurement = false;
		 status_snapshot.post_meal = false;
		 status_snapshot.pre_meal = true;
		 
		 status_snapshot.excercise_1 = false; 
		 status_snapshot.excercise_2 = false; 
		 status_snapshot.illness = false; 
		 status_snapshot.stress = false; 
		 status_snapshot.no_meal = false; 
		 status_snapshot.pre_menstrual = false;
		 status_snapshot.Symlin = false;
				
		 status_snapshot.active_insulin = 0;

		 status_snapshot.excercise_1_factor = 0.2; 
		 status_snapshot.excercise_2_factor = 0.1; 
		 status_snapshot.illness_factor = 0.1; 
		 status_snapshot.stress_factor = 0; 
		 status_snapshot.no_meal_factor = 0; 
		 status_snapshot.pre_menstrual_factor = 0; 
		 status_snapshot.Symlin_factor = 0; 
		 
		 mycontext = context;
		 
		 status_snapshot.now = new Time();
		 status_snapshot.now_only_hour_minute = new Time();
		 status_snapshot.mesu_time = -1;
		 status_snapshot.last_meal = new Time();
		 
		 status_snapshot.delay_time = 0; 
		 status_snapshot.active_time = 0;
		 
		 status_snapshot.units = units_type.KE;
		 status_snapshot.units_factor = 10.0;
		 status_snapshot.half_dose = false;
		 status_snapshot.rise = 0;
		 status_snapshot.hipo = 0;
		 status_snapshot.recommended_fast_CHO = 0;
		 status_snapshot.recommended_slow_CHO = 0;
		 status_snapshot.target_glucose_mean = 0;
		 status_snapshot.final_bolus = 0;
		 status_snapshot.final_bolus_decimal = 0;
		 status_snapshot.correction_bolus = 0;
		 status_snapshot.meal_bolus = 0;
		 status_snapshot.event_bolus = 0;
		 status_snapshot.target_glucose_max = -1;
		 status_snapshot.target_glucose_min = -1;
		 status_snapshot.correction_factor = -1; 
	}
	
	
	// changing any status variable implies an automatic change in recommended bolus

    
	public void Set_glucose (double glucose)
	{		
		status_snapshot.glucose = glucose;
		// The new value stays in the snapshot even if calculate throws. An IllegalStateException
		// is shown as a long Toast with the internal_error string, and other exceptions propagate
		// to the caller.
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}	
	}	
		
	public void Set_carbohydrate (double carbohydrate)
	{
		status_snapshot.carbohydrate = carbohydrate;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show();  
		}
	}
	
	/**
	 * Replaces the calculated dose with the dose actually applied, without rerunning calculate. It
	 * moves correction_bolus and objective_glucose by the difference so that Save records a
	 * matching row. This divides by correction_factor.
	 */
	public void Set_bolus (double bolus)
{
	Log.d("bolus", Double.toString(bolus) );
	
	// make the objective glucose correspond with the applied bolus
	objective_glucose = objective_glucose - (bolus - status_snapshot.final_bolus)/ status_snapshot.correction_factor;
	
	// Example: with correction_factor 0.02, a calculated 3 units and an applied 4, the difference
	// of 1 lowers objective_glucose by 1 / 0.02 = 50 and adds 1 to correction_bolus.
	status_snapshot.correction_bolus = status_snapshot.correction_bolus + (bolus - status_snapshot.final_bolus);
	// avoid negative insulin on board values
	if (status_snapshot.active_insulin < 0)
		status_snapshot.active_insulin = 0;
	status_snapshot.final_bolus = bolus;	
}
	
	/**
	 * When checked, calculate uses the target mean as the glucose. When unchecked, glucose becomes
	 * -1, which fails the glucose > 0 tests of the hypoglycaemia and slow carbohydrate cases.
	 */
	public void No_measurement (boolean checked) 
{
	status_snapshot.no_measurement = checked;
	if (checked == false)
		status_snapshot.glucose = -1;
	
	try {
		calculate();
	} catch (IllegalStateException e) {
		
		Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
		my_toast.show(); 
	}
} 
	
	/**
	 * Stored and saved as PRE_MEAL. calculate does not read it.
	 */
	public void Pre_meal(boolean pre_meal) 
	{
		status_snapshot.pre_meal = pre_meal;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	/**
	 * calculate does not read this flag. Save uses it to decide whether the carbohydrate moves
	 * last_meal.
	 */
	public void Post_meal(boolean post_meal) 
	{
		status_snapshot.post_meal = post_meal;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}	
	}
	
	/**
	 * Event flags matter only in the event step at the end of calculate, where each flag that is
	 * set adds its factor.
	 */
	public void Excercise_1(boolean status) 
	{
		status_snapshot.excercise_1 = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	public void Excercise_2(boolean status) 
	{
		status_snapshot.excercise_2 = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	public void Illness(boolean status) 
	{
		status_snapshot.illness = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	public void Stress(boolean status) 
	{
		status_snapshot.stress = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	public void No_meal(boolean status) 
	{
		status_snapshot.no_meal = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	public void Pre_menstrual(boolean status) 
	{
		status_snapshot.pre_menstrual = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	public void Symlin_F(boolean status) 
	{
		status_snapshot.Symlin = status;
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}	
	

	/**
	 * calculate never reads mesu_time, and now is rebuilt from it only in Set_settings. This
	 * recalculation therefore still uses the previous now, and the new time takes effect on the
	 * next Set_settings call.
	 */
	public void Set_mesu_time (long mesu_time)
{
	status_snapshot.mesu_time = mesu_time;
	
	try {
		calculate();
	} catch (IllegalStateException e) {
		
		Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
		my_toast.show();  
	}
} 
	
	
	/**
	 * Loads the therapy configuration and the current time, then recalculates. The lists are
	 * stored as references, so changes the caller makes later show up in the next calculate.
	 * last_meal, now and now_only_hour_minute are copied into the snapshot's own Time objects with
	 * set.
	 */
	public void Set_settings (Time now, Time now_only_hour_minute, ArrayList<Time> init_time, ArrayList<Time> end_time, 
			units_type units, double units_factor,  
			boolean half_dose, ArrayList<Double> CHO_quantity, ArrayList<Double> CHO_insulin_ud, ArrayList<Double> glucose_quantity, 
			ArrayList<Double> correction_insulin_ud, 
			 ArrayList<Double> min, ArrayList<Double> max, Time last_meal, 
			 double excercise_1_factor, double excercise_2_factor, double illness_factor, double stress_factor, double no_meal_factor,  
			 double pre_menstrual_factor,  double Symlin_factor, 
			 long delay_time, long active_time, 
			 double rise, double snack, double hipo, double recommended_fast_CHO, double recommended_slow_CHO)
	{
		status_snapshot.excercise_1_factor = excercise_1_factor; 
		status_snapshot.excercise_2_factor = excercise_2_factor;
		status_snapshot.illness_factor = illness_factor;
		status_snapshot.stress_factor = stress_factor;
		status_snapshot.no_meal_factor = no_meal_factor;
		status_snapshot.pre_menstrual_factor = pre_menstrual_factor;
		status_snapshot.Symlin_factor = Symlin_factor;
		
		status_snapshot.init_time = init_time;
		status_snapshot.end_time = end_time;
		status_snapshot.last_meal.set(last_meal); 
		status_snapshot.units = units; 
		status_snapshot.units_factor = units_factor; 
		status_snapshot.half_dose = half_dose; 
		
		// no measurement time was set: this is the real time
		if (status_snapshot.mesu_time == -1){	
			status_snapshot.now.set(now); 
			status_snapshot.now_only_hour_minute.set(now_only_hour_minute);
		}
		// this is a recalculation at the given measurement time
		else  	{
			// Rebuilds both times from the saved timestamp. set(0) gives time zero, and then only
			// minute and hour are taken from now, keeping the seconds, day, month and year of time
			// zero.
			status_snapshot.now.set(status_snapshot.mesu_time);
			status_snapshot.now_only_hour_minute.set(0);
			status_snapshot.now_only_hour_minute.set(status_snapshot.now_only_hour_minute.second, status_snapshot.now.minute, status_snapshot.now.hour, 
					status_snapshot.now_only_hour_minute.monthDay, status_snapshot.now_only_hour_minute.month, status_snapshot.now_only_hour_minute.year);
		}
		status_snapshot.CHO_quantity = CHO_quantity;
		status_snapshot.CHO_insulin_ud = CHO_insulin_ud;  
		status_snapshot.glucose_quantity = glucose_quantity; 
		status_snapshot.correction_insulin_ud = correction_insulin_ud; 
		 
		status_snapshot.min = min; 
		status_snapshot.max = max; 
		status_snapshot.delay_time = delay_time; 
		status_snapshot.active_time = active_time; 
		status_snapshot.rise = rise; 
		status_snapshot.snack = snack;
		status_snapshot.hipo = hipo;
		
		try {
			calculate();
		} catch (IllegalStateException e) {
			
			Toast my_toast = Toast.makeText(mycontext, mycontext.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
			my_toast.show(); 
		}
	}
	
	
	
	/**
	 * Returns the live snapshot rather than a copy. The caller sees every later recalculation, and
	 * any field it changes is what Save writes.
	 */
	public Status_class Get_values ()
{		 
		return status_snapshot;
	} // end get_values

	/**
	 * Evaluates the meal rise Curves at now only when the last meal lies strictly between now
	 * minus active_time and now. A meal at exactly now, in the future or older than the window
	 * gives 0. normalize(false) yields milliseconds, so the comparison also works across dates.
	 */
	private double obtain_meal_rise ()
{
	double current_meal_rise;
	Log.d("meal:", "meal: " + status_snapshot.last_meal.format2445());
	Log.d("now:", "now : " + status_snapshot.now.format2445());
	// the meal only has influence inside the active time
	if (  status_snapshot.last_meal.normalize(false) > status_snapshot.now.normalize(false) - status_snapshot.active_time
			&& status_snapshot.now.normalize(false) > status_snapshot.last_meal.normalize(false) )
	{
	
		// rise is passed as the amplitude, last_meal as the start, and the delay and active times
		// as the curve configuration.
		Curves meal_rise_curve = new Curves(mycontext);
		current_meal_rise = meal_rise_curve.point_value(status_snapshot.now, status_snapshot.rise, status_snapshot.last_meal, 
				status_snapshot.delay_time, status_snapshot.active_time);
	}
	else
		current_meal_rise = 0;
	return current_meal_rise;
} // end obtain_meal_rise ()

	
	
	/**
	 * Sums Curves values over rows saved in the last active_time window: one sum for the past
	 * glucose excess over the stored target, one for the past correction boluses. The four cursors
	 * are read in step by position, so they must return rows in the same order. The sums go into
	 * the shared bolus_bundle.
	 */
	private Bolus_bundle_class obtain_total_glucose_delta_bgs () throws IllegalStateException
{
	   Time historic_time_local = new Time();
	   double current_historic_delta_bg;
		double current_active_insulin;


	  // Hands the previous query results to release_cursor before they are replaced.
	  release();
		
		// values measured inside the active time
		historic_glucoses = myParamDb.fetchValues("GLUCOSE", status_snapshot.now.normalize(false)-status_snapshot.active_time, status_snapshot.now.normalize(false)); 
		historic_mean_target_glucoses = myParamDb.fetchValues("TARGET_GLUCOSE", status_snapshot.now.normalize(false)-status_snapshot.active_time, status_snapshot.now.normalize(false));
		historic_times = myParamDb.fetchValues("MESU_TIME", status_snapshot.now.normalize(false)-status_snapshot.active_time, status_snapshot.now.normalize(false));
		historic_correction_boluses = myParamDb.fetchValues("CORRECTION_BOLUS", status_snapshot.now.normalize(false)-status_snapshot.active_time, status_snapshot.now.normalize(false));
		Curves historic_curve = new Curves(mycontext);
		double result_total_glucose_delta_bgs = 0;
		double result_total_active_insulin = 0;
		
		Time aux = new Time();

		// The row count comes from historic_times, so each of the other cursors needs at least as
		// many rows.
		for (int i = 0; i < historic_times.getCount() ; i++ )   
		{
			historic_glucoses.moveToPosition(i);
			historic_mean_target_glucoses.moveToPosition(i);
			historic_times.moveToPosition(i);
			historic_correction_boluses.moveToPosition(i);
			Log.d("cursor:", "tamaño: " + Integer.toString(historic_glucoses.getCount()));
			Log.d("cursor:", "glucose: " + Double.toString(historic_glucoses.getDouble(0)));
			Log.d("cursor:", "historic_mean_target_glucoses: " + Double.toString(historic_mean_target_glucoses.getDouble(0)));
			Log.d("cursor:", "historic_times: " + Double.toString(historic_times.getLong(0)));
			aux.set(historic_times.getLong(0));
			Log.d("cursor:", "historic_times: " + aux.format2445());
			Log.d("cursor:", "historic_correction_boluses: " + Double.toString(historic_correction_boluses.getDouble(0)));	
	
			// Only positive corrections count. Zero and negative ones, such as those saved from
			// low-glucose cases, add nothing to either sum.
			if (historic_correction_boluses.getDouble(0) > 0) {
			historic_time_local.set(historic_times.getLong(0));
			
			
			// The amplitude is the glucose excess over that row's stored target, e.g. 220 against
			// 170 gives 50, passed with that row's MESU_TIME as the start.
			current_historic_delta_bg = historic_curve.point_value(status_snapshot.now, historic_glucoses.getDouble(0) - historic_mean_target_glucoses.getDouble(0), 
					historic_time_local, status_snapshot.delay_time, status_snapshot.active_time);
			current_active_insulin = historic_curve.point_value(status_snapshot.now, historic_correction_boluses.getDouble(0),
			historic_time_local, status_snapshot.delay_time, status_snapshot.active_time);
			
			result_total_glucose_delta_bgs = result_total_glucose_delta_bgs + current_historic_delta_bg;
			result_total_active_insulin = result_total_active_insulin + current_active_insulin;
			}
		}
	
		bolus_bundle.delta_bg = result_total_glucose_delta_bgs;
		bolus_bundle.active_insuin = result_total_active_insulin;
		
		
	return bolus_bundle;

} // end obtain_total_glucose_delta_bgs ()

	/**
	 * Public so the caller can let go of the cursors when done. Each history query also calls it
	 * first.
	 */
	public void release ()
	{
		my_conversion.release_cursor(historic_glucoses);
		my_conversion.release_cursor(historic_mean_target_glucoses);
		my_conversion.release_cursor(historic_times);
		my_conversion.release_cursor(historic_correction_boluses);
	}
		
	/**
	 * Writes the current snapshot as one row through insertData; call it after calculate or
	 * Set_bolus so the dose values are current. The TARGET_GLUCOSE and CORRECTION_BOLUS written
	 * here are what later history queries read back.
	 */
	public void Save ()
{
	// A saved meal, meaning carbohydrate at or above snack and not marked post_meal, moves
	// last_meal to now. This starts a new meal rise window for later calculations in this
	// instance.
	if (status_snapshot.carbohydrate >= status_snapshot.snack && status_snapshot.post_meal == false) {
	status_snapshot.last_meal.set(status_snapshot.now); 
	}
	// Any nonzero fast suggestion below 12 is lifted to 12, e.g. 10 becomes 12. Any nonzero slow
	// suggestion below 12 is dropped to 0.
	if (status_snapshot.recommended_fast_CHO < 12 && status_snapshot.recommended_fast_CHO != 0)
		status_snapshot.recommended_fast_CHO = 12;
	if (status_snapshot.recommended_slow_CHO < 12 && status_snapshot.recommended_slow_CHO != 0)
		status_snapshot.recommended_slow_CHO = 0;
	
	DB_values.put("GLUCOSE", status_snapshot.glucose);
	
	DB_values.put("TARGET_GLUCOSE", objective_glucose);
	
	// Stored in milliseconds, the same scale as the window used to fetch MESU_TIME later.
	DB_values.put("MESU_TIME", status_snapshot.now.normalize(false) );
	DB_values.put("FINAL_BOLUS", status_snapshot.final_bolus);
	DB_values.put("CORRECTION_BOLUS", status_snapshot.correction_bolus);
	DB_values.put("POST_MEAL", status_snapshot.post_meal);
	DB_values.put("PRE_MEAL", status_snapshot.pre_meal);
	
	DB_values.put("CARBOHYDRATE", status_snapshot.carbohydrate);
	DB_values.put("NO_MEASUREMENT", status_snapshot.no_measurement);
	
	DB_values.put("EXERCISE_1", status_snapshot.excercise_1);
	DB_values.put("EXERCISE_2", status_snapshot.excercise_2);
	DB_values.put("ILLNES", status_snapshot.illness);
	DB_values.put("STRESS", status_snapshot.stress);
	DB_values.put("NO_MEAL", status_snapshot.no_meal);
	DB_values.put("PRE_MENSTRUAL", status_snapshot.pre_menstrual);
	DB_values.put("PRE_MENSTRUAL", status_snapshot.pre_menstrual);
	DB_values.put("SYMLIN", status_snapshot.Symlin);

	DB_values.put("CHO_BOLUS", status_snapshot.meal_bolus);
	DB_values.put("EVENT_BOLUS", status_snapshot.event_bolus);
	DB_values.put("HYPO", status_snapshot.hipo);
	
	DB_values.put("TARGET_GLUCOSE_MIN", status_snapshot.target_glucose_min);
	DB_values.put("TARGET_GLUCOSE_MAX", status_snapshot.target_glucose_max);
	
	myParamDb.insertData(DB_values);
} // end Save ()



/**
 * Recomputes every output from the snapshot. It finds the time block and sets the target and
 * ratios, adds the meal rise and earlier corrections to form the allowed glucose, picks a dose
 * case from where glucose falls, applies the event factors and rounds.
 */
private void calculate()
{
	double target_glucose_max = -1;
	double target_glucose_min = -1;
	 	
	// Stays -1 if no block matches, as do the targets and the correction factor.
	double CHO_rate = -1;
	
	// These outputs are reset on every run so values from an earlier case do not linger.
	// final_bolus is not reset because every branch below assigns it.
	status_snapshot.correction_factor = -1;
	status_snapshot.recommended_fast_CHO = 0; 
	status_snapshot.recommended_slow_CHO = 0; 
	status_snapshot.correction_bolus = 0;
	status_snapshot.meal_bolus = 0;
	
	Log.d("time", status_snapshot.now.format2445());
	Log.d("time houe minute", status_snapshot.now_only_hour_minute.format2445());
	Log.d("glucval in1", Double.toString(status_snapshot.glucose));
	Log.d("glucval in1", Boolean.toString(status_snapshot.no_measurement));
	// obtain blocks and therapy ratios
	int time_block_index = 0;
	// Linear search for the first block whose interval holds the time of day, with the start
	// inclusive and the end exclusive. Because this is a do-while, index 0 is read even before the
	// size check.
	do {
		Log.d("init_time", status_snapshot.init_time.get(time_block_index).format2445());
		Log.d("end_time", status_snapshot.end_time.get(time_block_index).format2445());
		if ( (status_snapshot.now_only_hour_minute.after(status_snapshot.init_time.get(time_block_index)) ||
				Time.compare(status_snapshot.now_only_hour_minute, status_snapshot.init_time.get(time_block_index)) == 0)
				&& status_snapshot.now_only_hour_minute.before(status_snapshot.end_time.get(time_block_index))){
			
			// Each ratio is insulin over quantity: 1 unit per 10 carbohydrate units gives CHO_rate
			// 0.1, and 1 unit per 50 glucose units gives correction_factor 0.02.
			CHO_rate = status_snapshot.CHO_insulin_ud.get(time_block_index) / status_snapshot.CHO_quantity.get(time_block_index);  
			status_snapshot.correction_factor = status_snapshot.correction_insulin_ud.get(time_block_index)/ status_snapshot.glucose_quantity.get(time_block_index);

			target_glucose_min = status_snapshot.min.get(time_block_index);
			target_glucose_max = status_snapshot.max.get(time_block_index);
			
			 Log.d("correction_factor  ins  glucose", ( Double.toString(status_snapshot.correction_insulin_ud.get(time_block_index)) +  " " + 
			        Double.toString(status_snapshot.glucose_quantity.get(time_block_index))) );
			 Log.d("CHO_rate  ins  carb", ( Double.toString(status_snapshot.CHO_insulin_ud.get(time_block_index)) +  " " + 
				        Double.toString(status_snapshot.CHO_quantity.get(time_block_index))) );			

			 Log.d("block", "CHO_rate " +  Double.toString(CHO_rate));
			 Log.d("block", "correction_factor " +  Double.toString(status_snapshot.correction_factor));
			 Log.d("block", "target_glucose_min " +  Double.toString(target_glucose_min));
			 Log.d("block", "target_glucose_max " +  Double.toString(target_glucose_max));	
					
			 break;
			
			}

		time_block_index ++;

	}
	while (time_block_index < status_snapshot.init_time.size());
	
	// Reaching the size means no block matched, and the -1 defaults remain.
	if (time_block_index == status_snapshot.init_time.size())
		Log.d("error", "blocks");
	
	// save target glucoses in status_snapshot
	status_snapshot.target_glucose_max  = target_glucose_max;
	status_snapshot.target_glucose_min = target_glucose_min;
	// Midpoint of the range: min 80 and max 140 give (140 - 80) / 2 + 80 = 110.
	double target_glucose_mean = (target_glucose_max - target_glucose_min) / 2 + target_glucose_min; 
	status_snapshot.target_glucose_mean = target_glucose_mean;
	// Default target for Save. It is overwritten by the allowed glucose when a correction is made
	// above that value.
	objective_glucose = target_glucose_mean;
	
	// With no reading, glucose is taken as the target mean, so any correction measured from the
	// mean is zero.
	if (status_snapshot.no_measurement == true) {
		status_snapshot.glucose = status_snapshot.target_glucose_mean;
	}
	Log.d("glucval in2", Double.toString(status_snapshot.glucose));
	Log.d("glucval in2", Boolean.toString(status_snapshot.no_measurement));
	
	Log.d("glucose ", Double.toString(status_snapshot.glucose));
	Log.d("target glucose max ", Double.toString(target_glucose_max));
	Log.d("target glucose min ", Double.toString(target_glucose_min));
	Log.d("target glucose mean ", Double.toString(target_glucose_mean));
	
	
	// calculate meal rise
	double meal_rise = obtain_meal_rise ();
	
	
	Log.d("meal rise ", Double.toString(meal_rise));
	Log.d("meal rise sett ", Double.toString(status_snapshot.rise));
	
	// calculate the (negative) effect of previous corrective insulin boluses
	double total_glucose_delta_bgs = (obtain_total_glucose_delta_bgs ()).delta_bg;
	Log.d("total_glucose_delta_bgs ", Double.toString(total_glucose_delta_bgs));
	status_snapshot.active_insulin = obtain_total_glucose_delta_bgs ().active_insuin;
	
	double C_Allowed_Glucose;
	
	// user has taken some carbohydrates
	if (status_snapshot.carbohydrate >= status_snapshot.snack) {
		
		// Meal branch: 60 carbohydrate units at CHO_rate 0.1 give a 6-unit meal bolus. Glucose
		// that matches none of the cases below gets the rounded meal bolus alone. This includes
		// glucose of 0 or less, and glucose in the upper part of the range that is not above the
		// allowed value.
		status_snapshot.meal_bolus = status_snapshot.carbohydrate * CHO_rate;
		Log.d("dose" , "CHO_insulin_dose " +  Double.toString(my_conversion.round_one(status_snapshot.meal_bolus)));
		
		
		// Allowed glucose is the target mean plus the current meal rise plus the active effect of
		// earlier corrections, e.g. 110 + 40 + 20 = 170.
		C_Allowed_Glucose = target_glucose_mean + meal_rise + total_glucose_delta_bgs;
		Log.d("dose" , "C_Allowed_Glucose " +  Double.toString(C_Allowed_Glucose));
		
		// glucose over the permissible glucose and over the target range
		if (status_snapshot.glucose > C_Allowed_Glucose && status_snapshot.glucose > target_glucose_max ) {
			
			// Above both the allowed value and the range, the correction covers only the excess
			// over the allowed value. Glucose 220, allowed 170 and factor 0.02 give 1 unit, so the
			// total is 6 + 1 = 7, and the saved target becomes 170.
			status_snapshot.correction_bolus = (status_snapshot.glucose - C_Allowed_Glucose) * status_snapshot.correction_factor;
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.meal_bolus) + 
					my_conversion.round_one(my_conversion.round_one (status_snapshot.correction_bolus));
			Log.d("dose" , "final_bolus 1  " +  Double.toString(status_snapshot.final_bolus));
			objective_glucose = C_Allowed_Glucose; 
		}		
		// glucose over the permissible glucose and inside of range
		else if (status_snapshot.glucose > C_Allowed_Glucose && status_snapshot.glucose <= target_glucose_max && status_snapshot.glucose >= target_glucose_mean)
		{
			// Above the allowed value but between the mean and the maximum, the correction is
			// measured from the mean instead.
			status_snapshot.correction_bolus = (status_snapshot.glucose - target_glucose_mean) * status_snapshot.correction_factor; 
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.meal_bolus) + 
					my_conversion.round_one(status_snapshot.correction_bolus);
			Log.d("dose" , "final_bolus 1b  " +  Double.toString(status_snapshot.final_bolus));
		}
		// glucose over the target minimum and under the target mean
		else if (status_snapshot.glucose > target_glucose_min && status_snapshot.glucose < target_glucose_mean) {
			
			// Below the mean the correction is negative and lowers the meal dose: 90 against 110
			// gives -20 × 0.02 = -0.4 units.
			status_snapshot.correction_bolus = (status_snapshot.glucose - target_glucose_mean) * status_snapshot.correction_factor; 
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.meal_bolus) + 
					my_conversion.round_one(status_snapshot.correction_bolus);
			Log.d("dose" , "final_bolus 2  " +  Double.toString(status_snapshot.final_bolus));
			}
		// glucose under the target minimum but over hipo
		else if (status_snapshot.glucose > status_snapshot.hipo  && status_snapshot.glucose <= target_glucose_min)
		{
			// The same negative correction from the mean applies down to just above hipo. Glucose
			// exactly at the minimum falls here.
			status_snapshot.correction_bolus = (status_snapshot.glucose - target_glucose_mean) * status_snapshot.correction_factor;
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.meal_bolus) + 
					my_conversion.round_one(status_snapshot.correction_bolus);
			Log.d("dose" , "final_bolus 3  " +  Double.toString(status_snapshot.final_bolus));
		}
		// glucose under the hipo
		else if (status_snapshot.glucose <= status_snapshot.hipo && status_snapshot.glucose > 0) {
			
			// Carbohydrate needed to close the gap to the mean. The gap times correction_factor is
			// insulin, and dividing that by CHO_rate gives carbohydrate: (110 - 60) × 0.02 = 1
			// unit, and 1 / 0.1 = 10.
			status_snapshot.recommended_fast_CHO  = ((target_glucose_mean - status_snapshot.glucose) * status_snapshot.correction_factor ) * (1 / CHO_rate);
			Log.d("cho", "  " +  Double.toString(status_snapshot.recommended_fast_CHO));
			
			// the meal covers the recommended fast carbohydrates
			if (status_snapshot.carbohydrate > status_snapshot.recommended_fast_CHO)	{		
			// Only a meal larger than that suggestion gets a dose, with the negative correction
			// subtracted. Otherwise the dose is 0.
			status_snapshot.correction_bolus = (status_snapshot.glucose - target_glucose_mean) * status_snapshot.correction_factor;
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.meal_bolus) + 
					my_conversion.round_one(status_snapshot.correction_bolus);
			Log.d("dose" , "final_bolus 6  " +  Double.toString(status_snapshot.final_bolus));
			}
			else 
				status_snapshot.final_bolus = 0;
						
		}	
		else 
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.meal_bolus); 
	}
	
	
	// user has not taken any carbohydrates
	else {
		
		// The branch without carbohydrate uses the same allowed glucose, so the rise from an
		// earlier meal still raises it.
		C_Allowed_Glucose = target_glucose_mean + meal_rise + total_glucose_delta_bgs;
		Log.d("dose" , "C_Allowed_Glucose " +  Double.toString(C_Allowed_Glucose));
			
		// glucose over the permissible glucose and over the target range
		if (status_snapshot.glucose > C_Allowed_Glucose && status_snapshot.glucose > target_glucose_max ) {
			
			// Only glucose above both the allowed value and the range gets a positive correction
			// here, and the saved target becomes the allowed value.
			status_snapshot.correction_bolus = (status_snapshot.glucose - C_Allowed_Glucose) * status_snapshot.correction_factor;
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.correction_bolus);
			Log.d("dose" , "final_bolus 4  " +  Double.toString(status_snapshot.final_bolus));
			objective_glucose = C_Allowed_Glucose;
		}
		
		// glucose under the target minimum but over hipo
		else if (status_snapshot.glucose > status_snapshot.hipo  && status_snapshot.glucose <= target_glucose_min)
		{
			// This correction is negative, so the dose stays negative until the clamp at the end
			// of calculate sets it to 0.
			status_snapshot.correction_bolus = (status_snapshot.glucose - target_glucose_mean) * status_snapshot.correction_factor;
			status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.correction_bolus);
			Log.d("dose" , "final_bolus 5  " +  Double.toString(status_snapshot.final_bolus));
		}
		// glucose under the hipo
		else if (status_snapshot.glucose <= status_snapshot.hipo && status_snapshot.glucose > 0) {
			
			// Same carbohydrate suggestion as in the meal branch, with no insulin.
			status_snapshot.recommended_fast_CHO  =  ((target_glucose_mean - status_snapshot.glucose) * status_snapshot.correction_factor) * (1 / CHO_rate);
			Log.d("cho",  "  " +  Double.toString(status_snapshot.recommended_fast_CHO));
			status_snapshot.final_bolus = 0;
						
		}	
		else 
			status_snapshot.final_bolus = 0;
		
		// recommend slow carbohydrates when the theoretical bolus is negative and glucose is under the target maximum
		double teoric_bouls = (status_snapshot.glucose - C_Allowed_Glucose)* status_snapshot.correction_factor;
		// A slow suggestion is made only when the theoretical correction from the allowed value is
		// negative and glucose lies between 0 and the maximum. It converts the gap to hipo as
		// insulin, plus the active insulin, into carbohydrate. Hipo 70, glucose 100, factor 0.02
		// and 1 active unit give (-0.6 + 1) / 0.1 = 4, which Save then drops to 0 because it is
		// under 12.
		if ( teoric_bouls < 0 && status_snapshot.glucose < target_glucose_max && status_snapshot.glucose > 0  ) {
			status_snapshot.recommended_slow_CHO  = (((status_snapshot.hipo - status_snapshot.glucose) * status_snapshot.correction_factor + status_snapshot.active_insulin) * (1 / CHO_rate));
			Log.d("cho slow", "  " +  Double.toString(status_snapshot.recommended_slow_CHO));
			Log.d("teoric_bouls in", "  " +  Double.toString(teoric_bouls));
			Log.d("C_Allowed_Glucose in", "  " +  Double.toString(C_Allowed_Glucose));
			
		}		
	}
	
	// adjust event factor
	double events_factor = 0;
	
	// Factors add up: exercise_1 at 0.2 together with illness at 0.1 gives 0.3.
	if (status_snapshot.excercise_1) { events_factor = events_factor + status_snapshot.excercise_1_factor;}
	if (status_snapshot.excercise_2) { events_factor = events_factor + status_snapshot.excercise_2_factor; }
	if (status_snapshot.illness) { events_factor = events_factor + status_snapshot.illness_factor; }
	if (status_snapshot.stress) { events_factor = events_factor + status_snapshot.stress_factor; }
	if (status_snapshot.no_meal) { events_factor = events_factor + status_snapshot.no_meal_factor; }
	if (status_snapshot.pre_menstrual) { events_factor = events_factor + status_snapshot.pre_menstrual_factor; }
	if (status_snapshot.Symlin) { events_factor = events_factor + status_snapshot.Symlin_factor; }
	
	// The event part is proportional to the dose so far: 7 units with a factor of 0.3 add 2.1,
	// giving 9.1 before rounding.
	status_snapshot.event_bolus = status_snapshot.final_bolus * events_factor;
			
	status_snapshot.final_bolus = status_snapshot.final_bolus + status_snapshot.event_bolus;
	
	// Keeps the value from before both rounding steps.
	status_snapshot.final_bolus_decimal = status_snapshot.final_bolus;
	
	status_snapshot.final_bolus = my_conversion.round_one(status_snapshot.final_bolus); 
	 
	Log.d("dose" , "final_bolus " +  Double.toString(status_snapshot.final_bolus));

	
	// With half_dose set, the value goes through round_half. Otherwise Math.round gives whole
	// units, e.g. 9.1 becomes 9 and 9.5 becomes 10.
	if (status_snapshot.half_dose) 
		status_snapshot.final_bolus = my_conversion.round_half(status_snapshot.final_bolus);
	else 
		status_snapshot.final_bolus = Math.round(status_snapshot.final_bolus);

	
	// Negative doses left over from low-glucose corrections end here as 0.
	if (status_snapshot.final_bolus < 0) {
		status_snapshot.final_bolus = 0;
	} 


	Log.d("action", "delay " + Long.toString(status_snapshot.delay_time) );
	Log.d("action", "active_time " + Long.toString(status_snapshot.active_time) );
	
} // end calculate ()
	
	
	
	
}
