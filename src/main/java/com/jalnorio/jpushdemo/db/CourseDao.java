/*
 * Stores and reads the current user's course records in one SQLite table. Each call goes through
 * the shared handle mdb, which is set only by open(). So callers fetch the single instance with
 * getIntence, call open, run queries or updates, then call close. Most reads and writes match rows
 * on the online id together with the login id and the first site's JGID from GloableParameters, so
 * one file can hold courses for several users and sites. A one-byte flag acts as a spin lock
 * between open and close, so only one caller holds the DAO at a time.
 */
package com.jalnorio.jpushdemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.util.Course;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Data access object for the course table; the only instance is created through getIntence.
 */
public class CourseDao {
	private CourseDBHelper mdbHelper;

	private SQLiteDatabase mdb;

	/**
	 * Database file name built by prefixing the user name, e.g. usrName "u1" gives
	 * "u1ULCdatabase1.db".
	 */
	private String DABABASE_NAME = GloableParameters.usrName+"ULCdatabase1.db";

	/**
	 * Shared instance, created once on the first getIntence call and then reused whatever context
	 * later callers pass.
	 */
	public static CourseDao db = null;

	private final String DB_ULC_L_COURSES_TABLE = "ULC_CourseTable";

	private final String KEY_ID = "id";

	private final String KEY_USERNAME = "username";

	private final String KEY_SITECODE = "sitecode";

	private final String KEY_COURSEID = "courseid";

	private final String KEY_COURSENAME = "coursename";

	private final String KEY_FILENAME = "filename";

	private final String KEY_TORRENT_NAME = "torname";

	private final String KEY_DOWNLOADPERCENT = "downloadpercent";

	private final String KEY_PICLOCATION = "piclocation";

	private final String KEY_URL = "url";

	private final String KEY_STUDYPERCENT = "studypercent";

	private final String KEY_FILESIZE = "filesize";

	private final String KEY_ONLINEID = "onlineid";

	private final String KEY_TEACHER = "teacher";

	private final String KEY_TOTAL_TIME = "total_time";

	private final String KEY_CREDIT = "credit";

	private final String KEY_COURSE_DESCRIPTION = "description";

	private final String KEY_VIDEO_ROOM_ID = "roomid";

	private final String KEY_TIME = "time";

	private final String KEY_TYPE = "type";

	private final String KEY_ISDOWNLOAD = "isdownload";

	private final String KEY_ABSURL = "absurl";
	
	private final String KEY_NETPIC = "netPic";

	/**
	 * Columns selected by the full-row queries; it includes addtime, maxtime, overtime and isover
	 * but not absurl, so absurl is written but never read back by these queries.
	 */
	private String[] culomns = { KEY_ID, KEY_SITECODE, KEY_USERNAME,KEY_COURSEID, KEY_COURSENAME,
			KEY_FILENAME, KEY_TORRENT_NAME, KEY_DOWNLOADPERCENT,
			KEY_PICLOCATION, KEY_URL, KEY_STUDYPERCENT, KEY_FILESIZE,
			KEY_ONLINEID, KEY_TEACHER, KEY_TOTAL_TIME, KEY_CREDIT,
			KEY_COURSE_DESCRIPTION, KEY_VIDEO_ROOM_ID,KEY_TIME,
			KEY_TYPE, "addtime", "maxtime", "overtime", "isover",KEY_ISDOWNLOAD, KEY_NETPIC }; 												

	/**
	 * 0 means free and 1 means held; it is set only inside the synchronized tryLock, and volatile
	 * so a reset in close is seen by threads polling in open.
	 */
	private volatile byte lock = 0;
	
	/**
	 * Synchronized so two threads calling this at the same moment cannot create two instances.
	 */
	public static synchronized CourseDao getIntence(Context context) {
		if (db == null) {
			db = new CourseDao(context);
		}
		return db;
	}
	
	private CourseDao(Context ctx) {
		mdbHelper = new CourseDBHelper(ctx);
	}
	

	/**
	 * Inserts a course only if no row with the same online id exists for this user and site;
	 * returns false without writing when one does. overtime and isover are left unset on insert.
	 */
	public boolean AddCourse(Course course) {

		// fetchCourse applies the same online id, user and site filter, so the check and the
		// insert agree on what counts as a duplicate.
		Cursor existing = fetchCourse(course.onlineid);
		int existingCount = existing.getCount();
		existing.close();
		if (existingCount > 0) {
			return false;
		}

		ContentValues initialvalues = new ContentValues();
		initialvalues.put(KEY_SITECODE, GloableParameters.login.site[0].JGID);	
		initialvalues.put(KEY_USERNAME, GloableParameters.login.id);
		initialvalues.put(KEY_COURSENAME, course.coursename);	
		initialvalues.put(KEY_FILENAME, course.filename);
		initialvalues.put(KEY_TORRENT_NAME, course.torname);
		initialvalues.put(KEY_ABSURL, course.absurl);
		initialvalues.put(KEY_DOWNLOADPERCENT, course.percent);
		initialvalues.put(KEY_PICLOCATION, course.pic);
		initialvalues.put(KEY_URL, course.url);
		initialvalues.put(KEY_STUDYPERCENT, course.readpercent);
		initialvalues.put(KEY_FILESIZE, course.sizeWhenDone);
		initialvalues.put(KEY_ONLINEID, course.onlineid);
		initialvalues.put(KEY_TEACHER, course.teacher);
		initialvalues.put(KEY_TOTAL_TIME, course.totalTime);
		initialvalues.put(KEY_CREDIT, course.credit);
		initialvalues.put(KEY_COURSE_DESCRIPTION, course.description);
		initialvalues.put(KEY_VIDEO_ROOM_ID, course.roomid);
		initialvalues.put(KEY_COURSEID, course.courseid);
		// The time column always starts as an empty string.
		initialvalues.put(KEY_TIME, "");
		initialvalues.put(KEY_TYPE, course.type);
		initialvalues.put("addtime", course.addTime);
		// maxTime is stored as text, e.g. 90 becomes "90"; the readers parse it back with
		// Integer.parseInt.
		initialvalues.put("maxtime", course.maxTime + "");
		initialvalues.put(KEY_NETPIC,course.netPic);
		// The boolean is stored as 1 or 0; the readers treat only those two values as meaningful.
		if(course.isDownload){
			initialvalues.put(KEY_ISDOWNLOAD, 1);
		}
		else{
			initialvalues.put(KEY_ISDOWNLOAD, 0);				
		}			
		mdb.insert(DB_ULC_L_COURSES_TABLE, KEY_ID, initialvalues);
		
		return true;
	}

	/**
	 * Drops the whole table for every user and site; nothing in this class recreates it, so later
	 * queries on it fail.
	 */
	public void DropTable() {
		mdb.execSQL("Drop Table " + DB_ULC_L_COURSES_TABLE);
	}

	/**
	 * Returns the name from the first matching row, or an empty string when there is none.
	 */
	public String getCourseName(String onlineid) {
		Cursor mCur = mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_ONLINEID
				+ "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id,
						GloableParameters.login.site[0].JGID }, null, null,
				null);
		String coursename = "";
		while (mCur.moveToNext()) {
			coursename = mCur.getString(mCur.getColumnIndex(KEY_COURSENAME));
			break;
		}
		mCur.close();
		return coursename;
	}
	
	/**
	 * True when at least one row matches the online id for the current user and site.
	 */
	public boolean ExistCourse(String onlineid){
		
		Cursor mCur = mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_ONLINEID
				+ "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id,
						GloableParameters.login.site[0].JGID }, null, null,
				null);
		boolean falg = false;
		if(null!=mCur&&mCur.getCount()>0){
			falg = true;
		}else{
			falg = false;
		}
		mCur.close();
		return falg;
	}

	/**
	 * Deletes every course of the current user and site; returns true only if at least one row was
	 * removed.
	 */
	public boolean deleteAllCourse() {
		int status = mdb.delete(DB_ULC_L_COURSES_TABLE, KEY_USERNAME
				+ "=? and " + KEY_SITECODE + "=?", new String[] {
				GloableParameters.login.id, GloableParameters.login.site[0].JGID });
		if (status > 0) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns true whether or not a row matched.
	 */
	public boolean deleteCourse(String onlineid) {
		mdb.delete(DB_ULC_L_COURSES_TABLE, KEY_ONLINEID
				+ "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id,
						GloableParameters.login.site[0].JGID });
		
		return true;

	}

	/**
	 * Filters on online id and site only, not on user, so rows from other users of the same site
	 * are included; the caller owns and must close the cursor.
	 */
	public Cursor fetchAllCourses(String onlineid) {
		return mdb.query(DB_ULC_L_COURSES_TABLE, culomns,KEY_ONLINEID
				+ "=? and " + KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.site[0].JGID }, null, null,
				null);
	}
	
	/**
	 * Fills the map, keyed by online id, with courses of the current site whose isdownload flag is
	 * 1. Rows from every user of the site are read.
	 */
	public void fetchAllCourses(LinkedHashMap<String, Course> courses) {
		Cursor mCur = null;
		Course course;
		mCur = mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_SITECODE + "=?",
				new String[] { GloableParameters.login.site[0].JGID }, null, null, null);

		// The map is cleared only when the query returns rows; with no rows, whatever the caller
		// already had stays in it.
		if (null != mCur) {
			if (mCur.getCount() > 0) {
				// Column indexes are looked up once before the loop rather than on every row.
				int indexcourseid = mCur.getColumnIndex(KEY_COURSEID);
				int indexfilename = mCur.getColumnIndex(KEY_FILENAME);
				int indextorname = mCur.getColumnIndex(KEY_TORRENT_NAME);
				int indexcoursename = mCur.getColumnIndex(KEY_COURSENAME);
				int indexpercent = mCur.getColumnIndex(KEY_DOWNLOADPERCENT);
				int indexpic = mCur.getColumnIndex(KEY_PICLOCATION);
				int indexreadpercent = mCur.getColumnIndex(KEY_STUDYPERCENT);
				int indexsize = mCur.getColumnIndex(KEY_FILESIZE);
				int indexurl = mCur.getColumnIndex(KEY_URL);
				int indexonlineid = mCur.getColumnIndex(KEY_ONLINEID);
				int indexteacher = mCur.getColumnIndex(KEY_TEACHER);
				int indextotaltime = mCur.getColumnIndex(KEY_TOTAL_TIME);
				int indexcredit = mCur.getColumnIndex(KEY_CREDIT);
				int indexdescription = mCur
						.getColumnIndex(KEY_COURSE_DESCRIPTION);
				int indexroomid = mCur.getColumnIndex(KEY_VIDEO_ROOM_ID);
				int type = mCur.getColumnIndex(KEY_TYPE);
				int indexaddtime = mCur.getColumnIndex("addtime");

				int indexmaxtime = mCur.getColumnIndex("maxtime");
				int indexisdownload = mCur.getColumnIndex(KEY_ISDOWNLOAD);
				
				int indexNetPic = mCur.getColumnIndex(KEY_NETPIC);
				courses.clear();
				mCur.moveToFirst();
				do {
					try {
						course = new Course();

						course.courseid = mCur.getString(indexcourseid);
						course.filename = mCur.getString(indexfilename);
						course.coursename = mCur.getString(indexcoursename);
						course.percent = mCur.getString(indexpercent);
						course.pic = mCur.getString(indexpic);
						course.readpercent = mCur.getString(indexreadpercent);
						course.sizeWhenDone = mCur.getString(indexsize);
						course.url = mCur.getString(indexurl);
						course.onlineid = mCur.getString(indexonlineid);
						course.teacher = mCur.getString(indexteacher);
						course.torname = mCur.getString(indextorname);
						course.totalTime = mCur.getString(indextotaltime);
						course.credit = mCur.getString(indexcredit);
						course.downloading = false;
						course.description = mCur
								.getString(indexdescription);
						course.roomid = mCur.getString(indexroomid);
						course.type = mCur.getString(type);
						course.local = false;
						course.addTime = mCur
								.getString(indexaddtime);
						course.netPic = mCur.getString(indexNetPic);
						int isdownload = mCur.getInt(indexisdownload);		
						
						// A stored value other than 0 or 1 leaves isDownload as the new Course
						// holds it.
						if(isdownload == 0 ){
							course.isDownload = false;
						}else if(isdownload == 1){
							course.isDownload = true;
						}
						
						// A missing or non-numeric maxtime, e.g. "" or null, makes parseInt throw,
						// and maxTime falls back to 0 instead of dropping the row.
						try {
							course.maxTime = Integer.parseInt(mCur
									.getString(indexmaxtime));
						} catch (Exception e) {
							Log.e("tag", e.toString());
							course.maxTime = 0;
						}
						// Only downloaded courses are kept. Two rows with the same online id leave
						// the later row's course in the map at the position of the first.
						if(course.isDownload){
							courses.put(course.onlineid, course);							
						}
					} catch (Exception e) {
						
						Log.e("tag", "all course error\n" + e.toString());
					}
				} while (mCur.moveToNext());
			}
		}
		mCur.close();
	}
	
	/**
	 * 
	 * 功能作用：加载所有课程
	 * @param courses
	 *
	 */
	public void fetchAllCourses2(LinkedHashMap<String, Course> courses) {
		Cursor mCur = null;
		Course course;
		mCur = mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_SITECODE + "=?",
				new String[] { GloableParameters.login.site[0].JGID }, null, null, null);

		if (null != mCur) {
			if (mCur.getCount() > 0) {
				int indexcourseid = mCur.getColumnIndex(KEY_COURSEID);
				int indexfilename = mCur.getColumnIndex(KEY_FILENAME);
				int indextorname = mCur.getColumnIndex(KEY_TORRENT_NAME);
				int indexcoursename = mCur.getColumnIndex(KEY_COURSENAME);
				int indexpercent = mCur.getColumnIndex(KEY_DOWNLOADPERCENT);
				int indexpic = mCur.getColumnIndex(KEY_PICLOCATION);
				int indexreadpercent = mCur.getColumnIndex(KEY_STUDYPERCENT);
				int indexsize = mCur.getColumnIndex(KEY_FILESIZE);
				int indexurl = mCur.getColumnIndex(KEY_URL);
				int indexonlineid = mCur.getColumnIndex(KEY_ONLINEID);
				int indexteacher = mCur.getColumnIndex(KEY_TEACHER);
				int indextotaltime = mCur.getColumnIndex(KEY_TOTAL_TIME);
				int indexcredit = mCur.getColumnIndex(KEY_CREDIT);
				int indexdescription = mCur
						.getColumnIndex(KEY_COURSE_DESCRIPTION);
				int indexroomid = mCur.getColumnIndex(KEY_VIDEO_ROOM_ID);
				int type = mCur.getColumnIndex(KEY_TYPE);
				int indexaddtime = mCur.getColumnIndex("addtime");

				int indexmaxtime = mCur.getColumnIndex("maxtime");
				int indexisdownload = mCur.getColumnIndex(KEY_ISDOWNLOAD);
				
				int indexNetPic = mCur.getColumnIndex(KEY_NETPIC);
				courses.clear();
				mCur.moveToFirst();
				do {
					try {
						course = new Course();

						course.courseid = mCur.getString(indexcourseid);
						course.filename = mCur.getString(indexfilename);
						course.coursename = mCur.getString(indexcoursename);
						course.percent = mCur.getString(indexpercent);
						course.pic = mCur.getString(indexpic);
						course.readpercent = mCur.getString(indexreadpercent);
						course.sizeWhenDone = mCur.getString(indexsize);
						course.url = mCur.getString(indexurl);
						course.onlineid = mCur.getString(indexonlineid);
						course.teacher = mCur.getString(indexteacher);
						course.torname = mCur.getString(indextorname);
						course.totalTime = mCur.getString(indextotaltime);
						course.credit = mCur.getString(indexcredit);
						course.downloading = false;
						course.description = mCur
								.getString(indexdescription);
						course.roomid = mCur.getString(indexroomid);
						course.type = mCur.getString(type);
						course.local = false;
						course.addTime = mCur.getString(indexaddtime);
						course.netPic = mCur.getString(indexNetPic);
						int isdownload = mCur.getInt(indexisdownload);
						
						if(isdownload == 0 ){
							course.isDownload = false;
						}else if(isdownload == 1){
							course.isDownload = true;
						}
						
						try {
							course.maxTime = Integer.parseInt(mCur
									.getString(indexmaxtime));
						} catch (Exception e) {
							Log.e("tag", e.toString());
							course.maxTime = 0;
						}
						// Unlike fetchAllCourses, no isDownload check here, so courses that are
						// not downloaded are also kept.
						courses.put(course.onlineid, course);
					} catch (Exception e) {
						
						Log.e("tag", "all course error\n" + e.toString());
					}
				} while (mCur.moveToNext());
			}
		}
		mCur.close();
	}

	/**
	 * Adds the file name of every row in the table, across all users and sites, to the set; the
	 * set removes repeated names.
	 */
	public void fetchAllFile(HashSet<String> files) throws Exception {
		Cursor mCur = null;
		mCur = mdb.query(DB_ULC_L_COURSES_TABLE, new String[] { KEY_FILENAME },
				null, null, null, null, null);

		if (null != mCur) {
			if (mCur.getCount() > 0) {
				int indexfilename = mCur.getColumnIndex(KEY_FILENAME);
				mCur.moveToFirst();
				do {
					files.add(mCur.getString(indexfilename));
				} while (mCur.moveToNext());
			}
		}
		mCur.close();
	}

	/**
	 * Returns a cursor already moved to its first row, if any; the caller must close it.
	 */
	public Cursor fetchCourse(String onlineid) throws SQLException {
		Cursor mCur = mdb.query(DB_ULC_L_COURSES_TABLE, culomns, KEY_ONLINEID
				+ "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id,
						GloableParameters.login.site[0].JGID }, null, null, null);
		if (mCur != null) {
			mCur.moveToFirst();
		}
		return mCur;
	}

	/**
	 * Blocks until the lock is free, polling every 100 ms and ignoring interrupts, then opens the
	 * writable database on first use and keeps it for later calls. Returns this so calls can be
	 * chained after getIntence.
	 */
	public CourseDao open(String sign) throws SQLiteException {
		while (true) {
			if (tryLock()) {
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
		if (mdb == null) {
			mdb = mdbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Synchronized so the check and the set happen as one step; two threads cannot both see 0 and
	 * both take the lock.
	 */
	private synchronized boolean tryLock() {
		if (lock == 0) {
			lock = 1;
			return true;
		}
		return false;
	}

	/**
	 * Only releases the lock; the database handle stays open and mdb is kept for the next open.
	 */
	public void close(String sign) {
		if (lock != 0) {
			lock = 0;
		}
	}

	/**
	 * Reports whether the lock is free, not whether the database is closed.
	 */
	public boolean isClose() {
		if (lock == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * isover is stored as text, e.g. 1 becomes "1".
	 */
	public void updateCourseOverTime(String overTime, String onlineid, int isover) {
		ContentValues args = new ContentValues();
		args.put("overtime", overTime);
		args.put("isover", isover + "");
		mdb.update(DB_ULC_L_COURSES_TABLE, args,
				KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and "
						+ KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
	}

	/**
	 * The first argument fills the online id placeholder of the filter; the values to write come
	 * in args.
	 */
	public void updateColumn(String columnName, ContentValues args) {
		mdb.update(DB_ULC_L_COURSES_TABLE, args,
				KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and "
						+ KEY_SITECODE + "=?",
				new String[] { columnName, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
	}

	/**
	 * Marks every row with this file name as "local" in the torrent name column, across all users
	 * and sites; returns true whatever the outcome.
	 */
	public boolean updateCourse(String filename) {
		ContentValues args = new ContentValues();
		args.put(KEY_TORRENT_NAME, "local");
		mdb.update(DB_ULC_L_COURSES_TABLE, args, KEY_FILENAME + "=?",
				new String[] { filename });
		return true;
	}

	/**
	 * Overwrites the total time column of the matching course; returns true whatever the outcome.
	 */
	public boolean updateCourseStudyTime(String onlineid,
			String totalstudytime) {
		ContentValues args = new ContentValues();

		args.put(KEY_TOTAL_TIME, totalstudytime);
		mdb.update(DB_ULC_L_COURSES_TABLE, args,
				KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and "
						+ KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
		return true;
	}

	/**
	 * Reads only the study percent column; returns null when no row matches.
	 */
	public String getCourseReadpercent(String onlineid) {
		Cursor mCur = mdb.query(DB_ULC_L_COURSES_TABLE,
				new String[] { KEY_STUDYPERCENT }, KEY_ONLINEID
						+ "=? and " + KEY_USERNAME + "=? and " + KEY_SITECODE
						+ "=?", new String[] { onlineid,
						GloableParameters.login.id, GloableParameters.login.site[0].JGID }, null, null,
				null);
		String studypercent = null;
		while (mCur.moveToNext()) {
			studypercent = mCur.getString(0);
			break;
		}
		mCur.close();
		return studypercent;
	}

	/**
	 * Overwrites the study percent of the matching course; returns true whatever the outcome.
	 */
	public boolean updateCourseReadpercent(String onlineid, String readpercent) {
		ContentValues args = new ContentValues();
		args.put(KEY_STUDYPERCENT, readpercent);
		mdb.update(DB_ULC_L_COURSES_TABLE, args,
				KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and "
						+ KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
		return true;
	}

	/**
	 * Overwrites the matching row with the course's fields. The filter uses the onlineid argument,
	 * while the online id column is set from course.onlineid, so the row's id can change. Returns
	 * true whatever the outcome.
	 */
	public boolean updateCourse(String onlineid, Course course) {
		ContentValues args = new ContentValues();
		args.put(KEY_ABSURL, course.absurl);
		args.put(KEY_COURSENAME, course.coursename);
		args.put(KEY_FILENAME, course.filename);
		args.put(KEY_TORRENT_NAME, course.torname);
		args.put(KEY_DOWNLOADPERCENT, course.percent);
		args.put(KEY_PICLOCATION, course.pic);
		args.put(KEY_URL, course.url);
		args.put(KEY_STUDYPERCENT, course.readpercent);
		args.put(KEY_FILESIZE, course.sizeWhenDone);
		args.put(KEY_ONLINEID, course.onlineid);
		args.put(KEY_TEACHER, course.teacher);
		args.put(KEY_TOTAL_TIME, course.totalTime);
		args.put(KEY_CREDIT, course.credit);
		args.put(KEY_COURSE_DESCRIPTION, course.description);
		args.put(KEY_COURSEID, course.courseid);
		args.put("addtime", course.addTime);
		args.put("maxtime", course.maxTime + "");
		args.put(KEY_NETPIC, course.netPic);
		// A null room id is not written, so the row keeps the room id it already has.
		if(null!=course.roomid){
			args.put(KEY_VIDEO_ROOM_ID, course.roomid);
		}

		if(course.isDownload){
			args.put(KEY_ISDOWNLOAD, 1);
		}
		else{
			args.put(KEY_ISDOWNLOAD, 0);				
		}			
		
		mdb.update(DB_ULC_L_COURSES_TABLE, args,
				KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and "
						+ KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
		return true;
	}

	/**
	 * Sets the type column of the matching course for the current user and site.
	 */
	public void updateType(String onlineid, String type) {
		ContentValues args = new ContentValues();
		args.put(KEY_TYPE, type);
		mdb.update(DB_ULC_L_COURSES_TABLE, args,
				KEY_ONLINEID + "=? and " + KEY_USERNAME + "=? and "
						+ KEY_SITECODE + "=?",
				new String[] { onlineid, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
	}

	/**
	 * Stores the download flag as 1 or 0 for the matching course, the same values the map-filling
	 * readers test.
	 */
	public void updateCourseDowanloadStatu(String onlineId,boolean statu){
		

		ContentValues args = new ContentValues();
		if (statu) {
			args.put(KEY_ISDOWNLOAD, 1);
		} else {
			args.put(KEY_ISDOWNLOAD, 0);
		}

		mdb.update(DB_ULC_L_COURSES_TABLE, args, KEY_ONLINEID + "=? and "
				+ KEY_USERNAME + "=? and " + KEY_SITECODE + "=?",
				new String[] { onlineId, GloableParameters.login.id, GloableParameters.login.site[0].JGID });
	}
}
