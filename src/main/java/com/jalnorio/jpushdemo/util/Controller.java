/*
 * Keeps the student's course list in memory, drives each course's torrent download through
 * WebServerManager, saves course changes through CourseDao and syncs study records. The
 * constructor fills Courses (downloaded or downloading courses) and allCourses from the database,
 * then adds local .wat files to Courses. Most methods read or change Courses and then write the
 * course back with updateCourse. refreshAll walks the same map to read and upload study records.
 * The methods that build study-record paths read GloableParameters.login, so login must be set
 * before they are called.
 */
package com.jalnorio.jpushdemo.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.ImsReader;
import com.jalnorio.ims.item.ImsItem;
import com.jalnorio.jpushdemo.CrashApplication;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.tree.treeview.InMemoryTreeStateManager;
import com.jalnorio.tree.treeview.TreeStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Controller {
	private static final String TAG = "Controller";
	
	/**
	 * Study-record files live at stuPath + studentId + "/" + JGID of the first site + "/" +
	 * courseid, with the suffix .stu, .stu.me or .stu.sync.
	 */
	private String stuPath = GlobalUrl.SPATH+"/html/jalnorioData/wats/Save/";
	
	Handler handler;
	Handler handler2;
	
	//新增下载计数
	public static volatile int newDownload=0;
	private Context ctx;
	
	//学生已下好和正在下的视频
	private LinkedHashMap<String, Course> Courses = new LinkedHashMap<String, Course>();
	//所有的当前学生课程
	private LinkedHashMap<String, Course> allCourses = new LinkedHashMap<String, Course>();
	/**
	 * Set to true by CoursesPut and CoursesDelete.
	 */
	boolean CoursesChanged=false;
	/**
	 * Created on first use in refreshAll, then cleared and reused for each course whose record is
	 * read.
	 */
	private TreeStateManager<ImsItem> manager = null; 
	private ArrayList<Integer> level = null;
	public HashSet<String> freshMap = new HashSet<String>();
	
	private int dbVersion;
	
	public void setHandler(Handler handler){
		this.handler=handler;
	}
	
	public Handler getHandler(){
		return handler;
	}
	
	/**
	 * Local files are added after the database rows, so a .wat file whose name equals a stored
	 * onlineid replaces that entry in Courses.
	 */
	public Controller(Context ctx){
		this.ctx=ctx;
		dbVersion = 1;
		CourseDao db = CourseDao.getIntence(this.ctx);
		db.open(this.getClass().getName());
		db.fetchAllCourses(Courses);
		db.fetchAllCourses2(allCourses);
		db.close(this.getClass().getName());
		getLocalFiles();	
		Log.d("tag","Controller init! "+Courses.size());
	}

	public synchronized void CoursesPut(String onlineID, Course course){		
		this.CoursesChanged=true;
		Courses.put(onlineID, course);
	}
	public synchronized void CoursesDelete(String onlineID){
		this.CoursesChanged=true;
		Courses.remove(onlineID);
	}
	/**
	 * Returns the live map, not a copy, so changes the caller makes show up in this controller.
	 */
	public LinkedHashMap<String, Course> CoursesGetCopy(){
		return Courses;
	}
	public LinkedHashMap<String, Course> getCourses(){
		return allCourses;
	}
	
	/**
	 * Goes through the courses of GloableParameters.myController and skips the course the
	 * application reports as current. For each other course it reads the record from the .stu.me
	 * file, then uploads it to the first site's commitRecordAct when the reader says a sync is
	 * needed. ctx must be an Activity. Any exception is logged and ends the whole pass, so the
	 * courses after it are not synced.
	 */
	public void refreshAll(){
		try{
		MyLog.e("tag","定时同步学习记录");
		if(GloableParameters.myController!=null){
			LinkedHashMap<String, Course> CoursesCopy =GloableParameters.myController.CoursesGetCopy();
			for (Iterator<Map.Entry<String, Course>> itr = CoursesCopy.entrySet().iterator(); itr
					.hasNext();) {
				Map.Entry<String, Course> entry = itr.next();
				Course myCourse = entry.getValue();
				//判断是否是当前正在学习的课程
				Course tmp = ((CrashApplication) ((Activity) ctx)
						.getApplication()).getCourse();
				if(myCourse!=null){
					if(tmp==null || (!tmp.onlineid.equals(myCourse.onlineid))){
						String aimStu = this.stuPath+GloableParameters.login.studentId+"/"+GloableParameters.login.site[0].JGID+"/"+myCourse.courseid+".stu.me";
						if (manager == null) {
							manager = new InMemoryTreeStateManager<ImsItem>();
							level = new ArrayList<Integer>();
						} else {
							manager.clear();
							level.clear();
						}
						ImsReader reader = new ImsReader(manager, myCourse, level, ctx);
						reader.getRecordFromMe();
						// The current course is skipped and the pass goes on with the courses after it.
						if(StringUtils.isNotBlank(GloableParameters.currentCourseId) && myCourse.onlineid.equals(GloableParameters.currentCourseId)){
							continue;
						}else{
							if(reader.isNeedSync())
							reader.sync(GloableParameters.login.site[0].commitRecordAct);
						}
					}
				}
			}
		}}catch(Exception e){
			Log.e("tag",e.toString());
		}
	}
	
	public boolean CoursesContains(String onlineID){
		return Courses.containsKey(onlineID);
	}
		
	/**
	 * Both branches build the same path, SPATH + "/html/jalnorioData/wats/" + filename.
	 * The source registered is course.url + ".torrent".
	 */
	public void addTorrentUrl(Course course,String stuID){
		String path="";
		if(stuID.length()>0)
			path=GlobalUrl.SPATH+"/html/jalnorioData/wats/"+course.filename;
		else
			path=GlobalUrl.SPATH+"/html/jalnorioData/wats/"+course.filename;
		
		MyLog.d("torrent", course.url+".torrent");
		WebServerManager.addurl(course.url+".torrent",path);
	}
	/**开始torrent下载线程*/
	public void startTorrent(String torname){
		WebServerManager.starttor(torname);
	}
	/**停止torrent下载线程*/
	public void stopTorrent(String torname){
		WebServerManager.stoptor(torname);
	}
	/**删除torrent下载线程*/
	public void removeTorrent(String torname){
		WebServerManager.removetor(torname);
	}
	/**从上次跳出点继续下载*/
	public void reStartTorrent(Course course,String stuID){
		// A null state means no download thread exists, so the URL is registered before the start.
		TorStat torstat=getTorrentState(course.torname);
		if(torstat==null){	//不存在下载线程
			addTorrentUrl(course,stuID);
		}
		course.downloading=true;
		Courses.put(course.onlineid, course);
		// The course was just put into Courses, so this takes the branch that only updates the
		// existing database row.
		updateCourse(course);
		startTorrent(course.torname);
	}
	
	/**
	 * Returns false only when the DAO throws.
	 */
	private boolean updateCourse(String onlineID,Course course){
		boolean res = true;
			try {
				CourseDao db = CourseDao.getIntence(ctx);
				db.open(this.getClass().getName());
				db.updateCourse(onlineID, course);
				db.close(this.getClass().getName());
			} catch (Exception e) {
				res=false;
				e.printStackTrace();
			}
		return res;
	}
	
	public TorStat getTorrentState(String torname){
		// A null name returns null without asking WebServerManager, which callers read as "no
		// download thread".
		if(torname==null)
			return null;
		TorStat torstat= (TorStat) WebServerManager.gettorstat(torname);
		return torstat;
	}
	
	private void addLocalCourse(File file){
		try{
			Course temp = new Course();
			String tmp= file.getName();
			// For "Physics.wat" this gives "Physics". That value is used as courseid, filename,
			// name and onlineid, and the picture path becomes the same path ending in Physics.jpg.
			// Any exception is swallowed, so that file is skipped.
			tmp= tmp.substring(0,tmp.indexOf(".wat"));
			temp.courseid = tmp;
			temp.filename = tmp;
			temp.coursename = tmp;
			String s = file.getAbsolutePath();
			temp.pic =  s.substring(0,s.lastIndexOf("."))+".jpg";
			// The size is the file's length in bytes, stored as a string.
			temp.sizeWhenDone = file.length()+"";
			temp.onlineid = tmp;
			temp.teacher = "";
			temp.totalTime ="";
			temp.description="";
			temp.roomid = "";
			temp.type = "";
			temp.local = true;//本地文件置为true
			Courses.put(temp.onlineid, temp); 
		}catch(Exception e){}
	}
	
	private void getLocalFiles(){
		
		File sdPath = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()+"" +
		"/jalnorioData/wats");
		// Only regular files ending in ".wat" directly in this folder are added. Subfolders are
		// not scanned.
		if (sdPath.exists() && sdPath.isDirectory()){
			File files[] = sdPath.listFiles();
			
			if(files.length>0){
				for (File file : files) {
					String filename = file.getName().toString();
					if (file.isFile() && filename.endsWith(".wat")) {
						addLocalCourse(file);
					}
				}
			}
		}
		
	}
	
	public Course getCourse(String onlineid){
		return (Courses.containsKey(onlineid)? Courses.get(onlineid) : null);
	}
	
	private void addEndData(Course course){
		
	}
	
	/**
	 * Returns null for a null argument. A course not yet in Courses is copied field by field,
	 * marked as downloading, stored, registered as a torrent URL, counted in newDownload, and then
	 * added to or updated in the database. This does not start the torrent.
	 */
	public Course addCourse(Course mycourse,String stuID){
		Course course = null;
		if(mycourse!=null){
			if(!Courses.containsKey(mycourse.onlineid))
			{
				course = new Course();
				course.onlineid = mycourse.onlineid;
				course.absurl = mycourse.absurl;
				course.downloading =true;
				course.filename = mycourse.filename;
				course.torname = mycourse.torname;
				course.coursename = mycourse.coursename;
				course.percent = mycourse.percent;
				course.pic = mycourse.pic;
				course.readpercent = mycourse.readpercent;
				course.sizeWhenDone = mycourse.sizeWhenDone;
				course.url = mycourse.url;
				course.teacher = mycourse.teacher;
				course.totalTime=mycourse.totalTime;
				course.description=mycourse.description;
				course.roomid = mycourse.roomid;
				course.courseid = mycourse.courseid;
				// An end of "A" and an endtime of "B" give "A B".
				course.end = mycourse.end+" "+mycourse.endtime;
				course.isDownload=mycourse.isDownload;
				course.netPic = mycourse.netPic;
				Courses.put(mycourse.onlineid, course);
				addTorrentUrl(course,stuID);
				newDownload+=1;
				CourseDao db = CourseDao.getIntence(ctx);
				db.open(this.getClass().getName());
				if(!db.ExistCourse(course.onlineid)){
					//数据库中没有该课程，添加
					db.AddCourse(course);
				}else{
					//如果课程存在，更新课程信息
					db.updateCourse(course.onlineid, course);
				}
				db.close(this.getClass().getName());
				this.addEndData(course);
			}
			else
			{
				// An existing course keeps its stored fields. Only downloading and absurl are
				// refreshed before its URL is registered again, and newDownload is not increased.
				course = Courses.get(mycourse.onlineid);
				course.downloading =true;
				
				course.absurl = mycourse.absurl;
				addTorrentUrl(course,stuID);
				Courses.put(mycourse.onlineid, course);
				updateCourse(course);
			}
		}		
		return course;
	}
	
	/**
	 * Does not remove the course from Courses or from the database. It only marks the course as
	 * not downloading, saves that and stops its torrent. Unknown ids are ignored.
	 */
	public void deleteCourse(String onlineid){
		if(Courses.containsKey(onlineid)){
			Course course = Courses.get(onlineid);		
			course.downloading = false;
			updateCourse(course);
			stopTorrent(course.torname);//停止该课程的torrent下载
		}
		
	}
	
	/**
	 * The caller supplies an open CourseDao. The .stu file, the map entry and the database row are
	 * all removed.
	 */
	public void deleteCourseFromDatabase(String onlineid, CourseDao db) {

		Course temp = Courses.get(onlineid);
		if (temp != null) {
			removeStuFile(temp.courseid);
			Courses.remove(temp.onlineid);
			db.deleteCourse(temp.onlineid);
		}

	}

	/** 学生手工删除 */
	public void myDeleteCourse(String onlineid, CourseDao db) throws Exception {

		Course temp = Courses.get(onlineid);
		if (temp != null) {
			String mePath = this.stuPath+GloableParameters.login.studentId+"/"+GloableParameters.login.site[0].JGID+"/"+temp.courseid+".stu.me";
			String syncPath = this.stuPath+GloableParameters.login.studentId+"/"+GloableParameters.login.site[0].JGID+"/"+temp.courseid+".stu.sync";
			db.updateCourseDowanloadStatu(onlineid, false);
			Courses.remove(temp.onlineid);
			try {
				if (new File(mePath).exists())
					copySync(mePath, syncPath);
				removeStuFile(temp.courseid);
				removeStuMeFile(temp.courseid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 将.stu.me文件拷贝到.stu.sync文件名 */
	private void copySync(String path, String syncPath) throws Exception {
		File f = new File(path);
		FileInputStream fin = new FileInputStream(f);
		byte[] buf = new byte[(int) f.length()];
		fin.read(buf);
		fin.close();
		FileOutputStream fout = new FileOutputStream(syncPath);
		// Writes the buffer in 1024-byte chunks and then the remainder. A 2500-byte file gives two
		// full chunks and then 452 bytes.
		int len = buf.length / 1024;
		int i = 0;
		for (; i < len; i++) {
			fout.write(buf, i * 1024, 1024);
		}
		len = buf.length - i * 1024;
		if (len > 0)
			fout.write(buf, i * 1024, len);
		fout.flush();
		fout.close();
	}

	/** 删除本地stu文件 */
	private void removeStuFile(String filename) {
		File file = new File(this.stuPath + GloableParameters.login.studentId + "/" + GloableParameters.login.site[0].JGID + "/" + filename
				+".stu");
		Log.i("tag", "aim stu "+file.getAbsolutePath());
		if (file.exists() && file.isFile())
			file.delete();
	}
	
	/** 删除本地stu.me文件 */
	private void removeStuMeFile(String filename) {
		File file = new File(this.stuPath + GloableParameters.login.studentId + "/" + GloableParameters.login.site[0].JGID + "/" + filename
				+".stu.me");
		Log.i("tag", "aim stu "+file.getAbsolutePath());
		if (file.exists() && file.isFile())
			file.delete();
	}

	/**
	 * With no download thread, only the URL is registered. Otherwise the existing thread is
	 * started. This does not store the course in Courses or in the database.
	 */
	public void startDownloading(Course course,String stuID, boolean hadOpened) {
		TorStat torstat = getTorrentState(course.torname);// 不存在torrent线程
		if (torstat == null) {
			addTorrentUrl(course, stuID);
		}else{
			startTorrent(course.torname);
		}
		course.downloading = true;
	}

	public void pauseDownloading(Course course) {
		course.downloading = false;
		stopTorrent(course.torname);
		// The passed object replaces the stored entry only when the id is already present.
		if (Courses != null && Courses.containsKey(course.onlineid)) {
			Courses.put(course.onlineid, course);
		}
	}

	/**
	 * Returns false for an unknown id or when the database write throws.
	 */
	public boolean updateCourse(String onlineid, String readpercent)
	{
		boolean res = true;
		if(Courses.containsKey(onlineid))
		{
			Course temp = Courses.get(onlineid);
			temp.readpercent = readpercent;
			res = updateCourse(onlineid, temp);
		}
		else
		{
			res = false;
		}
		return res;
	}
	/**
	 * For a course not in Courses, an existing database row is updated, yet the method still
	 * returns false. A missing row is added, and AddCourse's result is returned.
	 */
	public boolean updateCourse(Course course)
	{
		boolean res = true;
		if(Courses.containsKey(course.onlineid))
		{
			res = updateCourse(course.onlineid, course);
		}
		else
		{
			CourseDao db = CourseDao.getIntence(ctx);
			db.open(this.getClass().getName());
			res = false;
			if(db.ExistCourse(course.onlineid)){
				db.updateCourse(course.onlineid, course);
			}else{
				res = db.AddCourse(course);
			}
			db.close(this.getClass().getName());
		}
		return res;
	}
	
	/**
	 * Same path as the readpercent update, but for the download percentage.
	 */
	public boolean updateDownloadingPercentage(String onlineid, String percent)
	{
		boolean res = true;
		if(Courses.containsKey(onlineid))
		{
			Course temp = Courses.get(onlineid);
			temp.percent = percent;
			res=updateCourse(onlineid, temp);
		}
		else
		{
			res = false;
		}
		return res;
	}

	/**
	 * True as soon as any network reports CONNECTED.
	 */
	private boolean goodNet()
	 {
		 ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo[] netinfo_arry = conMan.getAllNetworkInfo();
		 for(int i =0;i<netinfo_arry.length;i++)
		 {
			 if( netinfo_arry[i].getState() == NetworkInfo.State.CONNECTED)
			 {
				 return true;
			 }
		 }
		 return false;
	 }

}
