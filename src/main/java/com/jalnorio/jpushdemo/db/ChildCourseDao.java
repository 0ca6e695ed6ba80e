/*
 * Stores chapter records of courses in the "childcourse" table of a database built by UsrDBHelper
 * from the given name. A chapter is matched by courseOnlineId together with courseChapterTorname:
 * insert and update write the parent course fields and the chapter fields, updateDownStatus writes
 * only the download fields plus waturl, and changeChildStatus marks every chapter of a course as
 * not downloaded. The download flag is stored as 1 or 0 and mapped back to a boolean on reads.
 * Each call opens and closes its own database handle.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnorio.jpushdemo.domain.CourseChild;
import com.jalnorio.jpushdemo.util.Course;

import java.util.ArrayList;

public class ChildCourseDao{
	private UsrDBHelper helper;
	private SQLiteDatabase db;
	/**
	 * Passed to UsrDBHelper with the context and returned unchanged by getName.
	 */
	private String name;

	public ChildCourseDao(Context context,String name) {
		this.helper = new UsrDBHelper(context,name);
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Returns the new row id, or -1 on failure; it does not check for an existing row with the
	 * same key, which isChildExist can report beforehand.
	 */
	public long insert(Course parent,CourseChild child){
		long result = -1;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("courseId", parent.courseid);
		contentValues.put("courseOnlineId", parent.onlineid);
		contentValues.put("coursecode", parent.coursecode);
		contentValues.put("courseChapterIndex", child.courseChapterIndex);
		contentValues.put("courseChapterTorname", child.courseChapterTorname);
		// The chapter's courseName goes into the courseChapterName column and is read back into
		// courseName.
		contentValues.put("courseChapterName", child.courseName);
		// The boolean is stored as 1 for downloaded and 0 otherwise.
		if (child.isDownload) {
			contentValues.put("downloadStatus", 1);
		} else {
			contentValues.put("downloadStatus", 0);
		}
		
		contentValues.put("downloadPercent", child.downPercent);
		contentValues.put("waturl", parent.url);
		result = db.insert("childcourse", null, contentValues);
		db.close();
		return result;
	}
	
	public int update(Course parent,CourseChild child){
		int result = 0;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("courseId", parent.courseid);
		contentValues.put("courseOnlineId", parent.onlineid);
		contentValues.put("coursecode", parent.coursecode);
		contentValues.put("courseChapterIndex", child.courseChapterIndex);
		contentValues.put("courseChapterTorname", child.courseChapterTorname);
		contentValues.put("courseChapterName", child.courseName);
		if (child.isDownload) {
			// 子课程已下载
			contentValues.put("downloadStatus", 1);
		} else {
			// 子课程未下载
			contentValues.put("downloadStatus", 0);
		}
		contentValues.put("downloadPercent", child.downPercent);
		contentValues.put("waturl", parent.url);
	
		// Returns the number of rows matching both the course's online id and the chapter key; 0
		// means no such chapter is stored.
		result = db.update("childcourse", contentValues, "courseOnlineId=? and courseChapterTorname=?", new String[]{parent.onlineid,child.courseChapterTorname});
		db.close();
		return result;
	}
	
	public int updateDownStatus(Course parent,CourseChild child){
		int result = 0;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
	
		if (child.isDownload) {
			// 子课程已下载
			contentValues.put("downloadStatus", 1);
		} else {
			// 子课程未下载
			contentValues.put("downloadStatus", 0);
		}
		contentValues.put("downloadPercent", child.downPercent);
		// waturl is rewritten here too, so the parent's current url replaces the stored one.
		contentValues.put("waturl", parent.url);
	
		result = db.update("childcourse", contentValues, "courseOnlineId=? and courseChapterTorname=?", new String[]{parent.onlineid,child.courseChapterTorname});
		db.close();
		return result;
	}
	
	/**
	 * Returns the stored chapter mapped to a CourseChild, or null when none matches; the parent
	 * course columns and waturl are not read back.
	 */
	public CourseChild isChildExist(String onlineId,String chapterTorname){
		db = helper.getReadableDatabase();
		CourseChild child = null;
		Cursor cursor = db.query("childcourse", null, "courseOnlineId=? and courseChapterTorname=?", new String[]{onlineId,chapterTorname}, null, null, null);
		if (cursor.moveToNext()) {
			child = new CourseChild();
			child.courseChapterTorname = cursor.getString(cursor.getColumnIndex("courseChapterTorname"));
			child.courseName = cursor.getString(cursor.getColumnIndex("courseChapterName"));
			child.courseChapterIndex = cursor.getInt(cursor.getColumnIndex("courseChapterIndex"));
			child.downPercent = cursor.getString(cursor.getColumnIndex("downloadPercent"));
		
			int downloadStatus = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
			// A stored value other than 0 or 1 leaves isDownload at CourseChild's default.
			if (downloadStatus == 0) {
				child.isDownload = false;
			} else if (downloadStatus == 1) {
				child.isDownload = true;
			}
		} 
		
		db.close();
		cursor.close();
		return child;
	}
	
	public ArrayList<CourseChild> getSelectChildren(String onlineId,int downloadStatus){
		db = helper.getReadableDatabase();
		// The status is bound as text; for example downloadStatus 1 binds "1" and returns the
		// downloaded chapters of that course, or an empty list when none match.
		Cursor cursor = db.query("childcourse", null, "courseOnlineId=? and downloadStatus=?", new String[]{onlineId,downloadStatus + ""}, null, null, null);
		ArrayList<CourseChild> children = new ArrayList<CourseChild>();
		while (cursor.moveToNext()) {
			CourseChild child = new CourseChild();
			child.courseChapterTorname = cursor.getString(cursor.getColumnIndex("courseChapterTorname"));
			child.courseName = cursor.getString(cursor.getColumnIndex("courseChapterName"));
			child.courseChapterIndex = cursor.getInt(cursor.getColumnIndex("courseChapterIndex"));
			child.downPercent = cursor.getString(cursor.getColumnIndex("downloadPercent"));
			int isDownloadStatus = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
			if (isDownloadStatus == 0) {
				child.isDownload = false;
			} else if (isDownloadStatus == 1) {
				child.isDownload = true;
			}
			
			children.add(child);
		}
		
		cursor.close();
		db.close();
		
		return children;
	}
	
	public int changeChildStatus(String onlineId){
		int result = 0;
		db = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// 子课程标为未下载
		contentValues.put("downloadStatus", 0);
		// Affects every chapter of that course and leaves downloadPercent and waturl as stored;
		// returns how many rows changed.
		result = db.update("childcourse", contentValues, "courseOnlineId=?", new String[]{onlineId});
		db.close();
		return result;
	}
}
