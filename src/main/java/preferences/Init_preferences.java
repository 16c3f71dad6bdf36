/*
 * Seeds the app's default shared preferences with starting values each time an instance is built,
 * while keeping any value already stored. Each put rereads the stored value and falls back to the
 * default only when the key is absent. The constructor first records the install timestamp, then
 * on the first run writes four daily time blocks, then walks the numbered blocks to fill gaps,
 * then writes the global settings and commits again. isFirstTime reads the first-run flag, and
 * setFirstTime clears the stored flag, which makes the next construction seed again.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class Init_preferences {  

    /**
     * True only when this construction found the firstTime preference false or absent and seeded
     * the four blocks; nothing in the instance resets it.
     */
    boolean first_time=false;
	/**
	 * Kept so setFirstTime can reopen the same default preferences after construction.
	 */
	Context context;
	ApplicationInfo myApplicationInfo ;
	public Init_preferences(Context context_rec) {

		this.context=context_rec;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		   
		
		//Deteccion del tiempo de la ultima instalacion
		
		try {
			// The package's ApplicationInfo supplies sourceDir, the path of the installed package
			// file, read just below.
			myApplicationInfo = context_rec.getPackageManager().getApplicationInfo(
					context_rec.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 String appFile = myApplicationInfo.sourceDir;
	     // Last-modified time of the package file in milliseconds since the epoch; installing or
	     // reinstalling replaces the file, so this value changes.
	     long installed = new File(appFile).lastModified(); //Epoch Time
		
	     // A missing stamp reads as 0, so a fresh install always differs and stores its stamp.
	     // This branch only updates the stamp; it does not reset firstTime or any block.
	     if(installed!=sharedPref.getLong("InstallationTimeStamp", 0)){ //primera instalacion o reinstalacion
	    
	    	 Log.d("reinstallation","reinstallation");
	    	 editor.putLong("InstallationTimeStamp", installed);
	    	 editor.commit();
	     }
	     
		
		// An absent firstTime reads as false, so a fresh install enters here. The four blocks
		// cover the day back to back: 00:00-07:00, 07:00-12:00, 12:00-19:00 and 19:00-00:00, each
		// with its own glucose range and per-unit defaults.
		if( sharedPref.getBoolean("firstTime", false) == false ){ //Si es la primera vez
			first_time=true;
			
			  //bloque 1
			 editor.putString("Init_hour_1",sharedPref.getString("Init_hour_1", "00"));
			 editor.putString("Init_minute_1",sharedPref.getString("Init_minute_1", "00"));
			 editor.putString("End_hour_1",sharedPref.getString("End_hour_1", "07"));
			 editor.putString("End_minute_1",sharedPref.getString("End_minute_1", "00"));
			 editor.putString("min1",sharedPref.getString("min1", "100"));
		     editor.putString("max1",sharedPref.getString("max1", "160"));
		     editor.putString("CHO_insulin_ud1", sharedPref.getString("CHO_insulin_ud1", "0.8"));
		     editor.putString("CHO_quantity1", sharedPref.getString("CHO_quantity1", "1"));
		     editor.putString("correction_insulin_ud1", sharedPref.getString("correction_insulin_ud1", "1"));
			 editor.putString("glucose_quantity1", sharedPref.getString("glucose_quantity1", "40"));
			 
			  //bloque 2
			 editor.putString("Init_hour_2",sharedPref.getString("Init_hour_2", "07"));
			 editor.putString("Init_minute_2",sharedPref.getString("Init_minute_2", "00"));
			 editor.putString("End_hour_2",sharedPref.getString("End_hour_2", "12"));
			 editor.putString("End_minute_2",sharedPref.getString("End_minute_2", "00"));
			 editor.putString("min2",sharedPref.getString("min2", "80"));
		     editor.putString("max2",sharedPref.getString("max2", "130"));
		     editor.putString("CHO_insulin_ud2", sharedPref.getString("CHO_insulin_ud2", "1"));
		     editor.putString("CHO_quantity2", sharedPref.getString("CHO_quantity2", "1"));
		     editor.putString("correction_insulin_ud2", sharedPref.getString("correction_insulin_ud2", "1"));
			 editor.putString("glucose_quantity2", sharedPref.getString("glucose_quantity2", "40"));
			    
			  //bloque 3
			 editor.putString("Init_hour_3",sharedPref.getString("Init_hour_3", "12"));
			 editor.putString("Init_minute_3",sharedPref.getString("Init_minute_3", "00"));
			 editor.putString("End_hour_3",sharedPref.getString("End_hour_3", "19"));
			 editor.putString("End_minute_3",sharedPref.getString("End_minute_3", "00"));
			 editor.putString("min3",sharedPref.getString("min3", "80"));
		     editor.putString("max3",sharedPref.getString("max3", "130"));
		     editor.putString("CHO_insulin_ud3", sharedPref.getString("CHO_insulin_ud3", "0.8"));
		     editor.putString("CHO_quantity3", sharedPref.getString("CHO_quantity3", "1"));
		     editor.putString("correction_insulin_ud3", sharedPref.getString("correction_insulin_ud3", "1"));
			 editor.putString("glucose_quantity3", sharedPref.getString("glucose_quantity3", "40"));
			    		    
			    
			  //bloque 4
			 editor.putString("Init_hour_4",sharedPref.getString("Init_hour_4", "19"));
			 editor.putString("Init_minute_4",sharedPref.getString("Init_minute_4", "00"));
			 editor.putString("End_hour_4",sharedPref.getString("End_hour_4", "00"));
			 editor.putString("End_minute_4",sharedPref.getString("End_minute_4", "00"));
			 editor.putString("min4",sharedPref.getString("min4", "80"));
		     editor.putString("max4",sharedPref.getString("max4", "130"));
		     editor.putString("CHO_insulin_ud4", sharedPref.getString("CHO_insulin_ud4", "1"));
		     editor.putString("CHO_quantity4", sharedPref.getString("CHO_quantity4", "1"));
		     editor.putString("correction_insulin_ud4", sharedPref.getString("correction_insulin_ud4", "1"));
			 editor.putString("glucose_quantity4", sharedPref.getString("glucose_quantity4", "40"));

			    
			    
			 Log.d("reinstallation","first_time");
			 // Committing here makes the block values readable through sharedPref. The loop below
			 // needs this because its exit test reads sharedPref, not the pending editor.
			 editor.putBoolean("firstTime", true );		   
			 editor.commit();
			    
		}    

		//permite inicializar los bloques X... tenerlo en cuenta
		int time_block_index=0; //el primer bloque es el 1
		// Walks blocks 1, 2, 3 and so on, writing defaults for any missing key, and stops after
		// the first block whose stored start is 00:00. With the default blocks, block 1 starts at
		// 00:00, so only one pass runs; if block 1 started at 01:00, the loop would go on to block
		// 2. An index with no start keys reads as "00" and "00", so the loop ends there. A
		// non-numeric stored start makes parseInt throw NumberFormatException.
		do{
			time_block_index++;
			editor.putString("Init_hour_"+Integer.toString(time_block_index),sharedPref.getString("Init_hour_"+Integer.toString(time_block_index), "00"));
			editor.putString("Init_minute_"+Integer.toString(time_block_index),sharedPref.getString("Init_minute_"+Integer.toString(time_block_index), "00"));
			editor.putString("End_hour_"+Integer.toString(time_block_index),sharedPref.getString("End_hour_"+Integer.toString(time_block_index), "00"));
			editor.putString("End_minute_"+Integer.toString(time_block_index),sharedPref.getString("End_minute_"+Integer.toString(time_block_index), "00"));
			editor.putString("min"+Integer.toString(time_block_index),sharedPref.getString("min"+Integer.toString(time_block_index), "100"));
			editor.putString("max"+Integer.toString(time_block_index),sharedPref.getString("max"+Integer.toString(time_block_index), "160"));
			editor.putString("CHO_insulin_ud"+Integer.toString(time_block_index), sharedPref.getString("CHO_insulin_ud"+Integer.toString(time_block_index), "0.8"));
			editor.putString("CHO_quantity"+Integer.toString(time_block_index), sharedPref.getString("CHO_quantity"+Integer.toString(time_block_index), "1"));
			editor.putString("correction_insulin_ud"+Integer.toString(time_block_index), sharedPref.getString("correction_insulin_ud"+Integer.toString(time_block_index), "1"));
			editor.putString("glucose_quantity"+Integer.toString(time_block_index), sharedPref.getString("glucose_quantity"+Integer.toString(time_block_index), "40"));

			Log.d("time_block_index",Integer.toString(time_block_index));		   
			
		}while( (Integer.parseInt(sharedPref.getString("Init_hour_"+Integer.toString(time_block_index), "00"))!=0) || (Integer.parseInt(sharedPref.getString("Init_minute_"+Integer.toString(time_block_index), "00"))!=0));
	    

	    // Defaults for the two times edited in Insulin_action, stored as two-digit strings: 04:00
	    // for active and 01:00 for delay.
	    editor.putString("active_hour",sharedPref.getString("active_hour", "04"));
	    editor.putString("active_minute",sharedPref.getString("active_minute", "00"));
	    editor.putString("delay_hour",sharedPref.getString("delay_hour", "01"));
	    editor.putString("delay_minute",sharedPref.getString("delay_minute", "00"));
	    
	    
		        //sound settings
	    editor.putString("Sound_level", sharedPref.getString("Sound_level", "med"));
	    
	    editor.putString("recommended", sharedPref.getString("recommended", "0"));
		editor.putString("recommended_slow", sharedPref.getString("recommended_slow", "0"));
				
		//inicializacion de los tiempos
		editor.putLong("last_recommended_slow_time", sharedPref.getLong("last_recommended_slow_time", 0));
		editor.putLong("last_recommended_fast_time", sharedPref.getLong("last_recommended_fast_time", 0));

	    
	    
	    // Per-condition values kept as signed number strings; for example, exercise1 defaults to
	    // "-20" and illness to "10".
	    editor.putString("exercise1", sharedPref.getString("exercise1", "-20"));
	    editor.putString("exercise2", sharedPref.getString("exercise2", "-10"));
		editor.putString("no_meal", sharedPref.getString("no_meal", "0"));
	    editor.putString("stress", sharedPref.getString("stress", "0"));
	    editor.putString("illness", sharedPref.getString("illness", "10"));
	    editor.putString("premenstrual", sharedPref.getString("premenstrual", "0"));
	    	    	    
	    editor.putString("Symlin", sharedPref.getString("Symlin", "0"));
	    editor.putString("raise", sharedPref.getString("raise", "50"));
		
	
	    
		editor.putString("recommended", sharedPref.getString("recommended", "0"));
    	editor.putString("recommended_slow", sharedPref.getString("recommended_slow", "0"));
   		editor.putString("snack", sharedPref.getString("snack", "1"));
	  	   
	   
   		editor.putString("Menu1_Id", sharedPref.getString("Menu1_Id", "0"));
   		editor.putString("Menu2_Id", sharedPref.getString("Menu2_Id", "0"));
   		editor.putString("Menu3_Id", sharedPref.getString("Menu3_Id", "0"));
	    
	   
	    // ringTonePath is written only when absent, so an existing path is never overwritten.
	    String mystring=sharedPref.getString("ringTonePath", null);
	    if(mystring ==null)
	    	editor.putString("ringTonePath", "default"); 

	    // One commit covers the block loop and all global settings. Nothing put after the
	    // first-run commit is stored until this runs.
	    editor.commit();
		    
		    
	}
	
	
	/**
	 * Reports whether this instance did the first-run seeding; the value is fixed at construction.
	 */
	public boolean isFirstTime(){
		return first_time;
	}
	
	/**
	 * Writes firstTime as false, so the next construction re-enters the seeding branch. Stored
	 * values still survive, because each put there rereads them.
	 */
	public void setFirstTime(){
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		editor.putBoolean("firstTime", false);
		editor.commit();
		
	}
	
	
	
}
