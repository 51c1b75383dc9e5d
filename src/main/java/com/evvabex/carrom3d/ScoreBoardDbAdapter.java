package com.evvabex.carrom3d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Database access helper for the score board. Creates, reads, updates and
 * deletes game score entries.
 */
public class ScoreBoardDbAdapter {

    public static final String KEY_ROWID = "_id";
    /*
     * Score Board database columns: start_date, end_date, teama, teamb, scorea,
     * scoreb Limiting team nams 32 char in db level
     */

    private static final String DATABASE_NAME = "carromthreed";
    private static final String DATABASE_TABLE = "scoreboard";
    private static final int DATABASE_VERSION = 2;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Team names are declared varchar(32), and dates are stored as text in dateFormat's pattern.
     */
    private static final String DATABASE_CREATE = "create table if not exists scoreboard (_id integer primary key autoincrement, "
    		+ "start_date date not null, end_date date not null, teama varchar(32) not null, teamb varchar(32) not null, "
    		+ "scorea int not null, scoreb int not null);";
    private static final String DATABASE_INDEX1 = "create index if not exists score_idx" +
    		" on scoreboard(_id);";

    private final Context mCtx;
    /**
     * The fields are zero-padded with the largest unit first, so the stored strings sort in time
     * order as plain text.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
    "yyyy-MM-dd HH:mm:ss");

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // "if not exists" makes both statements safe to repeat, which onUpgrade and open rely
            // on.
            db.execSQL(DATABASE_CREATE); // try to create
            db.execSQL(DATABASE_INDEX1); // try to create index if not exists
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade only creates what is missing; existing tables, columns and rows are left
            // as they are.
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx
     *            the Context within which to work
     */
    public ScoreBoardDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the score board database, creating the table if it does not exist.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException
     *             if the database could be neither opened or created
     */
    public ScoreBoardDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // create the table if it does not exist
        mDb.execSQL(DATABASE_CREATE);
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Create a new score entry using the dates, teams and scores provided.
     * 
     * @param teama
     * @param teamb
     * @param scorea
     * @param scoreb
     * @return rowId, -1 if the insert failed, or 0 if it threw an exception
     */
    public long createEntry(Date startDate, Date endDate, String teama, String teamb,
            int scorea, int scoreb) {
    	
    	// The loop body runs once, so an exception waits one second and then falls through to
    	// return 0.
    	for (int count = 0; count < 1; count++) {
    		try {
                                 
    			ContentValues initialValues = new ContentValues();
    			initialValues.put("start_date", dateFormat.format(startDate));
    			initialValues.put("end_date", dateFormat.format(endDate));
    			initialValues.put("teama", teama);
    			initialValues.put("teamb", teamb);
    			initialValues.put("scorea", scorea);
    			initialValues.put("scoreb", scoreb);
    			// insert returns -1 on failure instead of throwing, so both -1 and 0 mean no row
    			// was written.
    			return mDb.insert(DATABASE_TABLE, null, initialValues);
    		} catch (Exception ex) {
    			try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
    		}
    	}//retry for db write thread conflict
    	
    	return 0;
    
    }

    /**
     * Delete all score entries
     * 
     * @return true if any row was deleted, false otherwise
     */
    public boolean deleteAllScores() {
        int rows = mDb.delete(DATABASE_TABLE, null, null);
        // Also returns false for a table that was already empty, not only on error.
        return rows > 0;
    }

    /**
     * Delete the score entry with the given rowId
     * 
     * @param rowId
     *            id of entry to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteKey(int rowId) {
        int rows = mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
        return rows > 0;
    }

    /**
     * Return a Cursor over all score entries: String []
     * columns = new String[] {KEY_ROWID, "end_date", "teama", "teamb", "scorea", "scoreb"};
     * 
     * @return Cursor over all entries
     */
    public Cursor fetchAllKeys() {

        return mDb
                .query(DATABASE_TABLE, new String[] { KEY_ROWID, "end_date",
                        "teama", "teamb", "scorea", "scoreb" }, null, null,
                        null, null, null);
    }

    /**
     * Return a Cursor over the latest 100 score entries, newest first: String []
     * columns = new String[] {KEY_ROWID, "end_date", "teama", "teamb", "scorea", "scoreb"};
     * 
     * @return Cursor over the entries
     */
    public Cursor fetchAllScoresOrdered() {

        // Autoincrement ids grow with each insert, so _id DESC lists the newest games first; at
        // most 100 rows are returned.
        return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, "end_date",
                "teama", "teamb", "scorea", "scoreb" }, null, null, null, null,
                " _id DESC", " 100");
    }

    /**
     * Return a Cursor positioned at the score entry that matches the given rowId
     * 
     * @param rowId
     *            id of entry to retrieve
     * @return Cursor positioned to matching entry, if found
     * @throws SQLException
     *             if entry could not be found/retrieved
     */
    public Cursor fetchKeyCursor(int rowId) throws SQLException {

        // Unlike the other queries, this one selects start_date, not end_date.
        Cursor mCursor =

        mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, "start_date",
                "teama", "teamb", "scorea", "scoreb" }, KEY_ROWID + "="
                + rowId, null, null, null, null, null);
        if (mCursor != null) {
            // With no match, moveToFirst returns false and the cursor stays before the first row,
            // so callers must check getCount.
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the score entry using the details provided. The entry to be updated is
     * specified using the rowId, and it is altered to use the end date, teama, teamb,
     * scorea, scoreb values provided.
     * 
     * @param rowId
     *            id of entry to update
     * @param teama
     *            value to set team a
     * @param teamb
     *            value to set team b
     * @param scorea
     *            value to set score a
     * @param scoreb
     *            value to set score b
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateKey(int rowId, Date endDate, String teama, String teamb,
            int scorea, int scoreb) {
        ContentValues args = new ContentValues();
        // start_date is never changed by an update.
        args.put("end_date", dateFormat.format(endDate));
        args.put("teama", teama);
        args.put("teamb", teamb);
        args.put("scorea", scorea);
        args.put("scoreb", scoreb);
        int rows = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId,
                null);
        return rows > 0;

    }

    /**
     * Get the max of row id
     * 
     * 
     * @return max rowid
     */
    int getMaxId() {
        int topScoreId = 0;
        String maxRecord = "SELECT MAX(_id) AS max_id FROM scoreboard";
        Cursor cc = mDb.rawQuery(maxRecord, null);
        if (cc.moveToFirst()) {
            // MAX always yields exactly one row, so this reads a single value; on an empty table
            // that value is NULL.
            do {
                topScoreId = cc.getInt(0);
            } while (cc.moveToNext());
        }
        cc.close();
        return topScoreId;
    }
    
}
