/*
 * Builds the model for an expandable list of downloadable courses and pauses or starts their
 * torrents. `group` holds one map per course, and `childList` holds that course's sub-items at the
 * same index. `initList` rebuilds both from the controller's course copy. For a finished course
 * whose filename contains "_wats", a background thread fetches `paths.xml` from the local web
 * server and parses it into child entries. It then replaces that group's slot, posts message 1 to
 * the handler and records each child torrent name in the child database. `pauseAll` and `startAll`
 * walk both lists and act on unfinished torrents according to their activity code.
 */
package com.jalnorio.jpushdemo.util;

import android.content.Context;
import android.os.Handler;

import com.jalnorio.TorStat;
import com.jalnorio.WebServerManager;
import com.jalnorio.ims.NetUtil;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.db.ChildTordbUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HelperDownControl {
	private Handler handler;
	/**
	 * Each entry maps "course" to its Course and "select" to "f"; index i here pairs with index i
	 * in `childList`.
	 */
	private ArrayList<LinkedHashMap<String, Object>> group = new ArrayList<LinkedHashMap<String, Object>>();
	/**
	 * Slots are replaced by `getChild` on background threads started from `checkTorrent`.
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList = new ArrayList<ArrayList<LinkedHashMap<String, Object>>>();

	private Context context;

	public HelperDownControl(Handler hdl, Context c) {
		handler = hdl;
		context = c;
		initList();
	}

	// 初始化列表数据
	private boolean initList() {
		LinkedHashMap<String, Course> CoursesCopy = GloableParameters.myController.CoursesGetCopy();

		// The rebuild is skipped, returning false, when the sizes match and every listed course's
		// onlineid is still a key of the copy.
		if (CoursesCopy.size() == group.size()) {
			boolean NoChange = true;
			int len = group.size();
			for (int i = 0; i < len; i++) {
				String id = ((Course) group.get(i).get("course")).onlineid;
				if (!CoursesCopy.containsKey(id)) {
					NoChange = false;
					break;
				}
			}
			if (NoChange) {
				return false;
			}
		}

		Iterator<Map.Entry<String, Course>> itr = CoursesCopy.entrySet().iterator();

		group.clear();
		// Each child list is emptied and removed so the rebuilt `childList` starts empty and lines
		// up with `group` from index 0.
		while (!childList.isEmpty()) {
			childList.get(0).clear();
			childList.remove(0);
		}
		while (itr.hasNext()) {
			Map.Entry<String, Course> entry = itr.next();
			Course val = entry.getValue();
			if (val.torname != null && val.torname.equals("local")) {
				continue; // 不显示本地课程
			}
			LinkedHashMap<String, Object> citem;

			citem = new LinkedHashMap<String, Object>();
			citem.put("course", val);
			citem.put("select", "f");

			group.add(citem);

			// Every course gets an empty child list so the indexes stay paired; `getChild` later
			// swaps in the parsed list by index.
			ArrayList<LinkedHashMap<String, Object>> childItemPay = new ArrayList<LinkedHashMap<String, Object>>();

			childList.add(childItemPay);

			if (val.filename.contains("_wats")) { // 多音视频课程
				TorStat ts = GloableParameters.myController.getTorrentState(val.torname);
				// `group.size() - 1` is the index of the course just added.
				checkTorrent(val, group.size() - 1, ts);
			}

		}
		return true;
	}

	// 全部暂停
	public void pauseAll() {

		{
			int groupsize = group.size();
			int childsize = 0;
			for (int i = 0; i < groupsize; i++) {

				Course curcoursegroup = (Course) group.get(i).get("course");
				TorStat ti = GloableParameters.myController.getTorrentState(curcoursegroup.torname);
				// Only unfinished torrents in activity 4 or 3 are paused; finished or idle ones
				// are left alone.
				if (ti != null && ti.percentDone < 1)// 没下载完
					if (ti.activity == 4 || ti.activity == 3) // 正在下载
					 {								// 停止所有下载线程
						GloableParameters.myController.pauseDownloading(curcoursegroup);
						MyLog.d("NetReceiver", "Group:KILL A DOWNLOADTASK");

					}
			}

			groupsize = childList.size();
			for (int i = 0; i < groupsize; i++) {
				childsize = childList.get(i).size();
				for (int j = 0; j < childsize; j++) {
					Course courseChild = (Course) childList.get(i).get(j).get("course");
					TorStat ti = GloableParameters.myController.getTorrentState(courseChild.torname);
					if (ti != null && ti.percentDone < 1)// 没下载完
					{
						if (ti.activity == 4
								|| ti.activity == 3) // 正在下载
						{
							GloableParameters.myController.pauseDownloading(courseChild);
							MyLog.d("NetReceiver", "Childs:KILL A DOWNLOADTASK");
						}
					}
				}
			}
			// Message 88 is posted only when `isAllPause` finds no unfinished child still in
			// activity 3 or 4.
			if(isAllPause()){
				handler.sendEmptyMessage(88);
			}
		}
	}

	// 全部开始
	private void startAll() {
		{
			int groupsize = group.size();
			int childsize = 0;
			for (int i = 0; i < groupsize; i++) {

				Course courseGroup = (Course) group.get(i).get("course");
				TorStat ti = GloableParameters.myController.getTorrentState(courseGroup.torname);
				// Any unfinished torrent not in activity 4 is started, including those in activity
				// 3; groups pass an empty filename, children their own.
				if (ti != null && ti.percentDone < 1)// 没下载完
					if (ti.activity != 4)// 不是在下载
					{
						GloableParameters.myController.startDownloading(courseGroup, "", false);
					}
			}

			groupsize = childList.size();
			for (int i = 0; i < groupsize; i++) {
				childsize = childList.get(i).size();
				for (int j = 0; j < childsize; j++) {
					Course courseChild = (Course) childList.get(i).get(j).get("course");
					TorStat ti = GloableParameters.myController.getTorrentState(courseChild.torname);
					if (ti != null && ti.percentDone < 1)// 没下载完
					{
						if (ti.activity != 4)// 不是在下载
						{
							GloableParameters.myController.startDownloading(courseChild,courseChild.filename, false);
						}
					}
				}
			}
		}

	}

	

	private void checkTorrent(final Course curCourse, final int whichGroup, TorStat t) {

		// Children are fetched only once the course torrent is complete (percentDone >= 1);
		// otherwise the group keeps its empty child list.
		if (t != null && t.percentDone >= 1) {
			Thread th = new Thread() {
				@Override
				public void run() {
					getChild(curCourse, whichGroup);
				}
			};
			th.start();
		}
	}

	@SuppressWarnings("unchecked")
	private void getChild(Course curCourse, int whichGroup) {
		String operInfoUrl = "http://127.0.0.1:" + WebServerManager.getNginxPort() + "/WHATYP2PDATA/wats/"
				+ curCourse.filename + "/paths.xml";
		SAXParserFactory saxFactory;
		SAXParser parser;
		ArrayList<LinkedHashMap<String, Object>> childItem = new ArrayList<LinkedHashMap<String, Object>>();

		String data = NetUtil.getHtml_data(operInfoUrl);
		// On empty data parsing is skipped, yet an empty child list is still installed and message
		// 1 still sent.
		if (data.length() > 0) {
			try {
				saxFactory = SAXParserFactory.newInstance();
				parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 不解析外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The SAX handler is given `childItem` and the course, so the results arrive in
				// `childItem`.
				ChildSAXHandler mhandler = new ChildSAXHandler(childItem, curCourse);
				reader.setContentHandler(mhandler);
				reader.parse(new InputSource(new ByteArrayInputStream(data.getBytes())));
				mhandler.getResult();
			} catch (Exception e) {

			}
		}
		childList.set(whichGroup, childItem);
		handler.sendEmptyMessage(1);

		int len = childItem.size();
		if (len > 0) {
			ChildTordbUtil childtordb = ChildTordbUtil.getIntence(context);
			childtordb.open();
			String tmp;
			int pos;
			for (int i = 0; i < len; i++) {
				tmp = ((Course) (childItem.get(i).get("course"))).torname;
				// A name such as "lesson1.wat" is stored as "lesson1"; names without ".wat", or
				// starting with it (pos 0), are stored whole.
				pos = tmp.indexOf(".wat");
				if (pos > 0)
					tmp = tmp.substring(0, pos);
				childtordb.create(tmp);
			}
			childtordb.close();
		}
	}
	
	//判断是否课程是否全部暂停
	private boolean isAllPause(){
		// Only child torrents are checked; group-level torrents do not affect the result, and
		// empty lists give true.
		int groupsize = 0;
		int childsize = 0;
		groupsize = childList.size();
		for (int i = 0; i < groupsize; i++) {
			childsize = childList.get(i).size();
			for (int j = 0; j < childsize; j++) {
				Course courseChild = (Course) childList.get(i).get(j).get("course");
					TorStat ti = GloableParameters.myController.getTorrentState(courseChild.torname);
					if (ti != null && ti.percentDone < 1)// 没下载完
					{
						if (ti.activity == 4 || ti.activity == 3) // 正在下载
						{
							return false;
						}
					}
				}
			}
		return true;
	}

}
