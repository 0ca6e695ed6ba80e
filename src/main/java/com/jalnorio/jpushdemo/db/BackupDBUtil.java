/*
 * Keeps a list of file paths in a separate backup.db, each row tagged with the current login's id
 * and the JGID of its first site from GloableParameters.login. A lazily created singleton wraps a
 * SQLiteOpenHelper; each public read or write calls open(), which waits until the open flag is
 * clear and then sets it, and clears the flag again with close() in a finally block. The table is
 * created with "if not exists" in onOpen rather than in onCreate, and realClose closes the helper
 * and drops the singleton.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalnorio.jpushdemo.GloableParameters;

import java.util.ArrayList;
import java.util.HashSet;

public class BackupDBUtil {
	/**
	 * Shared instance; realClose sets it back to null so the next getIntence builds a new one.
	 */
	private static BackupDBUtil db;
	private final String DABABASE_NAME = "backup.db";
	private final String TABLE_USR = "backup";
	private final String USR_TABLE_CREATED = "create table if not exists " + TABLE_USR + " (_id integer primary key autoincrement," 
											  + "path text not null,userid text,sitecode text);";
	private int DATABASE_VERSION = 1;
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;
	/**
	 * Busy flag for open()/close(); volatile so a close() from another thread is seen by the wait
	 * loop.
	 */
	private volatile boolean open = false;
	private BackupDBUtil(Context paramContext){
		mdbHelper = new DatabaseHelper(paramContext);
	}
	public static BackupDBUtil getIntence(Context paramContext)
	{
	    // Only the first call creates the instance; later calls return it and ignore their context
	    // argument.
	    if (db==null)
	    {
	      db = new BackupDBUtil(paramContext);
	    }
	    return db;
    }
	public static void realClose(){
		if (db != null){
			db.Close();
		}
	}
	private void Close()
	    {
	      try
	      {
	    	  mdbHelper.close();
	    	  db = null;
	      }
	      catch (Exception localException)
	      {
	      }
	    }
	private Cursor getCursorArgs(String[] list_name,String[] args)
	{
		Cursor mCursor = null;
		// Matches rows of one user and site; args must hold the user id first and the site code
		// second, in placeholder order.
		mCursor = mdb.query(TABLE_USR, list_name, "userid=? and sitecode=?", args, null, null, null);
		return mCursor;
	}
	public synchronized BackupDBUtil open()
	      throws SQLiteException
    {
	      // 等待其他使用者释放
	      while (open)
	      {
	          try
	          {
	        	// Polls every 100 ms while another user holds the flag; the method is
	        	// synchronized, so other callers of open() block on the monitor meanwhile.
	        	Thread.sleep(100);
	          }
	          catch(Exception ex)
	          {
	          };
	      }
	      open = true;
	      // The writable database is opened once and reused by later open() calls.
	      if (this.mdb == null)
	        this.mdb = this.mdbHelper.getWritableDatabase();
	      return this;
    }
	public void close()
    {
	      // Only releases the flag; the database stays open until realClose.
	      open = false;
    }
	public void getFileList(HashSet<String> list){
		open();
		try {
		// The caller's set is emptied first, so it ends up holding only this user's and site's
		// paths, with duplicates collapsed.
		list.clear();
		String[] name={
				"path"
		};
		Cursor mCursor = null;
		String[] args = {
				GloableParameters.login.id,
				GloableParameters.login.site[0].JGID
				};
		mCursor = getCursorArgs(name,args);
		// The count check is needed because the do-while reads a row before testing moveToNext,
		// which would fail on an empty cursor.
		if (mCursor.getCount()>0)
		{
		  int i = mCursor.getColumnIndex("path");
		  mCursor.moveToFirst();
		  do
		  {
		    try
		    {
		      String tmp = mCursor.getString(i);
		      list.add(tmp);
		    }
		    catch (Exception localException)
		    {
		      // A row that fails to read is logged and skipped; the rest are still collected.
		      Log.e("tag", "all course error\n" + localException.toString());
		    }
		  }
		  while (mCursor.moveToNext());
		}
		mCursor.close();
		} finally {
		close();
		}
	}
	public void insert(ArrayList<String> list){
		open();
		try {
		// Paths are inserted one at a time without a transaction, and the same path can be stored
		// more than once.
		for(int i = 0;i<list.size();i++){
			Insert(list.get(i));
		}
		} finally {
		close();
		}
	}
	private long Insert(String path)
    {
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("path", path);
	    initialValues.put("userid", GloableParameters.login.id);
	    initialValues.put("sitecode", GloableParameters.login.site[0].JGID);
	    mdb.insert(TABLE_USR, null, initialValues);	
	    // Returns 0 whatever the insert returned.
	    return 0l;
    }
	public void delete(ArrayList<String> paths){
		open();
		try {
		for(int i = 0;i<paths.size();i++){
			delete(paths.get(i));
		}
		} finally {
		close();
		}
	}
	
	private boolean delete(String pageID){
		// "-1" removes every row in the table, for all users and sites; any other value removes
		// only that path for the current user and site.
		if(pageID.equals("-1")){
	      mdb.delete(TABLE_USR, null, null);
		}else{
	      mdb.delete(TABLE_USR,"path=? and userid=? and sitecode=?" , new String[]{
	    		  pageID,
	    		  GloableParameters.login.id,
	    		  GloableParameters.login.site[0].JGID
	      });
	
		}
		return true;
	}
	public class DatabaseHelper extends SQLiteOpenHelper
	  {
	    public DatabaseHelper(Context context)
	    {
	      super(context, DABABASE_NAME, null, DATABASE_VERSION);
	    }
	
	    @Override
	    public void onOpen(SQLiteDatabase db){
	    	try{
		    	// onOpen runs on every open, so the table exists even on a fresh database, where
		    	// onCreate does nothing.
		    	db.execSQL(USR_TABLE_CREATED);
	        }catch (Exception e){}
	    }
	    @Override
	    public void onCreate(SQLiteDatabase db)
	      {
	      }
	    @Override
	    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
	    {
	      // After the drop, onCreate adds nothing; the table is recreated by onOpen.
	      paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_USR);
	      onCreate(paramSQLiteDatabase);
	      return;
	    }
	 }
	/**
	 * Queries the given columns over all rows and moves to the first row; on an exception it
	 * returns whatever cursor was obtained, possibly null.
	 */
	private Cursor getCursor(String... args) {
        Cursor cursor = null;
        try {
            cursor = mdb.query(TABLE_USR, args, null,null, null, null, null);
            if (cursor != null && !cursor.isFirst()) {
                cursor.moveToFirst();
            }
            return cursor;
        } catch (Exception ex) {
            return cursor;
        }
    }
}
