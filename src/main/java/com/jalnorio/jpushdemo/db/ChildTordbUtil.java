/*
 * Keeps a one-column SQLite table of child torrent names behind a single shared instance. Callers
 * must call open() before any read or write, because every query uses the database handle that
 * open() sets, and close() afterwards. open() waits while that handle is still set, so one caller
 * at a time holds the database. The table is created in the helper's onOpen each time the database
 * opens, not in onCreate. create() looks up the name with getCursorArgs before inserting, so names
 * added this way stay unique.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;

/** 访问数据库的工具类 */

public class ChildTordbUtil {
	/**
	 * Built by the first getIntence call; Contexts passed on later calls are ignored.
	 */
	private static ChildTordbUtil db;
	/**
	 * Returns the name of the name column, not a stored value, for use as a projection in
	 * getCursor or getCursorArgs.
	 */
	public String getOnlineID() {
		return torName;
		
	}
	public String getKEY() {
		return KEY;
	}
	private final String KEY = "_id";
	private DatabaseHelper mdbHelper;
	/**
	 * Set only between open() and close(); every query and write method below reads it.
	 */
	private SQLiteDatabase mdb = null;
	private final String torName = "torname";

	private final String DABABASE_NAME = "dbForChildTor.db";
	private int DATABASE_VERSION = 1;
	private final String TABLE_OVER = "child";
	private final String USR_TABLE_CREATED = "create table if not exists "
			+ TABLE_OVER + " (" + KEY + " integer primary key autoincrement,"
			+ torName
			+ " text not null" + ");";

	private ChildTordbUtil(Context context) {
		mdbHelper = new DatabaseHelper(context);
	}

	public static ChildTordbUtil getIntence(Context ctx) {
		if (db == null) {
			db = new ChildTordbUtil(ctx);
		}
		return db;
	}

	/**
	 * Polls every 100 ms until an earlier opener calls close(), then takes the database.
	 */
	public synchronized ChildTordbUtil open() throws SQLiteException {
		// wait gives up the lock while another caller still has the database open, so its close
		// can run.
		while (mdb != null) {
			try {
				wait(100);
			} catch (Exception e) {
			}
		}
		// getWritableDatabase triggers onOpen, which creates the table if it is absent.
		mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	public synchronized void close() {
		mdbHelper.close();
		mdb = null;
	}


	/**
	 * Inserts only when no row holds this name, so calling create("a") twice leaves one row;
	 * returns 0 in both cases.
	 */
	public long create(String name) {
		// The null projection selects all columns; only the row count is used.
		Cursor c = getCursorArgs(null, new String[] { name });
		if (c.getCount() > 0) {
			c.close();
		} else {
			c.close();
			
			ContentValues args = new ContentValues();
			args.put(torName, name);
			mdb.insert(TABLE_OVER, null, args);
			Log.e("tag", "insert child torrent " + name);
		}
		return 0;
	}

	/**
	 * Adds every stored name to the caller's set, so repeated names collapse; an empty table
	 * leaves the set unchanged.
	 */
	public void fetchAllChild(HashSet<String> set) throws Exception {
		Cursor c = mdb.query(TABLE_OVER, new String[] { torName }, null,
				null, null, null, null);
		// The count check is needed because the do-while reads a row before moveToNext is tested.
		if (c.getCount() > 0) {
			int name = c.getColumnIndex(torName);
			c.moveToFirst();
			do {
				set.add(c.getString(name));
			} while (c.moveToNext());
		}
		c.close();
	}

	public boolean delete(String name) {
		int i;
		// "-1" deletes every row; any other value deletes exact name matches. The method returns
		// true either way, and only the log shows whether anything matched.
		if (name.equals("-1")) {
			i = mdb.delete(TABLE_OVER, null, null);
		} else {
			i = mdb.delete(TABLE_OVER, torName + "=?", new String[] { name });
		}
		if (i > 0)
			Log.e("tag", "delete child torrent " + name);
		else
			Log.e("tag", "not found child torrent " + name);
		return true;
	}

	public Cursor getCursor(String... name) {
		Cursor mCursor = mdb.query(TABLE_OVER, name, null, null, null, null,
				null);

		// Leaves the cursor on the first row so callers can read at once; on an empty result it
		// stays past the end.
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * key is the projection (null for all columns) and name holds the one value bound to the name
	 * placeholder.
	 */
	public Cursor getCursorArgs(String[] key, String[] name) {
		Cursor mCursor = mdb.query(TABLE_OVER, key, torName + "=?", name, null,
				null, null);

		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * key is the _id of the row to rename, as text; returns true whether or not a row changed.
	 */
	public boolean update(String key, String name) {
		String where = KEY + "= ?";
		String[] whereValue = { key };

		ContentValues values = new ContentValues();
		values.put(torName, name);

		mdb.update(TABLE_OVER, values, where, whereValue);
		return true;
	}

	public class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onOpen(SQLiteDatabase db) {

			// Runs create-if-not-exists on every open, so the table exists even though onCreate
			// does nothing; errors are swallowed.
			try {
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// onCreate is empty, so an upgrade leaves the schema as it is.
			onCreate(db);
		}
	}
}
