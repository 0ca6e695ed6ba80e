/*
 * Keeps a running study-time total per user and site in a small JSON file, then uploads those
 * files and deletes each one the server accepts. The constructor fixes device and app details and
 * creates the folder. setUsr and setSite must be called before recordFile because they form the
 * file name. The folder string is joined to that name directly, so it needs a trailing separator.
 * recordFile and sendFiles share only the folder, and both swallow their errors into the log.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendStudyTime {
	
	private Context context;
	private String url;
	
	private String usrname;
	private String sitecode;
	private int anonymous;
		
	private String device;
	private String mac;
	private String uuid;
	private String os;
	
	private String appname;
	private String version;
	private String des;
	private String path ;
	
	public SendStudyTime(String folder,String device,String mac,String devid,
			String os,String version,String appname,String des, int anonymous, String url, Context context){
		this.path = folder;
		this.device = device;
		this.mac = mac;
		this.uuid = devid;
		this.os = os;
		this.version = version;
		this.appname = appname;
		this.des = des;
		this.anonymous = anonymous;
		this.url = url;
		this.context = context;
		File file = new File(folder);
		if(!file.exists()||!file.isDirectory()) {
			file.mkdirs();
		}
	}
	
	public void setUsr(String usr){
		this.usrname = usr;
	}
	
	public void setSite(String site){
		this.sitecode = site;
	}

	 
	public void recordFile(int dur) {
		try {
			// The file is user_site.txt in the folder, e.g. folder "/x/", user "u1" and site "s1"
			// give "/x/u1_s1.txt".
			File file = new File(path+usrname+"_"+sitecode+".txt");
			JSONObject father = null;
			// The first record for a user and site writes RecordInfo with LoggedInfo (user, device
			// and app) and TimeCountInfo (start time, duration, send flag "0"); the start time is
			// set only here.
			if(!file.exists()) {
				father = new JSONObject();
				
				JSONObject brother = new JSONObject();
				JSONObject json = new JSONObject();
				json.put("userName", this.usrname);
				json.put("siteCode", this.sitecode);
				json.put("userAnonymous",anonymous+"");
				json.put("deviceName", this.device);
				json.put("deviceID", this.uuid);
				json.put("deviceMac", this.mac);
				json.put("deviceOS", this.os);
				json.put("appName", this.appname);
				json.put("appVersion", this.version);
				json.put("appDescription", this.des);
				brother.put("LoggedInfo", json);
				
				json = new JSONObject();
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss",Locale.US);//时间格式
				String date = sDateFormat.format(new Date());
				json.put("timecountBegin",date);
				json.put("timecountDuration", dur+"");
				json.put("timecountDescription", "");
				json.put("SendAlready", "0");
				brother.put("TimeCountInfo", json);
				
				father.put("RecordInfo",brother);
			}else {
				String content = readFile(file);
				father = new JSONObject(content);
				JSONObject brother = father.getJSONObject("RecordInfo").getJSONObject("TimeCountInfo");
				// The duration is stored as text and added to, so recording 30 then 45 leaves
				// "75". A malformed file makes parsing throw, and the call ends with only a log
				// entry.
				int count = Integer.parseInt(brother.getString("timecountDuration"));
				count = count+dur;
				brother.put("timecountDuration", count+"");
			}
			writeFile(father.toString(),file);
		} catch (Exception e) {
			Log.e("tag","record time file error\n"+e.toString());
		}
	}
	
	private void writeFile(String content,File file) throws Exception{
		// Opening without append replaces the whole file with the new JSON each time.
		FileOutputStream fout = new FileOutputStream(file);
		try {
			fout.write(content.getBytes());
			fout.flush();
		} finally {
			fout.close();
		}
	}
	
	public void sendFiles() {
		try {
			File folder = new File(path);
			if(!folder.exists()
				||!folder.isDirectory() 
				||folder.listFiles()==null) {
				return;
			}
			// Each regular file is sent on its own, and sendFile catches its own errors, so one
			// failed upload does not stop the rest.
			for(File file:folder.listFiles()) {
				if(!file.isDirectory()) {
					sendFile(file);
				}
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
	}
	
	private String readFile(File file) throws Exception{
		FileInputStream fin = new FileInputStream(file);
		// Reads in 512-byte chunks until end of stream and decodes with the platform default
		// charset.
		byte[] buffer = new byte[512];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int readLen = 0;
		while((readLen = fin.read(buffer)) != -1) {
			bout.write(buffer,0,readLen);
		}
		fin.close();
		return new String(bout.toByteArray());
	}
	
	private void sendFile(File file) {
		try {
			String content  = readFile(file);
			if(sendRecord(content)) {
				file.delete();
			}
		} catch (Exception e) {
			Log.e("tag","send record fail\n"+e.toString());
		}
	}
	
	private boolean sendRecord(String content) throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("info",content));
		
		String result = SendData.sendData(this.url, params, context, true);
		JSONObject json = new JSONObject(result);
		// Returns true only when the reply's success field reads as "true". Only then does
		// sendFile delete the file, so other records stay for the next sendFiles.
		if(json.getString("success").equals("true")){
			return true;
		}
		return false;
	}
}
