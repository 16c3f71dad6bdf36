package algorithm;

import android.content.Context;
import android.text.format.Time;

//holds all the data and functions relative to a curve
public class Curves {
	
	//// uses an input of three times and two values and puts out a value given by a trapeze
	
	Context context;
	//the absolute timing of the offset trigger
	Time abs_offset_time = new Time();
	//the absolute timing of the active trigger
	Time abs_acting_time = new Time();
	
	
	
	//the absolute timing of the offset trigger in milliseconds
	long abs_offset_time_mill = 0;
	//the absolute timing of the active trigger in milliseconds
	long abs_acting_time_mill = 0;
	//the quantity of time between the offset trigger and the current time in milliseconds
	long current_time_zero_mill = 0;
	//max value of the trapeze 
	double max_value = 0;	//in U
	//time at reference zero for the curve
	Time origin = new Time();
	//time in ms to asset the beginning of the acting part (trapeze)
	long delay_time_mill = 0;
	//time in ms to assert when the active period ends (end of trapeze)
	long active_time_mill = 0;
	
	////FUNCTIONS
	//constructor
	public Curves(Context context_rec) {
		super();
		
		context = context_rec;
	}
	
	/**
	 * Returns 0 before origin, then max_value until origin+delay, then a straight fall to 0 at
	 * origin+active, and 0 after that. All offsets are in milliseconds.
	 */
	public double point_value (Time eval_time, double max_value_rec,Time origin_rec, long delay_time_rec, long active_time_rec){
		double value;
		
		max_value = max_value_rec;	//in U
		origin.set(origin_rec);
		delay_time_mill = delay_time_rec;
		active_time_mill = active_time_rec;
		
		// normalize(false) gives epoch ms. Example: max 10, delay 1 h, active 3 h, evaluated 2 h
		// after origin gives 10 - 3,600,000*(10/7,200,000) = 5.
		abs_offset_time_mill = origin.normalize(false)+delay_time_mill;
		abs_offset_time.set(abs_offset_time_mill);
		
		abs_acting_time_mill = origin.normalize(false)+active_time_mill;
		abs_acting_time.set(abs_acting_time_mill);
		
		//the ms interval between the active_offset point
		current_time_zero_mill = eval_time.normalize(false)-abs_offset_time_mill;
		
		// If active is not greater than delay, the sloped branch is never reached, so its division
		// never sees a zero span.
		if (eval_time.before(origin)){
			//give out the non-occurred as a 0 value
			value = 0;
		}
		else if (eval_time.before(abs_offset_time)){
			//full value until the offset trigger
			value = max_value;
		}
		else if (eval_time.before(abs_acting_time)){
			value = max_value - ((current_time_zero_mill)*(max_value/(abs_acting_time_mill-abs_offset_time_mill)));
		}
		else 
			value = 0;
		
		return value;
	}

	
}
