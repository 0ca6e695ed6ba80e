/*
 * Opens a per-user SQLite database holding the course table and brings its schema to version 2.
 * For a new database, onCreate builds the version-1 table and then runs the upgrade from version
 * 1, so the absurl column is added there too. For an existing version-1 file, onUpgrade adds that
 * column. The file name includes START_VERSION, so it stays the same when the schema version
 * changes.
 */
package com.jalnorio.jpushdemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.util.MyLog;

public class CourseDBHelper extends SQLiteOpenHelper {
	public static final String TAG = "CourseDBHelper";
	private static final int START_VERSION = 1;
	private static final int CURRENT_VERSION = 2;

	/**
	 * Static, so it is computed once when the class loads; later changes to usrName do not change
	 * the file name.
	 */
	private static String DABABASE_NAME = GloableParameters.usrName + "ULCdatabase" + START_VERSION
			+ ".db";

	private final String DB_ULC_L_COURSES_TABLE = "ULC_CourseTable";

	private final String DB_CREATE_COURSES_TABLE = "CREATE TABLE  if not exists "
			+ DB_ULC_L_COURSES_TABLE
			+ " (id INTEGER PRIMARY KEY,"
			+ "username TEXT," 
			+ "sitecode TEXT," 
			+ "courseid TEXT,"
			+ "coursename TEXT," 
			+ "filename TEXT,"
			+ "torname TEXT,"
			+ "downloadpercent TEXT," 
			+ "piclocation TEXT," 
			+ "url TEXT,"
			+ "studypercent TEXT," 
			+ "filesize TEXT,"
			+ "onlineid TEXT,"
			+ "teacher TEXT,"
			+ "total_time TEXT,"
			+ "credit TEXT,"
			+ "description TEXT,"
			+ "roomid TEXT,"
			+ "time TEXT,"
			+ "type TEXT," 
			+ "addtime TEXT,"
			+ "maxtime TEXT," 
			+ "overtime text,"
			+ "isover integer," 
			+ "isdownload integer," 
			+ "netPic varchar(50))";

	public CourseDBHelper(Context ctx) {
		// Passing CURRENT_VERSION makes SQLiteOpenHelper call onUpgrade for files still at version
		// 1.
		super(ctx, DABABASE_NAME, null, CURRENT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_COURSES_TABLE);

		// 新建表后从初始版本升级，补齐后续版本新增的列
		onUpgrade(db, START_VERSION, CURRENT_VERSION);
		MyLog.d(TAG, "not db -version=" + CURRENT_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.d(TAG, "upgrade-version=" + oldVersion + " to " + newVersion);
		// 各版本依次向下执行，直到最新版本
		switch (oldVersion) {
		case START_VERSION:
			MyLog.d(TAG, "upgrade START_VERSION");
			// The empty-string default gives existing rows "" in absurl rather than null.
			String sql = "ALTER TABLE " + DB_ULC_L_COURSES_TABLE
					+ " ADD COLUMN " + "absurl TEXT DEFAULT" + " \"\""
					+ ";";
			db.execSQL(sql);
		case CURRENT_VERSION:
			MyLog.d(TAG, "upgrade SECOND_VERSIO");
			break;
		default:
			break;

		}
	}
}
