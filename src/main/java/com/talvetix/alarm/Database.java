package com.talvetix.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A name/value settings store on SQLite. open() must be called before any other method.
 */
public class Database {

	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private final Context ctx;

	private static class DatabaseHelper extends SQLiteOpenHelper { 
		static final String DATABASE_NAME = "appsettings";
		static final String DATABASE_TABLE = "settings";
		static final int DATABASE_VERSION = 2;
		/**
		 * The name column has no unique constraint, so createSetting can insert duplicate names.
		 * updateSetting then changes every matching row, and fetchSetting reads only the first
		 * one.
		 */
		private static final String DATABASE_CREATE =
			"create table " + DATABASE_TABLE + " (" +
			KEY_NAME + " text not null, " +
            KEY_VALUE + " text not null);";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops every stored setting. Callers recreate the defaults when a fetch
			// fails.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}    

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public Database(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Open the Database.  If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this 
	 * @throws SQLException if the database could be neither opened or created
	 */
	public Database open() throws SQLException {
		dbHelper = new DatabaseHelper(ctx);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Create a new Setting using the name and value provided. If the Setting is
	 * successfully created return the new rowId for that Setting, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @param n the name of the Setting
	 * @param v the value of the Setting
	 * @return rowId or -1 if failed
	 */
	public long createSetting(String n, String v) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, n);
		initialValues.put(KEY_VALUE, v);
		
		// Returns -1 when the insert fails.
		return db.insert(DatabaseHelper.DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the Setting with the given name
	 * 
	 * @param n name of Setting to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteSetting(String n) {

		return db.delete(DatabaseHelper.DATABASE_TABLE, KEY_NAME + "=?", new String[] { n }) > 0;
	}

	/**
	 * Return the value of the Setting that matches the given name
	 * 
	 * @param n name of Setting to retrieve
	 * @return value of the matching Setting
	 * @throws SQLException if Setting could not be found/retrieved
	 */
	public String fetchSetting(String n) throws SQLException {
		
		// If no row matches, moveToFirst finds nothing and getString throws.
		// AlarmClock.fetchAlarmSettings relies on this to detect a missing setting.
		Cursor mCursor = db.query(true, DatabaseHelper.DATABASE_TABLE, new String[] {
				KEY_VALUE, }, KEY_NAME + "=?", new String[] { n },
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		String temp;
		try {
			temp = mCursor.getString(0);
		} finally {
			mCursor.close();
		}
		return temp;
	}

	/**
	 * Update the value of the Setting with the given name
	 * 
	 * @param n name of Setting to update
	 * @param v value to set the Setting to
	 * @return true if the Setting was successfully updated, false otherwise
	 */
	public boolean updateSetting(String n, String v) {
		ContentValues args = new ContentValues();
		args.put(KEY_VALUE, v);

		// Returns false if no row has this name. It never inserts a new row.
		return db.update(DatabaseHelper.DATABASE_TABLE, args, KEY_NAME + "=?", new String[] { n }) > 0;
	}
}
