/*
 * Defines the schema of "whatyschool.db" at version 4. A new database gets all four tables, with
 * their full column sets, from onCreate. An older database is brought up to date by adding account
 * columns in onUpgrade, one version step at a time.
 */
package com.jalnorio.jpushdemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnorio.jpushdemo.util.MyLog;

public class MyDBHelper extends SQLiteOpenHelper {
	private static final String TAG="MyDBHelper";
	/**
	 * Version 4 is compared by SQLiteOpenHelper with the stored version to decide whether onCreate
	 * or onUpgrade runs.
	 */
	public MyDBHelper(Context context) {
		// 应用程序的上下文，数据库名称，一般为null ,版本
		super(context, "whatyschool.db", null, 4);
		// context 上下文对象，CursorFactory null
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) { //是数据库第一次被创建的时候走的，如果数据库创建和升级 都要走的话，把建表方法抽取
		// updatetime defaults to CURRENT_TIMESTAMP, so SQLite fills it when an insert leaves it
		// out.
		db.execSQL("create table tree(_id integer primary key autoincrement,treeid varchar(50),treecontent varchar(250),updatetime TimeStamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");
		db.execSQL("create table articlelist(_id integer primary key autoincrement,chnlid varchar(50),pno integer,pagesize integer," +
				                            "articlescontent varchar(250),updatetime TimeStamp NOT NULL DEFAULT CURRENT_TIMESTAMP)"); 
		db.execSQL("create table article(_id integer primary key autoincrement,articleid varchar(50),articledetail varchar(250))");	            
		     
		
		// Already contains every column that onUpgrade adds, so a fresh database and an upgraded
		// one end up with the same account columns.
		db.execSQL("CREATE TABLE account(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"name VARCHAR(20), password VARCHAR(50)," +
				"tip varchar(50),loginId varchar(50),nick varchar(30),token varchar(50),type varchar(50),site varchar(255)," +
				"headphotoURL varchar(255),siteName varchar(255),gName varchar(255),mName varchar(255),eduName varchar(255),sexName varchar(255),loginTime TimeStamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
				"loginTimeNew varchar(255))");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.i(TAG, "更新数据库");
		int upgrageVersion = oldVersion;
		if(upgrageVersion==1){
			db.execSQL("alter table account add headphotoURL varchar(255)");
			upgrageVersion = 2;
		}
		if(upgrageVersion==2){
			db.execSQL("alter table account add siteName varchar(255)");
			db.execSQL("alter table account add gName varchar(255)");
			db.execSQL("alter table account add mName varchar(255)");
			db.execSQL("alter table account add eduName varchar(255)");
			db.execSQL("alter table account add sexName varchar(255)");
			upgrageVersion = 3;
		}
		if(upgrageVersion==3){
			db.execSQL("alter table account add loginTimeNew varchar(255)");
		}
	}

}
