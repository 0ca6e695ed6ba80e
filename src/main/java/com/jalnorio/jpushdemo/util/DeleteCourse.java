/*
 * Deletes the courses the user selects after a confirm dialog. A course that is still syncing (its
 * onlineid is in the controller's freshMap) is skipped with a toast, and the rest are queued in
 * deleteQ and removed on a background thread. deleteCourse(int,String) also drops rows from the
 * adapter's group list and deletes each course's database entry, child torrents and files.
 * deleteOnlyCourses(int,String) only stops torrents, removes files and marks each Course as
 * deleted. Both paths tell the caller's Handler when they finish by sending 100, including when
 * nothing was queued; folders are removed through delFolder and delAllFile.
 */
package com.jalnorio.jpushdemo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.jalnorio.WebServerManager;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.ChildTordbUtil;
import com.jalnorio.jpushdemo.db.CourseDao;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DeleteCourse
{
	/**
	 * Rows of the adapter's group list; each map holds a Course under "course" and a selection
	 * flag under "select".
	 */
	private ArrayList<LinkedHashMap<String, Object>> list;
	private Context context;
	private ArrayList<Course> deleteCourses;//需要删除的课程
	private ArrayList<Course> deleteQ;//需要删除的课程
	private BaseAdapter adapter;
	private Handler handler;
	private int choose;//选中但正在同步、不能删除的课程数
	private final String TAG = "DeleteCourse";
	
	
	public DeleteCourse(Context context,Handler handler,ArrayList<Course> del,ArrayList<LinkedHashMap<String, Object>> group,BaseAdapter adapter)
	{
		this.context = context;
		this.handler = handler;
		list = group;
		// deleteCourses and deleteQ both hold the del list passed in, so courses queued through
		// deleteQ also land in the caller's list.
		this.deleteCourses = del;
		this.deleteQ = del;
		this.adapter = adapter;
	}
	
	/**
	 * A value of 0 replaces mesg with the default warning about losing study records; any other
	 * value shows mesg as given.
	 */
	public void deleteCourse(int value,String mesg)
	{
		String msg = mesg;
		if(value == 0)
		{
			 msg = "删除课程将会删除学习记录，请同步记录后再删除\n确定删除选中课程？";
		}
		PromptDialog dialog = new PromptDialog(context,R.style.dialog);
		dialog.setTitle("提示");
		dialog.setMessage(msg);
		dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner()
		{
			
			@Override
			public void onClick()
			{
				//启动对话框
				handler.sendEmptyMessage(99);
				
				//删除集合中的记录，以免逐个删除过慢
				Iterator<LinkedHashMap<String, Object>> itr = list.iterator();
				choose = 0;
				while(itr.hasNext())
				{
					HashMap<String, Object> item = itr.next();
					Course tempCourse = (Course) item.get("course");
					// A row counts as selected only when its "select" value prints as "t".
					if(item.get("select").toString().equals("t"))
					{
						if(GloableParameters.myController.freshMap.contains(tempCourse.onlineid))//自动同步中，不能删除
						{
							choose++;
							Toast.makeText(context,tempCourse.coursename+" 正在同步学习记录，请稍后删除", Toast.LENGTH_SHORT).show();
						}
						else
						{
							deleteQ.add(tempCourse);
							// Removing through the iterator drops the row from list during the
							// loop without breaking the iteration.
							itr.remove();
						}
					}
				}
		
				// When nothing was selected, or every selected course was syncing, no work runs
				// and 100 is sent at once, so the caller still gets its completion message.
				if(deleteQ.size() > 0)
				{
					// Database and file work runs off the UI thread; if it throws, the error is
					// logged and 100 is not sent.
					new Thread()
					{
						public void run()
						{
							try
							{
								deleteCourses();
								 handler.sendEmptyMessage(100);
							} catch (Exception e)
							{
								e.printStackTrace();
								MyLog.e(TAG, e.toString());
							}
						}
					}.start();
				}
				else
				{
					handler.sendEmptyMessage(100);
				}
				
			}
		});
		
		dialog.setNegativeButton("取消", null);
		
		dialog.show();
	}
	
	/**
	 * Unlike deleteCourse(int,String), this works on courses already in deleteQ rather than
	 * scanning select flags, and touches neither the database nor list.
	 */
	public void deleteOnlyCourses(int value,String mesg){
		//判断是否正在同步
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String msg = mesg;
		   if(value == 0)
			{
				 msg = "删除课程将会删除学习记录，请同步记录后再删除\n确定删除选中课程？";
			}
           builder.setTitle("提示"); //设置标题
           builder.setMessage(msg); //设置内容
           builder.setIcon(android.R.drawable.ic_dialog_alert); //设置图标，图片id即可
            //设置确定按钮
           builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) 
                 {
                 // Iterating over a copy lets syncing courses be removed from deleteQ inside the
                 // loop; a course is matched to its row by courseid before the freshMap check.
                 for(Course tempCourse : new ArrayList<Course>(deleteQ)){
                  Iterator<LinkedHashMap<String, Object>> itr = list.iterator();
		               while(itr.hasNext()){
						 HashMap<String, Object> item = itr.next();
						 Course file =(Course) item.get("course"); 
						if(tempCourse.courseid.equals(file.courseid)&&GloableParameters.myController.freshMap.contains(tempCourse.onlineid)){
							choose++;
							Toast.makeText(context,tempCourse.coursename+" 正在同步学习记录，请稍后删除", Toast.LENGTH_SHORT).show();
                            deleteQ.remove(tempCourse);
						  }
					  }
                 }
				if(deleteQ.size() > 0) {
					new Thread(){
						public void run(){
							deleteOnlyCourses();
						}
					}.start();
				}
				else
				{
					handler.sendEmptyMessage(100);
				}
                }
             });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) 
                 {
                 }
            });
             builder.create().show();
	}

    /**
     * Runs on the worker thread started above and sends 100 once every queued course has been
     * handled.
     */
    private void deleteOnlyCourses(){
        for(Course course : deleteQ){
            deleteOnlyCourse(course);
        }
        handler.sendEmptyMessage(100);
    }
	/**
	 * Local courses live under external storage /wats/jalnorioWats, and the others under
	 * GlobalUrl.SPATH/html/jalnorioData/wats. When no folder exists, a local course deletes its
	 * sibling .wat, .txt and .jpg files instead.
	 */
	private void deleteOnlyCourse(Course course){
	    // Only non-local courses have a torrent to stop and remove, keyed by torname.
	    if (!course.local)
        {
            GloableParameters.myController.stopTorrent(course.torname);
            GloableParameters.myController.removeTorrent(course.torname);
        }
		String coursesDirPath = course.local?
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/wats/"
						+ "jalnorioWats" + "/" + course.filename:GlobalUrl.SPATH
						+ "/html/jalnorioData/wats/" + course.filename ;
		Log.i("tag", "delete path"+coursesDirPath);

		File coursefiles = new File(coursesDirPath);
		// Example: a local course with filename abc and no abc folder loses abc.wat and abc.txt,
		// plus abc.jpg if present; a non-local course with no folder has nothing deleted here.
		if(coursefiles.isDirectory() && coursefiles.exists())
		{
			delFolder(coursesDirPath);
		}else{
			if(course.local) {
				File f = new File(coursesDirPath + ".wat");
				f.delete();
				f = new File(coursesDirPath + ".txt");
				f.delete();
				f = new File(coursesDirPath + ".jpg");
				if (f.exists())
					f.delete();
			}
		}

		// isDel and isCheck are set even when no file was found, since the results of File.delete
		// are not checked.
		course.isDel = true;
		course.isCheck = false;
	}
	/**
	 * Opens the CourseDao once for the whole batch, tagged with this class name. For each queued
	 * course it removes the first row in list with the same onlineid, then calls
	 * deleteCourse(Course, CourseDao), and finally empties deleteQ before closing.
	 */
	private void deleteCourses() throws Exception
	{
		int len = deleteQ.size();
		if (len > 0)
		{
			CourseDao db = CourseDao.getIntence(context);
			db.open(getClass().getName());
			for (int i = 0; i < len; i++)
			{
				Course course = deleteQ.get(i);
				// The inner loop stops at the first match, so the size read before it stays valid
				// for that loop.
				int size = list.size();
				for (int j = 0; j < size; j++)
				{
					Course c = (Course) list.get(j).get("course");
					if(c.onlineid.equals(course.onlineid))
					{
						 list.remove(j);
						 break;
					}
				}
				deleteCourse(course, db);
			}
			deleteQ.clear();
			db.close(getClass().getName());
		}

	}
	
	private void deleteCourse(Course course,CourseDao db) throws Exception
	{
		boolean flag = false; 
		Cursor cur = null;
		// A non-local course is deleted through the controller with the open db, and any exception
		// is printed and swallowed so the files are still removed. A local course is only dropped
		// from the CoursesGetCopy map by onlineid.
		if(!course.local)
		{			
			try
			{
			GloableParameters.myController.myDeleteCourse(course.onlineid,db);
		   } catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			GloableParameters.myController.CoursesGetCopy().remove(course.onlineid);
		}
		String data = "";
		// When a filename contains _wats, its child courses are listed in paths.xml, fetched from
		// the local web server on the nginx port; local and non-local courses use different URL
		// prefixes.
		if(course.filename.contains("_wats"))
		{
			//删除对应的wat 和 torrent 文件
			String path = "";
			if(course.local)
				path = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/wats/" + "jalnorioWats" + "/" +course.filename + "/paths.xml";
			else
				path = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/" + course.filename + "/paths.xml";
			data = NetUtil.getHtml_data(path);
			
			// This local list hides the field, so parsed child rows never reach the adapter's
			// list.
			ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<LinkedHashMap<String, Object>>();
			// An empty response or any parse error leaves the list empty, so no child torrents are
			// cleaned up.
			if(data.length() > 0)
			{
				try 
				{
					 SAXParserFactory saxFactory    =    SAXParserFactory.newInstance();
					 SAXParser           parser        =    saxFactory.newSAXParser();
					 XMLReader           reader        =    parser.getXMLReader();
					 ChildSAXHandler mhandler = new ChildSAXHandler(list,course);
	       			 reader.setContentHandler(mhandler);
	       			 reader.parse( new InputSource(new ByteArrayInputStream(data.getBytes()))); //parse   xml
	       			  mhandler.getResult();
				} 
				  catch (Exception e) 
				{
					
				}
			
			}
			// Each child's torrent is stopped and removed in the controller, then its row is
			// deleted from the ChildTordbUtil store by torname, all within one open/close.
			int len = list.size();
			if(len > 0)
			{
				ChildTordbUtil tmp = ChildTordbUtil.getIntence(context);
				tmp.open();
				for(int i = 0;i < len ; i++)
				{
					Course c = ( Course)  list.get(i).get("course");
					GloableParameters.myController.stopTorrent(c.torname);
			    	GloableParameters.myController.removeTorrent(c.torname);
					tmp.delete(c.torname);
				}
				tmp.close();
			}
		}
		
		// flag is never set true in this method, so this branch runs for every course and the
		// short-circuit skips cur.getCount().
		if(flag==false || cur.getCount()==0)
		{
			   if(!course.local)
			   {
				   GloableParameters.myController.stopTorrent(course.torname);
			        GloableParameters.myController.removeTorrent(course.torname);
			   }
				String coursesDirPath = course.local?
						Environment.getExternalStorageDirectory().getAbsolutePath() + "/wats/"
								+ "jalnorioWats" + "/" + course.filename:GlobalUrl.SPATH
								+ "/html/jalnorioData/wats/" + course.filename ;
				Log.i("tag", "delete path"+coursesDirPath);
				File coursefiles = new File(coursesDirPath);
				// Same path rules as deleteOnlyCourse: a folder is removed whole, otherwise only a
				// local course's loose .wat, .txt and .jpg files are deleted.
				if(coursefiles.isDirectory() && coursefiles.exists())
				{
					delFolder(coursesDirPath);
				}else{
					if(course.local) {
						File f = new File(coursesDirPath + ".wat");
						f.delete();
						f = new File(coursesDirPath + ".txt");
						f.delete();
						f = new File(coursesDirPath + ".jpg");
						if (f.exists())
							f.delete();
					}
                }
		}
		if(flag !=false)
		{
			cur.close();
		}
		Log.i("tag", "delete one course");
	}
	
	/**
	 * 删除指定文件夹下所有文件
	 * @param path 文件夹完整绝对路径
	 */
	private void delAllFile(String path) {
		File file = new File(path);
    // A missing path, a plain file or a null listing ends the call without deleting anything.
    if (!file.exists()) {
	     return;
	 }
	if (!file.isDirectory()) {
	    return;
	 }
	 String[] tempList = file.list();
	 File temp = null;
	 if (tempList != null) {
		for (int i = 0; i < tempList.length; i++) {
	      // The separator is added only when path lacks a trailing one.
	      if (path.endsWith(File.separator)) {
	       temp = new File(path + tempList[i]);
	      } else {
	       temp = new File(path + File.separator + tempList[i]);
	      }
	      if (temp.isFile()) {
	       temp.delete();
	      }
	      // Subfolders are emptied before being deleted because File.delete fails on a non-empty
	      // directory; the recursion walks the tree depth-first.
	      if (temp.isDirectory()) {
		       delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
		       delFolder(path+"/"+ tempList[i]);//再删除空文件夹
		       
		 }
	    }
	 }
}
	
	/**
	 * 删除文件夹
	 * @param folderPath 文件夹完整绝对路径
	 */
	private void delFolder(String folderPath) {
	 // Any exception from the walk is logged and swallowed, so callers never see a failure; the
	 // last delete removes the now-empty folder.
	 try {
	    delAllFile(folderPath); //删除完里面所有内容
	    String filePath = folderPath;
	    filePath = filePath.toString();
	    File myFilePath = new File(filePath);
	    myFilePath.delete(); //删除空文件夹
	    
	 } catch (Exception e) {
		Log.e("tag", e.toString());
	 }
	}
}
