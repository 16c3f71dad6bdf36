/*
 * Shows every stored measurement row from the shared database adapter as a list, newest first, and
 * lets the user inspect, delete and export those rows. onCreate gets or opens the database
 * adapter, loads a cursor of all values and binds it to a private cursor adapter whose getView
 * reads the cursor in reverse order. The click handlers repeat that reverse mapping on auxCursor,
 * which refers to the adapter's current cursor. Long clicks and menu items go through showDialog
 * to onCreateDialog, whose confirmation listeners erase one row or the whole table and then swap a
 * fresh cursor into the adapter. The report menu item opens a directory picker, and
 * onActivityResult passes the chosen path and the current cursor to Report.
 */
package brabeLor;

import valdaNia.Alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;

import insulin.calculator.R;

import java.text.DecimalFormat;
import java.util.Locale;

import miscelaneous.Adjust_screen;
import miscelaneous.Conversion_utilities;

public class MyDataListFragmentActivity extends ActionBarActivity {
	/**
	 * Divisor for the stored carbohydrate value in getView, set from the units preference: 10, 1,
	 * 12 or 15.
	 */
	double units_factor;
	/**
	 * Divisor for the stored glucose value: 1 keeps the stored number, and 18 turns it into the
	 * second unit, so a stored 180 displays as 10.0.
	 */
	double glucose_units_factor=1;
	/**
	 * Row id read from column 16 by the long-click handler and passed to erase_row when the row
	 * deletion is confirmed.
	 */
	int row_to_be_deleted;
	String glucoseUnits;
	Time measure_time; 
    MyApplication app;
	private GlucoParamDbAdapter myParamDb;
	/**
	 * Cursor over all rows that the adapter displays, and the cursor handed to Report.
	 */
	Cursor myCursor;
	/**
	 * Refers to the adapter's current cursor, taken from getCursor after each swap, so the click
	 * handlers read the same rows that the list shows.
	 */
	Cursor auxCursor;
	private ListView mydataList;
	Conversion_utilities my_conversion;
	Context context;
	/**
	 * The activity itself, because the detail Dialog needs an activity window, and the base
	 * context held in context is not an activity.
	 */
	private Context contextForDialog;
	MyDataListCursorAdapter myAdapter;
	/**
	 * A single themed dialog created once in onCreate and reused by every portrait item click;
	 * onPause dismisses it.
	 */
	Dialog dialog;
	Adjust_screen row_view_screen_adjuster;
	SharedPreferences sharedPref;
	/**
	 * Pads to two digits, so an hour of 7 and a minute of 5 format as 07:05.
	 */
	DecimalFormat df;
	Adjust_screen dialog_screen_adjuster;
	Display display;
	int duration;
	/**
	 * Used only when the whole table is erased, to cancel the alarm registered for each stored row
	 * id.
	 */
	Alarm alarm=new Alarm();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//  Bug sense system starting
        if  ( ((MyApplication) getApplication()).isTestDevice ==  false )
        {
        	 // Crash reporting starts only when the application is not flagged as a test device;
        	 // onStart and onStop follow the same rule.
        	 BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");   
        }
		setContentView(R.layout.my_data_list_view_layout);
			
		// Default carbohydrate divisor; getView replaces it from the preference before any
		// carbohydrate value is shown.
		units_factor=10;
		row_to_be_deleted=0;
		
		display = getWindowManager().getDefaultDisplay();
		context=getBaseContext();
		contextForDialog = this;
		
		my_conversion=new Conversion_utilities(context);
		
		duration=Toast.LENGTH_SHORT;
		mydataList = (ListView) findViewById(R.id.myDataList);
		sharedPref=PreferenceManager.getDefaultSharedPreferences(this);
		df = new DecimalFormat("00");
		
		measure_time=new Time();
		  
		  app= (MyApplication) getApplication();
		  // The application keeps one database adapter. It is reused when it is already open, and
		  // otherwise a new adapter is created and opened here.
		  myParamDb=app.getDataBaseData();
		  if(myParamDb.is_mdb_null()){
		  myParamDb=new GlucoParamDbAdapter(context);
		  try
		  {
			  myParamDb.open(); 
		  }
		  catch (SQLException e)
		  { 
				   
			  // an error occurred trying to open the database
			  Log.d("Database open faile",e.toString());
			  Toast toast = Toast.makeText(context, context.getString(R.string.generic_error), Toast.LENGTH_LONG);
			  toast.setGravity(Gravity.CENTER, 0, 0 );
			  toast.show();  
			  // After a failed open the activity finishes, and the return keeps the rest of
			  // onCreate from querying the unopened database.
			  quit();
			  return ;
		  } 
		  }
		                
		  my_conversion.release_cursor(myCursor);
		  myCursor=myParamDb.getAllValues(); 
		  
		  
		  // With FLAG_REGISTER_CONTENT_OBSERVER the adapter watches the cursor for content
		  // changes.
		  myAdapter=new MyDataListCursorAdapter(this, myCursor,CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		  mydataList.setAdapter(myAdapter); 
		  // getCursor returns the cursor just passed in, so auxCursor and myCursor refer to the
		  // same cursor here.
		  auxCursor= myAdapter.getCursor();
		  
		  dialog = new Dialog(contextForDialog,R.style.MyDataDialogTheme);
			
		  mydataList.setOnItemLongClickListener(new OnItemLongClickListener(){ 
							 public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										 int arg2, long arg3) {
				            	
				            	long measurement_time_mills;
				            	long active_time;
				            	long now_mills;
				            	
				            	// The list shows the newest row first
				            	auxCursor.moveToPosition(auxCursor.getCount()-arg2-1);
				            	measurement_time_mills=auxCursor.getLong(2);
				            	// normalize(false) returns the current time held by the
				            	// application in milliseconds, for comparison with the stored time
				            	// in column 2.
				            	now_mills=app.getNow().normalize(false);
				            	// The active period comes from two integer preferences. For
				            	// example, 3 hours and 30 minutes give 3*3600000 + 30*60000 =
				            	// 12600000 ms.
				            	active_time=60000L*my_conversion.get_integer("active_minute",sharedPref)+3600000L*my_conversion.get_integer("active_hour",sharedPref);

				            	// Rows still inside the active insulin time cannot be deleted
				            	if (now_mills > measurement_time_mills+active_time) {
				            		row_to_be_deleted=auxCursor.getInt(16);
				            		showDialog(1);
				            	}
				            	else {
				            		showDialog(2);
				            	}  
				            	
			                  // Returning true consumes the long press, so no normal item click
			                  // follows it.
			                  return (true);
			            } 
				});
		  
		//DISPLAY DIALOG
		if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
		mydataList.setOnItemClickListener(new OnItemClickListener() { 
		
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							 
							dialog_screen_adjuster = new Adjust_screen(context,display);
							TextView dialogButton;
							// The layout is set again on every click, so the views found below and
							// the button listener belong to freshly inflated content.
							dialog.setContentView(R.layout.custom_dialog);
							TextView dialog_item_6=(TextView) dialog.findViewById(R.id.TextViewC10);
							TextView dialog_item_8=(TextView) dialog.findViewById(R.id.TextViewC13);
							TextView dialog_item_10=(TextView) dialog.findViewById(R.id.TextViewC16);
							
							// Uses the same reverse mapping as getView. The rendering in getView
							// leaves the cursor at another position, so the row must be positioned
							// again before reading it.
							auxCursor.moveToPosition(auxCursor.getCount()-arg2-1);
							
							// Columns 14, 4 and 15 are shown with one decimal. Locale.US keeps a
							// dot as the separator whatever the device locale.
							dialog_item_6.setText(String.format(Locale.US,"%.1f",auxCursor.getDouble(14)));
							dialog_item_8.setText(String.format(Locale.US,"%.1f",auxCursor.getDouble(4)));
							dialog_item_10.setText(String.format(Locale.US,"%.1f",auxCursor.getDouble(15)));
							
							
							dialog.setTitle(getString(R.string.Text_dialog_title));
							dialogButton = (TextView) dialog.findViewById(R.id.button1);
							dialogButton.setOnTouchListener(new OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// The button is highlighted while pressed and restored on
									// release. Release also closes the dialog.
									if(event.getAction()==MotionEvent.ACTION_DOWN){
										v.setBackgroundColor(getResources().getColor(R.color.selected));
									}
									else if(event.getAction()==MotionEvent.ACTION_UP){
										v.setBackgroundColor(getResources().getColor(R.color.deselected));
										okButtononClick(v);
									}
										
									// Returning true consumes every touch event, so the button's
									// own click handling never runs. Closing depends on the
									// ACTION_UP branch.
									return true;
								}
								
								public void okButtononClick(View v) {
									dialog.dismiss();
									
								}
							});
							dialog.show();
							// Done after show so the window exists. It stretches the dialog to the
							// full screen width while keeping its height at its content.
							dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);//Control size of dialog
						}
			});
		}
    
        if  ( ((MyApplication) getApplication()).isTestDevice ==  false )
        {
        	 ((MyApplication) getApplication()).getTracker(
                     MyApplication.TrackerName.APP_TRACKER); 
        }
	}
	
	void quit() {
		
		finish();
	}
	
	
	  @Override
	protected void onPause() { 
	        
		// Closes the detail dialog, so it is not left open while the activity is in the
		// background.
		dialog.dismiss();
	  	super.onPause(); 
	  }
	
	 @Override
	protected void onDestroy() {
		super.onDestroy();
		// Both references are passed to release_cursor. They point to the adapter's current cursor
		// after every swap.
		my_conversion.release_cursor(myCursor);
		my_conversion.release_cursor(auxCursor);
		Log.d("cursor3:","fin");
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.datalist_menu, menu);
	    Log.d("settings",  "aquíbis");
	    return true;
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Both items go through showDialog. Id 0 asks to confirm erasing the whole table, and
	        // id 3 opens the directory picker for the report.
	        switch (item.getItemId()) {
	        case R.id.menu_database:
	        	showDialog(0);
	            break;
	        case R.id.print_database:
	        	showDialog(3);
	            break;
	        }

	        return super.onOptionsItemSelected(item);
	    }
	 
    /**
     * Each branch builds and shows its own AlertDialog, or starts an activity. The listeners
     * attached here do the real work: OkOnClickListener erases everything, OkOnClickListenerRow
     * erases row_to_be_deleted, and CancelOnClickListener does nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
		Intent i;
		Cursor LocalCursor;
		
		
        switch(id) {
        case 0:
        	builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Text_delete_DB));
            builder.setMessage(getString(R.string.Text_confirm));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.Text_yes), new OkOnClickListener());
            builder.setNegativeButton(getString(R.string.Text_no), new CancelOnClickListener());
            AlertDialog dialog = builder.create();
            dialog.show();
        	break;
        case 1:
        	builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Text_delete_DB_row));
            builder.setMessage(getString(R.string.Text_confirm));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.Text_yes), new OkOnClickListenerRow());
            builder.setNegativeButton(getString(R.string.Text_no), new CancelOnClickListener());
            AlertDialog dialog_one= builder.create();
            dialog_one.show();
            break;
        // Shown when a long-clicked row is still inside the active period. It has only a neutral
        // OK button, so nothing can be deleted from it.
        case 2:
        	builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Text_delete_DB_row));
            builder.setMessage(getString(R.string.Text_data_in_use));
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.Text_OK, new CancelOnClickListener());
            AlertDialog dialog_two= builder.create();
            dialog_two.show();
            break;
        case 3://Directory picker for the report
        	i = new Intent(this, DirectoryPicker.class);
        	// A separate cursor is opened only to check whether any rows exist. When the query
        	// gives null or no rows, the picker gets showDisabled=true.
        	LocalCursor=myParamDb.getAllValues();
        	if (LocalCursor==null){
        	  i.putExtra("showDisabled", true);
        	  Toast toast = Toast.makeText(context, context.getString(R.string.generic_error), Toast.LENGTH_LONG);
			  toast.setGravity(Gravity.CENTER, 0, 0 );
			  toast.show();  
        	  
        	}
        	else{
        		if(LocalCursor.getCount()==0){
        			i.putExtra("showDisabled", true);
        			}
        	}	
        	// The check cursor is released before the picker starts. The report itself later uses
        	// myCursor.
        	my_conversion.release_cursor(LocalCursor);
        	    		
     		// Request code 0 is the value that onActivityResult checks before it builds the
     		// report.
     		startActivityForResult(i, 0);
     		app.access("report.htm");
            break;
            
        default:
            break;
        }
        return super.onCreateDialog(id);
    }
      
  /**
   * Adapter that builds every row in getView itself. Because it passes its own view on to
   * super.getView, newView is not called from the shown code, and bindView is left empty.
   */
  private class MyDataListCursorAdapter extends CursorAdapter{
	  
	  	private Context ctx;
		public MyDataListCursorAdapter(Context context, Cursor c,int flags) {
			super(context, c, flags);
			ctx=context;
		}

		
		 @Override
		 public View getView(int arg0, View arg1, ViewGroup arg2) {
			 	// Rows are read in reverse, so position 0 shows the last cursor row. With 10 rows,
			 	// position 3 reads cursor row 6.
			 	myCursor=getCursor();	
				myCursor.moveToPosition(myCursor.getCount()-arg0-1);
				
				LayoutInflater inflater = (LayoutInflater) ctx
					         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					       
				 // A new row view is inflated for each call, and the incoming convertView is not
				 // reused.
				 View myView = inflater.inflate(R.layout.my_data_row_list_view_layout, arg2, false);
            				 
				 row_view_screen_adjuster = new Adjust_screen(context,display);	
	             TextView time_view=(TextView) myView.findViewById(R.id.TextView01);
	             TextView date_view=(TextView) myView.findViewById(R.id.textView1);
	             TextView glucose=(TextView) myView.findViewById(R.id.TextView02);
	             TextView event=(TextView) myView.findViewById(R.id.TextView08);
	             TextView event2=(TextView) myView.findViewById(R.id.TextView03);
	             TextView CHO=(TextView) myView.findViewById(R.id.TextView04);
	             TextView CHO_text=(TextView) myView.findViewById(R.id.TextView05);
	             ImageView fork=(ImageView) myView.findViewById(R.id.imageView3);
	             TextView insulin=(TextView) myView.findViewById(R.id.TextView06);
	             ImageView heart=(ImageView) myView.findViewById(R.id.imageView1);
	             TextView glucose_text=(TextView) myView.findViewById(R.id.textView2);
                
				//ADJUST SCREEN ELEMENTS			 			 		
	          if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ){				 	
				// Landscape rows show columns 14, 4 and 15 inline and are disabled. This matches
				// onCreate, which sets the item click listener only in portrait.
				row_view_screen_adjuster.Adjust_row_layout(myView,Configuration.ORIENTATION_LANDSCAPE);	
				myView.setEnabled(false);
				
				TextView IPCV=(TextView)myView.findViewById(R.id.TextView10);
		        TextView ICV=(TextView)myView.findViewById(R.id.TextView13);
		        TextView IPEV=(TextView)myView.findViewById(R.id.TextView16);
				
				IPCV.setText(String.format(Locale.US,"%.1f",myCursor.getDouble(14)));
				ICV.setText(String.format(Locale.US,"%.1f",myCursor.getDouble(4)));
				IPEV.setText(String.format(Locale.US,"%.1f",myCursor.getDouble(15)));
				
			}else{
	        	row_view_screen_adjuster.Adjust_row_layout(myView,Configuration.ORIENTATION_PORTRAIT);
	        	myView.setEnabled(true);//Click listener handles this
	        }
			          
	        //ASSIGN ALL TEXT AND BACKGROUND VALUES IN ELEMENTS		 	
				   			
				String events_array1="";				   			
				String[] glucose_units_array= getResources().getStringArray(R.array.Glucose_Units_values);	
				// The entry at index 0 of the glucose units array uses factor 1, and index 1 uses
				// factor 18. A stored value of "error" falls back to index 0.
				if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[0])) {
					glucose_text.setText(glucose_units_array[0]);//values are now used as entries
					glucoseUnits=glucose_units_array[0];
					glucose_units_factor=1;
				}
				    			
				else if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[1])) {
					glucose_text.setText(glucose_units_array[1]);//values are now used as entries
					glucoseUnits=glucose_units_array[1];
					glucose_units_factor=18;
				}
				
				else if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals("error")) {
					glucose_text.setText(glucose_units_array[0]);
					glucoseUnits=glucose_units_array[0];
					glucose_units_factor=1;
					Log.d("error", "glucose units");
				}
				    			
				// A 1 in column 7 shows "--" instead of a glucose value. Otherwise, with factor 1
				// the stored value is truncated to an integer, so 123.9 shows as 123. With factor
				// 18 it is divided and shown with one decimal, so 99 shows as 5.5.
				if ( myCursor.getInt(7) == 1) {
					glucose.setText("--");
				}else{
					if (glucose_units_factor==1){
						glucose.setText(Integer.toString((int)Double.parseDouble(myCursor.getString(0))));
					}
					else{
						glucose.setText(String.format(Locale.US,"%.1f",Double.parseDouble(myCursor.getString(0))/glucose_units_factor));
					}
				}	
				
				// A stored insulin value of 0 shows as "--", and any other value is shown as the
				// stored string.
				if (Double.parseDouble(myCursor.getString(3)) != 0) {
				insulin.setText(myCursor.getString(3));
				}
				else{
				insulin.setText("--");
				}
				
				String events_array2="";
				String units_array[]= getResources().getStringArray(R.array.Units_values);	
				String units_array_type[]= getResources().getStringArray(R.array.Units_entries);	
				// The four unit options map to divisors 10, 1, 12 and 15. Their labels come from
				// the parallel entries array at the same index.
				if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[0])) {
					CHO_text.setText(units_array_type[0]);
					units_factor=10;
				}
				    			
				else if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[1])) {
					CHO_text.setText(units_array_type[1]);
					units_factor=1;
				}
				    			
				else if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[2])) {
					CHO_text.setText(units_array_type[2]);
					units_factor=12;
				}
				    			
				else if (sharedPref.getString("Units_list_options", "KE").contentEquals(units_array[3])){
					CHO_text.setText(units_array_type[3]);
					units_factor=15;
				}	    			
				else if (sharedPref.getString("Units_list_options", "KE").contentEquals("error")){
				Log.d("error", "units");
				}
				    			
				// Column 5 is checked before column 18, so a row with both flags set shows the
				// empty-fork icon.
				if (myCursor.getInt(5) == 1) {
					fork.setImageResource(R.drawable.fork_empty_clock);
				}
				else if (myCursor.getInt(18) == 1){
					fork.setImageResource(R.drawable.fork_full_clock);
				}
				else{
					fork.setImageResource(R.drawable.fork_no_data);
				}
				    			
				// Zero shows "--". Otherwise the stored value is divided by the unit divisor, so
				// 24 with divisor 10 shows 2.4, and 24 with divisor 12 shows 2.0.
				if (Double.parseDouble(myCursor.getString(6)) != 0) {
					CHO.setText(Double.toString(Double.parseDouble(myCursor.getString(6))/units_factor));
				}
				    			
				else{
					CHO.setText("--");
				}
				// The heart icon becomes visible if any of the seven event columns (8 to 13 and
				// 22) holds 1.
				heart.setVisibility(View.INVISIBLE);	
				// Columns 8 to 10 add their labels to the first event line, and columns 11 to 13
				// and 22 add theirs to the second.
				if (myCursor.getInt(8)==1){
						events_array1 = events_array1+getString(R.string.E1);
						heart.setVisibility(View.VISIBLE);
					}
				if (myCursor.getInt(9)==1){
						events_array1 = events_array1+getString(R.string.E2);
						heart.setVisibility(View.VISIBLE);
					}
				if (myCursor.getInt(10)==1){
						events_array1 = events_array1+getString(R.string.Il);
						heart.setVisibility(View.VISIBLE);
					}
					if (myCursor.getInt(11)==1){
						events_array2 = events_array2+getString(R.string.St);
						heart.setVisibility(View.VISIBLE);
					}
					if (myCursor.getInt(12)==1){
						events_array2 = events_array2+getString(R.string.Nm);
						heart.setVisibility(View.VISIBLE);
					}
					if (myCursor.getInt(13)==1){
						events_array2 = events_array2+getString(R.string.Pr);
						heart.setVisibility(View.VISIBLE);
					}
					if (myCursor.getInt(22)==1){
						events_array2 = events_array2+getString(R.string.Sy);
						heart.setVisibility(View.VISIBLE);
					}
					
				event.setText(events_array1);
				event2.setText(events_array2);
				
					
				// Column 2 holds the stored time in milliseconds. set converts it into calendar
				// fields in the device's current time zone.
				measure_time.set(myCursor.getLong(2));
				String[] months_array=getResources().getStringArray(R.array.months);
				time_view.setText(df.format(measure_time.hour)+":"+df.format(measure_time.minute));
				// Time.month counts from 0, so it indexes months_array directly. substring(2)
				// keeps only the last two digits of a four-digit year.
				date_view.setText(df.format(measure_time.monthDay)+months_array[measure_time.month]+df.format(measure_time.year).substring(2));
			 // Because myView is not null, CursorAdapter.getView moves the cursor to arg0, calls
			 // the empty bindView and returns myView unchanged. It throws IllegalStateException if
			 // the cursor cannot reach arg0.
			 return(super.getView(arg0, myView, arg2));

		}

		@Override
		public void bindView(View arg0, Context arg1, Cursor arg2) {
			
		}

		@Override
		public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
			return null;
		}
	 
   }  
	  private final class CancelOnClickListener implements
	  DialogInterface.OnClickListener {
		  public void onClick(DialogInterface dialog, int which) {
		  }
	  }
	  private final class OkOnClickListenerRow implements
	  DialogInterface.OnClickListener {
		  /**
		   * erase_row can throw IllegalStateException. In that case only an error toast is shown,
		   * and the list keeps its current cursor.
		   */
		  public void onClick(DialogInterface dialog, int which) {
			  try{
			  myParamDb.erase_row(row_to_be_deleted);
			  }
			  catch (IllegalStateException e) { 
				  Toast toast = Toast.makeText(context, context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
				  toast.show(); 
				  return;
			  } 
			  // After the erase, the old cursor is released and a fresh query is swapped into the
			  // adapter with changeCursor, which also closes the previous cursor. auxCursor then
			  // follows the new cursor.
			  my_conversion.release_cursor(myCursor);
			  my_conversion.release_cursor(auxCursor);
			  myCursor=myParamDb.getAllValues();
			  myAdapter.changeCursor(myCursor);
			  auxCursor= myAdapter.getCursor();
			  Toast toast = Toast.makeText(context, context.getString(R.string.Text_Data_erased), duration);
			  toast.setGravity(Gravity.CENTER, 0, 0 );
			  toast.show();
		  }
	  }
	  
	  private final class OkOnClickListener implements
	  DialogInterface.OnClickListener {
		  public void onClick(DialogInterface dialog, int which) {
			
			  my_conversion.release_cursor(myCursor);
			  // Only the ids are queried. They are needed before the erase, because every row's
			  // alarm is cancelled by its id, and the ids no longer exist afterwards.
			  myCursor=myParamDb.getValues("_id"); 
			  if(myCursor!=null){
			  int ind;
			  // Cancel the alarms of every stored row before erasing
			  for (ind = 0; ind< myCursor.getCount(); ind++) {
				 
				  myCursor.moveToPosition(ind);
  				  alarm.CancelAlarm(context,myCursor.getInt(0));
				  
			  }	  
			  
			  
			  	try{
			  		myParamDb.erase();
			  	}
			  	catch (IllegalStateException e) { 
			  		Toast toast = Toast.makeText(context, context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
				  toast.show(); 
				  return;
			  } 
			  	// After a full erase, the stored last-meal time, the recommendation values and
			  	// their timestamps are reset to zero. commit writes them synchronously.
			  	SharedPreferences.Editor editor = sharedPref.edit();
			  	editor.putLong("last_meal", 0);
			  	editor.putString("recommended", "0");
			  	editor.putString("recommended_slow", "0");
			  	editor.putLong("last_recommended_slow_time", 0);
			  	editor.putLong("last_recommended_fast_time", 0);
				editor.commit();
			  	my_conversion.release_cursor(myCursor);
			  	my_conversion.release_cursor(auxCursor);
			  	// Rebinds the adapter to a new query of the now empty table, so the list clears at
			  	// once.
			  	myCursor=myParamDb.getAllValues();
			  	myAdapter.changeCursor(myCursor);
			  	auxCursor= myAdapter.getCursor();
			  	Toast toast = Toast.makeText(context, context.getString(R.string.Text_Data_erased), duration);
			  	toast.setGravity(Gravity.CENTER, 0, 0 );
			  	toast.show();
			  }
			  else{
				  Toast toast = Toast.makeText(context, context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
				  toast.show();  
				  
			  }
			  	
		  }
	  } 
	  	@Override
		protected void onStart() {
	  		if  ( ((MyApplication) getApplication()).isTestDevice ==  false )
	        {
	  			// The analytics and crash sessions are opened here and closed in onStop, only when
	  			// the application is not a test device.
	  			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	  			BugSenseHandler.startSession(this);
	        }
	  		super.onStart();
	  		
		}

		@Override
		protected void onStop() {
			if  ( ((MyApplication) getApplication()).isTestDevice ==  false )
	        {
	  			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	  			BugSenseHandler.closeSession(this);
	        }
	  		super.onStop();
	  		
		}

		@Override
        protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        //check if this result comes from the correct activity
        if (requestCode == 0 && resultCode == RESULT_OK) {

            //get resultpath from bundle
            String path = (String) data.getExtras().get("chosenDir"); 
           	Log.d("path", path);
            
            //Get the time associated with each day.
    		String [] weekday_arr = getResources().getStringArray(R.array.weeks);
    		AssetManager asset = getAssets();
    		
    		//Units used depending on saved preferences
    		String[] glucose_units_array= getResources().getStringArray(R.array.Glucose_Units_values);	
			// Same unit mapping as in getView. Here a final else also falls back to index 0 and
			// factor 1 when the preference matches neither entry.
			if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[0])) {
				glucoseUnits=glucose_units_array[0];
				glucose_units_factor=1;
			}
			    			
			else if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals(glucose_units_array[1])) {
				glucoseUnits=glucose_units_array[1];
				glucose_units_factor=18;
			}
			
			else if (sharedPref.getString("Glucose_Units_list_options", "mg/dL").contentEquals("error")) {
				glucoseUnits=glucose_units_array[0];
				glucose_units_factor=1;
				Log.d("error", "glucose units");
			}
			
			else {
				glucoseUnits=glucose_units_array[0];
				glucose_units_factor=1;
				Log.d("error", "glucose units");
			}
    		
    		// If nothing is missing, generate the report from the current cursor
    		if (asset!=null && weekday_arr!=null && path!=null && myCursor!=null && myParamDb!=null && glucoseUnits!=null){
    		//Initiate the report generation object and calls it
    				Report myReport= new Report(context, asset,weekday_arr, path,myCursor, myParamDb,glucoseUnits,glucose_units_factor);  
    			try{
    				// print_report works from myCursor, the cursor the list is currently showing.
    				// IllegalStateException from it becomes an internal error toast.
    				myReport.print_report();
    			}
    			catch (IllegalStateException e) {
    				Toast toast = Toast.makeText(context, context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
    				toast.show();  
    			}
            }
            else{
            	Toast toast = Toast.makeText(context, context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
            	toast.show();  
            }
        } 
    }
}
