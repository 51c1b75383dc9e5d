/*
 * Wraps one SQLite table of string keys and values. open() must come before getValue, addValue or
 * close; it opens the shared file and makes sure the table exists. Reads return the single row for
 * a key, and writes replace it.
 */
package com.evvabex.carrom3d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value store for the settings string ("configs") and the saved board ("carromPieces"). It
 * shares ScoreBoardDbAdapter's database, so either adapter may create the file first: each
 * creates its own table "if not exists" in its helper and again in open().
 */
public class CarromDbAdapter {

	private static final String DATABASE_NAME = "carromthreed";
	private static final String DATABASE_TABLE = "carromvalues";
	/**
	 * onUpgrade only reruns the create statement, so an upgrade keeps every stored row.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String DATABASE_CREATE = "create table if not exists carromvalues ("
			+ "key varchar(32) primary key, value text not null);";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	public CarromDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	public CarromDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		// When the file was created by the other adapter at this version, this helper's onCreate
		// never runs, so the table is created here instead.
		mDb.execSQL(DATABASE_CREATE);
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Returns the value stored under key, or null when the key was never written.
	 */
	public String getValue(String key) {
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { "value" }, "key = ?",
				new String[] { key }, null, null, null);
		try {
			// key is the primary key, so there is at most one row, and moveToFirst is false when
			// there is none.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores value under key, replacing the old value.
	 */
	public void addValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// CONFLICT_REPLACE turns a write to an existing key into a replacement instead of a
		// constraint error.
		mDb.insertWithOnConflict(DATABASE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
