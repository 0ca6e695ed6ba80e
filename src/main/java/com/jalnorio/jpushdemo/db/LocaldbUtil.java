/*
 * Keeps, for the logged-in user and the first site's JGID, a list of file paths tagged with a type
 * in a local SQLite table. getAll and getAll2 read those paths back as PhotoDirItem or File
 * objects, record and record2 add paths, and delete removes them by path. Every public method
 * brackets its work with open() and close(), which only set and clear a busy flag; the
 * SQLiteDatabase stays open across calls until realClose(). User id and site code are read from
 * GloableParameters.login on every call, so login and site[0] must be set first.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.PhotoDirItem;

import java.io.File;
import java.util.LinkedList;

public class LocaldbUtil {

	/**
	 * Single shared instance, built lazily by getIntence; the Context from the first call is the
	 * one the helper keeps.
	 */
	private static LocaldbUtil db=null;
	private final String DABABASE_NAME="local.db";
	private final String TABLE_USR="local";
	/**
	 * Only usrid is required. There is no unique constraint, so duplicate rows are avoided only by
	 * the lookup in create().
	 */
	private final String USR_TABLE_CREATED="create table if not exists "+TABLE_USR+" (_id integer primary key autoincrement," +
			"usrid text not null," +
			"sitecode text," +
			"path text," +
			"type text" +
			");";
	//数据库版本
	private int DATABASE_VERSION = 1;
	//数据库帮助对象
	private DatabaseHelper mdbHelper;
	private SQLiteDatabase mdb;

	private LocaldbUtil(Context mContext) {
		mdbHelper = new DatabaseHelper(mContext);
	}
	public static LocaldbUtil getIntence(Context paramContext)
	{
		if (db == null) {
			db = new LocaldbUtil(paramContext);

		}
		return db;
	}



	//查询当前用户指定类型的全部路径
	public void getAll(LinkedList<PhotoDirItem> items,String type) {

		open();
		try {
		String selection = "usrid=? and sitecode=? and type=?";// mdb.query(表名, 列的数组, 查询条件(where), where中的占位符 , 分组过滤
		// The site code always comes from site[0]. If login or site is missing, the resulting
		// RuntimeException goes to the catch below.
		String[] selectionArgs = {GloableParameters.login.id,GloableParameters.login.site[0].JGID, type};
		Cursor mCursor = mdb.query(TABLE_USR,
				new String[] {
				"path"},
				selection,
				selectionArgs,
				null,
				null,
				null);
		// A fresh cursor sits before the first row, so this moves it onto row one. On an empty
		// result moveToFirst fails, which is why getCount is checked next.
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		else if (mCursor == null) {
			close();
			return;
		}

		if(mCursor.getCount()>0){
			// do-while reads the current row before advancing, because the cursor already sits on
			// the first row.
			do {
				File f=new File(mCursor.getString(0));
				PhotoDirItem temp=new PhotoDirItem();
				temp.f=f;
				items.add(temp);
			}while(mCursor.moveToNext());
		}
		mCursor.close();
		} catch (RuntimeException e) {
			// Clears the busy flag before rethrowing so that later callers are not left waiting in
			// open().
			close();
			throw e;
		}
		close();
	}

	//查询当前用户指定类型的全部路径
	public void getAll2(LinkedList<File> items,String type) {

		open();
		try {
		String selection = "usrid=? and sitecode=? and type=?";// mdb.query(表名, 列的数组, 查询条件(where), where中的占位符 , 分组过滤
		String[] selectionArgs = {GloableParameters.login.id,GloableParameters.login.site[0].JGID, type};
		Cursor mCursor = mdb.query(TABLE_USR,
				new String[] {
				"path"},
				selection,
				selectionArgs,
				null,
				null,
				null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		else if (mCursor == null) {
			close();
			return;
		}

		if(mCursor.getCount()>0){
			do {
				File f=new File(mCursor.getString(0));
				items.add(f);
			}while(mCursor.moveToNext());
		}
		mCursor.close();
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		close();
	}

	//打开数据库
	private volatile boolean open=false;
	/**
	 * A second caller sleeps in 100 ms steps while holding this monitor until close(), which is
	 * unsynchronized, clears the flag. The database is obtained once and reused until Close() sets
	 * mdb to null.
	 */
	private synchronized LocaldbUtil open() throws SQLiteException {
		while(open){
			try{ Thread.sleep(100);}catch(Exception e){}
		}
		if(mdb==null){
			mdb = mdbHelper.getWritableDatabase();
		}
		open=true;
		return this;
	}

	/**
	 * Really closes the connection. The next open() reopens it through the helper because mdb is
	 * null again.
	 */
	public static void realClose(){
		if(db!=null){
			db.Close();
		}
	}

	private void Close(){
		if (mdb != null) {
			mdb.close();
			mdb=null;
		}
	}
	//关闭数据库
	private void close() {
		if(open)
			open=false;
	}

	/**
	 * Every path is inserted under one open/close pair. If an insert throws part way, rows already
	 * inserted stay.
	 */
	public void record(LinkedList<PhotoDirItem> items,String type) {
		open();
		try {
		for (int i = 0; i < items.size(); i++) {
			create(items.get(i).f.getAbsolutePath(),type);
		}
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		close();
	}

	public void record2(LinkedList<File> items,String type) {
		open();
		try {
		for (int i = 0; i < items.size(); i++) {
			create(items.get(i).getAbsolutePath(),type);
		}
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		close();
	}

	/**
	 * Inserts only when no row has the same usrid, sitecode, path and type, and returns 0 on every
	 * path. For example, recording "/a" twice with type "x" gives one row, while adding it with
	 * type "y" gives a second row.
	 */
	private long create(String path,String type) {

		String selection = "usrid=? and sitecode=? and path=? and type=?";// mdb.query(表名, 列的数组, 查询条件(where), where中的占位符 , 分组过滤
		String[] selectionArgs = {GloableParameters.login.id,GloableParameters.login.site[0].JGID, path,type};
		Cursor mCursor = mdb.query(TABLE_USR,
				new String[] {"_id"},
				selection,
				selectionArgs,
				null,
				null,
				null);
		if (mCursor != null && !mCursor.isFirst()) {
			mCursor.moveToFirst();
		}
		else if (mCursor == null) {
			close();
			return 0;
		}

		if(mCursor.getCount()<=0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("usrid",GloableParameters.login.id);
			initialValues.put("sitecode", GloableParameters.login.site[0].JGID);
			initialValues.put("path", path);
			initialValues.put("type", type);
			mdb.insert(TABLE_USR, null, initialValues);
		}
		mCursor.close();
		return 0;
	}

	//删除一条记录
	public boolean delete(String path) {
		open();
		try {
		String whereClause = "usrid=? and sitecode=? and path=?";
		String[] whereArgs = {GloableParameters.login.id,GloableParameters.login.site[0].JGID,path};
		mdb.delete(TABLE_USR, whereClause, whereArgs);
		} catch (RuntimeException e) {
			close();
			throw e;
		}
		close();
		return true;
	}

	public class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context) {
			super(context, DABABASE_NAME, null, DATABASE_VERSION);

		}
		/**
		 * Intentionally empty. The table is created in onOpen with "if not exists", which runs on
		 * every open, including a first-time one.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		}
		@Override
		public void onOpen(SQLiteDatabase db) {
			try{db.execSQL(USR_TABLE_CREATED);}
			catch(Exception e){}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the table. It is recreated by onOpen, not by onCreate, when the database is
			// next opened.
			db.execSQL("drop table if exists "+TABLE_USR);
			onCreate(db);
		}
	}


}
