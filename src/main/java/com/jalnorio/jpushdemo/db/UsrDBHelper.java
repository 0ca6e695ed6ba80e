/*
 * Builds a version-6 SQLite database at a caller-given path with twelve tables for messages,
 * teaching plan, scores, course menus, items and records, dynamics, friends, cookies, homepage,
 * questions and chapter downloads. onCreate makes every table in its latest shape. onUpgrade moves
 * a stored database forward one version at a time so it ends with the same tables.
 */
package com.jalnorio.jpushdemo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsrDBHelper extends SQLiteOpenHelper {
	
	public UsrDBHelper(Context context,String path){
		// path is the database name handed to SQLiteOpenHelper. Version 6 is compared with the
		// stored version to decide between onCreate and onUpgrade.
		super(context, path, null, 6);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// isread is an integer flag while dates and ids are kept as text. SQLite does not enforce
		// the varchar lengths.
		db.execSQL("create table message(_id integer PRIMARY KEY AUTOINCREMENT,msgid varchar(50),msgtitle varchar(50),msgdate varchar(50)," +
				"msgauthor varchar(50),msgcontent varchar(255),isread integer,msgtype varchar(50),msgtop varchar(20))");
		db.execSQL("create table teachplan(_id integer primary key autoincrement,cId varchar(50)," +
				"cName varchar(100),credit varchar(20)," +
				"cType varchar(50)," +
				"cTypeId varchar(10)," +
				"cInfo varchar(255))");
		db.execSQL("create table score(_id integer primary key autoincrement,cId varchar(50)," +
				"cName varchar(100),credit varchar(30)," +
				"cType varchar(50)," +
				"cTypeId varchar(10)," +
				"sTotal varchar(30)," +
				"sInfo varchar(255)," +
				"semAct varchar(10)," +
				"sStatus varchar(10))");
		
		
		db.execSQL("create table menu(_id integer primary key autoincrement,courseId varchar(50)" +
				",menuInfo varchar(255))");
		
		db.execSQL("create table item(_id integer primary key autoincrement,menuId varchar(50)" +
				",itemInfo varchar(255))");
		
		db.execSQL("create table record(_id integer primary key autoincrement,itemId varchar(50)" +
				",recordInfo varchar(255))");
		
		
		// isCanDel is part of the table here. Databases upgraded from version 3 or earlier get it
		// through the alter step instead.
		db.execSQL("create table dynamic(_id integer primary key autoincrement,dynamicId varchar(50)," +
				"userId varchar(255)," +
				"userPic varchar(255)," +
				"userNick varchar(50)," +
				"content varchar(255)," +
				"publishDate varchar(50)," +
				"toFriends varchar(255)," +
				"imgArray varchar(255)," +
				"comments varchar(255)," +
				"isCanDel integer)");
		
		db.execSQL("create table friend(_id integer primary key autoincrement," +
				"userId varchar(50)," +
				"userPic varchar(255)," +
				"userNick varchar(50)," +
				"status varchar(20)," +
				"userRange varchar(255)," +
				"type varchar(50))");
		
		db.execSQL("create table cookie(_id integer primary key autoincrement," +
				"name varchar(50)," +
				"value varchar(255)," +
				"domain varchar(50)," +
				"path varchar(20)," +
				"version integer)");
		
		db.execSQL("create table homepage(_id integer primary key autoincrement," +
				"userId varchar(50)," +
				"dynamics varchar(255))");
		
		db.execSQL("create table question(_id integer primary key autoincrement,questionId varchar(50)," +
				"title varchar(255)," +
				"body varchar(255)," +
				"keyword varchar(255)," +
				"publishDate varchar(255)," +
				"courseId varchar(255)," +
				"submituserId varchar(255)," +
				"submituserName varchar(255)," +
				"submituserType varchar(255)," +
				"siteCode varchar(255)," +
				"lastReplyDate varchar(255)," +
				"lastReplyUserId varchar(255)," +
				"lastReplyUserName varchar(255)," +
				"replyCount varchar(255)," +
				"teacherReplyCount varchar(255)," +
				"teacherRecommendCount varchar(255)," +
				"groupId varchar(255)," +
				"userPic varchar(255)," +
				"isCollect integer," +
				"imgArray varchar(255)," +
				"type varchar(255)," +
				"answers varchar(255))");
		
		db.execSQL("create table childcourse(_id integer primary key autoincrement,"+//课程子节点表，用于分章离线学习课程
													 "courseId varchar(50),"  +
													 "courseOnlineId varchar(50)," +
													 "coursecode varchar(50)," +
													 "courseChapterIndex integer," +
													 "courseChapterTorname varchar(255)," +
													 "courseChapterName varchar(255)," +
													 "downloadStatus integer," +
													 "downloadPercent varchar(50)," +
													 "waturl varchar(255))");
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A local counter advances after each step so later blocks run in turn. For example,
		// oldVersion 3 runs the alter (to 4), then question (to 5), then childcourse. oldVersion 1
		// runs every block.
		int upgrageVersion = oldVersion;
		if(upgrageVersion == 1){
			db.execSQL("create table menu(_id integer primary key autoincrement,courseId varchar(50)" +
					",menuInfo varchar(255))");
			db.execSQL("create table item(_id integer primary key autoincrement,menuId varchar(50)" +
					",itemInfo varchar(255))");
			db.execSQL("create table record(_id integer primary key autoincrement,itemId varchar(50)" +
					",recordInfo varchar(255))");
			upgrageVersion = 2;
		}
		
		if(upgrageVersion == 2){
			// Created without isCanDel, which the version-3 block adds next so the shape matches
			// onCreate.
			db.execSQL("create table dynamic(_id integer primary key autoincrement,dynamicId varchar(50)," +
					"userId varchar(255)," +
					"userPic varchar(255)," +
					"userNick varchar(50)," +
					"content varchar(255)," +
					"publishDate varchar(50)," +
					"toFriends varchar(255)," +
					"imgArray varchar(255)," +
					"comments varchar(255))");
			
			db.execSQL("create table friend(_id integer primary key autoincrement," +
					"userId varchar(50)," +
					"userPic varchar(255)," +
					"userNick varchar(50)," +
					"status varchar(20)," +
					"userRange varchar(255)," +
					"type varchar(50))");
			
			db.execSQL("create table cookie(_id integer primary key autoincrement," +
					"name varchar(50)," +
					"value varchar(255)," +
					"domain varchar(50)," +
					"path varchar(20)," +
					"version integer)");
			
			db.execSQL("create table homepage(_id integer primary key autoincrement," +
					"userId varchar(50)," +
					"dynamics varchar(255))");
			
		
			upgrageVersion = 3;
		}
		if(upgrageVersion == 3){
			// Existing dynamic rows get a null isCanDel.
			db.execSQL("alter table dynamic add isCanDel integer");
			upgrageVersion = 4;
		}
		if(upgrageVersion == 4){
			db.execSQL("create table question(_id integer primary key autoincrement,questionId varchar(50)," +
					"title varchar(255)," +
					"body varchar(255)," +
					"keyword varchar(255)," +
					"publishDate varchar(255)," +
					"courseId varchar(255)," +
					"submituserId varchar(255)," +
					"submituserName varchar(255)," +
					"submituserType varchar(255)," +
					"siteCode varchar(255)," +
					"lastReplyDate varchar(255)," +
					"lastReplyUserId varchar(255)," +
					"lastReplyUserName varchar(255)," +
					"replyCount varchar(255)," +
					"teacherReplyCount varchar(255)," +
					"teacherRecommendCount varchar(255)," +
					"groupId varchar(255)," +
					"userPic varchar(255)," +
					"isCollect integer," +
					"imgArray varchar(255)," +
					"type varchar(255)," +
					"answers varchar(255))");
			
			upgrageVersion = 5;
		}
		
		// This is the last step up to version 6, so the counter is not advanced.
		if(upgrageVersion == 5){
			db.execSQL("create table childcourse(_id integer primary key autoincrement,"+//课程子节点表，用于分章离线学习课程
								 "courseId varchar(50),"  +
								 "courseOnlineId varchar(50)," +
								 "coursecode varchar(50)," +
								 "courseChapterIndex integer," +
								 "courseChapterTorname varchar(255)," +
								 "courseChapterName varchar(255)," +
								 "downloadStatus integer," +
								 "downloadPercent varchar(50)," +
								 "waturl varchar(255))");
		}
		
		
		
	}

}
