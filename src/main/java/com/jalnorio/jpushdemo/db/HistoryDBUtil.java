/*
 * Records file history entries (type, path, time, disk) for the logged-in user and the first site
 * in GloableParameters.login, and reads them back grouped by day. One shared instance from
 * getIntence holds one writable connection. That connection opens lazily on first use and stays
 * open until realClose. Every public method calls open() first and close() in a finally block. The
 * pair only raises and clears a busy flag, so one operation waits for the previous one to finish.
 * The table is created on each database open rather than in onCreate.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.HistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class HistoryDBUtil
{
	/**
	 * Shared instance: getIntence creates it on first call and Close sets it back to null.
	 */
	private static HistoryDBUtil db;

	private HistoryDBUtil(Context mContext)
	{
		// Field initializers run before this constructor body whatever their position in the
		// class, so DATABASE_VERSION and the names are already set when DatabaseHelper reads them.
		mdbHelper = new DatabaseHelper(mContext);
	}

	private final String DABABASE_NAME = "history.db";
	private final String TABLE_USR = "history";
	/**
	 * Rows are scoped by userid and sitecode; time holds epoch milliseconds.
	 */
	private final String USR_TABLE_CREATED = "create table if not exists "
			+ TABLE_USR + " (_id integer primary key autoincrement,"
			+ "userid text," + "sitecode text," + "type integer,"
			+ "path text," + "time long," + "disk text" + ");";

	/**
	 * Closes the helper and drops the shared instance, so the next getIntence builds a new one
	 * with a new connection.
	 */
	public static void realClose()
	{
		if (db != null) db.Close();
	}

	private void Close()
	{
		try
		{
			mdbHelper.close();
			db = null;
		}
		catch (Exception e)
		{

		}
	}

	private int DATABASE_VERSION = 1;
	private SQLiteDatabase mdb;

	/**
	 * Raised by open() and cleared by close(); each public method clears it in a finally so an
	 * exception does not leave it raised.
	 */
	private volatile boolean open = false;

	// 等待其他操作结束后再占用数据库
	private synchronized HistoryDBUtil open() throws SQLiteException
	{
		// Polls every 100 ms until the flag clears; the connection is fetched only once and reused
		// afterwards.
		while (open)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}
		}
		open = true;
		if (mdb == null) mdb = mdbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Only lowers the flag; the database itself stays open until realClose.
	 */
	private void close()
	{
		if (open) open = false;
	}

	public class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db)
		{
			try
			{
				// Creating the table here with "if not exists" ensures it exists after every open,
				// including after onUpgrade drops it, since onCreate does nothing.
				db.execSQL(USR_TABLE_CREATED);
			}
			catch (Exception e)
			{

			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("drop table if exists " + TABLE_USR);
			onCreate(db);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

		}
	}

	private DatabaseHelper mdbHelper;

	/**
	 * Selects rows of one user and site, newest time first.
	 */
	private Cursor getCursorArgs(String[] args, String[] selection)
	{

		String where = "userid=? and sitecode=?";
		Cursor mCursor = mdb.query(TABLE_USR, args, where, selection, null,
				null, "time desc");
		return mCursor;
	}

	private String getDate(long time)
	{
		// Formats milliseconds in the device's default time zone; getList splits the result at the
		// space into the date and time parts.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return formatter.format(calendar.getTime());
	}

	public void getList(LinkedList<String> date,
			LinkedList<LinkedList<HistoryItem>> all)
	{
		open();
		Cursor mCursor = null;
		try
		{
			date.clear();
			all.clear();
			String[] args = new String[]
			{ "type", "path", "time", "disk" };
			// Needs GloableParameters.login set, with at least one site, before any call; only
			// rows of that user and first site are read.
			String[] selection = new String[]
			{ GloableParameters.login.id, GloableParameters.login.site[0].JGID };
			mCursor = getCursorArgs(args, selection);
			if (mCursor != null)
			{
				if (mCursor.getCount() > 0)
				{
					mCursor.moveToFirst();
					String current = "";
					LinkedList<HistoryItem> list = null;
					// Rows arrive newest first and a new group starts whenever the date part
					// changes: times 2-Mar 10:00, 2-Mar 09:00, 1-Mar 23:00 give date [2-Mar,
					// 1-Mar] and all [[10:00, 09:00], [23:00]].
					do
					{
						String str[] = getDate(mCursor.getLong(2)).split(" ");
						if (!current.equals(str[0]))
						{
							date.add(str[0]);
							current = str[0];
							list = new LinkedList<HistoryItem>();
							all.add(list);
						}
						HistoryItem item = new HistoryItem();
						// Column indexes follow the args order: 0 type, 1 path, 2 time, 3 disk.
						item.path = mCursor.getString(1);
						item.time = str[1];
						item.type = mCursor.getInt(0);
						item.disk = mCursor.getString(3);
						list.add(item);
					} while (mCursor.moveToNext());

				}
			}
		}
		finally
		{
			if (mCursor != null) mCursor.close();
			close();
		}
	}

	public void add(int type, String path, long time)
	{
		open();
		try
		{
			ContentValues values = new ContentValues();
			// Type and time go in as digit strings; SQLite column affinity stores them as numbers,
			// which getList reads with getInt and getLong.
			values.put("type", type + "");
			values.put("path", path);
			values.put("time", time + "");
			// This overload stores an empty disk value.
			values.put("disk", "");
			values.put("userid", GloableParameters.login.id);
			values.put("sitecode", GloableParameters.login.site[0].JGID);
			mdb.insert(TABLE_USR, null, values);
		}
		finally
		{
			close();
		}
	}

	public void add(int type, String dir, String[] base, long time)
	{
		open();
		try
		{
			for (int i = 0; i < base.length; i++)
			{
				String path;
				// An empty dir stores the bare name, otherwise dir "docs" and name "a.txt" give
				// "docs/a.txt"; every entry shares the same time.
				if (dir.isEmpty()) path = base[i];
				else path = dir + "/" + base[i];
				ContentValues values = new ContentValues();
				values.put("type", type + "");
				values.put("path", path);
				values.put("time", time + "");
				values.put("disk", "");
				values.put("userid", GloableParameters.login.id);
				values.put("sitecode", GloableParameters.login.site[0].JGID);
				mdb.insert(TABLE_USR, null, values);
			}
		}
		finally
		{
			close();
		}
	}

	public void add(int type, String dir, String[] base, String disk, long time)
	{
		open();
		try
		{
			for (int i = 0; i < base.length; i++)
			{
				String path;
				if (dir.isEmpty()) path = base[i];
				else path = dir + "/" + base[i];
				ContentValues values = new ContentValues();
				values.put("type", type + "");
				values.put("path", path);
				values.put("time", time + "");
				values.put("disk", disk);
				values.put("userid", GloableParameters.login.id);
				values.put("sitecode", GloableParameters.login.site[0].JGID);
				mdb.insert(TABLE_USR, null, values);
			}
		}
		finally
		{
			close();
		}
	}
	
	public void add(int type, String path, long time, String disk)
	{
		open();
		try
		{
			ContentValues values = new ContentValues();
			values.put("type", type + "");
			values.put("path", path);
			values.put("time", time + "");
			values.put("disk", disk);
			values.put("userid", GloableParameters.login.id);
			values.put("sitecode", GloableParameters.login.site[0].JGID);
			mdb.insert(TABLE_USR, null, values);
		}
		finally
		{
			close();
		}
	}

	public void add(HashSet<String> set, int type, String disk)
	{
		// One timestamp for all entries puts them in one group in getList; HashSet iteration order
		// decides the insert order.
		long time = System.currentTimeMillis();
		open();
		try
		{
			for (Iterator<String> itr = set.iterator(); itr.hasNext();)
			{
				String entry = itr.next();
				ContentValues values = new ContentValues();
				values.put("type", type + "");
				values.put("path", entry);
				values.put("time", time + "");
				values.put("disk", disk);
				values.put("userid", GloableParameters.login.id);
				values.put("sitecode", GloableParameters.login.site[0].JGID);
				mdb.insert(TABLE_USR, null, values);
			}
		}
		finally
		{
			close();
		}
	}

	public void delete()
	{
		open();
		try
		{
			String[] where = new String[]
			{ GloableParameters.login.id, GloableParameters.login.site[0].JGID };
			// Removes only the history of the current user and first site.
			mdb.delete(TABLE_USR, "userid=? and sitecode=?", where);
		}
		finally
		{
			close();
		}
	}

	/**
	 * Returns the shared instance, creating it from the given context only on the first call;
	 * contexts passed later are ignored.
	 */
	public static HistoryDBUtil getIntence(Context context)
	{
		if (db == null)
		{
			db = new HistoryDBUtil(context);
		}
		return db;
	}
}
