package com.jalnorio.jpushdemo.util;

import java.io.Serializable;

/**
 * Plain data record used by Controller and CourseDao. Because it is Serializable, every field must
 * stay serializable. Progress values such as percent and readpercent are strings.
 */
public class Course implements Serializable{

	public String coursename;
	public String netPic;//网络图片路径地址
	public String pic;//图片本地地址
	public String absurl;
	public String filename;
	public String percent;//下载完成百分比
	public String url;
	public String torname;//torrent线程名称
	public String sizeWhenDone;//文件大小
	public String teacher;	//教师
	public String totalTime;//课程时长
	public String description;//课程简介
	public String roomid;//直播课程id
	public String courseid;//课程id
	public String onlineid;
	public boolean downloading = false; //是否在下载
	/**
	 * Controller.addCourse overwrites this with end + " " + endtime.
	 */
	public String end;//结束日期
	public String endtime;//结束时间
	
	/**是否读取过学习记录*/
	public boolean getRecord = false;
	
	/**标识本地文件*/
	public boolean local = false;
	
	////是否被选中显示提示框 true -- yes 
	public boolean isCheck = false;
	//下载状态
	public int downStatus = 0;
	
	/**是否删除，显示删除提示正在准备*/
	public boolean isDel=false;
	
	/**课程类型*/
	public String type;
	
	//判断是否是点播课程
	public boolean isDownload=false;

	/**最大时长*/
	public int maxTime=0;
	
	/**下载时长*/
	public int downloadTime;
	
	/**已下载时长*/
	public int downloadedTime;
	
	//记录学生是否需要同步学习记录
		public boolean needSync=false;
	
	//课程接入码
	public String coursecode = "";
	
	//课程创建时间
	public String addTime;
	
	public String time;
	public String readpercent;
	
	//学分
	public String credit;
	
	//认证学习进度
	public String certificateLearnPercent;
}
