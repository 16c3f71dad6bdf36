/*
 * Stores timed glucose and insulin records in one SQLite table and reads them back as cursors. The
 * nested helper creates the table on a fresh install and, for a version 1 database, rebuilds the
 * table and copies the old rows into it. Callers must call open() before any read or write and
 * close() afterwards. Most queries keep their cursor in a shared field, so close() releases only
 * the last one stored. Every row query is ordered by MESU_TIME.
 */
package brabeLor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import miscelaneous.Conversion_utilities;

public class GlucoParamDbAdapter  {

	// Column key names come here for public users
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	/**
	 * Same name as the autoincrement primary key column in the table definition.
	 */
	public static final String KEY_ROWID = "_id";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "GlucoParam";
	private static final String DATABASE_TABLE = "MeasuresTable";
	/**
	 * Version 2 is the schema in DATABASE_CREATE; a database still at version 1 is migrated by
	 * onUpgrade when opened.
	 */
	private static final int DATABASE_VERSION = 2;

	// All database creation sql statement
	private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (" +
					"GLUCOSE double not null default 0, " +
					"TARGET_GLUCOSE double not null, " +
					"MESU_TIME double not null, " +
					"FINAL_BOLUS double not null , " +
					"CORRECTION_BOLUS double not null , " +
					"POST_MEAL bool not null , " +
					"CARBOHYDRATE double not null , " +
					"NO_MEASUREMENT bool not null , " +
					"EXERCISE_1 bool not null , " +
					"EXERCISE_2 bool not null , " +
					"ILLNES bool not null , " +
					"STRESS bool not null , " +
					"NO_MEAL bool not null , " +
					"PRE_MENSTRUAL bool not null , " +
					"CHO_BOLUS double not null , " +
					"EVENT_BOLUS double not null , " +
					"_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
					"ALARM_COUNT integer not null default 3 , " +
					"PRE_MEAL bool not null, " +
					" HYPO double not null, " +
					" TARGET_GLUCOSE_MIN double not null, " +
					" TARGET_GLUCOSE_MAX double not null, " +
					" SYMLIN bool not null default false)";

	private static final String TAG = "NotesDbAdapter";


	private final Context mCtx;

	/**
	 * Set by fetchValues, getValuesInTimeRange, getValuesInDoubleTimeRange, fetchAlarms and
	 * getValueFromId; each call replaces the previous cursor.
	 */
	Cursor mCursor;
	Conversion_utilities my_conversion = new Conversion_utilities();

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
			Log.d("create " , " ");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Only a version 1 database is migrated; for any other old version the method changes
			// nothing.
			if(oldVersion == 1) {
				// Backup old data, create new schema, and restore data
				db.execSQL("ALTER TABLE " + "MeasuresTable" + " RENAME TO " + "OldMeasuresTable");
				// Create Table
				db.execSQL("create table " + "MeasuresTable" + " (" +
						"GLUCOSE double not null default 0, " +
						"TARGET_GLUCOSE double not null, " +
						"MESU_TIME double not null, " +
						"FINAL_BOLUS double not null , " +
						"CORRECTION_BOLUS double not null , " +
						"POST_MEAL bool not null , " +
						"CARBOHYDRATE double not null , " +
						"NO_MEASUREMENT bool not null , " +
						"EXERCISE_1 bool not null , " +
						"EXERCISE_2 bool not null , " +
						"ILLNES bool not null , " +
						"STRESS bool not null , " +
						"NO_MEAL bool not null , " +
						"PRE_MENSTRUAL bool not null , " +
						"CHO_BOLUS double not null , " +
						"EVENT_BOLUS double not null , " +
						"_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
						"ALARM_COUNT integer not null default 3 , " +
						"PRE_MEAL bool not null, " +
						" HYPO double not null, " +
						" TARGET_GLUCOSE_MIN double not null, " +
						" TARGET_GLUCOSE_MAX double not null, " +
						" SYMLIN bool not null default false)");

				// Copy old data
				db.execSQL("INSERT INTO " + "MeasuresTable" + 	" (" +
						"GLUCOSE, " +
						"TARGET_GLUCOSE, " +
						"MESU_TIME, " +
						"FINAL_BOLUS, " +
						"CORRECTION_BOLUS, " +
						"POST_MEAL, " +
						"CARBOHYDRATE, " +
						"NO_MEASUREMENT, " +
						"EXERCISE_1, " +
						"EXERCISE_2, " +
						"ILLNES, " +
						"STRESS, " +
						"NO_MEAL, " +
						"PRE_MENSTRUAL, " +
						"CHO_BOLUS, " +
						"EVENT_BOLUS, " +
						"_id, " +
						"ALARM_COUNT, " +
						"PRE_MEAL, "  +
						"HYPO, " +
						"TARGET_GLUCOSE_MIN, " +
						"TARGET_GLUCOSE_MAX) " +
						"SELECT " +
						"GLUCOSE, " +
						"TARGET_GLUCOSE, " +
						"MESU_TIME, " +
						"FINAL_BOLUS, " +
						"CORRECTION_BOLUS, " +
						"POST_MEAL, " +
						"CARBOHYDRATE, " +
						"NO_MEASUREMENT, " +
						"EXERCISE_1, " +
						"EXERCISE_2, " +
						"ILLNES, " +
						"STRESS, " +
						"NO_MEAL, " +
						"PRE_MENSTRUAL, " +
						"CHO_BOLUS, " +
						"EVENT_BOLUS, " +
						"_id, " +
						"ALARM_COUNT, " +
						"PRE_MEAL, " +
						"HYPO, " +
						"TARGET_GLUCOSE_MIN, " +
						"TARGET_GLUCOSE_MAX " +
						"FROM " + "OldMeasuresTable");
				db.execSQL("DROP TABLE " + "OldMeasuresTable");
				Log.e(TAG," SQLiteOpenHelper onUpgrade: finished copying old data to new transaction table");

			}
		}
	}

	public GlucoParamDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Builds a new helper on every call and closes any database already held, so calling open()
	 * twice does not leave the earlier handle open. getWritableDatabase runs onCreate or onUpgrade
	 * when needed.
	 */
	public GlucoParamDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);

		if(mDb !=null)
		{
			mDb.close();
		}
		mDb = mDbHelper. getWritableDatabase();
		return this;
	}
	/**
	 * Counts the comma-separated pieces of the create statement: its 23 column definitions have 22
	 * separating commas, giving 23.
	 */
	public int getColumns() {
		return DATABASE_CREATE.split(",").length;
	}

	/**
	 * Reports true when there is no database or it is closed, so a caller sees no writable store
	 * in those cases too.
	 */
	public boolean isReadonly() {
		if(mDb !=null)
		{
			if(mDb.isOpen())
			{
				return
						mDb.isReadOnly();
			}
		}
		return true;
	}
	public String getDatabaseName() {
		return DATABASE_NAME;
	}
	/**
	 * Returns the new row id, or -1 when the database is missing or closed or when the insert
	 * fails. On a full disk it runs VACUUM and retries once; a second SQLiteFullException is
	 * thrown to the caller.
	 */
	public long insertData(ContentValues values) {
		long res = -1;
		if(mDb !=null)
		{
			if(mDb.isOpen())
			{
				try {
					res = mDb.insert(DATABASE_TABLE, null, values);
				}catch (SQLiteFullException e) {
					mDb.execSQL("VACUUM");
					Log.d("SQLiteFullException"," ");
					res = mDb.insert(DATABASE_TABLE, null, values);
				}
			}
		}
		return res;
	}

	/**
	 * The value is placed into the SQL text as written, so text values must carry their own
	 * quotes. For example ("ALARM_COUNT", "2", 5) runs UPDATE MeasuresTable SET ALARM_COUNT=2
	 * where _id ==5.
	 */
	public void modifyValueFromId(String name, String value, int id) throws IllegalStateException{
		String IdSTR = String.valueOf(id);
		if (mDb == null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			try {
				mDb.execSQL("UPDATE "+ DATABASE_TABLE +" SET "+name+ "="+value+" where _id" + " ==" + IdSTR);
			}catch (SQLiteFullException e) {
				mDb.execSQL("VACUUM");
				Log.d("SQLiteFullException"," ");
				mDb.execSQL("UPDATE "+ DATABASE_TABLE +" SET "+name+ "="+value+" where _id" + " ==" + IdSTR);
			}
		}
	}

	/**
	 * Both bounds are inclusive; for example 10.0 and 20.0 give MESU_TIME >=10.0 and MESU_TIME
	 * <=20.0. Large doubles turn into exponent form such as 1.5E9, which SQLite still reads as a
	 * number.
	 */
	public Cursor fetchValues(String name, double initTime,double endTime) throws IllegalStateException{
		String initTimeSTR = String.valueOf(initTime);
		String endTimeSTR = String.valueOf(endTime);

		String query = "select "+name+" from " + DATABASE_TABLE + " where  MESU_TIME >=" + initTimeSTR +
				" and  MESU_TIME <=" + endTimeSTR + " order by MESU_TIME";

		if (mDb == null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
        {
			mCursor = mDb.rawQuery(query, null);
			// The cursor is returned already on its first row; for an empty result moveToFirst
			// fails and the cursor is still returned, so callers must check the count.
			mCursor.moveToFirst();
			return mCursor;
		}
	}
	public Cursor getValuesInTimeRange(double initTime,double endTime) throws IllegalStateException{


		String initTimeSTR = String.valueOf(initTime);
		String endTimeSTR = String.valueOf(endTime);

		String query = "select * from " + DATABASE_TABLE + " where  MESU_TIME >=" + initTimeSTR +
				" and  MESU_TIME <=" + endTimeSTR + " order by MESU_TIME";

		if (mDb == null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			mCursor = mDb.rawQuery(query, null);
			mCursor.moveToFirst();
			return mCursor;
		}
	}

	/**
	 * Rows matching either inclusive window are returned once each and in time order, even when
	 * the two windows overlap.
	 */
	public Cursor getValuesInDoubleTimeRange(double initTime1,double endTime1, double initTime2,double endTime2) throws IllegalStateException{


		String initTimeSTR1 = String.valueOf(initTime1);
		String endTimeSTR1 = String.valueOf(endTime1);

		String initTimeSTR2 = String.valueOf(initTime2);
		String endTimeSTR2 = String.valueOf(endTime2);




		String query = "select * from " + DATABASE_TABLE +
				" where  (MESU_TIME >=" + initTimeSTR1 + " and  MESU_TIME <=" + endTimeSTR1 + ") or " +
				" (MESU_TIME >=" + initTimeSTR2 + " and  MESU_TIME <=" + endTimeSTR2 + ") order by MESU_TIME";

		if (mDb == null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			mCursor = mDb.rawQuery(query, null);
			mCursor.moveToFirst();
			return mCursor;
		}
	}
	/**
	 * Only rows with a nonzero PRE_MEAL flag and an ALARM_COUNT above zero inside the time window
	 * are returned.
	 */
	public Cursor fetchAlarms(String name, double initTime,double endTime) throws IllegalStateException{
		String initTimeSTR = String.valueOf(initTime);
		String endTimeSTR = String.valueOf(endTime);

		String query = "select "+name+" from " + DATABASE_TABLE +
				" where  PRE_MEAL != 0" + " and  ALARM_COUNT >0" + " and  MESU_TIME >=" + initTimeSTR +
				" and  MESU_TIME <=" + endTimeSTR + " order by MESU_TIME";

		if (mDb == null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			mCursor = mDb.rawQuery(query, null);
			mCursor.moveToFirst();
			return mCursor;
		}
	}
	/**
	 * An _id matches at most one row, so the cursor holds zero or one row.
	 */
	public Cursor getValueFromId(String name, int id) throws IllegalStateException{


		String IdSTR = String.valueOf(id);

		String query = "select "+name+" from " + DATABASE_TABLE + " where  _id" +
				" ==" + IdSTR + " order by MESU_TIME";

		if (mDb == null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			mCursor = mDb.rawQuery(query, null);
			mCursor.moveToFirst();
			return mCursor;
		}
	}


	/**
	 * Releases the last stored cursor before checking the database, and throws SQLException if
	 * open() was never called. mDb is not reset to null, so later calls on this adapter find a
	 * closed database and throw IllegalStateException until open() is called again.
	 */
	public void close() throws SQLException {
		my_conversion.release_cursor(mCursor);
		if (mDb ==  null)
		{
			throw new SQLException();
		}
		else if (mDb.isOpen())
		{
			mDb.close();
		}
		mDbHelper.close();
	}

	/**
	 * Unlike the other queries, this cursor is neither stored in mCursor nor moved, and null is
	 * returned when the database is missing or closed, so the caller owns and closes it.
	 */
	public Cursor getValues(String name) {
		if(mDb !=null)
		{
			if(mDb.isOpen())
			{
				return mDb.rawQuery("select "+name+" from " + DATABASE_TABLE+" order by MESU_TIME", null);
			}
		}
		return null;
	}

	public Cursor getAllValues() {
		if(mDb !=null)
		{
			if(mDb.isOpen())
			{
				return mDb.rawQuery("select * from " + DATABASE_TABLE + " order by MESU_TIME", null);
			}
		}
		return null;
	}



	/**
	 * Deletes every row, then runs VACUUM so the file gives back the freed space.
	 */
	public void erase()throws IllegalStateException{
		if (mDb ==  null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			mDb.delete(DATABASE_TABLE,null,null);
			mDb.execSQL("VACUUM");
		}
	}

	public void erase_row(int row_id)throws IllegalStateException{
		if (mDb ==  null)
		{
			throw new IllegalStateException();
		}
		else if(!mDb.isOpen())
		{
			throw new IllegalStateException();
		}
		else
		{
			// The id is passed as a bound argument rather than joined into the SQL text, and an id
			// with no matching row deletes nothing.
			mDb.delete(DATABASE_TABLE,"_id = ?",new String[] { Integer.toString(row_id) } );
			mDb.execSQL("VACUUM");
		}
	}

	/**
	 * Stays false after close(), so it tells only whether open() has ever run, not whether the
	 * database is currently open.
	 */
	public boolean is_mdb_null()
	{
		return mDb ==  null;
	}
}
