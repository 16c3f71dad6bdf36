package foodList;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the app's single SQLite file "FoodDB". Call open() before any query method and close()
 * afterwards, because every query reads mDb.
 */
public class foodDBHelper {

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private String DB_PATH;
	
	private static final String DB_NAME = "FoodDB";
	private static final String TABLE_NAME = "categories";
	private static final String SEARCH_COL_ES = "DishName";
	private static final String SEARCH_COL_EN = "DishNameEN";
	private static final String SEARCH_COL_ESES = "DishNameES";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * The schema hooks are empty because the categories table comes from the bundled asset copied
	 * over the file, not from SQL here.
	 */
	private static class DatabaseHelper  extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}
	
	/**
	 * Only resolves and logs the path. This constructor neither checks for nor copies the
	 * database, and the create flag is not read.
	 */
	public foodDBHelper(Context ctx, boolean create) {
		mCtx = ctx;
		DB_PATH = mCtx.getDatabasePath(DB_NAME).getAbsolutePath();
		Log.d("path",DB_PATH);
		
		
		
	}
	
	public foodDBHelper(Context ctx)  {
		this.mCtx = ctx;
		DB_PATH=this.mCtx.getDatabasePath(DB_NAME).getAbsolutePath();
		Log.d("path",DB_PATH);
		SQLiteDatabase dbCHK = null;
		// Opening read-write without a create flag throws SQLException when the file is absent, so
		// a null dbCHK marks the first run.
		try{// check whether the local database already exists
			dbCHK = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		}catch(SQLException e){
			Log.i("DATABASE", "database doesn\u00b4t exist creating one");
		}
		if(dbCHK==null){
			// Letting SQLiteOpenHelper create the file first also creates the databases directory,
			// so replace_DB can write to DB_PATH. The file is closed before being overwritten.
			DatabaseHelper mDbHelper=new DatabaseHelper(ctx);
			mDb=mDbHelper.getWritableDatabase();
			mDb.close();
			try {
				// A failed copy is only logged, and the empty file created above stays in place.
				replace_DB();//Copy the bundled database to the local DB.
			} catch (IOException e) {Log.e("DB","error copying the local database");}
		}else
			dbCHK.close();
	}

	/**
	 * Method used to Delete the Database and start over
	 * @throws SQLException
	 */
	public void remove() throws SQLException {
		File f = new File(DB_PATH);
		if (f.exists()){
			mDbHelper=new DatabaseHelper(mCtx);
			mDbHelper.close();
			mCtx.deleteDatabase(DB_NAME);
		}
	}


	/**
	 * Method used to open Database connection
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Every open() builds a new helper, so close() must only follow an open().
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * Method used to close Database connection
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		mDb.close();
		mDbHelper.close();
	}


	/**
	 * Get all data from the categories table
	 * @return Cursor with all information 
	 */
	public Cursor getValues(){
		String query;
		Cursor mCursor=null;
		// Returns null when the connection is closed. The caller must check for null and close the
		// returned cursor.
		if (mDb.isOpen()){
			query="select * from "+TABLE_NAME;
			mCursor=mDb.rawQuery(query, null);
		}
		
		return mCursor;
	}

	public long insertData(ContentValues values){
		long result=-1;
		if (mDb.isOpen()){
			try {
				result=mDb.insert(TABLE_NAME, null, values);
			} catch (SQLiteFullException f) {
				// On a full disk, VACUUM rebuilds the file to reclaim free pages and the insert is
				// tried once more. A second SQLiteFullException reaches the caller.
				mDb.execSQL("VACUUM");// compress the database if full
				Log.d("SQLiteFullException"," ");
				result=mDb.insert(TABLE_NAME, null, values);//try inserting again
			}
			
		}
		return result;
	}
	
	public Cursor getValues(String category){
		String query;
		Cursor mCursor=null;
		// Doubling single quotes keeps the value inside the SQL literal, so it's becomes 'it''s'.
		String query_escape=category.replaceAll("'", "''");
		if (mDb.isOpen()){
			query="select * from "+TABLE_NAME+" where "+"Category="+"'"+query_escape+"'";
			mCursor=mDb.rawQuery(query, null);
		}
		return mCursor;
	}
	
	/**
	 * Get all favorite values
	 * @return Cursor with all favorites
	 */
	public Cursor getFavorites(){
		String query;
		Cursor mCursor=null;
		if (mDb.isOpen()){
			// Any non-zero Favorite counts as a favorite, the same test isFavorite uses.
			query="select * from "+TABLE_NAME+" where Favorite !=0";
			mCursor=mDb.rawQuery(query, null);
		}
		return mCursor;
	}
	
	
	public void SetFavorite(boolean favorite, int id) {
		String IdSTR=String.valueOf(id);
		if (mDb.isOpen()){
			if (favorite){//set as favorite
				try{
					// id is an int, so the concatenated text can only be digits and a sign.
					mDb.execSQL("UPDATE "+TABLE_NAME+" SET Favorite = 1 where _id =="+IdSTR);
				}
				catch (SQLiteFullException f) {
					mDb.execSQL("VACUUM");// compress the database if full
					Log.d("SQLiteFullException"," ");
					mDb.execSQL("UPDATE "+TABLE_NAME+" SET Favorite = 1 where _id =="+IdSTR);
				}
			}
			else {//remove from favorites
				try{
					mDb.execSQL("UPDATE "+TABLE_NAME+" SET Favorite = 0 where _id =="+IdSTR);
				}
				catch (SQLiteFullException f) {
					mDb.execSQL("VACUUM");// compress the database if full
					Log.d("SQLiteFullException"," ");
					mDb.execSQL("UPDATE "+TABLE_NAME+" SET Favorite = 0 where _id =="+IdSTR);
				}
			}
				
		}
	}
	
	
	/**
	 * Method used to find if an item is favorite
	 */
	public boolean isFavorite(int id) {
		String IdSTR=String.valueOf(id);
		boolean answer=false;
		Cursor mCursor=null;
		if (mDb.isOpen()){
			mCursor=mDb.rawQuery("select Favorite from "+TABLE_NAME+" where "+" _id =="+IdSTR, null);
		}
		// Requires an open connection and an existing id, because the first row is read without
		// checking.
		if (mCursor!=null) mCursor.moveToFirst();
		Log.d("mcursor ", Integer.toString(mCursor.getInt(0)));
		 
		if (mCursor.getInt(0)!=0) {
			mCursor.close();
			answer=true;
		}
		else mCursor.close();
		return answer;
	}
	
	/**
	 * Check whether any item is marked as favorite.
	 */
	public boolean isAnyFavorite() {
		Cursor mCursor=getFavorites();
		boolean answer=false;
		if (mCursor!=null) {
			if (mCursor.getCount()!=0) {answer=true;}
			mCursor.close();
		}
		return answer;
	}
	
	
    public Cursor getWordMatches(String query, String[] columns, String _language) {

    	// Percent signs on both sides let LIKE match the term anywhere, so rice becomes '%rice%'.
    	String selection = "'%" + query.replaceAll("'", "''") + "%'" ;
		Cursor cursor=null;
		if (mDb.isOpen()){
			// Any language code other than "es" searches only the English column.
			if (_language.contentEquals("es")){//Spanish: search both Spanish name columns
				cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + 
						SEARCH_COL_ES + " like " + selection +" OR "
						+ SEARCH_COL_ESES+" like "+ selection, null);				
			}
			else {
				cursor = mDb.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + 
						SEARCH_COL_EN + " like " + selection, null);
			}

		// Returns null both for a closed connection and for no matches. A non-null cursor is
		// already on its first row.
		if (cursor == null) {
		return null;
		} else if (!cursor.moveToFirst()) {
		cursor.close();
		return null;
		}
		}
		return cursor;
		}

	/**
	 * The asset must be named FoodDB.sqlite. Its bytes fully replace the file at DB_PATH.
	 */
	private void replace_DB() throws IOException {
		// Open your local db as the input stream
		 InputStream myInput = mCtx.getAssets().open(DB_NAME+".sqlite");

		 // Open the empty db as the output stream 
		 OutputStream myOutput = new FileOutputStream(DB_PATH); 

		 // transfer bytes from the inputfile to the outputfile 
		 byte[] buffer = new byte[1024]; int length; 
		 while ((length = myInput.read(buffer))>0)
		 	{myOutput.write(buffer, 0, length);} 

  		// Close the streams 
		 myOutput.flush(); 
		 myOutput.close(); 
		 myInput.close();
	} 
	
}
