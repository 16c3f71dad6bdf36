/*
 * Lets the user browse folders, starting from the external storage root or a caller-given start
 * folder, and hands the chosen absolute path back to the caller as an activity result. It can also
 * share a Report.zip found in the current folder. Tapping a subfolder opens a new instance of this
 * activity for that folder with startActivityForResult. When that child returns RESULT_OK,
 * onActivityResult passes its path up through returnDir, so a choice made deep in the tree unwinds
 * back through every picker. Crash reporting and analytics sessions run only when the application
 * is not flagged as a test device.
 */
package brabeLor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;

import insulin.calculator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import miscelaneous.Conversion_utilities;

public class DirectoryPicker extends ActionBarActivity {
 
    /**
     * Request code for nested pickers; onActivityResult reacts to this code only.
     */
    public static final int PICK_DIRECTORY = 0;
    /**
     * Extra keys are read in onCreate and written when a nested picker is launched.
     * CHOSEN_DIRECTORY is the key of the returned path.
     */
    public static final String START_DIR = "startDir";
    public static final String SHOW_HIDDEN = "showHidden";
    public static final String SHOW_DISABLED = "showDisabled";
    public static final String ONLY_DIRS = "onlyDirs";
    public static final String CHOSEN_DIRECTORY = "chosenDir";
    /**
     * Defaults to the external storage directory and is replaced only by a START_DIR that names an
     * existing directory.
     */
    private File dir;
    private boolean showDisabled = false;
    private boolean showHidden = false;
    /**
     * Defaults to true, so plain files are listed only when the caller passes ONLY_DIRS as false.
     */
    private boolean onlyDirs = true;
    Conversion_utilities my_conversion;
    /**
     * Holds the external storage state string, which is appended to the toast shown when the
     * folder cannot be read.
     */
    String state = " ";
    /** Called when the activity is first created. */
     public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same test-device check gates the sessions in onStart and onStop and the tracker
        // lookup below.
        if(!((MyApplication)getApplication()).isTestDevice) {
        	//Initialize bug sense
    		BugSenseHandler.initAndStartSession(DirectoryPicker.this, "YOUR_BUGSENSE_API_KEY");
    	}
        Bundle extras = getIntent().getExtras();
        //Initialize conversion utilities      
        my_conversion= new Conversion_utilities();
        state = Environment.getExternalStorageState();
        dir = Environment.getExternalStorageDirectory();
        if (extras != null) {
            String preferredStartDir = extras.getString(START_DIR);
            showHidden = extras.getBoolean(SHOW_HIDDEN, false);
            onlyDirs = extras.getBoolean(ONLY_DIRS, true);
            showDisabled = extras.getBoolean(SHOW_DISABLED, false);
            // A null start path, or one naming a file or a missing folder, leaves dir at the
            // storage root.
            if(preferredStartDir != null) {
                File startDir = new File(preferredStartDir);
                if(startDir.isDirectory()) {dir = startDir;}
            }
        }
        setContentView(R.layout.chooser_list);
        setTitle(getResources().getString(R.string.Report_generation));
        final TextView btnChoose = (TextView) findViewById(R.id.btnChoose);
        TextView viewDir =(TextView) findViewById(R.id.selectedDir);
        TextView viewPath =(TextView) findViewById(R.id.selectedPath);
        
        
        {
        ImageView imageButtonShare=(ImageView)findViewById(R.id.imageButtonShare);
        String name = dir.getName();
        // getName returns an empty string for the filesystem root, so new File("/") is shown as
        // "/".
        if(name.length() == 0) {
            name = "/";
        }
        viewDir.setText(name);
        viewPath.setText(dir.getAbsolutePath());
        
        // Returning true consumes every touch event. The highlight follows press and release, and
        // the choice fires on ACTION_UP by returning the folder currently shown.
        btnChoose.setOnTouchListener(new View.OnTouchListener() { //Button Touch behavior  
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.selected));}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.deselected));
					okButtononClick(v);}
			return true;}
			public void okButtononClick(View v){
				returnDir(dir.getAbsolutePath());}
			});
        
        
        imageButtonShare.setOnTouchListener(new View.OnTouchListener() { //Button Touch behavior  
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.selected));}
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(R.color.deselected));
					okButtononClick(v);}
			return true;}
			public void okButtononClick(View v){
				// The archive is looked up only in the folder currently shown, under the fixed
				// name Report.zip.
				File f=new File(dir.getAbsolutePath()+"/"+"Report.zip");
				if (f.exists()) easyshare(dir.getAbsolutePath()+"/"+"Report.zip");
				else {
					Toast toast = Toast.makeText(getApplicationContext(),
    					getApplicationContext().getString(R.string.file_error), Toast.LENGTH_LONG);
    					toast.show();}
				}
			});
        
        
        
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setTextFilterEnabled(true);

            // An unreadable folder gets a toast with the storage state and a disabled choose
            // button, and its list is never filled. The branches are exclusive, so showDisabled
            // only matters for readable folders.
            if(!dir.canRead()) {
            	final Context context=getApplicationContext();String title=getResources().getString(R.string.Folder_error);               
            	Toast toast = Toast.makeText(context,title+ " "+ state, Toast.LENGTH_LONG);
            	toast.show();
            	btnChoose.setEnabled(false);
        }
            else if (showDisabled){
        	final	Context context=getApplicationContext();
			final	String title=getResources().getString(R.string.no_measurements);               
	        	Toast toast = Toast.makeText(context,title, Toast.LENGTH_LONG);
	        	toast.show();
	        	btnChoose.setEnabled(false);
            }
            else {
        
        // files and names share one order, so the list position given to onItemClick indexes the
        // matching File.
        final ArrayList<File> files = filter(dir.listFiles(), onlyDirs, showHidden);
        String[] names=names(files);        
        lv.setAdapter(new ArrayAdapter<String>(this,R.layout.list_item, names));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only directories navigate. Plain files, listed when onlyDirs is false, ignore
                // taps.
                if(files.get(position).isDirectory()) {
                    String path = files.get(position).getAbsolutePath();
                    Intent i = new Intent(DirectoryPicker.this, DirectoryPicker.class);
                    i.putExtra(START_DIR, path);
                    i.putExtra(SHOW_HIDDEN, showHidden);
                    i.putExtra(ONLY_DIRS, onlyDirs);
                    // The child's chosen path returns through onActivityResult below.
                    startActivityForResult(i, PICK_DIRECTORY);
                }
            }
        });
        
        
        if(!((MyApplication)getApplication()).isTestDevice) {
	        // Get tracker.
	      MyApplication application = (MyApplication) getApplication();
	      application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        }
  	  	}
        }
    }
    
    
    /**
     * Analytics and the crash session start before super.onStart and stop before super.onStop.
     */
    @Override protected void onStart() {
    	if(!((MyApplication)getApplication()).isTestDevice)	{
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        BugSenseHandler.startSession(this);
    	}
        super.onStart();
        }

    @Override protected void onStop() {
    	
    	if(!((MyApplication)getApplication()).isTestDevice)	{
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        BugSenseHandler.closeSession(this); 
    	}
        super.onStop();
        }
        
    /**
     * Shares the file as application/zip through the system chooser, with a subject made from the
     * Shared_report text and the file's last-modified date.
     */
    public void easyshare(String filename) {  
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("application/zip");
    	File f = new File (filename);
		Uri zipUri = Uri.fromFile(f);
		//Get the report date.
		Time report_time=new Time();
		report_time.set(f.lastModified());
		// Time.month counts from zero, hence the +1. For example, month 2 and monthDay 5 give
		// year-3-5, without zero padding.
		String date=Integer.toString(report_time.year)+"-"+
    			Integer.toString(report_time.month+1)+"-"+
    			Integer.toString(report_time.monthDay);
    	
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.Shared_report)+" "+ date );
		sharingIntent.putExtra(Intent.EXTRA_TEXT, " ");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
		startActivity(Intent.createChooser(sharingIntent, getApplicationContext().getString(R.string.share_text)));
		}

    /**
     * A cancelled child leaves this picker open on its own folder. Only an OK result is forwarded
     * upward.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PICK_DIRECTORY:
                if(resultCode == RESULT_OK) {
                    String newDir = (String) data.getExtras().get(DirectoryPicker.CHOSEN_DIRECTORY);
                    returnDir(newDir);
                }
                break;
        }
    }
    /**
     * Finishing right after setResult delivers the path to whichever activity started this picker,
     * which may be a parent picker.
     */
    private void returnDir(String dir) {
        Intent i = new Intent();
        i.putExtra(CHOSEN_DIRECTORY, dir);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Keeps an entry when (not onlyDirs or it is a directory) and (showHidden or it is not
     * hidden). With the defaults, a hidden folder ".cache" and a file "a.txt" are both dropped.
     * The result is sorted by File's natural path order.
     */
    public ArrayList<File> filter(File[] files, boolean onlyDirs, boolean showHidden) {
        ArrayList<File> filteredL = new ArrayList<File>();
        for(File f : files) {
            if((!onlyDirs || f.isDirectory()) && (showHidden || !f.isHidden())) {
                filteredL.add(f);
            }
        }
        Collections.sort(filteredL);
        return filteredL;
    }

    /**
     * Keeps the input order, so each adapter position maps back to the same File.
     */
    public String[] names(ArrayList<File> files) {
        String[] names = new String[files.size()];
        int i = 0;
        for(File file : files) {
            names[i++] = file.getName();
        }
        return names;
    }
}
