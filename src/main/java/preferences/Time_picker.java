/*
 * Drives an hour:minute display made of two text views, a separator and four arrow buttons that
 * already exist in an Activity layout. The current value lives only in the view text. Each up or
 * down method parses both fields, compares the total in minutes against the minimum and maximum
 * limits, and writes back a two-digit value. Hours and minutes move independently by their own
 * steps with no carry between them, and an hour of 00 can stand for either end of the day.
 */
package preferences;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A time picker with up and down buttons.
 * 
 *Time_picker class allows a group of three textviews(two for the digits and one for the ":") represent the time  
 *
 */

public class Time_picker {

	TextView hour_time_picker;
	TextView minute_time_picker;

	TextView two_points;

	ImageButton up_hour_picker;
	ImageButton down_hour_picker;

	ImageButton up_minute_picker;
	ImageButton down_minute_picker;

	/**
	 * The constructor replaces these defaults and recomputes the maxima from the given steps; for
	 * example, step_minute 15 gives max_minute_picker 45.
	 */
	int step_minute=1;
	int step_hour=1;

	int max_hour_picker=24-step_hour;
	int max_minute_picker=60-step_minute;

	int min_hour_picker=0;
	int min_minute_picker=0;

	/**
	 * upMinute never reaches this minute value, which keeps minutes below 60.
	 */
	int abs_max_minute=60;

	Context context;

	/**
	 * context must be the Activity whose layout holds all seven view ids, because it is cast to
	 * Activity for findViewById.
	 */
	public Time_picker (Context context_in, int step_hour_in, int step_minute_in, int up_hour_in, int down_hour_in, int up_minute_in, int down_minute_in, int two_points_in,int hour_in, int minute_in ){

		context=context_in;

		step_minute=step_minute_in;
		step_hour=step_hour_in;

		max_hour_picker=24-step_hour_in;
		max_minute_picker=60-step_minute_in;

		up_hour_picker=(ImageButton)((Activity)context).findViewById(up_hour_in);
		down_hour_picker=(ImageButton)((Activity)context).findViewById(down_hour_in);

		up_minute_picker=(ImageButton)((Activity)context).findViewById(up_minute_in);
		down_minute_picker=(ImageButton)((Activity)context).findViewById(down_minute_in);

		two_points=(TextView)((Activity)context).findViewById(two_points_in);

		hour_time_picker=(TextView)((Activity)context).findViewById(hour_in);
		minute_time_picker=(TextView)((Activity)context).findViewById(minute_in);

	}

	public void setHour (int set_hour_time_picker){
		
		// Pads to two digits, so 7 is shown as 07.
		hour_time_picker.setText(String.format("%02d", set_hour_time_picker));
	}

	public void setMinute (int set_minute_time_picker){
		
		minute_time_picker.setText(String.format("%02d", set_minute_time_picker));
	}
	
	public int getHour (){

		// Parses the displayed text, so it throws NumberFormatException if the view does not hold
		// an integer.
		return Integer.parseInt(hour_time_picker.getText().toString());
		
	}

	public int getMinute (){

		return Integer.parseInt(minute_time_picker.getText().toString());
		
	}
	
	public String getTextHour (){

		return hour_time_picker.getText().toString();
		
	}

	public String getTextMinute (){

		return minute_time_picker.getText().toString();
		
	}


	public void setEnabled (boolean set){

		up_hour_picker.setEnabled(set);
		down_hour_picker.setEnabled(set);

		up_minute_picker.setEnabled(set);
		down_minute_picker.setEnabled(set);

		two_points.setEnabled(set);

		hour_time_picker.setEnabled(set);
		minute_time_picker.setEnabled(set);
	}

	public void setMinHour(int min_hour_in){
		min_hour_picker=min_hour_in;
	}

	public void setMinMinute(int min_minute_in){
		min_minute_picker=min_minute_in;
	}

	public void setMaxHour(int max_hour_in){
		max_hour_picker=max_hour_in;
	}

	public void setMaxMinute(int max_minute_in){
		max_minute_picker=max_minute_in;
	}
	public void upHour(){



		int current_hour_int=Integer.parseInt(hour_time_picker.getText().toString());

		int current_minute_int=Integer.parseInt(minute_time_picker.getText().toString());


		// Steps up while the total in minutes is at most (max_hour-step)*60+max_minute. With the
		// defaults (max 23:59, step 1), 22:30 gives 1350 <= 1379 and becomes 23:30. 23:00 gives
		// 1380, so with minute 0 the hour wraps to 00.
		if (current_hour_int!=0){
			if (((current_hour_int*60)+current_minute_int)<=(((max_hour_picker-step_hour)*60)+max_minute_picker)){
				current_hour_int+=step_hour;
				hour_time_picker.setText(String.format("%02d", current_hour_int));
			}
			else{
				if (current_minute_int==0){//special case, for this array we may use 0 for two different hours
					current_hour_int=0;

					hour_time_picker.setText(String.format("%02d",current_hour_int));
				}	
			}

		}
		else{
			// When the hour is 00, the lower limits must also be met before it steps up.
			if ((current_hour_int>=min_hour_picker)&&(current_minute_int>=min_minute_picker)){
				if (((current_hour_int*60)+current_minute_int)<=(((max_hour_picker-step_hour)*60)+max_minute_picker)){
					current_hour_int+=step_hour;
					hour_time_picker.setText(String.format("%02d",current_hour_int));

				}
			}
		}
	}

	public void downHour(){

		int current_hour_int=Integer.parseInt(hour_time_picker.getText().toString());

		int current_minute_int=Integer.parseInt(minute_time_picker.getText().toString());


		// Steps down while the total is at least (min_hour+step)*60+min_minute; with limits 00:00
		// and step 1, 01:00 gives 60 >= 60 and becomes 00:00.
		if (current_hour_int!=0){
			if (((current_hour_int*60)+current_minute_int)>=(((min_hour_picker+step_hour)*60)+min_minute_picker)){
				current_hour_int-=step_hour;


				hour_time_picker.setText(String.format("%02d",current_hour_int));

			}
		}
		else{
			// Hour 00 is treated as 24 here, and it wraps to 24-step only when a non-zero minimum
			// hour is set. With min_hour 5 and step 1, 00 becomes 23; with min_hour 0 it stays at
			// 00.
			current_hour_int=24;


			if ((current_hour_int>min_hour_picker)&&(min_hour_picker!=0)){
				current_hour_int-=step_hour;


				hour_time_picker.setText(String.format("%02d",current_hour_int));

			}
		}
	}

	public void upMinute(){

		int current_minute_int=Integer.parseInt(minute_time_picker.getText().toString());

		int current_hour_int=Integer.parseInt(hour_time_picker.getText().toString());

		// Besides the total-minute limit, the minute must stay below abs_max_minute-step. With
		// step 15, 10:30 becomes 10:45 and 10:45 stays, because minutes do not carry into the
		// hour.
		if (current_minute_int!=0){
			if (((current_hour_int*60)+current_minute_int)<=((max_hour_picker*60)+max_minute_picker-step_minute)){
				if (current_minute_int<abs_max_minute-step_minute){
					current_minute_int+=step_minute;
					minute_time_picker.setText(String.format("%02d",current_minute_int));
				}
			}
		}
		else{
			// When the minute is 00, the total must lie between the minimum and the maximum less
			// one step.
			if ((((current_hour_int*60)+current_minute_int)>=((min_hour_picker*60)+min_minute_picker))&&(((current_hour_int*60)+current_minute_int)<=(((max_hour_picker*60))+max_minute_picker-step_minute))){
				current_minute_int+=step_minute;
				minute_time_picker.setText(String.format("%02d",current_minute_int));
			}

		}


	}

	public void downMinute(){

		int current_minute_int=Integer.parseInt(minute_time_picker.getText().toString());

		int current_hour_int=Integer.parseInt(hour_time_picker.getText().toString());

		// Minute 00 never steps down, because nothing is borrowed from the hour. Otherwise the
		// result must stay at or above the minimum total.
		if (current_minute_int!=0){
			if (((current_hour_int*60)+current_minute_int)>=((min_hour_picker*60)+min_minute_picker+step_minute)){
				current_minute_int-=step_minute;
				minute_time_picker.setText(String.format("%02d",current_minute_int));

			}
		}
	}

}
