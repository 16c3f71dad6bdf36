/*
 * Lists food dishes from a local database and lets the user build a meal whose carbohydrate total
 * is handed back to the calling activity. A filter state made of the category in cat,
 * favoritesActive and search_active decides which query fills the main list; each change runs that
 * query into the shared myCursor and wraps it in a fresh FoodCursorAdapter. Tapping a dish opens
 * selectSizeDialogFragment, which shows small, medium and big portions and their pictures,
 * downloading missing pictures with DownloadPictureTask. Confirming a portion appends it to the
 * FoodSelected list shown in the side drawer. A menu action downloads a whole food database with
 * FoodImportTask and then reloads the list. Pressing back returns the meal total, scaled by
 * units_factor, as the activity result.
 */
package foodList;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import insulin.calculator.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import miscelaneous.Conversion_utilities;

/**
 * The activity owns the database helper, the shared cursor and the selected-food list, and every
 * list reload follows the same order: query into myCursor, build a FoodCursorAdapter (which closes
 * the old cursor), then set it on foodListView. The favorites, category and search flags must be
 * kept in step with that reload, because back, search collapse and the import task rebuild the
 * list from those flags alone.
 */
public class FoodListFragmentActivity extends ActionBarActivity
{
    
    /**
     * Used by FoodCursorAdapter to probe whether a dish picture is bundled in the app's assets
     * before falling back to downloaded files.
     */
    AssetManager asset;
    
    // parser foodimport:Downloads online database and builds SQL database
    
    FoodImportTask myFoodImportTask;
    /**
     * Base context of this activity; the adapters use it for inflation and for locating the
     * external or private picture directory.
     */
    Context context;
    ColorStateList myColors;
    /**
     * Set in onCreateOptionsMenu; the long-press handler on the food list passes it to
     * onOptionsItemSelected, so a favorite can only be toggled safely once the options menu has
     * been created.
     */
    MenuItem menuFavItem;
    MyApplication app;
    
    private ListView selectedFoodList;
    private DrawerLayout mDrawerLayout;
    private TextView mTotal;
    private TextView lunchDishTotCarbUnits;
    private ListView foodListView;
    
    private myCustomSpinnerAdapter myCustomSpinner;
    private ActionBar.OnNavigationListener mNavListener;
    
    /**
     * Size codes that select which picture, task slot and progress bars belong to a portion.
     * DownloadPictureTask also returns them as its result, negated on failure, so they must stay
     * positive and distinct.
     */
    private static final int BIG_PIC=22;
    private static final int MEDIUM_PIC=21;
    private static final int SMALL_PIC=20;
    Bitmap myBitmap = null;
    private static final int MIN_PIC_SIZE=100;
    /**
     * State codes carried in index 1 of the progress arrays published by both download tasks;
     * onProgressUpdate branches on them.
     */
    private static final int DOWNLOADING=0;
    private static final int DECOMPRESSING=1;
    private static final int PARSING=2;
    private static final int CANCELLING=3;
    /**
     * Error codes, also sent in index 1 of progress arrays. Each error branch in onProgressUpdate
     * shows a toast and releases the task's wake lock.
     */
    private static final int NO_FILE=15;
    private static final int CONNECTION_ERROR=10;
    private static final int ERROR_500=11;
    private static final int ERROR_DECOMPRESSING=12;
    private static final int ERROR_PARSING=13;
    private static final int DOWNLOADING_ERROR=14;
    /**
     * A picture task whose attempt count is below this value reloads the picture with attempt + 1
     * when it ends, so one picture is downloaded at most three times (attempts 0, 1 and 2).
     */
    private static final int NUM_MAX_ATTEMPTS=2;
    
    SharedPreferences sharedPref;
    
    Conversion_utilities my_conversion;
    NumberFormat decimal_format;
    NumberFormat two_decimals = new DecimalFormat("##.##");
    NumberFormat one_decimal = new DecimalFormat("##.#");
    
    String unitsString;
    
    ContentValues foodListDB_values;
    
    /**
     * Divisor applied to every carbohydrate column shown in the list and multiplier applied to the
     * total returned on back. With 10, a stored value of 30 shows as 3.0, and a meal total of 3.0
     * is returned as 30.0.
     */
    double units_factor = 10;
    /**
     * Position in the drawer list chosen by a long press; the confirmation dialog's OK listener
     * removes this index from myFoodList.
     */
    int row_to_be_deleted=0;
    int duration = Toast.LENGTH_SHORT;
    int duration_long = Toast.LENGTH_LONG;
    
    /**
     * True while the list shows only favorites. Back, search collapse and the import task's
     * completion reload favorites when it is set, otherwise the current category or all dishes.
     */
    boolean favoritesActive = false;
    boolean favoritesEmpty = false;
    /**
     * Category key passed to getValues(cat); null means every dish is listed.
     */
    String cat = null;
    
    // Database download dialogs
    Dialog SelectDatabaseDialog;
    DownloadAdapter adapter;
    ListView FoodDownloadDBlistView;
    TextView downloadButton;
    
    Dialog downloadDialog;
    ProgressBar ProgressB;
    ProgressBar ProgressCircle;
    TextView mStatusText;
    TextView DownloadTitle;
    
    /**
     * Index of the database row chosen in the download dialog; -1 means nothing is chosen and
     * stops the download from starting.
     */
    int selectedDatabaseItem = -1;
    
    /**
     * True while the list holds search results; back and the search menu item then restore the
     * normal list instead of leaving or starting a new search.
     */
    boolean search_active = false;
    /**
     * Whether the database holds at least one favorite; it decides which favorites icon is shown
     * and whether the favorites filter can be turned on.
     */
    boolean anyFavorite = false;
    
    /**
     * The meal being built. It is handed across configuration changes by
     * onRetainCustomNonConfigurationInstance, so its entries survive a rotation.
     */
    public FoodSelected myFoodList;
    
    private foodDBHelper myfoodDBHelper;
    
    Display display;
    
    /**
     * Cursor shared by the list adapters; every reload replaces it, and the constructor of
     * FoodCursorAdapter closes the cursor of the adapter it replaces.
     */
    Cursor myCursor;
    
    /**
     * Returns the selected-food list so onCreate can pick it up again through
     * getLastCustomNonConfigurationInstance after a rotation instead of starting empty.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        Log.d ("retain:", " ");
        return myFoodList;
    }
    
    @Override
    protected void onNewIntent (Intent intent) {
        // Search requests arrive here when the activity is already running
        
        setIntent (intent);
        handleIntent (intent);
    }
    
    /**
     * Only ACTION_SEARCH intents are handled; the query results replace the list and mark search
     * as active, so the next back press or search tap restores the previous filter.
     */
    private void handleIntent (Intent intent) {
        if (Intent.ACTION_SEARCH.equals (intent.getAction ())) {
            String query = intent.getStringExtra (SearchManager.QUERY);
            
            // The current locale's language code is passed with the query, and the returned cursor
            // becomes the shared cursor used by the new adapter.
            myCursor = myfoodDBHelper.getWordMatches (query, null, Locale.getDefault ().getLanguage ());
            
            FoodCursorAdapter myAdapter;
            myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            
            foodListView.setAdapter (myAdapter);
            
            searchItem.setIcon (R.drawable.ic_action_search_active);
            
            search_active = true;
            
        }
    }
    
    MenuItem searchItem;
    
    /**
     * Static so the touch listeners of the static dialog fragment can read it; onCreate fills it
     * from the system long-press timeout.
     */
    static int longPressTimeout;
    
    /**
     * Builds the views, the database helper and the list adapter, and wires all list and drawer
     * listeners. The retained food list must be restored before refreshViews runs, and the units
     * factor must be set before any adapter formats a row.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        
        super.onCreate (savedInstanceState);
        
        // Init BugSense
        
        if (!((MyApplication) getApplication ()).isTestDevice){
        BugSenseHandler.initAndStartSession (FoodListFragmentActivity.this, "YOUR_BUGSENSE_API_KEY");}
        
        setContentView (R.layout.food_list_view_layout);
        
        asset = getAssets ();
        adapter = new DownloadAdapter (this, R.layout.my_simple_list_item_single_choice, getResources ().getStringArray (R.array.FoodDatabases));
        display = getWindowManager ().getDefaultDisplay ();
        
        context = this.getBaseContext ();
        app = ((MyApplication) this.getApplication ());
        
        // Analytics tracker t is only created on devices that are not marked as test devices; the
        // download menu action uses t under the same check.
        if (!((MyApplication) getApplication ()).isTestDevice){ 
        this.t = ((MyApplication) getApplication ()).getTracker (MyApplication.TrackerName.APP_TRACKER);}

        ViewConfiguration.get (context);
        // Cached for the dialog fragment's touch listeners, which delay their long-press callback
        // by this many milliseconds.
        longPressTimeout = ViewConfiguration.getLongPressTimeout ();
        
        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar ();
        
        // List navigation for the food categories
        actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        // The action bar shows a drop-down of food categories handled by mNavListener instead of
        // tabs.
        actionBar.setNavigationMode (ActionBar.NAVIGATION_MODE_LIST);
        
        intent_aux = new Intent ();
        
        // Enable ActionBar app icon to behave as action to toggle
        actionBar.setHomeButtonEnabled (true); // for the arrow to open the drawer
        
        // Adapter for the category drop-down; its item positions match the switch in mNavListener.
        myCustomSpinner = new myCustomSpinnerAdapter (context);
        
        myfoodDBHelper = new foodDBHelper (this);
        
        mDrawerLayout = (DrawerLayout) findViewById (R.id.drawer_layout);
        selectedFoodList = (ListView) findViewById (R.id.selectedfoodList);
        foodListView = (ListView) findViewById (R.id.foodList);
        
        // Non-null only after a configuration change, when it is the list returned by
        // onRetainCustomNonConfigurationInstance; otherwise a new empty list is created.
        myFoodList = (FoodSelected) getLastCustomNonConfigurationInstance ();
        
        if (myFoodList == null) {
            Log.d ("myFoodList:", "null ");
            myFoodList = new FoodSelected ();
        }

        // Needs selectedFoodList and myFoodList to be set, because it rebuilds the drawer list and
        // its total from the food list.
        refreshViews ();
        
        Log.d ("myFoodList:", " ");
        
        my_conversion = new Conversion_utilities (context);
        
        // US locale keeps a dot as decimal separator so refreshCalcs can parse the shown text back
        // with Double.valueOf. Values keep one to three decimals: 20 / 10 gives "2.0" and 25 / 12
        // gives "2.083".
        decimal_format = DecimalFormat.getNumberInstance (java.util.Locale.US);
        decimal_format.setMaximumFractionDigits (3);
        decimal_format.setMinimumFractionDigits (1);
        
        sharedPref = PreferenceManager.getDefaultSharedPreferences (FoodListFragmentActivity.this);
        
        // This checks if the user has changed the units in the settings screen
        String units_array[] = getResources ().getStringArray (R.array.Units_values);
        // The stored units option is compared with the four entries of Units_values, giving
        // factors 10, 1, 12 and 15 and the matching units label. When the value matches none of
        // them, units_factor keeps its initial 10 and unitsString stays null.
        if (sharedPref.getString ("Units_list_options", "KE").contentEquals (units_array[0])) {
            units_factor = 10;
            unitsString = my_conversion.from_option_to_string (units_array[0]);
        } else if (sharedPref.getString ("Units_list_options", "KE").contentEquals (units_array[1])) {
            units_factor = 1;
            unitsString = my_conversion.from_option_to_string (units_array[1]);
        } else if (sharedPref.getString ("Units_list_options", "KE").contentEquals (units_array[2])) {
            units_factor = 12;
            unitsString = my_conversion.from_option_to_string (units_array[2]);
        } else if (sharedPref.getString ("Units_list_options", "KE").contentEquals (units_array[3])) {
            units_factor = 15;
            unitsString = my_conversion.from_option_to_string (units_array[3]);
        } else if (sharedPref.getString ("Units_list_options", "KE").contentEquals ("error")) {
            Log.d ("error", "units");
        }
        
        // Shows the units label next to the drawer total; it stays empty when no units option
        // matched above.
        TextView SelectedUnitsTotal = (TextView) findViewById (R.id.TextView01);
        SelectedUnitsTotal.setText (unitsString);

        
        // Category navigation listener
        mNavListener = new ActionBar.OnNavigationListener () {
            @Override
            public boolean onNavigationItemSelected (int itemPosition, long itemId) {
                
                // Position 0 clears the category; positions 1 to 6 each set a fixed category key.
                // Any other position leaves cat at its previous value.
                switch (itemPosition) {
                    case 0:
                        cat = null;
                        break;
                    case 1:
                        cat = "FARINACEOS";
                        break;
                    case 2:
                        cat = "FRUTAS";
                        break;
                    case 3:
                        cat = "VERDURAS";
                        break;
                    case 4:
                        cat = "PREPARADOS";
                        break;
                    case 5:
                        cat = "POSTRES";
                        break;
                    case 6:
                        cat = "BEBIDAS";
                        break;
                }
                
                // With a category the list is filtered by it, otherwise all dishes are queried.
                if (cat != null) {

                     myCursor = myfoodDBHelper.getValues(cat);
                   
                } else {
                    
                    myCursor = myfoodDBHelper.getValues();
                    
                }
                // create the adapter from the cursor
                FoodCursorAdapter myAdapter;
                // Creating the adapter closes the cursor of the adapter it replaces before the new
                // one is attached.
                myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                foodListView.setAdapter (myAdapter);
                
                // Indicating that is not a valid search
                search_active = false;
                // The search item exists only after onCreateOptionsMenu has run, which can be
                // after the first navigation callback.
                if (searchItem  != null){
                searchItem.setIcon (R.drawable.ic_action_search);}
                
                return true;
                
            }
        };
        
        // Registering the callbacks triggers a first selection, which loads the list for position
        // 0.
        actionBar.setListNavigationCallbacks (myCustomSpinner, mNavListener);
        
        actionBar.setTitle (context.getResources ().getString (R.string.FoodListTitle));
        actionBar.setIcon (R.drawable.sidebar);
        
        // A failed open is only logged; the queries below still run against the helper.
        try {
            myfoodDBHelper.open ();
        } catch (SQLException e) {
            Log.d ("Database open failed", e.toString ());
        }
        
        // The initial list holds every dish, the same as category position 0.
        myCursor = myfoodDBHelper.getValues ();
        
        // create the adapter from the cursor
        FoodCursorAdapter myAdapter;
        myAdapter = new FoodCursorAdapter (this, myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        foodListView.setAdapter (myAdapter);
        
        // Content values
        
        foodListDB_values = new ContentValues ();
        
        // Here we detect a long press in the SelectedFoodList
        
        selectedFoodList.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // A short tap only shows a hint that a long press is needed to delete.
                Toast toast = Toast.makeText (getApplicationContext (), getApplicationContext ().getResources ().getString (R.string.longPress), Toast.LENGTH_SHORT);
                toast.show ();
                
            }
        });
        
        selectedFoodList.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
            public boolean onItemLongClick (AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                
                Log.d ("arg2:", Integer.toString (arg2));
                Log.d ("arg3:", Long.toString (arg3));
                
                // The clicked position is kept in a field because the dialog's OK listener runs
                // later and has no access to it.
                row_to_be_deleted = arg2;
                
                // Id 0 selects the delete-confirmation branch of onCreateDialog.
                showDialog (0);
                
                return true;
            };
            
        });
        
        foodListView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                
                // Rows whose id is -1 open no dialog.
                if (arg3 != -1) {
                    
                    String RealDishName;
                    String DishName;
                    String Carb_s;
                    String Carb_m;
                    String Carb_b;
                    String Weight[] = {
                            "0", "0", "0"
                    };
                    String Volume[] = {
                            "0", "0", "0"
                    };
                    String Carb[] = {
                            "0", "0", "0"
                    };
                    
                    // Any dialog fragment already tagged "dialog" is removed in the same
                    // transaction, so only one size dialog is shown, and the transaction is put on
                    // the back stack.
                    FragmentManager fm = getSupportFragmentManager ();
                    FragmentTransaction ft = fm.beginTransaction ();
                    Fragment prev = fm.findFragmentByTag ("dialog");
                    if (prev != null) {
                        ft.remove (prev);
                    }
                    
                    ft.addToBackStack (null);
                    
                    TextView RealdishNameTxtView;
                    TextView dishNameTxtView;
                    TextView dishWeightSmallTxtView;
                    TextView dishWeightMediumTxtView;
                    TextView dishWeightBigTxtView;
                    TextView dishCarbSmallTxtView;
                    TextView dishCarbMediumTxtView;
                    TextView dishCarbBigTxtView;
                    TextView dishVolumeSmallTxtView;
                    TextView dishVolumeMediumTxtView;
                    TextView dishVolumeBigTxtView;
                    
                    // Dish data is read from the row's views rather than the cursor, so the
                    // carbohydrate values given to the dialog are already divided by units_factor
                    // and formatted by decimal_format.
                    dishNameTxtView = (TextView) arg1.findViewById (R.id.DishName);
                    
                    RealdishNameTxtView = (TextView) arg1.findViewById (R.id.RealDishName); // TextView
                    
                    // This to retrieve data from views
                    dishCarbSmallTxtView = (TextView) arg1.findViewById (R.id.DishKE); // TextView
                    dishCarbMediumTxtView = (TextView) arg1.findViewById (R.id.DishKE_M); // TextView
                    dishCarbBigTxtView = (TextView) arg1.findViewById (R.id.DishKE_B); // TextView
                    
                    dishWeightSmallTxtView = (TextView) arg1.findViewById (R.id.DishweightS);
                    dishWeightMediumTxtView = (TextView) arg1.findViewById (R.id.DishweightM);
                    dishWeightBigTxtView = (TextView) arg1.findViewById (R.id.DishweightB);
                    
                    dishVolumeSmallTxtView = (TextView) arg1.findViewById (R.id.DishvolumeS);
                    dishVolumeMediumTxtView = (TextView) arg1.findViewById (R.id.DishvolumeM);
                    dishVolumeBigTxtView = (TextView) arg1.findViewById (R.id.DishvolumeB);
                    
                    RealDishName = RealdishNameTxtView.getText ().toString ();
                    DishName = dishNameTxtView.getText ().toString (); // value
                    
                    Weight[0] = dishWeightSmallTxtView.getText ().toString (); // value
                    Weight[1] = dishWeightMediumTxtView.getText ().toString ();
                    Weight[2] = dishWeightBigTxtView.getText ().toString ();
                    
                    Volume[0] = dishVolumeSmallTxtView.getText ().toString (); // value
                    Volume[1] = dishVolumeMediumTxtView.getText ().toString ();
                    Volume[2] = dishVolumeBigTxtView.getText ().toString ();
                    
                    // Initial value
                    
                    Carb_s = dishCarbSmallTxtView.getText ().toString ();
                    Carb_m = dishCarbMediumTxtView.getText ().toString ();
                    Carb_b = dishCarbBigTxtView.getText ().toString ();
                    Carb[0] = Carb_s;
                    Carb[1] = Carb_m;
                    Carb[2] = Carb_b;
                    
                    // The three arrays are ordered small, medium, big; the units label and factor
                    // go with them so the dialog can format totals the same way as the list.
                    DialogFragment newFragment = selectSizeDialogFragment.newInstance (DishName, RealDishName, Weight, Volume, Carb, unitsString, units_factor);
                    newFragment.show (ft, "dialog");
                    
                }
                
            }
        });
        
        foodListView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
            public boolean onItemLongClick (AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                
                ImageView favIconView;
                
                // Change favorite status
                
                favIconView = (ImageView) arg1.findViewById (R.id.favIcon); // ImageView
                
                
                
                // The row id is cast to int and used as the database key for the favorite flag,
                // and the row's icon is changed at once instead of reloading the list.
                if (myfoodDBHelper.isFavorite ((int) arg3)) {
                    myfoodDBHelper.SetFavorite (false, (int) arg3);
                    
                    favIconView.setImageResource (R.drawable.ic_action_not_important);
                    
                    Toast toast = Toast.makeText (getApplicationContext (), getApplicationContext ().getResources ().getString (R.string.removedFavorites),
                            Toast.LENGTH_SHORT);
                    toast.show ();
                } else {
                    myfoodDBHelper.SetFavorite (true, (int) arg3);
                    
                    favIconView.setImageResource (R.drawable.ic_action_important_selected);
                    
                    Toast toast = Toast.makeText (getApplicationContext (), getApplicationContext ().getResources ().getString (R.string.addedFavorites),
                            Toast.LENGTH_SHORT);
                    toast.show ();
                    
                }
                
                // We check if we have any favorite to show the button displayed or not
                if (myfoodDBHelper.isAnyFavorite ()) {
                    // We change the icon to display the correct button
                    
                    favoritesActive = true;
                    // Setting favoritesActive to true before calling onOptionsItemSelected makes
                    // its favorites branch switch favorites off: it picks the icon from
                    // anyFavorite and reloads the current category or all dishes, so the list and
                    // icon match the new flag.
                    anyFavorite = true;
                    onOptionsItemSelected (menuFavItem);
                    
                } else {
                    
                    favoritesActive = true;
                    anyFavorite = false;
                    onOptionsItemSelected (menuFavItem);
                }
                
                return true;
                
            };
            
        });
        
        // While the drawer slides the total is refreshed
        
        mDrawerLayout.setDrawerListener (new DrawerLayout.DrawerListener () {
            
            @Override
            public void onDrawerStateChanged (int newState) {
                
            }
            
            @Override
            public void onDrawerSlide (View drawerView, float slideOffset) {
                // The drawer total is refreshed on every slide step so it matches the list even if
                // foods changed while the drawer was closed.
                mTotal = (TextView) findViewById (R.id.totalValue);
                mTotal.setText (myFoodList.getTotalCarb ());
            }
            
            @Override
            public void onDrawerOpened (View drawerView) {
            }
            
            @Override
            public void onDrawerClosed (View drawerView) {
                
            }
            
        });
        
    }
    
    /**
     * Analytics and the crash session are started only on devices not marked as test devices;
     * onStop closes them under the same check.
     */
    @Override
    protected void onStart () {
        if (!((MyApplication) getApplication ()).isTestDevice){
        GoogleAnalytics.getInstance (this).reportActivityStart (this);
        BugSenseHandler.startSession (this);}
        super.onStart ();
    }
    
    @Override
    protected void onStop () {
        if (!((MyApplication) getApplication ()).isTestDevice){
        GoogleAnalytics.getInstance (this).reportActivityStop (this);
        BugSenseHandler.closeSession (this);}
        super.onStop ();
    }
    
    @Override
    protected Dialog onCreateDialog (int id) {
        // Id 0 builds and shows the delete-confirmation dialog at once; the listeners below act on
        // row_to_be_deleted.
        switch (id) {
        
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder (this);
                builder.setTitle (getString (R.string.Text_delete_Dish_row));
                builder.setMessage (getString (R.string.Text_confirm));
                builder.setCancelable (true);
                builder.setPositiveButton (getString (R.string.Text_yes), new OkOnClickListenerRow ());
                builder.setNegativeButton (getString (R.string.Text_no), new CancelOnClickListener ());
                AlertDialog dialog = builder.create ();
                dialog.show ();
                
                break;
                
        }
        return super.onCreateDialog (id);
    }
    
    /**
     * Confirms a delete: the entry at row_to_be_deleted is removed and the drawer is rebuilt. The
     * drawer adapter is built over the same list, so drawer positions equal list indices.
     */
    private final class OkOnClickListenerRow implements DialogInterface.OnClickListener {
        
        public void onClick (DialogInterface dialog, int which) {
            
            myFoodList.removeFood (row_to_be_deleted); // Now we remove the food
                                                        // from the list
            refreshViews ();
        }
        
    }
    
    private final class CancelOnClickListener implements DialogInterface.OnClickListener {
        public void onClick (DialogInterface dialog, int which) {
            
        }
    }
    
    // User interface to select different dish size
    
    public static class selectSizeDialogFragment extends DialogFragment {
        
        /**
         * Size label stored with the food when it is added; it starts as the medium label and each
         * size button replaces it.
         */
        String dishSelected;
        String realDishName;
        
        /**
         * Carb, weight and volume strings for each size, taken from the arguments as already
         * formatted by the list row.
         */
        String carbValue_s;
        String carbValue_m;
        String carbValue_b;
        String weightValue_s;
        String weightValue_m;
        String weightValue_b;
        String volumeValue_s;
        String volumeValue_m;
        String volumeValue_b;
        
        ImageButton smallDish;
        ImageButton mediumDish;
        ImageButton bigDish;
        ImageButton imageZoom;
        float oldImageZoomX;
        float oldImageZoomY;
        
        private TextView titleView;
        
        TextView unitsDialogQuant;
        TextView unitsDialogTotal;
        
        TextView totalCarbView;
        TextView totalWeightView;
        
        TextView carbView;
        TextView weightView;
        
        Drawable dishDrawable;
        
        TextView volumeView;
        
        TextView okButton;
        TextView cancelButton;
        
        TextView ammountSelector;
        private TextView uds;
        
        /**
         * Units label and factor copied from the activity; a factor of 1 makes refreshCalcs show
         * whole numbers.
         */
        String localUnitsString;
        double localUnits_factor;
        
        private ImageButton plus;
        private ImageButton minus;
        private ImageButton minus10;
        private ImageButton plus10;
        
        private ProgressBar ProgressBsmall;
        private ProgressBar ProgressBmedium;
        private ProgressBar ProgressBbig;
        private ProgressBar ProgressCsmall;
        private ProgressBar ProgressCmedium;
        private ProgressBar ProgressCbig;
        
        private String pictureName;
        
        /**
         * One task slot per picture size, so a new download of a size cancels the previous one.
         * Every started task is also kept in the list so onDismiss and onCancel can cancel them
         * all.
         */
        DownloadPictureTask myDownloadSmallPictureTask = null;
        DownloadPictureTask myDownloadMediumPictureTask = null;
        DownloadPictureTask myDownloadBigPictureTask = null;
        ArrayList<DownloadPictureTask> myDownloadPictureTasks;
        
        /**
         * Packs the dish data into the fragment's arguments; each array must hold at least three
         * items, read as small, medium and big.
         */
        static selectSizeDialogFragment newInstance (String name, String RealName, String[] weight, String[] volume, String[] carb, String unitsString, double units_factor) {
            selectSizeDialogFragment f = new selectSizeDialogFragment ();
            
            // Supply the dish data as arguments.
            Bundle args = new Bundle ();
            args.putString ("RealName", RealName);
            args.putString ("name", name);
            
            args.putString ("weight_s", weight[0]);
            args.putString ("weight_m", weight[1]);
            args.putString ("weight_b", weight[2]);
            
            args.putString ("volume_s", volume[0]);
            args.putString ("volume_m", volume[1]);
            args.putString ("volume_b", volume[2]);
            
            args.putString ("carb_s", carb[0]);
            args.putString ("carb_m", carb[1]);
            args.putString ("carb_b", carb[2]);
            
            args.putString ("unitsString", unitsString);
            args.putDouble ("units_factor", units_factor);
           
            
            f.setArguments (args);
            
            return f;
        }
        
        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate (savedInstanceState);
            
            // The dialog opens on the medium size, matching the medium values shown in
            // onCreateView.
            dishSelected = getResources ().getString (R.string.dishMedium);
            
            carbValue_s = getArguments ().getString ("carb_s");
            carbValue_m = getArguments ().getString ("carb_m");
            carbValue_b = getArguments ().getString ("carb_b");
            
            weightValue_s = getArguments ().getString ("weight_s");
            weightValue_m = getArguments ().getString ("weight_m");
            weightValue_b = getArguments ().getString ("weight_b");
            
            volumeValue_s = getArguments ().getString ("volume_s");
            volumeValue_m = getArguments ().getString ("volume_m");
            volumeValue_b = getArguments ().getString ("volume_b");
            
            localUnitsString = getArguments ().getString ("unitsString");
            localUnits_factor = getArguments ().getDouble ("units_factor");
            
            realDishName = getArguments ().getString ("RealName");
            pictureName = getArguments ().getString ("name");
                     
            // Style and theme are set here, before the dialog is created.
            setStyle (STYLE_NO_TITLE, R.style.FoodDialogTheme);
            
            myDownloadPictureTasks = new ArrayList<DownloadPictureTask> ();
            
        }
        
        /**
         * Finds the picture for one size and puts it on that size's button. A bundled asset is
         * used first, then a downloaded file of at least MIN_PIC_SIZE bytes; when the file does
         * not exist a DownloadPictureTask is started with the attempt count, and until it ends the
         * bundled placeholder is shown.
         */
        private void loadImage (String imageName, int size, int attempts) {
            
            String state;
            
            Boolean AssetPictureExists = true;
            Boolean FilePictureExists = false;
            File dir;
            File FileImage = null;
            String dishFile = "FoodPictures" + "/" + imageName + "_medium.png";
            // Downloaded pictures use the name without its last character: a name "abc" gives
            // "ab_medium.png". An empty name makes substring throw.
            String dishFileOnline = imageName.substring (0, imageName.length () - 1) + "_medium.png";
            
            // Any other size code keeps the medium names set above.
            switch (size) {
                case SMALL_PIC:
                    dishFile = "FoodPictures" + "/" + imageName + "_small.png";
                    dishFileOnline = imageName.substring (0, imageName.length () - 1) + "_small.png";
                    break;
                case MEDIUM_PIC:
                    dishFile = "FoodPictures" + "/" + imageName + "_medium.png";
                    dishFileOnline = imageName.substring (0, imageName.length () - 1) + "_medium.png";
                    break;
                case BIG_PIC:
                    dishFile = "FoodPictures" + "/" + imageName + "_big.png";
                    dishFileOnline = imageName.substring (0, imageName.length () - 1) + "_big.png";
                    break;
                default:
                
            }
            
            try {
                
               // Opening and closing the asset descriptor only tests presence; the IOException is
               // what marks the picture as not bundled.
               if (getActivity () != null){ getActivity ().getAssets ().openFd (dishFile).close ();}
                
                
            } catch (IOException e) {
                
                AssetPictureExists = false;
                state = Environment.getExternalStorageState ();
                
                // Downloads live in a hidden folder on external storage when it is mounted,
                // otherwise in the app's private directory; FoodCursorAdapter looks in the same
                // place.
                if (Environment.MEDIA_MOUNTED.equals (state)) {
                    dir = new File (getActivity ().getExternalFilesDir (null), ".ZippedDatabase");
                } else {
                    dir = getActivity ().getDir (".ZippedDatabase", Context.MODE_PRIVATE);
                }
                dishFile = dishFileOnline;
                
                FileImage = new File (dir.getAbsolutePath () + "/" + "FoodPictures", dishFile);
                // Files shorter than MIN_PIC_SIZE bytes are treated as incomplete: the placeholder
                // is shown and no new download starts for them.
                if (FileImage.exists () && FileImage.length () >= MIN_PIC_SIZE) {
                    FilePictureExists = true;
                } else if (FileImage.exists () && FileImage.length () < MIN_PIC_SIZE) {
                    /* This could happen when the picture was not fully downloaded. */
                    FilePictureExists = false;
                } else {
                    
                    // Only a file that does not exist starts a download, carrying the online name,
                    // the size code and the attempt count as strings.
                    switch (size) {
                        case SMALL_PIC:
                            
                            // Cancelling the old task of the same size keeps a single download per
                            // size.
                            if (myDownloadSmallPictureTask != null) {
                                myDownloadSmallPictureTask.cancel (true);
                            }
                            
                            myDownloadSmallPictureTask
                                    = new DownloadPictureTask ();
                            myDownloadSmallPictureTask.execute (dishFile,
                                    Integer.toString (size), Integer.toString (attempts));
                            // The task is recorded so onDismiss and onCancel can cancel it when
                            // the dialog closes.
                            myDownloadPictureTasks.add (myDownloadSmallPictureTask);
                            break;
                            
                        case MEDIUM_PIC:
                            
                            if (myDownloadMediumPictureTask != null) {
                                myDownloadMediumPictureTask.cancel (true);
                            }
                            
                            myDownloadMediumPictureTask
                                    = new DownloadPictureTask ();
                            myDownloadMediumPictureTask.execute (dishFile,
                                    Integer.toString (size), Integer.toString (attempts));
                            myDownloadPictureTasks.add (myDownloadMediumPictureTask);
                            break;
                            
                        case BIG_PIC:
                            
                            if (myDownloadBigPictureTask != null) {
                                myDownloadBigPictureTask.cancel (true);
                            }
                            
                            myDownloadBigPictureTask
                                    = new DownloadPictureTask ();
                            myDownloadBigPictureTask.execute (dishFile,
                                    Integer.toString (size), Integer.toString (attempts));
                            myDownloadPictureTasks.add (myDownloadBigPictureTask);
                            break;
                        
                    }
                    
                    FilePictureExists = false;
                }
            }
            
            
                
                // When neither source holds the picture, the bundled placeholder image is loaded;
                // if reading the chosen picture fails, the placeholder is tried as well.
                Drawable d = null;
                
                // Load the drawable and assign it to the dish button
                if (AssetPictureExists == false && FilePictureExists == false) {
                    
                    try {
                        if (getActivity() != null){
                            d = Drawable.createFromStream (getActivity ().getAssets ().open ("FoodPictures" + "/" + "null_image.png"), null);
                        }
                            
                    } catch (IOException e) {
                        Log.e ("IMAGE", "no null image found");
                    }
                    
                } else {
                    
                    try {
                        
                        // Assets are read through the activity only while it is attached; a file
                        // is read from its absolute path.
                        if (AssetPictureExists){
                            if (getActivity() != null){
                            d = Drawable.createFromStream (getActivity ().getAssets ().open (dishFile), null);}
                        } else if (FilePictureExists) {
                            d = Drawable.createFromPath (FileImage.getAbsolutePath ());
                        }
                        
                    } catch (IOException e) {
                        
                        try {
                            if (getActivity() != null){
                                d = Drawable.createFromStream (getActivity ().getAssets ().open ("FoodPictures" + "/" + "null_image.png"), null);}
                            
                        } catch (IOException e2) {
                            Log.e ("IMAGE", "no null image found");
                        }
                    }
                    
                }
                
                // The drawable goes to the button of the requested size; a null drawable leaves
                // the button's image as it was.
                switch (size) {
                    case SMALL_PIC:
                        if (d != null){smallDish.setImageDrawable (d);}
                        break;
                    case MEDIUM_PIC:
                        if (d != null){mediumDish.setImageDrawable (d);}
                        break;
                    case BIG_PIC:
                        if (d != null){bigDish.setImageDrawable (d);}
                        break;
                    default:
                        
                }
                
        }
        
        /**
         * Binds the views, starts loading the three pictures, shows the medium values with
         * quantity 1, and sets listeners for the quantity and size buttons and for OK and Cancel.
         */
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            View v = inflater.inflate (R.layout.select_food_size_dialog, container, true);
            minus = (ImageButton) v.findViewById (R.id.imageButton1);
            plus = (ImageButton) v.findViewById (R.id.ImageButton01);
            minus10 = (ImageButton) v.findViewById (R.id.ImageButton02);
            plus10 = (ImageButton) v.findViewById (R.id.ImageButton03);
            
            ammountSelector = (TextView) v.findViewById (R.id.ammountSelector);
            unitsDialogQuant = (TextView) v.findViewById (R.id.TextView02);
            unitsDialogTotal = (TextView) v.findViewById (R.id.TextView07);
            totalCarbView = (TextView) v.findViewById (R.id.totalCarb);
            totalWeightView = (TextView) v.findViewById (R.id.totalWeight);
            
            carbView = (TextView) v.findViewById (R.id.KEvalue);
            
            weightView = (TextView) v.findViewById (R.id.WeightValue);
            
            volumeView = (TextView) v.findViewById (R.id.VolumeValue);
            
            ProgressBsmall = (ProgressBar)
                    v.findViewById (R.id.progressBarSmall);
            ProgressBmedium = (ProgressBar)
                    v.findViewById (R.id.progressBarMedium);
            ProgressBbig = (ProgressBar)
                    v.findViewById (R.id.progressBarBig);
            ProgressCsmall = (ProgressBar)
                    v.findViewById (R.id.progressBarCSmall);
            ProgressCmedium = (ProgressBar)
                    v.findViewById (R.id.progressBarCMedium);
            ProgressCbig = (ProgressBar)
                    v.findViewById (R.id.progressBarCBig);
            
            okButton = (TextView) v.findViewById (R.id.okButton);
            cancelButton = (TextView) v.findViewById (R.id.cancelButton);
            
            smallDish = (ImageButton) v.findViewById (R.id.smallDish);
            mediumDish = (ImageButton) v.findViewById (R.id.mediumDish);
            bigDish = (ImageButton) v.findViewById (R.id.bigDish);
            imageZoom = (ImageButton) v.findViewById (R.id.ImageZoom);
            
            uds = (TextView) v.findViewById (R.id.TextView04);
            titleView = (TextView) v.findViewById (R.id.textView1);
            
            int attempts = 0;
            
            // Load the dish pictures from the assets, the local storage or the server

            loadImage (pictureName.toLowerCase (), SMALL_PIC, attempts);
            // Each size is loaded with attempt 0; missing pictures start downloads whose
            // completion calls loadImage again.
            loadImage (pictureName.toLowerCase (), MEDIUM_PIC, attempts);
            loadImage (pictureName.toLowerCase (), BIG_PIC, attempts);

            // These views must hold numbers before refreshCalcs runs, because it parses them.
            carbView.setText (carbValue_m);
            weightView.setText (weightValue_m);
            volumeView.setText (volumeValue_m);
            
            // First time we enter the dish size is "medium"; we initialize the button
            // to the
            // proper color
            mediumDish.setBackgroundColor (getResources ().getColor (R.color.Butt_selected));
            smallDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
            bigDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
            
            // Quantity starts at 1; refreshCalcs then fills the totals from the medium values.
            ammountSelector.setText (Integer.toString (1));
            unitsDialogQuant.setText (localUnitsString);
            unitsDialogTotal.setText (localUnitsString);
            refreshCalcs ();
            
            // Each size button posts the runnable after longPressTimeout on touch down and removes
            // it on up, move or outside.
            final Handler mLongPressHandler = new Handler ();
            final Runnable mDoLongPress = new Runnable () {
                public void run () {
                }
            };
            
            plus.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    
                    int quantity;
                    // Here we refresh the calculations to be shown on screen
                    quantity = Integer.parseInt (ammountSelector.getText ().toString ());
                    // Capped at 99.
                    if (quantity < 99)
                        quantity++;
                    ammountSelector.setText (Integer.toString (quantity));
                    refreshCalcs ();
                    
                }
            });
            
            plus10.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    
                    int quantity;
                    // Here we refresh the calculations to be shown on screen
                    quantity = Integer.parseInt (ammountSelector.getText ().toString ());
                    // Adds 10 only below 89, so 88 becomes 98 and 89 stays 89.
                    if (quantity < 89)
                        quantity += 10;
                    ammountSelector.setText (Integer.toString (quantity));
                    refreshCalcs ();
                }
            });
            
            minus.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    
                    int quantity;
                    // Here we refresh the calculations
                    quantity = Integer.parseInt (ammountSelector.getText ().toString ());
                    // The quantity never goes below 1.
                    if (quantity > 1)
                        quantity--;
                    ammountSelector.setText (Integer.toString (quantity));
                    refreshCalcs ();
                }
            });
            
            minus10.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    
                    int quantity;
                    // Here we refresh the calculations
                    quantity = Integer.parseInt (ammountSelector.getText ().toString ());
                    // Subtracts 10 only above 10, so 11 becomes 1 and 10 stays 10.
                    if (quantity > 10)
                        quantity -= 10;
                    ammountSelector.setText (Integer.toString (quantity));
                    refreshCalcs ();
                }
            });
            
            // This touch listener deals with the smallDish ImageButton
            
            smallDish.setOnTouchListener (new View.OnTouchListener () {
                
                @Override
                public boolean onTouch (View view, MotionEvent motion) {
                    
                    // Touch down selects the small size: highlights this button, shows the small
                    // values, clears the other two buttons and recomputes totals.
                    switch (motion.getAction ()) {
                        
                        case MotionEvent.ACTION_DOWN:
                            mLongPressHandler.postDelayed (mDoLongPress, longPressTimeout);
                            view.setBackgroundColor (getResources ().getColor (R.color.Butt_selected));
                            
                            dishSelected = getResources ().getString (R.string.dishSmall);
                            carbView.setText (carbValue_s);
                            weightView.setText (weightValue_s);
                            volumeView.setText (volumeValue_s);
                            mediumDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
                            bigDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
                            refreshCalcs ();
                            // Returning false lets the button's own touch handling continue.
                            return false;
                        // Releasing the finger hides the zoom image and removes the pending
                        // runnable.
                        case MotionEvent.ACTION_UP:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            imageZoom.setVisibility (View.GONE);
                            view = null;
                            return false;
                        case MotionEvent.ACTION_OUTSIDE:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            view = null;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            break;
                        default:
                        return false;
                        
                    }
                    return false;
                }
                
            });
            
            // This touch listener deals with the mediumDish ImageButton
            
            mediumDish.setOnTouchListener (new View.OnTouchListener () {
                
                @Override
                public boolean onTouch (View view, MotionEvent motion) {
                    
                    // Same handling as the small button, for the medium size and values.
                    switch (motion.getAction ()) {
                        
                        case MotionEvent.ACTION_DOWN:
                            mLongPressHandler.postDelayed (mDoLongPress, longPressTimeout);
                            
                            view.setBackgroundColor (getResources ().getColor (R.color.Butt_selected));
                            
                            dishSelected = getResources ().getString (R.string.dishMedium);
                            carbView.setText (carbValue_m);
                            weightView.setText (weightValue_m);
                            volumeView.setText (volumeValue_m);
                            
                            smallDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
                            bigDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
                            refreshCalcs ();
                            return false;
                        case MotionEvent.ACTION_UP:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            imageZoom.setVisibility (View.GONE);
                            view = null;
                            return false;
                        case MotionEvent.ACTION_OUTSIDE:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            view = null;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            break;
                        default:
                        return false;
                    }
                    return false;
                }
                
            });
            
            bigDish.setOnTouchListener (new View.OnTouchListener () {
                
                @Override
                public boolean onTouch (View view, MotionEvent motion) {
                    
                    // Same handling as the small button, for the big size and values.
                    switch (motion.getAction ()) {
                        
                        case MotionEvent.ACTION_DOWN:
                            
                            mLongPressHandler.postDelayed (mDoLongPress, longPressTimeout);
                            view.setBackgroundColor (getResources ().getColor (R.color.Butt_selected));
                            
                            dishSelected = getResources ().getString (R.string.dishBig);
                            carbView.setText (carbValue_b);
                            weightView.setText (weightValue_b);
                            
                            volumeView.setText (volumeValue_b);
                            
                            smallDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
                            mediumDish.setBackgroundColor (getResources ().getColor (R.color.Butt_deselected));
                            refreshCalcs ();
                            return false;
                            
                        case MotionEvent.ACTION_UP:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            imageZoom.setVisibility (View.GONE);
                            view = null;
                            
                            return false;
                            
                        case MotionEvent.ACTION_OUTSIDE:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            view = null;
                            break;
                            
                        case MotionEvent.ACTION_MOVE:
                            mLongPressHandler.removeCallbacks (mDoLongPress);
                            break;
                            
                        default:
                            return false;
                    }
                    return false;
                }
            });
            
            // The button colour follows the touch; on release the food is added and the dialog
            // closes. Returning true consumes every event, so only this listener acts.
            okButton.setOnTouchListener (new View.OnTouchListener () {
                public boolean onTouch (View view, MotionEvent event) {
                    
                    if (event.getAction () == MotionEvent.ACTION_DOWN) {
                        // if the Button was pressed then it is highlighted for a small time
                        view.setBackgroundColor (getResources ().getColor (R.color.selected));
                    } else if (event.getAction () == MotionEvent.ACTION_UP) {
                        view.setBackgroundColor (getResources ().getColor (R.color.deselected));
                        okButtononClick (view);
                    }
                    
                    return true;
                }
                
                public void okButtononClick (View v2) {
                    
                    // The quantity buttons keep this at 1 or more, so the insert branch runs on
                    // each confirm.
                    int k = Integer.parseInt (ammountSelector.getText ().toString ());
                    
                    if (k > 0) {
                        
                        String quantity;
                        quantity = String.valueOf (k);
                        String totalKE = totalCarbView.getText ().toString ();
                        String totalWeight = totalWeightView.getText ().toString ();
                        
                        // The host is cast to FoodListFragmentActivity, so the dialog only works
                        // inside it; the totals are read from the views refreshCalcs filled.
                        FoodListFragmentActivity activity = (FoodListFragmentActivity) getActivity ();
                        activity.myFoodList.insertFood (realDishName, dishSelected, totalKE, quantity, totalWeight, localUnitsString);
                        activity.refreshViews ();
                        
                    }

                    // The dialog closes whether or not a food was added, which also runs onDismiss
                    // and cancels downloads.
                    dismiss ();
                }
                
            });
            
            // Closing the dialog also cancels any running picture downloads through onDismiss.
            cancelButton.setOnTouchListener (new View.OnTouchListener () {
                @Override
                public boolean onTouch (View v, MotionEvent event) {
                    if (event.getAction () == MotionEvent.ACTION_DOWN) {
                        // if the Button was pressed then it is highlighted for a small time
                        v.setBackgroundColor (getResources ().getColor (R.color.selected));
                    } else if (event.getAction () == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor (getResources ().getColor (R.color.deselected));
                        CancelButtononClick (v);
                    }
                    
                    return true;
                    
                }
                
                public void CancelButtononClick (View v2) {
                    
                    // You clicked Cancel
                    dismiss ();
                }
            });
            
            return v;
            
        }
        
        /**
         * Sizes the dialog window from fixed layout widths plus a 35 dp margin, using different
         * views for landscape and portrait.
         */
        @Override
        public void onStart () {
            
            super.onStart ();
            
            titleView.setText (R.string.FoodSizeDialogTitle);
            
            int width;
            
            // Converts the 35 dp margin into pixels: with density 2 it adds 70 pixels.
            float density = getResources ().getDisplayMetrics ().density;
            
            // Orientation
            if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.LayoutParams params = smallDish.getLayoutParams ();
                width = params.width;
                width = width + mediumDish.getLayoutParams ().width;
                width = width + bigDish.getLayoutParams ().width;
                // Landscape width is the three picture buttons side by side plus the margin.
                getDialog ().getWindow ().setLayout (width + Math.round (35 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                ViewGroup.LayoutParams params = smallDish.getLayoutParams ();
                width = params.width;
                width = width + uds.getLayoutParams ().width;
                width = width + minus.getLayoutParams ().width;
                width = width + plus.getLayoutParams ().width;
                // Portrait width adds the small picture button, the units label and the minus and
                // plus buttons, plus the margin.
                getDialog ().getWindow ().setLayout (width + Math.round (35 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            
        }
        
        /**
         * Multiplies the shown per-portion carb and weight by the quantity: carb "2.5", weight
         * "100" and quantity 3 give "7.5" and "300.0". The views must hold numbers Double.valueOf
         * can read, which decimal_format's US locale provides.
         */
        final void refreshCalcs () {
            
            double tmp1 = Double.valueOf (carbView.getText ().toString ());
            double tmp2 = Double.valueOf (weightView.getText ().toString ());
            int amount = Integer.valueOf (ammountSelector.getText ().toString ());
            double totalCarb, totalWeight;
            
            totalCarb = tmp1 * amount;
            
            totalWeight = tmp2 * amount;
            
            // A factor of 1 shows whole numbers by truncation, so 7.9 shows as "7"; other factors
            // show one decimal.
            if (localUnits_factor != 1) {
                totalCarbView.setText (String.format (Locale.US, "%.1f", totalCarb));
            } else {
                totalCarbView.setText (Integer.toString ((int) totalCarb));
            }
            
            totalWeightView.setText (String.format (Locale.US, "%.1f", totalWeight));
            
        }
        
        /**
         * Downloads one picture size in the background. It returns the size code on success and
         * its negative on failure, and onPostExecute uses the absolute value to pick the progress
         * bars and reload the picture.
         */
        private class DownloadPictureTask extends AsyncTask<String, Integer, Long> {
            
            private PowerManager.WakeLock mWakeLock;
            int attempts = 0;
            OnlineDatabasesParser myOnlineDatabasesParser;
            Conversion_utilities my_conversion;
            
            @Override
            protected void onPreExecute () {
                // onPreExecute runs on the UI thread, so it needs an attached activity for the
                // context and the orientation lock.
                my_conversion = new Conversion_utilities (getActivity ().getApplicationContext ());
                // Acquire a wake lock
                PowerManager pm = (PowerManager) getActivity ()
                        .getApplicationContext ()
                        .getSystemService (Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the picture downloads with the
                // screen off. It is released in an error branch, in onPostExecute or in onCancelled.
                mWakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, getClass ().getName ());
                mWakeLock.acquire ();
                /* Lock the orientation */
                my_conversion.lockOrientation (getActivity ());
            }
            
            @Override
            protected Long doInBackground (String... dataIn) {
                
                // Arguments are the file name, the size code and the attempt count, all as
                // strings.
                int dishSize = Integer.parseInt (dataIn[1]);
                
                Log.d ("download 2 ", " ");
                
                attempts = Integer.parseInt (dataIn[2]);
                
                AssetManager asset = getActivity ().getAssets ();
                myOnlineDatabasesParser = new OnlineDatabasesParser (getActivity ().getApplicationContext (), (MyApplication) getActivity ().getApplication (),
                        asset, null, null);
                
                // We start with a clean download
                myOnlineDatabasesParser.deleteTempFiles ();
                
                // We set the download state to normal
                publishProgress (new Integer[] {
                        -1, DOWNLOADING, dishSize
                });
                
                // checkPicture gives 0 when the picture is absent on the server and -1 on a
                // connection problem; any other value goes on to the download.
                int picturePresent = myOnlineDatabasesParser.checkPicture (dataIn[0]);
                
                if (picturePresent == 0) {
                    // Picture not present
                    myOnlineDatabasesParser.createDummyFile (dataIn[0]);
                    publishProgress (new Integer[] {
                            -1, NO_FILE
                    });
                    // The negated size code reports failure while keeping the size for
                    // onPostExecute.
                    return (long) (dishSize * -1);
                } else if (picturePresent == -1) {
                    // Internet connection problem
                    publishProgress (new Integer[] {
                            -1, CONNECTION_ERROR
                    });
                    myOnlineDatabasesParser.DeleteFile (); // Delete the
                                                            // dummy file
                    return (long) (dishSize * -1);
                }
                
                // Open Internet connection before receiving downloaded
                // data
                int totSize = myOnlineDatabasesParser.downloadPicture (dataIn[0]);
                
                // downloadPicture gives -3 for a server error and -2 for a connection error; any
                // other value is the size passed to downloadPacket.
                if (totSize == -3) {
                    publishProgress (new Integer[] {
                            -1, ERROR_500
                    });
                    myOnlineDatabasesParser.DeleteFile (); // Delete the
                                                            // dummy file
                    return (long) (dishSize * -1);
                } else {
                    
                    if (totSize == -2) {
                        publishProgress (new Integer[] {
                                -1, CONNECTION_ERROR
                        });
                        myOnlineDatabasesParser.DeleteFile (); // Delete the
                                                                // dummy file
                        return (long) (dishSize * -1);
                    }
                    
                    int percentage;
                    
                    // Reads packets until downloadPacket reports -1 (finished) or -2 (error),
                    // publishing progress and checking for cancellation after each packet.
                    do {
                        
                        // This correspond to download progress:
                        
                        // It keeps downloading until finished
                        
                        // -1: Download finished
                        // -2 error
                        // From 0 to 100: The progress
                        
                        percentage = myOnlineDatabasesParser.downloadPacket (totSize);
                        
                        // A finished download still fails when the integrity check rejects the
                        // file, in which case the connection is ended and the file deleted.
                        if (percentage == -1) {
                            
                            if (!myOnlineDatabasesParser.checkIntegrity ()) {
                                myOnlineDatabasesParser.EndDownload (); // We close the com channel with the server.
                                myOnlineDatabasesParser.DeleteFile (); // Delete the dummy file
                                return (long) (dishSize * -1);
                            } else 
                            return (long) dishSize;
                        } else {
                            
                            // A total size of -1 is published as -1, which shows the indeterminate
                            // circle instead of the bar.
                            if (totSize == -1)publishProgress (new Integer[] { totSize, DOWNLOADING, dishSize });
                             else {publishProgress (new Integer[] { percentage, DOWNLOADING, dishSize });}
                            if (percentage == -2) {
                                publishProgress (new Integer[] {
                                        -1, DOWNLOADING_ERROR
                                });
                                myOnlineDatabasesParser.DeleteFile (); // Delete the dummy file
                                return (long) (dishSize * -1);
                            }
                        }
                        
                        // cancel(true) from the dialog is seen here between packets; the
                        // connection is closed and the partial file deleted.
                        if (isCancelled ()) {
                            
                            myOnlineDatabasesParser.EndDownload (); // We finalize the connection
                            myOnlineDatabasesParser.DeleteFile (); // Delete the dummy file
                            return (long) (dishSize * -1);
                            
                        }
                        
                    } while (true);
                }
            }
            
            /**
             * Runs on the UI thread. Index 1 is the state; only the DOWNLOADING branch reads index
             * 2, which is why the error updates can carry two values.
             */
            @Override
            protected void onProgressUpdate (Integer... progressData) {
                
                if (progressData[1] == DOWNLOADING) {
                    // -1 means the size is not yet known, so the circle of that size is shown.
                    if (progressData[0] == -1) { // Progress not known yet
                        switch (progressData[2]) {
                        
                            case SMALL_PIC:
                                ProgressCsmall.setVisibility (View.VISIBLE);
                                break;
                            case MEDIUM_PIC:
                                ProgressCmedium.setVisibility (View.VISIBLE);
                                break;
                            case BIG_PIC:
                                ProgressCbig.setVisibility (View.VISIBLE);
                                break;
                            default:
                            
                        }
                        
                    } else {
                        
                        // Known progress shows the horizontal bar of that size as a percentage out
                        // of 100.
                        switch (progressData[2]) {
                        
                            case SMALL_PIC:
                                ProgressBsmall.setVisibility (View.VISIBLE);
                                ProgressBsmall.setIndeterminate (false);
                                ProgressBsmall.setMax (100);
                                ProgressBsmall.setProgress (progressData[0]);
                                break;
                            case MEDIUM_PIC:
                                ProgressBmedium.setVisibility (View.VISIBLE);
                                ProgressBmedium.setIndeterminate (false);
                                ProgressBmedium.setMax (100);
                                ProgressBmedium.setProgress (progressData[0]);
                                break;
                            case BIG_PIC:
                                ProgressBbig.setVisibility (View.VISIBLE);
                                ProgressBbig.setIndeterminate (false);
                                ProgressBbig.setMax (100);
                                ProgressBbig.setProgress (progressData[0]);
                                break;
                            default:
                            
                        }
                    }
                }
                
                else if (progressData[1] == CONNECTION_ERROR) {
                    // Error branches show a toast only while the fragment is attached, then
                    // release the wake lock; onPostExecute checks isHeld so it does not release it
                    // twice.
                    FragmentActivity mylocalActivity = getActivity ();
                    if (mylocalActivity != null) {
                        Context mylocalContext = mylocalActivity.getApplicationContext ();
                        if (mylocalContext != null) {
                            Toast toast = Toast.makeText (mylocalContext,
                                    getString (R.string.ConnectionError), Toast.LENGTH_LONG);
                            toast.show ();
                        }
                    }
                    mWakeLock.release ();
                    
                } else if (progressData[1] == ERROR_500) {
                    FragmentActivity mylocalActivity = getActivity ();
                    if (mylocalActivity != null) {
                        Context mylocalContext = mylocalActivity.getApplicationContext ();
                        if (mylocalContext != null) {
                            Toast toast = Toast.makeText (mylocalContext,
                                    getString (R.string.ErrorDownloadingData), Toast.LENGTH_LONG);
                            toast.show ();
                        }
                    }
                    
                    mWakeLock.release ();
                } else if (progressData[1] == ERROR_DECOMPRESSING) {
                    FragmentActivity mylocalActivity = getActivity ();
                    if (mylocalActivity != null) {
                        Context mylocalContext = mylocalActivity.getApplicationContext ();
                        if (mylocalContext != null) {
                            Toast toast = Toast.makeText (mylocalContext,
                                    getString (R.string.ErrorFoodDBdecompress), Toast.LENGTH_LONG);
                            toast.show ();
                        }
                    }
                    mWakeLock.release ();
                } else if (progressData[1] == ERROR_PARSING) {
                    FragmentActivity mylocalActivity = getActivity ();
                    if (mylocalActivity != null) {
                        Context mylocalContext = mylocalActivity.getApplicationContext ();
                        if (mylocalContext != null) {
                            Toast toast = Toast.makeText (mylocalContext,
                                    getString (R.string.ErrorFoodDBparse), Toast.LENGTH_LONG);
                            toast.show ();
                        }
                    }
                    mWakeLock.release ();
                }
                else if (progressData[1] == DOWNLOADING_ERROR) {
                    FragmentActivity mylocalActivity = getActivity ();
                    if (mylocalActivity != null) {
                        Context mylocalContext = mylocalActivity.getApplicationContext ();
                        if (mylocalContext != null) {
                            Toast toast = Toast.makeText (mylocalContext,
                                    getString (R.string.ErrorDownloadingData), Toast.LENGTH_LONG);
                            toast.show ();
                        }
                    }
                    
                    mWakeLock.release ();
                }
            }
            
            /**
             * Hides both progress views of the size and, below the attempt limit, calls loadImage
             * again: a completed file is then displayed, and a still-missing one starts the next
             * attempt.
             */
            @Override
            protected void onPostExecute (Long result) {
                
                // The absolute value maps both outcomes to the size: -22 and 22 both pick BIG_PIC.
                switch (Math.abs (result.intValue ())) {
                    case SMALL_PIC:
                        ProgressBsmall.setVisibility (View.INVISIBLE);
                        ProgressCsmall.setVisibility (View.INVISIBLE);
                        // With NUM_MAX_ATTEMPTS 2, tasks with attempts 0 and 1 reload the picture,
                        // and a task with attempts 2 stops the retries.
                        if (attempts < NUM_MAX_ATTEMPTS) {
                            loadImage (pictureName.toLowerCase (), SMALL_PIC, attempts + 1);
                        }
                        break;
                    case MEDIUM_PIC:
                        ProgressBmedium.setVisibility (View.INVISIBLE);
                        ProgressCmedium.setVisibility (View.INVISIBLE);
                        
                        if (attempts < NUM_MAX_ATTEMPTS) {
                            loadImage (pictureName.toLowerCase (), MEDIUM_PIC, attempts + 1);
                        }
                        break;
                    case BIG_PIC:
                        ProgressBbig.setVisibility (View.INVISIBLE);
                        ProgressCbig.setVisibility (View.INVISIBLE);
                        
                        if (attempts < NUM_MAX_ATTEMPTS) {
                            loadImage (pictureName.toLowerCase (), BIG_PIC, attempts + 1);
                        }
                        break;
                    default:
                }
                
                // The lock may already have been released by an error update.
                if (mWakeLock.isHeld ()) {
                    mWakeLock.release ();
                }
                
            }
            
            // A cancelled task ends here instead of in onPostExecute.
            @Override
            protected void onCancelled (Long result) {
                if (mWakeLock.isHeld ()) {
                    mWakeLock.release ();
                }
            }
        }
        
        // This is the listener to check if the app has closed the window
        
        @Override
        public void onDismiss (DialogInterface dialog) {
            
            // This should cancel any potentially running download
            for (int k = 0; k < myDownloadPictureTasks.size (); k++) {
                
                // cancel(true) on a finished task has no effect, so every recorded task can be
                // cancelled without checking its state.
                if (myDownloadPictureTasks.get (k) != null) {
                    // Here we check if the download is still running, if so then it is cancelled
                    
                    myDownloadPictureTasks.get (k).cancel (true);
                }
                
            }
            
            // Undoes the orientation lock set by the picture tasks, if the fragment is still
            // attached.
            if (getActivity () != null)getActivity ().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            
            super.onDismiss (dialog);
            
        }
        
        // This is the listener to check if the app has closed the window
        
        @Override
        public void onCancel (DialogInterface dialog) {
            
            // This should cancel any potentially running download
            
            for (int k = 0; k < myDownloadPictureTasks.size (); k++) {
                
                // Same cancellation as onDismiss, for a dialog cancelled with back or a tap
                // outside.
                if (myDownloadPictureTasks.get (k) != null) {
                    // Here we check if the download is still running, if so then it is cancelled
                    
                    myDownloadPictureTasks.get (k).cancel (true);
                }
                
            }
            
            // Resets the orientation lock only while attached to an activity.
            if (getActivity () != null)getActivity ().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            
            super.onCancel (dialog);
            
        }
        
    }
    
    /**
     * Adapter for the main list. getView fills a fresh row from the shared cursor at each
     * position, choosing the picture from assets, downloaded files or a placeholder, scaling carbs
     * by units_factor and showing the favorite flag.
     */
    private class FoodCursorAdapter extends CursorAdapter {
        
        private Context ctx;
        
        public FoodCursorAdapter (Context context, Cursor c, int flags) {
            super (context, c, flags);
            // Closing the previous adapter's cursor here means callers must create this adapter
            // before calling setAdapter, or the old cursor stays open.
            ctx = context;
            // This adapter replaces the list's previous one, whose cursor is closed here.
            if (foodListView.getAdapter () != null) ((CursorAdapter) foodListView.getAdapter ()).changeCursor (null);
        }
        
        /**
         * The row layout is inflated on every call and filled directly from the cursor;
         * CursorAdapter's own getView is then handed this row, so newView is never used.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            
            boolean AssetPictureExists = true;
            boolean FilePictureExists = false;
            
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored, so each call builds a new row.
            View myView = inflater.inflate (R.layout.food_row_list_view_layout, parent, false);
            
            // get current item to be displayed
            
            myCursor = getCursor ();
            
            // get the TextView for item name and item description
            TextView unitsDishRow;
            TextView RealDishName;
            TextView dishNameTxtView;
            TextView dishCarbSmallTxtView;
            TextView dishCarbMediumTxtView;
            TextView dishCarbBigTxtView;
            
            TextView dishWeightSmallTxtView;
            TextView dishWeightMediumTxtView;
            TextView dishWeightBigTxtView;
            
            TextView dishVolumeSmallTxtView;
            TextView dishVolumeMediumTxtView;
            TextView dishVolumeBigTxtView;
            
            ImageView favIconView;
            
            // Retrieve the views from the xml layout
            
            unitsDishRow = (TextView) myView.findViewById (R.id.TextView02); // TextView for the units
            RealDishName = (TextView) myView.findViewById (R.id.RealDishName); // TextView
            dishNameTxtView = (TextView) myView.findViewById (R.id.DishName); // TextView
            
            // This to retrieve data from views
            dishCarbSmallTxtView = (TextView) myView.findViewById (R.id.DishKE); // TextView
            dishCarbMediumTxtView = (TextView) myView.findViewById (R.id.DishKE_M); // TextView
            dishCarbBigTxtView = (TextView) myView.findViewById (R.id.DishKE_B); // TextView
            
            dishWeightSmallTxtView = (TextView) myView.findViewById (R.id.DishweightS);
            dishWeightMediumTxtView = (TextView) myView.findViewById (R.id.DishweightM);
            dishWeightBigTxtView = (TextView) myView.findViewById (R.id.DishweightB);
            
            dishVolumeSmallTxtView = (TextView) myView.findViewById (R.id.DishvolumeS);
            dishVolumeMediumTxtView = (TextView) myView.findViewById (R.id.DishvolumeM);
            dishVolumeBigTxtView = (TextView) myView.findViewById (R.id.DishvolumeB);
            
            favIconView = (ImageView) myView.findViewById (R.id.favIcon); // ImageView
            
            // Cursor columns read here: 1 is compared with "CATEGORY", 2 is the picture and dish
            // key, 3 to 5 carbs, 6 and 11 names, 7 the favorite flag, 8 to 10 weights and 12 to 14
            // volumes.
            myCursor.moveToPosition (position);
            
            // The bundled medium picture is named from column 2 in lower case; the cached form
            // uses the image loader's assets scheme.
            String dishFile = "FoodPictures" + "/" + myCursor.getString (2).toLowerCase () + "_medium.png";
            String dishFileCached = "assets://" + "FoodPictures" + "/" + myCursor.getString (2).toLowerCase () + "_medium.png";
            
            try {
                // An IOException from this probe marks the picture as not bundled.
                asset.openFd (dishFile).close ();
            } catch (IOException e) {
                
                AssetPictureExists = false;
                
                String state;
                File dir;
                state = Environment.getExternalStorageState ();
                
                if (Environment.MEDIA_MOUNTED.equals (state)) {
                    dir = new File (context.getExternalFilesDir (null), ".ZippedDatabase");
                } else {
                    dir = context.getDir (".ZippedDatabase", Context.MODE_PRIVATE);
                }
                // Downloaded pictures drop the last character of the key, matching the names
                // loadImage downloads.
                dishFile = "FoodPictures" + "/" + myCursor.getString (2).toLowerCase ().substring (0, myCursor.getString (2).toLowerCase ().length () - 1)
                        + "_medium.png";
                
                File FileImage = new File (dir.getAbsolutePath (), dishFile);
                if (FileImage.exists () && FileImage.length () >= MIN_PIC_SIZE) {
                    FilePictureExists = true;
                    // A downloaded file is shown through a file URI; files under MIN_PIC_SIZE
                    // bytes get the placeholder.
                    dishFileCached = Uri.fromFile (FileImage).toString ();
                    
                } else {
                    FilePictureExists = false;
                }
            }
            
            if (AssetPictureExists == false && FilePictureExists == false) {
                
                // Show the placeholder image in the ImageView
                
                try {
                    
                    String nullImageCached;
                 
                    // Rows whose column 1 is "CATEGORY" get the category image, other rows the
                    // generic placeholder.
                    if (myCursor.getString (1).compareTo ("CATEGORY") == 0) {
                        nullImageCached = "assets://" + "FoodPictures" + "/" + "category_image.png";
                    } else
                        nullImageCached = "assets://" + "FoodPictures" + "/" + "null_image.png";
                    
                    ImageView food = (ImageView) myView.findViewById (R.id.RowListFood_DishImage);
                    // The image loader reads the placeholder from the assets scheme; an
                    // IllegalStateException from it is only logged.
                    ImageLoader.getInstance ().displayImage (nullImageCached, food);
                    
                } catch (IllegalStateException e) {
                    Log.e ("IMAGE", "no null image found");
                    
                }
            }
            
            else {
                
                try {
                    
                    ImageView food = (ImageView) myView.findViewById (R.id.RowListFood_DishImage);
                    
                    // If the loader throws IllegalStateException, the placeholder is tried once
                    // more.
                    ImageLoader.getInstance ().displayImage (dishFileCached, food);
                    
                } catch (IllegalStateException e) {
                    
                    try {
                        
                        String nullImageCached;

                        if (myCursor.getString (1).compareTo ("CATEGORY") == 0) {
                            nullImageCached = "assets://" + "FoodPictures" + "/" + "category_image.png";
                        } else
                            nullImageCached = "assets://" + "FoodPictures" + "/" + "null_image.png";
                        
                        ImageView food = (ImageView) myView.findViewById (R.id.RowListFood_DishImage);
                        ImageLoader.getInstance ().displayImage (nullImageCached, food);
                        
                    } catch (IllegalStateException e2) {
                        Log.e ("IMAGE", "no null image found");
                    }
                }
                
            }
            
            // English and any unhandled language use column 6; Spanish uses column 11 and falls
            // back to column 2 when that is null.
            if (Locale.getDefault ().getLanguage ().contentEquals ("en")) {
                RealDishName.setText (my_conversion.parseName (myCursor.getString (6)));
            }
            
            else if (Locale.getDefault ().getLanguage ().contentEquals ("es")) {
                String name = null;
                name = myCursor.getString (11);
                if (name != null) {
                    RealDishName.setText (my_conversion.parseName (name));
                } else
                    RealDishName.setText (my_conversion.parseName (myCursor.getString (2)));
            } else {
                RealDishName.setText (my_conversion.parseName (myCursor.getString (6)));
                
            }

            // The hidden dish key is kept in the row so the click handler can pass it to the
            // dialog as the picture name.
            dishNameTxtView.setText (myCursor.getString (2));
            
            // /---------
            // CARBS
            // /---------
            
            dishCarbSmallTxtView.setText (decimal_format.format (Double.parseDouble (myCursor.getString (3)) / units_factor));
            
            // Carb columns 3, 4 and 5 are parsed, divided by units_factor and formatted: 30 with
            // factor 12 shows "2.5".
            dishCarbMediumTxtView.setText (decimal_format.format (Double.parseDouble (myCursor.getString (4)) / units_factor));
            
            dishCarbBigTxtView.setText (decimal_format.format (Double.parseDouble (myCursor.getString (5)) / units_factor));
            
            // /---------
            // WEIGHT
            // /---------
            
            dishWeightSmallTxtView.setText (myCursor.getString (8));
            
            // Weights from columns 8, 9 and 10 are shown as stored.
            dishWeightMediumTxtView.setText (myCursor.getString (9));
            
            dishWeightBigTxtView.setText (myCursor.getString (10));
            
            // /-----------
            // VOLUME
            // /-----------
            
            dishVolumeSmallTxtView.setText (myCursor.getString (12));

            // Volumes from columns 12, 13 and 14 are shown as stored.
            dishVolumeMediumTxtView.setText (myCursor.getString (13));

            dishVolumeBigTxtView.setText (myCursor.getString (14));
           
            unitsDishRow.setText (unitsString);
            
            // A non-zero column 7 marks a favorite.
            if (myCursor.getInt (7) != 0) {
                favIconView.setImageResource (R.drawable.ic_action_important_selected);
            } else {
                favIconView.setImageResource (R.drawable.ic_action_not_important);
            }
            
            // With a non-null view, CursorAdapter moves the cursor, calls the empty bindView and
            // returns the row filled above.
            return super.getView (position, myView, parent);
            
        }
        
        /**
         * Left empty because getView fills each row before handing it to the parent class.
         */
        @Override
        public void bindView (View arg0, Context arg1, Cursor arg2) {
            
        }
        
        /**
         * Never called, because getView always passes a non-null view to the parent class.
         */
        @Override
        public View newView (Context arg0, Cursor arg1, ViewGroup arg2) {
            return null;
        }
        
    }
    
    // ---------------------
    // The following is to handle food selected in the drawer
    // ---------------------
    
    class FoodSelected {
        
        /**
         * Each entry is a map with the keys dishName, dishSize, dishQty, dishTotalCarb,
         * dishTotalWeight and dishTotalCarbUnits, read by refreshViews' SimpleAdapter.
         */
        private List<Map> lunchList = new ArrayList<Map> ();
        /**
         * Running totals, kept in step with the list by insertFood and removeFood.
         */
        private Float totalCarb = 0f;
        private Float totalWeight = 0f;
        
        public FoodSelected () {
            
        }
        
        // Adds a food to the list
        void insertFood (String Name, String dishSize, String _totalCarb, String dishQty, String _totalWeight, String _localUnitsString) {
            
            // Adds one portion and its totals; the carb and weight strings must parse as floats,
            // which the dialog's US formatting provides.
            Map<String, String> map = new HashMap<String, String> ();
            
            map.put ("dishName", Name);
            map.put ("dishSize", dishSize);
            map.put ("dishQty", dishQty);
            map.put ("dishTotalCarb", _totalCarb);
            map.put ("dishTotalWeight", _totalWeight);
            map.put ("dishTotalCarbUnits", _localUnitsString);
            
            // The totals grow by the parsed values; a string that is not a number throws before
            // the entry is added.
            totalCarb = totalCarb + Float.valueOf (_totalCarb);
            totalWeight = totalWeight + Float.valueOf (_totalWeight);
            lunchList.add (map);
        }
        
        // Removes a food from the list
        void removeFood (int index) {
            
            // Indices outside 0 to size - 1 are ignored, so a stale position removes nothing.
            if (index >= 0 && index <= lunchList.size () - 1) {
                
                Log.d ("Values", "Carb:" + totalCarb.toString () + " Weight:" + totalWeight.toString ());
                
                // The stored strings are parsed again and subtracted before the entry is removed.
                totalCarb = totalCarb - Float.valueOf ((String) lunchList.get (index).get ("dishTotalCarb")).floatValue ();
                totalWeight = totalWeight - Float.valueOf ((String) lunchList.get (index).get ("dishTotalWeight")).floatValue ();
                
                lunchList.remove (index);
                
            }
            
        }
        
        /**
         * Formats the carb total as the dialog does: one decimal, or a truncated whole number when
         * units_factor is 1.
         */
        String getTotalCarb () {
            
            String totalCarbText;
            
            if (totalCarb != null) {
                if (units_factor != 1)
                    totalCarbText = String.format (Locale.US, "%.1f", totalCarb);
                else
                    totalCarbText = Integer.toString ((int) (double) totalCarb);
            } else {
                totalCarbText = "0";
            }
            
            return totalCarbText;
        }
        
        /**
         * Rounds the total to one decimal by formatting and parsing it: 7.46 gives 7.5.
         */
        double getTotalCarbDouble () {
            
            String totalCarbText;
            double units;
            
            if (totalCarb != null) {

                totalCarbText = String.format (Locale.US, "%.1f", totalCarb);

                units = Double.parseDouble (totalCarbText);
            } else {
                units = 0;
            }
            
            return units;
        }
        
        /**
         * Returns the list itself, so the drawer adapter shows the live entries.
         */
        List getData () {
            return lunchList;
        }
        
    }
    
    /**
     * Rebuilds the drawer from myFoodList: a new SimpleAdapter maps each entry's keys to the row
     * views, then the total and the dish count are set.
     */
    public void refreshViews () {
        
        // All views used must be retrieved from the main activity
        
        SimpleAdapter lunchAdapter = new SimpleAdapter (this, myFoodList.getData (), R.layout.lunch_selected_food_row_items, new String[] {
                "dishName", "dishSize", "dishQty", "dishTotalCarb", "dishTotalCarbUnits"
        }, new int[] {
                R.id.lunchDishName, R.id.lunchDishSize, R.id.lunchDishQty, R.id.lunchDishTotCarb, R.id.TextView01
        });
        
        // The total view is looked up again here because it may not have been set yet.
        mTotal = (TextView) findViewById (R.id.totalValue);
        
        mTotal.setText (myFoodList.getTotalCarb ());
        
        selectedFoodList.setAdapter (lunchAdapter);
        
        TextView mDishCount = (TextView) findViewById (R.id.DishCount);
        // The count equals the number of entries, since the adapter is built over the list.
        mDishCount.setText (Integer.toString (selectedFoodList.getCount ()));
        
    }
    
    // ===================================
    // MENU
    // ===================================
    Tracker t;
    
    /**
     * With search results shown, back restores the favorites, category or full list. Otherwise it
     * returns the meal total and closes the database before finishing.
     */
    @Override
    public void onBackPressed () {
        
        // if the searchview is active
        // we show the default result when
        // not searching
        
        if (search_active) {
            
            search_active = false;
            searchItem.setIcon (R.drawable.ic_action_search);
            
            
            // Favorites take priority over the category, as in every other reload.
            if (favoritesActive) {

                myCursor = myfoodDBHelper.getFavorites();
               
                
            } else if (cat != null) {

                myCursor = myfoodDBHelper.getValues(cat);
                
            } else {

                myCursor = myfoodDBHelper.getValues();
                
            }
            
            FoodCursorAdapter myAdapter;
            myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            foodListView.setAdapter (myAdapter);
            
        }

        else {
            
            // Return the total carbohydrates of the selected food
            intent_aux.putExtra ("TOTAL_CARB", units_factor * myFoodList.getTotalCarbDouble ());
            // The rounded total is multiplied back by units_factor: 3.0 with factor 10 gives 30.0
            // under "TOTAL_CARB".
            setResult (RESULT_OK, intent_aux);
            
            // Closed only when the activity is leaving.
            myfoodDBHelper.close ();
            super.onBackPressed ();    
        }
    }
    
    /**
     * Result intent created in onCreate and filled with TOTAL_CARB on back.
     */
    Intent intent_aux;

    /**
     * Inflates the menu, binds the search view on API 14 and above, and syncs the favorites icon.
     * menuFavItem and searchItem are set here, so code using them depends on this having run.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the
        // action bar if it is present.
        getMenuInflater ().inflate (R.menu.food_list_menu, menu);
        searchItem = menu.findItem (R.id.search_Box);
        
        // The SearchView binding and collapse listener are only set up on Ice Cream Sandwich or
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SearchManager searchManager = (SearchManager) getSystemService (Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchItem.getActionView ();
            searchView.setSearchableInfo (searchManager.getSearchableInfo (getComponentName ()));
            
            // Collapsing the search view restores the favorites, category or full list and clears
            // the search state.
            MenuItemCompat.setOnActionExpandListener (searchItem, new MenuItemCompat.OnActionExpandListener () {
                @Override
                public boolean onMenuItemActionCollapse (MenuItem item) {
                    
                    if (favoritesActive) {
                        
                        myCursor = myfoodDBHelper.getFavorites();
                      
                        
                    } else if (cat != null) {
                        
                        myCursor = myfoodDBHelper.getValues(cat);
                        
                    } else {
                        
                        myCursor = myfoodDBHelper.getValues();
                        
                    }
                    
                    FoodCursorAdapter myAdapter;
                    myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                    foodListView.setAdapter (myAdapter);
                    
                    search_active = false;
                    searchItem.setIcon (R.drawable.ic_action_search);
                    
                    return true;
                }
                
                @Override
                public boolean onMenuItemActionExpand (MenuItem item) {
                    return true;
                }
            });
        }
        
        // Stored so the food list's long-press handler can update the favorites icon through
        // onOptionsItemSelected.
        menuFavItem = menu.findItem (R.id.action_Favorites);
        
        // Check first if there is any favorite
        
        if (myfoodDBHelper.isAnyFavorite ()) {
            // We change the icon to display the correct button
            
            favoritesActive = true;
            // As in the long-press handler, setting favoritesActive first makes
            // onOptionsItemSelected turn favorites off and choose the icon from anyFavorite.
            anyFavorite = true;
            onOptionsItemSelected (menuFavItem);
            
        } else {

            favoritesActive = true;
            anyFavorite = false;
            onOptionsItemSelected (menuFavItem);
        }

        return super.onCreateOptionsMenu (menu);
        
    }
    
    /**
     * Handles database download, drawer toggle, search and favorites items; all items then pass
     * through to the parent implementation.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Handle item selection
        
        switch (item.getItemId ()) {
        
            case R.id.download_database:
                
                app.access ("download.htm");
                // The screen hit is sent only when the tracker was created, on non-test devices.
                if (!((MyApplication) getApplication ()).isTestDevice){
                t.setScreenName ("download");
                t.send (new HitBuilders.AppViewBuilder ().build ());}
                
                // Clears any earlier choice so the download cannot start until a row is chosen
                // again.
                selectedDatabaseItem = -1;
                
                SelectDatabaseDialog = new Dialog (FoodListFragmentActivity.this, R.style.MyDataDialogTheme);
                SelectDatabaseDialog.setContentView (R.layout.select_database);
                
                FoodDownloadDBlistView = (ListView) SelectDatabaseDialog.findViewById (R.id.listDatabase);
                
                // Initialize the button to have it disabled
                
                downloadButton = (TextView) SelectDatabaseDialog.findViewById (R.id.download);
                // The button is disabled and greyed until a database row is chosen; its original
                // colours are kept to restore them.
                downloadButton.setEnabled (false);
                myColors = downloadButton.getTextColors ();
                downloadButton.setTextColor (getResources ().getColor (R.color.light));
                
                // The same adapter is reused each time, so reinit clears the earlier selection.
                FoodDownloadDBlistView.setAdapter (adapter);
                ((DownloadAdapter) FoodDownloadDBlistView.getAdapter ()).reinit ();
                
                SelectDatabaseDialog.show ();
                
                // The progress dialog is built now but only shown once a download starts.
                downloadDialog = new Dialog (FoodListFragmentActivity.this, R.style.MyDataDialogTheme);
                
                downloadDialog.setContentView (R.layout.dishes_download);
                mStatusText = (TextView) downloadDialog.findViewById (R.id.status_text);
                
                DownloadTitle = (TextView) downloadDialog.findViewById (R.id.textViewtitle);
                ProgressB = (ProgressBar) downloadDialog.findViewById (R.id.progressBar1);
                
                ProgressCircle = (ProgressBar) downloadDialog.findViewById (R.id.progressBar);
                ProgressCircle.setVisibility (ProgressBar.VISIBLE);
                

                
                downloadDialog.setTitle (getString (R.string.UpdateDB));

                DownloadTitle.setText (getString (R.string.UpdateDB));
               
                // Cancelling the progress dialog cancels a running import without interrupting it;
                // the task stops at its next cancel check. The orientation lock is then lifted.
                downloadDialog.setOnCancelListener (new DialogInterface.OnCancelListener () {

                    @Override
                    public void onCancel (DialogInterface dialog) {
                       
                        // myFoodImportTask is created just before this dialog is shown, so it is
                        // set when this listener runs.
                        if (myFoodImportTask.getStatus () != AsyncTask.Status.FINISHED) {
                            Toast toast = Toast.makeText (getApplicationContext (), getString (R.string.cancelled), duration_long);
                            toast.show ();
                            myFoodImportTask.cancel (false);
                        }
                        
                        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        
                    }
                    
                });
                
                // Deselects every visible row, selects the tapped one, stores its position and
                // enables the download button.
                FoodDownloadDBlistView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
                    
                    @Override
                    public void onItemClick (AdapterView<?> arg0, View chosenRow, int position, long arg3) {
                        
                        // When we press on a row, we also have to erase the previous selection
                        
                        for (int i = 0; i < arg0.getChildCount (); i++) {
                            
                            ((DownloadAdapter) arg0.getAdapter ()).deselect (arg0.getChildAt (i), i);
                            
                        }
                        
                        ((DownloadAdapter) arg0.getAdapter ()).onClick (chosenRow, position);
                        
                        // Item selected
                        
                        selectedDatabaseItem = position;
                        
                        // The download button becomes enabled
                        
                        downloadButton.setEnabled (true);
                        downloadButton.setTextColor (myColors.getDefaultColor ());
                    }
                });
                
                // Highlights on press and acts on release; returning true consumes every event.
                downloadButton.setOnTouchListener (new View.OnTouchListener () {
                    public boolean onTouch (View view, MotionEvent event) {
                        
                        if (event.getAction () == MotionEvent.ACTION_DOWN ) {
                            // if the Button was pressed then it is highlighted for a small time
                            view.setBackgroundColor (getResources ().getColor (R.color.selected));
                        } else if (event.getAction () == MotionEvent.ACTION_UP ) {
                            view.setBackgroundColor (getResources ().getColor (R.color.deselected));
                            okButtononClick (view);
                        }
                        
                        return true;
                    }
                    
                    public void okButtononClick (View v2) {
                        
                        // The selection dialog closes before the download or the purchase prompt.
                        SelectDatabaseDialog.dismiss ();
                        
                        // The free version only offers the purchase dialog instead of downloading.
                        if (app.FREE_VERSION) { 
                            
                            buy();
                            
                        } else {
                            
                            // With a row chosen, its position is passed to the import task as the
                            // database index.
                            if (selectedDatabaseItem != -1) {
                                // Here we start the download
                                downloadDialog.show ();
                                
                                myFoodImportTask = new FoodImportTask ();
                                myFoodImportTask.execute (selectedDatabaseItem);
                                
                            }
                        }
                    }
                    
                });
                
                break;
                
            // The home button opens or closes the left drawer.
            case android.R.id.home:
                
                Boolean mDrawerState = mDrawerLayout.isDrawerOpen (Gravity.LEFT);
                if (mDrawerState) {
                    mDrawerLayout.closeDrawer (Gravity.LEFT);
                } else {
                    mDrawerLayout.openDrawer (Gravity.LEFT);
                }
                
                break;
                
            // While search is active the search item clears the results; otherwise it opens the
            // search UI.
            case R.id.search_Box:
                
                // Indicating that is not a valid search
                
                if (search_active) {
                    
                    search_active = false;
                    searchItem.setIcon (R.drawable.ic_action_search);
                    
                    if (favoritesActive) {

                        myCursor = myfoodDBHelper.getFavorites();
                       
                    } else if (cat != null) {
                        
                        myCursor = myfoodDBHelper.getValues(cat);
                        
                    } else {
                        
                        myCursor = myfoodDBHelper.getValues();
                        
                    }
                    FoodCursorAdapter myAdapter;
                    myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                    foodListView.setAdapter (myAdapter);
                    
                } else {
                    
                    // Indicating that is a valid search
                    
                    onSearchRequested ();
                    
                }
                
                break;
                
            // Three cases: an active filter is turned off; with favorites present it is turned on;
            // with none the full or category list stays and the empty icon is shown. Every case
            // reloads the list and clears search.
            case R.id.action_Favorites:
                
                // Here we check if the state is set to active
                
                if (favoritesActive) {
                    
                    // We are going to deactivate the favorites
                    
                    favoritesActive = false;
                    
                    // The icon shows whether any favorite exists even when the filter is off.
                    if (anyFavorite) {
                        
                        item.setIcon (R.drawable.ic_action_important);
                    } else {
                        
                        item.setIcon (R.drawable.ic_action_not_important);
                    }

                    if (cat != null) {
                        
                        myCursor = myfoodDBHelper.getValues(cat);
                        
                    } else {
                        
                        myCursor = myfoodDBHelper.getValues();
                        
                    }
                    
                } else if (anyFavorite) {
                    
                    // We activate the favorites
                    
                    favoritesActive = true;
                    
                    // Only reachable when anyFavorite is true, so the favorites query has at least
                    // one row to show.
                    myCursor = myfoodDBHelper.getFavorites();
                    item.setIcon (R.drawable.ic_action_important_selected);
                    
                } else {
                    
                    // There are no favorites in the database
                    
                    favoritesActive = false;
                    item.setIcon (R.drawable.ic_action_not_important);

                    if (cat != null) {

                        myCursor = myfoodDBHelper.getValues(cat);
                       
                    } else {
                        
                        myCursor = myfoodDBHelper.getValues();
                        
                    }
                }
                // The reload, search reset and icon change run for every favorites case;
                // searchItem must exist, which onCreateOptionsMenu guarantees.
                FoodCursorAdapter myAdapter;
                myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                foodListView.setAdapter (myAdapter);
                search_active = false;
                searchItem.setIcon (R.drawable.ic_action_search);
                
                break;
        }
        
        return super.onOptionsItemSelected (item);
        
    }
    
    // Downloads a food database from the server and imports it
    private class FoodImportTask extends AsyncTask<Integer, Integer, Long> {
        
        /**
         * Imports a chosen food database: download with progress, integrity check, decompression,
         * line-by-line parsing into the database, then a list reload. It returns 0 on success and
         * -1 on any failure or cancellation.
         */
        private PowerManager.WakeLock mWakeLock;
        OnlineDatabasesParser myOnlineDatabasesParser;
        
        @Override
        protected void onPreExecute () {
            
            // The wake lock keeps the CPU awake through download and parsing. It is released in an
            // error update, in onPostExecute or in onCancelled.
            PowerManager pm = (PowerManager) getApplicationContext ().getSystemService (POWER_SERVICE);
            // The wake lock covers download and parsing, possibly with the screen off.
            mWakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, getClass ().getName ());
            mWakeLock.acquire ();
            
            /* Lock the orientation */
            my_conversion.lockOrientation (FoodListFragmentActivity.this);
            // The orientation is locked so the progress dialog is not rebuilt mid-import; every
            // error update and onPostExecute unlock it.
            mStatusText.setText (getString (R.string.connecting));
        }
        
        @Override
        protected Long doInBackground (Integer... selectedDatabase) {
            
            // Downloads the database
            // We try to connect to the server, get the file size & then download that
            
            AssetManager asset = getAssets ();
            // The parser gets the database helper and the shared ContentValues so it can write
            // parsed rows itself.
            myOnlineDatabasesParser = new OnlineDatabasesParser (getApplicationContext (), app, asset, myfoodDBHelper, foodListDB_values);
            
            // We start with a clean download
            myOnlineDatabasesParser.deleteTempFiles ();
            
            // Open Internet connection before receiving downloaded data
            
            int totSize = myOnlineDatabasesParser.downloadDatabase (selectedDatabase[0]);
            
            // downloadDatabase gives -3 for a server error and -2 for a connection error; other
            // values are passed to downloadPacket.
            if (totSize == -3) {
                
                publishProgress (new Integer[] {
                        0, ERROR_500
                });
                Log.d ("a", " ");
                return (long) -1;
                
            } else {
                
                if (totSize == -2) {
                    
                    publishProgress (new Integer[] {
                            0, CONNECTION_ERROR
                    });
                    Log.d ("b", " ");
                    return (long) -1;
                }
                
                int percentage;
                
                // Reads packets until downloadPacket returns -1; each other value is published as
                // download progress, and -2 ends the task with an error.
                do {
                    
                    // This correspond to download progress:
                    
                    // It keeps downloading until finished
                    
                    // -1: Download finished
                    // -2 error
                    // From 0 to 100: The progress
                    
                    percentage = myOnlineDatabasesParser.downloadPacket (totSize);
                    
                    if (percentage == -1) {
                        
                        // -1 means the download is complete, and the flow moves on to the
                        // integrity check.
                        break;
                        
                    } else {
                        
                        publishProgress (new Integer[] {
                                percentage, DOWNLOADING
                        });
                        
                        if (percentage == -2) {
                            
                            publishProgress (new Integer[] { 0, DOWNLOADING_ERROR });
                            return (long) -1;
                            
                        }
                        
                    }
                    
                    // A cancel from the progress dialog is seen between packets; the connection is
                    // closed and the task returns -1.
                    if (isCancelled () == true) {
                        myOnlineDatabasesParser.EndDownload (); // We finish the connection
                        return (long) -1;
                    }
                    
                } while (true);
                
                // check integrity of the file just downloaded
                
                if (!myOnlineDatabasesParser.checkIntegrity ()){
                    // A corrupt file closes the connection and is reported as a download error.
                    myOnlineDatabasesParser.EndDownload ();
                    publishProgress (new Integer[] {0, DOWNLOADING_ERROR });
                    return (long) -1;
                }
                
                else {
                    
                    // We decompress
                    publishProgress (new Integer[] {
                            0, DECOMPRESSING
                    });
                    
                    // decompress returns the path of the extracted database, or null on failure.
                    String databasePath = myOnlineDatabasesParser.decompress ();
                    if (databasePath != null) {
                        int num_lines = myOnlineDatabasesParser.parseDatabase (databasePath);
                        // Zero parsed lines counts as a parse error.
                        if (num_lines == 0) {
                            
                            publishProgress (new Integer[] { 0, ERROR_PARSING });
                            return (long) -1;
                        }
                        
                        // Each line is parsed and reported, so the bar shows lines done out of
                        // num_lines; cancellation is checked after every line.
                        for (int i = 0; i < num_lines; i++) {
                            
                            myOnlineDatabasesParser.parseLine (i);
                            publishProgress (new Integer[] {
                                    i, PARSING, num_lines
                            });
                            
                            if (isCancelled ()) {
                                Log.d ("e", " ");
                                return (long) -1;
                            }
                            
                        }

                        // After parsing, we delete the temporary database stored on disk
                        myOnlineDatabasesParser.deleteTempFiles (); 
                        
                    }
                    
                    else {
                        
                        publishProgress (new Integer[] { 0, ERROR_DECOMPRESSING });
                        return (long) -1;
                    }
                    
                }
            }
            
            // 0 tells onPostExecute to keep the dialog open with the completion message.
            return (long) 0;
            
        }
        
        /**
         * Runs on the UI thread; index 1 selects the state shown in the progress dialog.
         */
        @Override
        protected void onProgressUpdate (Integer... progressData) {
            
            // The download bar is a percentage out of 100.
            if (progressData[1] == DOWNLOADING) {
                
                ProgressB.setIndeterminate (false);
                ProgressB.setMax (100);
                ProgressB.setProgress (progressData[0]);
                mStatusText.setText (getString (R.string.downloading) + " " + Integer.toString (progressData[0]) + "%");
                
            }

            else if (progressData[1] == DECOMPRESSING) {
                
                mStatusText.setText (getString (R.string.decompressing));
            }
            
            else if (progressData[1] == PARSING) {
                
                ProgressB.setIndeterminate (false);
                ProgressB.setMax (progressData[2]);
                ProgressB.setProgress (progressData[0]);
                mStatusText.setText (getString (R.string.dishesDownloaded) + " " + Integer.toString (progressData[0]));
            }
            
            else if (progressData[1] == CONNECTION_ERROR) {
                
                // Each error shows a toast, lifts the orientation lock and releases the wake lock;
                // onPostExecute later checks isHeld before releasing.
                Toast toast = Toast.makeText (getApplicationContext (), getString (R.string.ConnectionError), duration_long);
                toast.show ();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mWakeLock.release ();
            } else if (progressData[1] == ERROR_500) {
                
                Toast toast = Toast.makeText (getApplicationContext (), getString (R.string.ErrorDownloadingData), duration_long);
                toast.show ();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mWakeLock.release ();
                
            } else if (progressData[1] == ERROR_DECOMPRESSING) {
                
                Toast toast = Toast.makeText (getApplicationContext (), getString (R.string.ErrorFoodDBdecompress), duration_long);
                toast.show ();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mWakeLock.release ();
            } else if (progressData[1] == ERROR_PARSING) {
                Toast toast = Toast.makeText (getApplicationContext (), getString (R.string.ErrorFoodDBparse), duration_long);
                toast.show ();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mWakeLock.release ();
                
            } else if (progressData[1] == DOWNLOADING_ERROR) {
                Toast toast = Toast.makeText (getApplicationContext (), getString (R.string.ErrorDownloadingData), duration_long);
                toast.show ();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mWakeLock.release ();
                
            }
            
        }
        
        /**
         * Runs after success and after each error return, reloading the list from the current
         * filter so imported dishes appear.
         */
        @Override
        protected void onPostExecute (Long result) {
            
            if (favoritesActive) {
                
                myCursor = myfoodDBHelper.getFavorites();
               
            } else if (cat != null) {
                
                myCursor = myfoodDBHelper.getValues(cat); // All values are retrieved
                
            } else {
                
                myCursor = myfoodDBHelper.getValues(); // All values are retrieved
                
            }
            FoodCursorAdapter myAdapter;
            myAdapter = new FoodCursorAdapter (getBaseContext (), myCursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            foodListView.setAdapter (myAdapter);
            
            // On success the circle hides and the dialog shows completion; on failure the dialog
            // closes.
            if (result == 0) {
                ProgressCircle.setVisibility (ProgressBar.INVISIBLE); // The circle goes away
                mStatusText.setText (getString (R.string.DownloadCompleted));
            } else {
                downloadDialog.dismiss ();
            }
            
            // Repeated for the success path, where no error update has lifted the orientation
            // lock.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            
            if (mWakeLock.isHeld ()) {
                mWakeLock.release ();
            }
            
        }
        
        // A cancelled task ends here instead of in onPostExecute.
        @Override
        protected void onCancelled (Long result) {
            // A cancelled import skips onPostExecute, so the wake lock is released here.
            if (mWakeLock.isHeld ()) {
                mWakeLock.release ();
            }
        }
    }
    
    /**
     * Offers the paid version: the buy button opens a store page for this package name with a
     * suffix; quit does nothing.
     */
    void buy(){
        
        AlertDialog buyDialog = new AlertDialog.Builder (this)
        
                .setTitle (R.string.freeVersion)
                .setMessage (R.string.proposeBuy)
                .setPositiveButton (R.string.buy_button, new DialogInterface.OnClickListener () {
                    
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        
                        // The page is chosen by the app's package name with "paid" appended.
                        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse ("http://market.android.com/details?id=" + getPackageName () + "paid"));
                        
                        startActivity (intent);
                    }
                })
                
                .setNegativeButton (R.string.quit_button, new DialogInterface.OnClickListener () {
                    
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        
                    }
                    
                })
                .create ();
        
        buyDialog.show ();
        
    }
    
}
