/*
 * Process-wide state shared by the app's screens, set up once in onCreate before any activity
 * runs. It builds a single Time object that updateNow refreshes in place and stores the parameter
 * database adapter. It decides the free or paid flag from the package name, marks emulators and
 * one fixed device ID as test devices, and initializes the image loader with caching off.
 * Analytics trackers are created on first request and cached per TrackerName. The class also holds
 * download locations for food data archives, each with a second host, plus grams-per-piece
 * factors.
 */
package com.android.insulin.calculator;

import android.app.Application;
import android.database.SQLException;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import insulin.calculator.R;

import java.util.HashMap;

import brabeLor.GlucoParamDbAdapter;

public class MyApplication extends Application {

	/**
	 * Starts as true and is reassigned in onCreate, so any read before onCreate sees the free
	 * setting.
	 */
	public boolean FREE_VERSION = true;
	   /**
	    * Primary archive locations. Each has an Alt_ counterpart below that names the same file on
	    * another host.
	    */
	   public final String UKPICS_URL = "https://dl.dropboxusercontent.com/s/afdskz8ct51vrqm/UKpics.zip";
	   public final String UKNOPICS_URL = "https://dl.dropboxusercontent.com/s/zol7lzfb79fv56q/UKnopics.zip";
	   public final String USDA_URL="https://dl.dropboxusercontent.com/s/o330cwm31zzsm4u/sr26abbr.zip";	
	   public final String CoFIDS_URL="https://dl.dropboxusercontent.com/s/6gc87hbgb247hu9/UKCoFIDS.zip";
	   public final String SBD_URL="https://dl.dropboxusercontent.com/s/los7zekesgws7zb/brasilSBD.zip";	   
	   public final String BEDCA_URL="https://dl.dropboxusercontent.com/s/qmyyj3r7b3u8mpm/spainBEDCA.zip";
	   public final String AGF_URL="https://dl.dropboxusercontent.com/s/11fopdjo9f6ies6/argentinaargentfoods2011.zip";
	   public final String BGE_URL="https://dl.dropboxusercontent.com/s/0stx2m70lk9b1ef/brasilIBGE2009.zip";
	   public final String CIQUAL_URL="https://dl.dropboxusercontent.com/s/2v3af3k09hceo3e/franceCIQUAL2013.zip";
	   public final String INRAN_URL="https://dl.dropboxusercontent.com/s/35n6ized5ski859/ItaliaINRAN1993.zip";
	   public final String ASEAN_URL="https://dl.dropboxusercontent.com/s/645s0xp91kl0fy1/ASEANInfoods2014.zip";
	   public final String FAO_URL="https://dl.dropboxusercontent.com/s/tsptrdbgzidjvus/asiaFAO1972.zip";
	   public final String INCAP_URL="https://dl.dropboxusercontent.com/s/yalzzcf3xmh7bgq/centroamericaINCAP2012.zip";
	   
	   public final String PICS_DIR_URL="http://files.example/data/FoodPictures";
	   
	   //Alternative path for data
	   public final String Alt_UKPICS_URL = "http://mirror.example/data/UKpics.zip";
	   public final String Alt_UKNOPICS_URL = "http://mirror.example/data/UKnopics.zip";
	   public final String Alt_USDA_URL="http://mirror.example/data/sr26abbr.zip";	
	   public final String Alt_CoFIDS_URL="http://mirror.example/data/UKCoFIDS.zip";
	   public final String Alt_SBD_URL="http://mirror.example/data/brasilSBD.zip";	   
	   public final String Alt_BEDCA_URL="http://mirror.example/data/spainBEDCA.zip";
	   public final String Alt_AGF_URL="http://mirror.example/data/argentinaargentfoods2011.zip";
	   public final String Alt_BGE_URL="http://mirror.example/data/brasilIBGE2009.zip";
	   public final String Alt_CIQUAL_URL="http://mirror.example/data/franceCIQUAL2013.zip";
	   public final String Alt_INRAN_URL="http://mirror.example/data/ItaliaINRAN1993.zip";
	   public final String Alt_ASEAN_URL="http://mirror.example/data/ASEANInfoods2014.zip";
	   public final String Alt_FAO_URL="http://mirror.example/data/asiaFAO1972.zip";
	   public final String Alt_INCAP_URL="http://mirror.example/data/centroamericaINCAP2012.zip";
	   
	   public final String Alt_PICS_DIR_URL="http://mirror.example/data/FoodPictures";
	   
	   
	   public final static String TEST_DEVICE = "47647B3297EA135A0E9203DB8B443555";
	   public final static String TEST_DEVICE_REPORTS = "eed73ddda5fa0625";
	   public final String username ="demo_user";
	   public final String Alt_username ="demo_user";
	   
	   public final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
	   
	   
	   /**
	    * Set only to true, and only in onCreate. It stays false on devices that match none of the
	    * checks.
	    */
	   public boolean isTestDevice=false;
	   
	   //general food pieces to change units
	   public final double grams_per_sugar_block_pair=7.0;
	   public final double grams_per_sugar_block=8.0;
	   public final double grams_per_sugar_packet=10.0;
	   public final double grams_per_sugar_small_packet=5.0;
	   public final double grams_per_sugar_dessert_spoon=6.0;
	   public final double grams_per_glass_of_milk=9.2;
	   public final double grams_per_sliced_soft_bread=10.0;
	   
	   /**
	    * One shared instance: updateNow changes it in place, so any holder of the reference
	    * returned by getNow sees the new time.
	    */
	   Time now;
	   GlucoParamDbAdapter myParamDb;
	   public String PACKAGE_NAME;
	   
	   public void onCreate(){
		      super.onCreate();
		      
		      //used all the time
		      now = new Time();   
		      updateNow();	//Updates the time to now
		      
		      Log.d("tracker", "clear");
		      
			  //declare the database
			  GlucoParamDbAdapter myParamDbData = new GlucoParamDbAdapter(this);
			  setDataBaseData(myParamDbData);
			  
			  //get package name
			  PACKAGE_NAME = getApplicationContext().getPackageName();
			  // contentEquals needs an exact match, so any other package name leaves the free
			  // version on.
			  if (PACKAGE_NAME.contentEquals("insulin.calculatorpaid")){
				  FREE_VERSION = false;
			  } else {
				  FREE_VERSION = true;
			  }
		   	  
		   	// Detect test devices and emulators
	        if (Settings.Secure.getString(this.getContentResolver(),
	                Settings.Secure.ANDROID_ID).equals("eed73ddda5fa0625") || Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion") ){
	        	
	        	//emulator
	        	isTestDevice=true;
	        }// test device
	        
	        Log.d("device_id",Settings.Secure.getString(this.getContentResolver(),
	                Settings.Secure.ANDROID_ID));
	        
	        Log.d("build.model", Build.MODEL);
	        
	        Log.d("isTestDevice", Boolean.toString(isTestDevice));
	        
			//UNIVERSAL IMAGELOAD
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(false)
			.build();
			// Memory and disk caching are both off by default, so each display loads the image
			// again unless a caller passes its own options.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.defaultDisplayImageOptions(defaultOptions)
			.build();
			
			// The singleton loader must be initialized before any screen displays images, and
			// running it here covers every activity.
			ImageLoader.getInstance().init(config);
	   }
	   
	   
	   //// ANALYTICS
	   //to control subapplications
		public static int GENERAL_TRACKER = 0;   
		/**
		 * Used for both the global and the ecommerce trackers, so those two report to the same
		 * property.
		 */
		public String PROPERTY_ID = "UA-XXXXXXXX-X";
		public static enum TrackerName {
			APP_TRACKER, // Tracker used only in this app.
			GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
			ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
		}
		
		/**
		 * Holds at most one tracker per TrackerName, and is written only inside the synchronized
		 * getTracker.
		 */
		HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
		
		/**
		 * Creates the tracker for a name on the first call and returns the cached one afterwards.
		 * It is synchronized so two threads asking at once cannot build two trackers for the same
		 * name.
		 */
		synchronized public Tracker getTracker(TrackerName trackerId) {
			  if (!mTrackers.containsKey(trackerId)) {

			   GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			   Tracker t;
			   // The app tracker is configured from an XML resource, while every other name is
			   // created from PROPERTY_ID.
			   if (trackerId == TrackerName.APP_TRACKER) {
			    t = analytics.newTracker(R.xml.app_tracker);
			   
			   } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				   t = analytics.newTracker(PROPERTY_ID);
				   
			   } else {
				   t = analytics.newTracker(PROPERTY_ID);
				   
			   }
			   mTrackers.put(trackerId, t);
			  }
			  return mTrackers.get(trackerId);
		}
	   
	 //Updates the time to now
		public void updateNow(){
			//Use exactly the same object, and transfer data
			now.setToNow();
		} 
		/**
		 * Returns the live shared object, not a copy, so the time it holds is whenever updateNow
		 * last ran.
		 */
		public Time getNow(){
			return now;
		}
		//DATA BASE
		public GlucoParamDbAdapter getDataBaseData(){
			return myParamDb;
		}
		
		/**
		 * Replaces the stored reference without closing the previous adapter.
		 */
		public void setDataBaseData(GlucoParamDbAdapter myDBData){
			myParamDb = myDBData;
		}
		
		/**
		 * Closes the stored adapter. An SQLException is caught and shown as a long toast combining
		 * the short app name and an internal-error message, and the final log line runs in both
		 * cases.
		 */
		public void closeDataBaseData(){
			
			//close the database
			try {
				myParamDb.close();
			}
			catch (SQLException sqle){
				//something bad has happen
		    	Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name_short) +": "+ getApplicationContext().getResources().getString(R.string.internal_error), Toast.LENGTH_LONG).show();
		    	Log.d("cursor2:", "finee");	
			}		
			Log.d("cursor2:", "fin");
		}

		//no-op
		public void access(String screen) {
		}
}
