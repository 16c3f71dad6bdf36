/*
 * Lets the user pick a date and time and hands them back to the calling activity as a result. The
 * pickers are read only on leaving. Both the OK view and the back key go through onBackPressed,
 * which packs year, month, day, hour and minute into intent_aux and sets RESULT_OK before
 * finishing. Backing out therefore also returns the picked values.
 */
package com.android.insulin.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import insulin.calculator.R;

public class ManualDate extends ActionBarActivity {
	
	DatePicker date;
	TimePicker time;
	TextView ok_button;
	
	Intent intent_aux;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_date);//the layout resource defining our UI 
	
		//create empty intent
		intent_aux = new Intent();
		
		date =(DatePicker)findViewById(R.id.datePicker1);
		time =(TimePicker)findViewById(R.id.timePicker1);
		ok_button =(TextView)findViewById(R.id.button1n);
	
		ok_button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction()==MotionEvent.ACTION_DOWN){
					//highlight while pressed
					v.setBackgroundColor(getResources().getColor(R.color.selected));
				}
				else if (event.getAction()==MotionEvent.ACTION_UP){
					v.setBackgroundColor(getResources().getColor(R.color.deselected));
					
					okButtononClick(v);
				}
				// Returning true consumes the event, so the view keeps receiving the later events
				// of the gesture, including the ACTION_UP that submits.
				return true;
			}
			
			public void okButtononClick(View v){
				onBackPressed();
			}
		});
		
	}// onCreate function
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	       //drop menu
	    	return true;
	    }
	 
	    return super.onKeyDown(keyCode, event);
	}// onKeyDown
	
	
	public void onBackPressed() {
		
		//send the information of the date
		intent_aux.putExtra("MANUAL_YEAR", date.getYear());
		// DatePicker months are zero-based, so March is sent as 2 and a receiver wanting a
		// calendar month must add one.
		intent_aux.putExtra("MANUAL_MONTH", date.getMonth());
		intent_aux.putExtra("MANUAL_DAY", date.getDayOfMonth());		
		
		// TimePicker reports the hour in 24-hour form, 0 to 23, whatever the display mode, so 3 PM
		// is sent as 15.
		intent_aux.putExtra("MANUAL_HOUR", time.getCurrentHour().intValue());
		intent_aux.putExtra("MANUAL_MINUTE", time.getCurrentMinute().intValue());
		
		setResult(RESULT_OK, intent_aux);
		
		super.onBackPressed();
	}// On back pressed
	
}
