/*
 * Lets the user edit two stored times, active and delay, each shown by its own Time_picker and
 * saved as two-digit hour and minute strings. Each button handler changes one picker and hands its
 * new hour or minute to the other picker as a bound. The active picker's value becomes the delay
 * picker's maximum, and the delay picker's value becomes the active picker's minimum. Leaving the
 * screen compares the pickers with a snapshot taken at creation; if anything changed, a
 * confirmation dialog appears. Yes saves and sets RESULT_OK, while No leaves without saving.
 */
package preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import insulin.calculator.R;

public class Insulin_action  extends Activity {
	
	String 				value = null;
	/**
	 * Last bounds passed between the pickers; set in onCreate and in each handler.
	 */
	int 				min_hour_picker1=0,min_minute_picker1=0,max_hour_picker2=0,max_minute_picker2=0;
	/**
	 * Snapshot of both pickers that onBackPressed uses to detect unsaved changes; taken in
	 * onCreate and refreshed whenever the dialog is shown.
	 */
	int 				old_hour_pick_1,old_minute_pick_1,old_hour_pick_2,old_minute_pick_2;
	/**
	 * Step sizes passed to both pickers.
	 */
	static int			step_minute=15,step_hour=1;
	private static final int DIALOG_CONFIRMATION = 0;
	Time_picker time_picker1,time_picker2;
	SharedPreferences sharedPref;
	SharedPreferences.Editor editor;

	
	/**
	 * Empty result intent returned with RESULT_OK when the user saves.
	 */
	Intent intent_aux;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
    	// getActionBar exists only from API 11, and it can still return null there, so both checks
    	// come before enabling the up arrow.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		if(getActionBar()!=null){		
    			getActionBar().setDisplayHomeAsUpEnabled(true);
    		}
    	}
 	       
    setContentView(R.layout.insulin_action);
    intent_aux= new Intent();
           
    // Active-time picker, built on its own buttons and text fields in the layout.
    time_picker1 = new Time_picker(this,step_hour,step_minute, R.id.imageButtonB1, R.id.ImageButtonB01,
    		R.id.ImageButtonB02,	R.id.ImageButtonB03,	R.id.TextViewB11,
    		R.id.editTextB2,	R.id.EditTextB06);
    
   time_picker2 = new Time_picker(this,step_hour,step_minute, R.id.ImageButtonA04,    R.id.ImageButtonA05,
	   		R.id.ImageButtonA06,	R.id.ImageButtonA07,	R.id.TextViewA12,
	   		R.id.EditTextA07,	R.id.EditTextA08);	

    
   sharedPref= PreferenceManager.getDefaultSharedPreferences(this);
   editor = sharedPref.edit();

   // Values load before any bounds are set, using the same defaults Init_preferences seeds, so
   // each bound below comes from the other picker's stored value. A non-numeric stored string
   // makes parseInt throw.
   time_picker1.setHour(Integer.parseInt(sharedPref.getString("active_hour", "04")));
   time_picker1.setMinute(Integer.parseInt(sharedPref.getString("active_minute", "00")));

   time_picker2.setHour(Integer.parseInt(sharedPref.getString("delay_hour", "01")));
   time_picker2.setMinute(Integer.parseInt(sharedPref.getString("delay_minute", "00")));

   // Example: with stored 04:00 active and 01:00 delay, the active picker gets minimum 1 h 0 min
   // and the delay picker gets maximum 4 h 0 min.
   min_hour_picker1=time_picker2.getHour();
   time_picker1.setMinHour(min_hour_picker1);
   min_minute_picker1=time_picker2.getMinute();
   time_picker1.setMinMinute(min_minute_picker1);

   max_hour_picker2=time_picker1.getHour();
   time_picker2.setMaxHour(max_hour_picker2);
   max_minute_picker2=time_picker1.getMinute();
   time_picker2.setMaxMinute(max_minute_picker2);	

   // Snapshot taken after loading, so opening the screen and leaving without changes does not
   // prompt.
   old_hour_pick_1=time_picker1.getHour();
   old_minute_pick_1=time_picker1.getMinute();
   old_hour_pick_2=time_picker2.getHour();
   old_minute_pick_2=time_picker2.getMinute();				
		
	
	}	

	
	
	
	
//---------------------------------------------------------------------------------------------------   
	public void up_hour_picker1(View view){		
		// Each active-picker handler passes its new value to the delay picker as a maximum; hour
		// and minute bounds are updated separately.
		time_picker1.upHour();
		   max_hour_picker2=time_picker1.getHour();
		   time_picker2.setMaxHour(max_hour_picker2);
	}	
	
	public void down_hour_picker1(View view){
		
		   time_picker1.downHour();
		   max_hour_picker2=time_picker1.getHour();
		   time_picker2.setMaxHour(max_hour_picker2);
	}	
	

	public void up_minute_picker1(View view){
		time_picker1.upMinute();
		   max_minute_picker2=time_picker1.getMinute();
		   time_picker2.setMaxMinute(max_minute_picker2);
	}	


	public void down_minute_picker1(View view){
		time_picker1.downMinute();
		   max_minute_picker2=time_picker1.getMinute();
		   time_picker2.setMaxMinute(max_minute_picker2);
	}	

	

//---------------------------------------------------------------------------------------------------   
	public void up_hour_picker2(View view){		
		// Each delay-picker handler passes its new value to the active picker as a minimum.
		time_picker2.upHour();
		 min_hour_picker1=time_picker2.getHour();
		 time_picker1.setMinHour(min_hour_picker1);
	}	
	
	public void down_hour_picker2(View view){
		
		time_picker2.downHour();
		 min_hour_picker1=time_picker2.getHour();
		 time_picker1.setMinHour(min_hour_picker1);
	}	
	

	public void up_minute_picker2(View view){
		time_picker2.upMinute();
		 min_minute_picker1=time_picker2.getMinute();
		 time_picker1.setMinMinute(min_minute_picker1);
	}	


	public void down_minute_picker2(View view){
		time_picker2.downMinute();
		 min_minute_picker1=time_picker2.getMinute();
		 time_picker1.setMinMinute(min_minute_picker1);

	}	
	

	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// The dialog is built and shown here directly. Both its Yes and No buttons end by calling
		// onBackPressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Text_settings_mod));
        builder.setMessage(getString(R.string.Text_save_changes));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.Text_yes) , new OkOnClickListener());
        builder.setNegativeButton(getString(R.string.Text_no) , new CancelOnClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();


	    return super.onCreateDialog(id);
	}	
	
	
	
	private final class CancelOnClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		
			// No saves nothing and leaves the result unset; onBackPressed then finishes, because
			// the snapshot already matches the pickers.
			onBackPressed();			        			      	            
		}
	}	
	
	
	private final class OkOnClickListener implements
	DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		
			// %02d pads to two digits, so 4 becomes "04", matching the stored format that onCreate
			// parses.
			editor.putString("active_hour", String.format("%02d",time_picker1.getHour()));
			editor.putString("active_minute", String.format("%02d",time_picker1.getMinute()));
			editor.putString("delay_hour", String.format("%02d",time_picker2.getHour()));
			editor.putString("delay_minute", String.format("%02d", time_picker2.getMinute()));
		
			   setResult(RESULT_OK, intent_aux);
			        			      
			   // commit writes synchronously before the activity finishes through onBackPressed.
			   editor.commit();
		       onBackPressed();							
		}
	}	
	
	
	//------------------------------------------------------------------------------------------------------------
	@Override
    public void onBackPressed() { //para el boton hardware back

		
	Log.d("old_hour_pick_1 ",Integer.toString(old_hour_pick_1));
	Log.d("old_minute_pick_1 ",Integer.toString(old_minute_pick_1));
	Log.d("old_hour_pick_2 ",Integer.toString(old_hour_pick_2));
	Log.d("old_minute_pick_2 ",Integer.toString(old_minute_pick_2));
	
	Log.d("time_picker1.getCurrentHour() ",Integer.toString(time_picker1.getHour()));
	Log.d("time_picker1.getCurrentMinute() ",Integer.toString(time_picker1.getMinute()));
	
	Log.d("time_picker2.getCurrentHour() ",Integer.toString(time_picker2.getHour()));
	Log.d("time_picker2.getCurrentMinute() ",Integer.toString(time_picker2.getMinute()));

	// All four values equal the snapshot, so the activity finishes normally.
	if( ( (old_hour_pick_1 == time_picker1.getHour())  && (old_minute_pick_1 == time_picker1.getMinute()) ) && 
	 ((old_hour_pick_2 == time_picker2.getHour()) && (old_minute_pick_2 == time_picker2.getMinute())	) )
	
	 super.onBackPressed();
	
	else{
		
	 showDialog(DIALOG_CONFIRMATION);
	
	// Refreshing the snapshot lets the dialog's Yes or No call onBackPressed and finish instead of
	// reopening the dialog. If the cancelable dialog is dismissed some other way, the next back
	// press finishes without prompting or saving.
	old_hour_pick_1=time_picker1.getHour();
	old_minute_pick_1=time_picker1.getMinute();
	old_hour_pick_2=time_picker2.getHour();
	old_minute_pick_2=time_picker2.getMinute();
		
	}
	

	
	
    }
//---------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch (item.getItemId()) {
	        // The action-bar up arrow goes through onBackPressed, so it gets the same
	        // unsaved-change check.
	        case android.R.id.home:
	            // app icon in action bar clicked; go back
	        	onBackPressed();
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}

    
	@Override
	protected void onPause() {
		
		
		// No extra work on pause; edits are saved only through the Yes button.
		super.onPause();
	}

	
	

}
