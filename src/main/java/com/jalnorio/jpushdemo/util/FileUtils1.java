/*
 * Counts and deletes the entries of a directory tree, keeping running counters in instance fields.
 * These counters are never reset, so counts accumulate across calls on the same instance. Deletion
 * walks the tree depth-first and passes the running delete count to a DelFileListener after each
 * success.
 */
package com.jalnorio.jpushdemo.util;

import android.util.Log;

import java.io.File;

public class FileUtils1 {
	 private static final String TAG = "FileUtils";
	 public int totalFile;                    // 统计文件
	 public int totalFolder; 
	 private static int fileTotal;             // 符合条件的文件总数
	 public int delflag;
	 public int total;
	 
	 /**
	  * 通过递归获取文件夹下的所有文件（文件夹）的总数
	  * @param folder 文件对象
	  * @return 累计的文件（文件夹）数加一
	  */
	 public int getFileTotal(File folder) {
		  File[] filelist = folder.listFiles();
		  if (filelist != null) {
			  for(int i = 0;i < filelist.length;i++) {
				  if(filelist[i].isDirectory()) {
					  total++;
					  getFileTotal(filelist[i]);
				  } else {
					  total++;
					  filelist[i].length();
				  }
			  }
		  }
		  // Example: starting from total 0, a folder with two files and one subfolder holding one
		  // file raises total to 4 and returns 5; the nested call's return value is discarded.
		  return total+1;
	 }
	 
	 /**
	  * 获取文件夹下的所有文件夹总数
	  * @param dir 文件夹 
	  * @return 累计的文件夹数
	  */
	 public int getDirTotal(File dir) {
		  File[] filelist = dir.listFiles();
		  if (filelist != null) {
			  // Only direct children are checked, and the count is added to the same total used by
			  // getFileTotal.
			  for(int i = 0;i < filelist.length;i++) {
				  if(filelist[i].isDirectory()) {
					  total++;
				  }
			  }
		  }
		  return total;
	 }
	 
	 /**
	  * 删除文件夹或文件
	  * @param to 文件路径
	  */
	 public void delFile(File to, DelFileListener listener) {
		  // A null or missing target calls nolFileCallBack; otherwise the listener receives
		  // delflag after each successful delete, counting files and folders alike across calls.
		  if (to != null && to.exists()) {
			  if (to.isFile()) {
				  boolean delete = to.delete();
				  if (delete) {
					  delflag++;
					  listener.delFileCallBack(delflag);
					  Log.d(TAG, to.getName() + " -Del File- " + delflag);
				  }
			  } else if (to.isDirectory()) {
				  // Children are deleted first so the directory is empty when its own delete runs;
				  // a failed delete skips the callback.
				  File[] files = to.listFiles(); 
				  if (files != null) {
					  for (File f : files) {
						  delFile(f, listener);
					  }
				  }
				  boolean delete = to.delete();
				  if (delete) {
					  delflag++;
					  listener.delFileCallBack(delflag);
					  Log.d(TAG, to.getName() + " -Del Directory- " + delflag);
				  }
				  return;
			  }
		  } else {
			  listener.nolFileCallBack();
		  }
	 }
	 
	 /**
	  * 删除文件回调接口
	  *
	  */
	 public interface DelFileListener {
	  	public void delFileCallBack(int delTotal);
	  	public void nolFileCallBack();
	 }
}
