/*
 * Keeps a per-user, per-site SQLite record of local files, their remote "disk" path, remote id and
 * upload state, behind a lazily created singleton. Each public data method wraps its work in
 * open() and close(). open() waits on a busy flag and opens the writable database the first time
 * it is needed. The private insert, update and Insert helpers assume that wrapper is already in
 * place. Rows are matched on path plus disk, scoped by userid and sitecode. Most calls take both
 * from GloableParameters.login, using the first site's JGID. record() and getFileList() exchange
 * maps keyed "path#$%disk", while getUpload() and getUploaded() fill sets with "path#disk"
 * strings.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.LocalFileItem;
import com.jalnorio.jpushdemo.domain.NetFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class UploadFileDBUtil {

	public String getFilePath()
	{
		return "path";
	}
	
	public String getUpload()
	{
		return "upload";
	}
	
	public String getKEY()
	{
		return "_id";
	}
	
	public String getSiteCode()
	{
		return "sitecode";
	}
	

	private final String KEY = "_id";

	private SQLiteDatabase mdb;
	private final String DABABASE_NAME = "file.db";
	private final String TABLE_USR = "upload_file";
	/**
	 * upload holds the text of a boolean ("true"/"false"), and time holds a file's lastModified
	 * milliseconds as text, so both are compared as strings.
	 */
	private final String USR_TABLE_CREATED = "create table if not exists "
			+ TABLE_USR
			+ " (_id integer primary key autoincrement,"+
			"path text not null,"+
			"upload text,"+
			"userid text,"+
			"sitecode text,"+
			"time text," +
			"disk text,"
			+"netid text);";
	
	private DatabaseHelper mdbHelper;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table and every
	 * record in it.
	 */
	private int DATABASE_VERSION = 4;

	public class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * The table is created in onOpen instead, so a new database gets its table the first time
		 * it is opened.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// onCreate is empty, so the table comes back only through the next onOpen.
			db.execSQL("drop table if exists " + TABLE_USR);
			onCreate(db);

		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			try {
				// "if not exists" lets this run on every open without failing on an existing
				// table; any error is swallowed.
				db.execSQL(USR_TABLE_CREATED);
			} catch (Exception e) {
			}
		}

	}

	private UploadFileDBUtil(Context mContext) {
		mdbHelper = new DatabaseHelper(mContext);
	}

	private static UploadFileDBUtil db;

	/**
	 * The Context from the first call builds the helper; later calls return the same instance
	 * whatever Context they pass.
	 */
	public static UploadFileDBUtil getIntence(Context paramContext) {
		if (db == null) {
			db = new UploadFileDBUtil(paramContext);
		}

		return db;
	}

	public static void realClose() {
		if (db != null) {
			db.Close();
		}
	}

	/**
	 * Clearing the static reference makes the next getIntence build a new instance and helper.
	 */
	private void Close() {
		try {
			mdbHelper.close();
			db = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Busy flag shared by open() and close(); volatile so a waiting thread sees close() clear it.
	 */
	private volatile boolean open = false;

	// Waits until no other operation holds the database, then marks it as in use
	private synchronized UploadFileDBUtil open() throws SQLiteException {
		while (open) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		open = true;

		// The database is fetched once and reused across calls.
		if (mdb == null)
			mdb = mdbHelper.getWritableDatabase();

		return this;
	}

	/**
	 * Only releases the busy flag; the database connection stays open.
	 */
	private void close() {
		if (open)
			open = false;
	}

	/**
	 * Collects every disk value for the current user and site, closes the cursor, then deletes
	 * matching rows one disk value at a time. The match is a plain text prefix, so path "/a"
	 * removes "/a/x" and also "/ab".
	 */
	public void deleteAll(String path)
	{
		open();
		String[] columns = new String[] {  "disk" };
		Cursor mCursor = getCursorArgs(columns,new String[]{GloableParameters.login.id,GloableParameters.login.site[0].JGID});
		if(mCursor.getCount()>0)
		{
			ArrayList<String> list = new ArrayList<String>();
			

			int l = mCursor.getColumnIndex("disk");

			// getCount() > 0 guarantees a first row, which the do-while needs.
			mCursor.moveToFirst();
			
			do {
				
					try {

						String tmp = mCursor.getString(l);
						list.add(tmp);
					} catch (Exception e) {
						Log.e("tag", "all course error\n" + e.toString());
					}

			} while (mCursor.moveToNext());
			
			mCursor.close();
			
			for(  int i=0;i<list.size();i++)
			{
				String tmp = list.get(i);
				if(tmp == null || !tmp.startsWith(path))
					continue;
		
				mdb.delete(TABLE_USR, "disk=? and userid=? and sitecode=?",
						new String[] { tmp,GloableParameters.login.id,GloableParameters.login.site[0].JGID });
			}
		}
		
		
		close();
	}
	
	/**
	 * Depth of a path measured as its number of '/' characters, e.g. "/docs/a.txt" gives 2.
	 */
	private int getCount(String disk)
	{
		char[] data = disk.toCharArray();
		
		int result =0;
		
		for(int i=0;i<data.length;i++)
		{
			if(data[i] == '/')
				result++;
		}
		
		return result;
	}
	
	// Removes uploaded records directly below root that are no longer in clist
	public void updateRecord(ArrayList<NetFileItem> clist, String root)
	{
		open();
		String[] columns = new String[] { "disk", "upload"
				};

		Cursor mCursor = getCursorArgs(columns,new String[]{GloableParameters.login.id, GloableParameters.login.site[0].JGID
		});

		if (mCursor.getCount() > 0) {
			
			ArrayList<String> list = new ArrayList<String>();
			
			int k = mCursor.getColumnIndex("upload");
			int l = mCursor.getColumnIndex("disk");

			mCursor.moveToFirst();
			
			// A direct child has one more slash than root, e.g. root "/docs" (1) means children
			// such as "/docs/a" (2).
			int count = getCount(root) + 1;
			
			HashSet<String> set = new HashSet<String>();
			for(int i=0;i<clist.size();i++)
			{
				set.add(clist.get(i).path);
			}
			
			do {
				
					try {
						// continue in a do-while still evaluates moveToNext(), so rows not yet
						// uploaded are skipped rather than repeated. A null upload value throws
						// and is logged by the catch below.
						if(mCursor.getString(k).equals("false"))
							continue;

						String tmp = mCursor.getString(l);
		
						if(tmp != null)
						{
							if(getCount(tmp) == count && tmp.startsWith(root) && !set.contains(tmp))
								list.add(tmp);
						}
					} catch (Exception e) {
						Log.e("tag", "all course error\n" + e.toString());
					}

			} while (mCursor.moveToNext());
			
			mCursor.close();
			
			for(  int i=0;i<list.size();i++)
			{
				String tmp = list.get(i);
				mdb.delete(TABLE_USR, "disk=? and userid=? and sitecode=?",
						new String[] { tmp,GloableParameters.login.id,GloableParameters.login.site[0].JGID });
			}

		}
		
		close();
	}
	
	/**
	 * Removes uploaded records whose disk path starts with none of the paths in clist. An empty
	 * clist therefore removes every uploaded record of the current user and site.
	 */
	public void updateRecord(ArrayList<NetFileItem> clist)
	{
		open();
		String[] columns = new String[] { "disk", "upload"
				};

		Cursor mCursor = getCursorArgs(columns,new String[]{GloableParameters.login.id, GloableParameters.login.site[0].JGID
		});

		if (mCursor.getCount() > 0) {
			
			ArrayList<String> list = new ArrayList<String>();
			
			int k = mCursor.getColumnIndex("upload");
			int l = mCursor.getColumnIndex("disk");

			mCursor.moveToFirst();
			
			do {
				
					try {
						if(mCursor.getString(k).equals("false"))
							continue;

						String tmp = mCursor.getString(l);
		
						if(tmp != null)
						{
							boolean find = false;
							for(int i=0;i<clist.size();i++)
							{
								if(tmp.startsWith(clist.get(i).path))
								{
									find = true;
									break;
								}

							}
							
							if(!find)
								list.add(tmp);
						}
					} catch (Exception e) {
						Log.e("tag", "all course error\n" + e.toString());
					}

			} while (mCursor.moveToNext());
			
			mCursor.close();
			
			for(  int i=0;i<list.size();i++)
			{
				String tmp = list.get(i);
				mdb.delete(TABLE_USR, "disk=? and userid=? and sitecode=?",
						new String[] { tmp,GloableParameters.login.id,GloableParameters.login.site[0].JGID });
			}

		}
		
		close();
	}
	
	/**
	 * whereValues must hold userid first, then sitecode, to match the placeholders.
	 */
	private Cursor getCursorArgs(String[] columns,String[] whereValues)
	{
		String whereClause = "userid=? and sitecode=?";
		
		Cursor mCursor = mdb.query(TABLE_USR, columns, whereClause, whereValues, null, null, null);

		return mCursor;
	}
	
	/**
	 * Returns every record regardless of upload state. The set is cleared first, so it reflects
	 * only the database.
	 */
	public void getUpload(HashSet<String> ulist)
	{
		open();
		ulist.clear();
		String[] columns = new String[] { getFilePath(), "disk" };

		Cursor mCursor = getCursorArgs(columns,new String[]{GloableParameters.login.id, GloableParameters.login.site[0].JGID
		});
		
		if (mCursor == null) {
			close();
		} else {

			if (mCursor.getCount() > 0) {
				
				int i = mCursor.getColumnIndex("disk");
				int j = mCursor.getColumnIndex(getFilePath());

				mCursor.moveToFirst();
				
				do {
	
						ulist.add(mCursor.getString(j) + "#" + mCursor.getString(i));
						
					} while (mCursor.moveToNext());
				
			}

			mCursor.close();
			close();
		}
	}
	
	
	public void getUploaded(HashSet<String> ulist)
	{
		open();
		ulist.clear();
		String[] columns = new String[] { getFilePath(), "disk" };

		String whereClause = "userid=? and sitecode=? and upload=?";
		// "true" matches the text stored from ""+boolean.
		String[] whereValues = new String[] { GloableParameters.login.id, GloableParameters.login.site[0].JGID,"true"};
		Cursor mCursor = mdb.query(TABLE_USR, columns, whereClause, whereValues, null, null, null);

		if (mCursor == null) {
			close();
		} else {

			if (mCursor.getCount() > 0) {
				
				int i = mCursor.getColumnIndex("disk");
				int j = mCursor.getColumnIndex(getFilePath());

				mCursor.moveToFirst();
				
				do {
	
						ulist.add(mCursor.getString(j) + "#" + mCursor.getString(i));
						
					} while (mCursor.moveToNext());
				
			}

			mCursor.close();
			close();
		}
	}

	
	/**
	 * Uses the given userid and sitecode instead of the login. Entries are added without clearing
	 * the map, so an existing key is overwritten. Only rows whose local file still exists are
	 * added. A row whose time cannot be parsed as a long is logged and skipped.
	 */
	public void getFileList(HashMap<String, LocalFileItem> ulist,String userid,String sitecode) {
		
		
		open();
		String[] columns = new String[] { getFilePath(), getUpload(),"time","disk","netid" };

		Cursor mCursor = getCursorArgs(columns,new String[]{userid, sitecode
		});
		
		if (mCursor.getCount() > 0) {
			
			int i = mCursor.getColumnIndex(getFilePath());
			int j = mCursor.getColumnIndex(getUpload());
			int k = mCursor.getColumnIndex("time");
			int l = mCursor.getColumnIndex("disk");
			int m = mCursor.getColumnIndex("netid");

			mCursor.moveToFirst();
			
			do {
				
					try {
						LocalFileItem item = new LocalFileItem();						
						item.upload = Boolean.parseBoolean(mCursor.getString(j));
						item.time = Long.parseLong(mCursor.getString(k));
						item.diskPath =mCursor.getString(l);
						item.id = mCursor.getString(m);
						String tmp = mCursor.getString(i);						
						File f = new File(tmp);
						
						if(f.exists()) {
							// Stored time 1000 with lastModified 2000 means the file changed after
							// it was recorded, so it is reported as not uploaded.
							if(item.time <f.lastModified())
								item.upload = false;
		
							ulist.put(tmp + "#$%" + item.diskPath, item);
						}
						
					} catch (Exception e) {
						Log.e("tag", "all course error\n" + e.toString());
					}

			} while (mCursor.moveToNext());
			
			mCursor.close();
		}
		
		close();

	}
		
	/**
	 * Each key is cut back to the local path before the "#$%" separator. Files missing from disk
	 * are skipped. The stored time is the file's current lastModified, not item.time.
	 */
	public void record(HashMap<String, LocalFileItem>  map,String userid,String sitecode) {
		open();
		Iterator<Map.Entry<String, LocalFileItem>> itr = map.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, LocalFileItem> entry = itr.next();
			
			String path = entry.getKey();
			if(path.contains("#$%"))
			{
				path = path.substring(0, path.indexOf("#$%"));
			}
			File f = new File(path);

			if(f.exists()){
				insert(path, ""+entry.getValue().upload, userid, sitecode,""+f.lastModified(),entry.getValue().diskPath,entry.getValue().id);
			}
		}
		
		close();
	}

	/**
	 * Looks up the row for path, user, site and disk. If there is none, it inserts one. Otherwise
	 * it rewrites the row when it is not uploaded, when it is uploaded but its time differs, or
	 * when the net id differs. TextUtils.equals counts two nulls as equal, so an uploaded row with
	 * the same time and id is left alone.
	 */
	private void insert(String path, String upload,String userid,String sitecode,String time,String diskpath,String id) {
		String[] columns = new String[] { "upload","time","netid" };
		String[] whereValues = new String[] { path, userid, sitecode ,diskpath };
		String whereClause =  "path=? and userid=? and sitecode=? and disk=?";
		
	 
		Cursor mCursor = mdb.query(TABLE_USR, columns, whereClause, whereValues, null, null, null);
		
		if (mCursor == null || mCursor.getCount() <= 0) {
			Insert(path, upload, userid, sitecode,time,diskpath,id);
		}
		else{
			
			mCursor.moveToFirst();
			int j = mCursor.getColumnIndex("upload");
			int k = mCursor.getColumnIndex("time");
			int l = mCursor.getColumnIndex("netid");
			boolean upload1 = Boolean.parseBoolean(mCursor.getString(j));
			String time1 = mCursor.getString(k);
			String newid = mCursor.getString(l);

			if((upload1 && !time1.equals(time)) 
					|| !upload1 || !TextUtils.equals(id, newid))
			{
				update(path, upload,userid, sitecode,time,diskpath,id);
			}
		}
		if (mCursor != null)
			mCursor.close();
	}
	
	
	
	/**
	 * disk is written back with the value it was matched on. Returns whether any row changed.
	 */
	private boolean update(String path, String upload,String userid,String sitecode,String time,String disk,String id) {
		String where = "path=? and userid=? and sitecode=? and disk=?";
        String[] wherevalues = new String[]{path,userid,sitecode,disk};
        int tmp = 0;
            ContentValues cv = new ContentValues();
            cv.put("upload", upload);
            cv.put("time", time);
            cv.put("disk", disk);
            cv.put("netid", id);
            
            tmp = mdb.update(TABLE_USR, cv, where, wherevalues);

        return tmp > 0;
	}

	
	
	
	public void updateFile(String path, String upload,String userid,String sitecode,String time,String disk,String id) {
		open();
		update(path, upload,userid, sitecode,time,disk,id);
		close();
	}
	
	public void insertChild(String path, String upload,String userid,String sitecode,String time,String disk,String id) {
		open();
		insert(path, upload, userid, sitecode,time,disk,id);
		close();
		
	}
	

	/**
	 * Inserts a new upload record; always returns 0.
	 */
	private long Insert(String path, String upload,String userid,String sitecode,String time,String disk,String id) {
		// getFilePath(), getUpload() and getSiteCode() supply the column names "path", "upload"
		// and "sitecode".
		ContentValues initialValues = new ContentValues();
		initialValues.put(getFilePath(), path);
		initialValues.put(getUpload(), upload);
		initialValues.put("userid", userid);
		initialValues.put(getSiteCode(), sitecode);
		initialValues.put("time", time);
		initialValues.put("disk", disk);
		initialValues.put("netid", id);
		
		mdb.insert(TABLE_USR, null, initialValues);

		return 0;
	}

	/**
	 * Deletes the current user's records with the given net id, or every
	 * record when the id is "-1".
	 */
	public void delete(String id) {
		

		open();
		String whereClause = "userid=? and sitecode=? and netid=?";
	    String[] whereValues = new String[] { GloableParameters.login.id, GloableParameters.login.site[0].JGID,id };
	    
	    if(id.equals("-1"))
	    {
	    	// A null where clause removes rows of all users and sites.
	    	mdb.delete(TABLE_USR, null, null);
	    }
	    else{
	    	mdb.delete(TABLE_USR, whereClause, whereValues);
	    }
		close();

	}

}
