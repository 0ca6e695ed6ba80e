/*
 * SAX handler that works in one of three modes, chosen by its constructor. Mode 1 adds a course
 * map for each coursewatpath under a parent course. Mode 2 adds a ChildName for each
 * coursewatpath. Mode 3 fills a ScormConfig from the type, blockpassk, completedrule, easypasstime
 * and totalpassk elements. startElement sets a flag for the current element, characters acts on
 * the flagged text, and endElement clears the flag. Path text is collected in mPathText and
 * written to the newest list entry when the element ends. Elements are matched by localName, so
 * the parser must report local names.
 */
package com.jalnorio.jpushdemo.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MySAXHandler extends DefaultHandler {
	private boolean mIsPathTag=false;
	private boolean mIsType=false;
	private boolean mIsBlockpassk=false;
	private boolean mIsCompletedrule=false;
	private boolean mIsEasypasstime=false;
	private boolean mIsTotalpassk=false;
	/**
	 * Set once type text reads "multi" and never reset. It decides whether blockpassk or
	 * easypasstime/totalpassk feed setPart.
	 */
	private boolean mIsMulti=false;
	/**
	 * Collects path text across characters calls, because SAX can deliver one element's text in
	 * several pieces.
	 */
	private StringBuilder mPathText=new StringBuilder();
	int type=3;//1为直播集合解析,2为WebStudy解析,3为解析课程配置
	Course info=null;
	com.jalnorio.ims.ScormConfig config;
	//直播集合
	ArrayList<LinkedHashMap<String, Object>> list;
	Course parentCourse;
	//WebStudy
	ArrayList<ChildName> list2;
	ChildName item;
	@SuppressWarnings("unchecked")
	public MySAXHandler(com.jalnorio.ims.ScormConfig config2) {
		super();
		config=config2;
		type=3;
	}
	@SuppressWarnings("unchecked")
	public MySAXHandler(ArrayList<ChildName> list)
	{
		list2=list;
		type=2;
	}
	@SuppressWarnings("unchecked")
	public MySAXHandler(ArrayList<LinkedHashMap<String, Object>> list,Course parentCourse)
	{
		this.list=list;
		this.parentCourse=parentCourse;
		type=1;
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Each coursewatpath adds a new entry, and endElement() then fills in its path. If there is
		// no second attribute, the name comes from the first.
		if (localName.equals("coursewatpath")) {
			mIsPathTag = true;
			mPathText.setLength(0);
			if(type==1)
			{
				info = new Course();
				if (attributes.getLength() > 1) {
					info.coursename = attributes.getValue(1);
				} else {
					info.coursename = attributes.getValue(0);
				}
				// Each child course takes its courseid from the parent and starts with a speed of
				// 0.0f and downloading set to false.
				info.courseid=parentCourse.courseid;
				info.downloading=false;
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				map.put("speed", 0.0f);
				map.put("course", info);
				
				list.add(map);
			}
			else
			{
				item=new ChildName();
				// With two or more attributes, the first is the id and the second the name. With
				// one, only the name is set.
				if (attributes.getLength() > 1) {
					item.setCourseName(attributes.getValue(1));
					item.setId(attributes.getValue(0));
				} else {
					item.setCourseName(attributes.getValue(0));
				}
				list2.add(item);
			}
		}else if(localName.equals("type")&&type==3){
			mIsType=true;
		}else if(localName.equals("blockpassk")&&type==3){
			mIsBlockpassk=true;
		}else if(localName.equals("completedrule")&&type==3){
			mIsCompletedrule=true;
		}else if(localName.equals("easypasstime")&&type==3){
			mIsEasypasstime=true;
		}else if(localName.equals("totalpassk")&&type==3){
			mIsTotalpassk=true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("coursewatpath")) {
			mIsPathTag = false;
			// Empty path text leaves the entry just added without a URL or file name.
			if (mPathText.length() > 0) {
			String path = mPathText.toString();
			if(type==1)
			{
				Course tmp = (Course) list.get(list.size() - 1).get("course");
				// For example, with parent url ".../d/main.wat", torname "main.wat" and path
				// "sub/part1.wat", this gives url ".../d/sub/part1.wat", filename "part1" and
				// torname "part1.wat". A path without ".wat" makes substring throw.
				tmp.url = parentCourse.url.replace(parentCourse.torname,path);
				tmp.filename = checkFileName(path.substring(path.indexOf("/") + 1, path.indexOf(".wat")));
				tmp.torname = checkFileName(path.substring(path.indexOf("/") + 1));
			}
			else
			{
				list2.get(list2.size()-1).setFileName(checkFileName(path.substring(path.indexOf("/")+1,path.indexOf(".wat"))));
			}
			}
		}else if(localName.equals("type")&&type==3){
			mIsType=false;
		}else if(localName.equals("blockpassk")&&type==3){
			mIsBlockpassk=false;
		}else if(localName.equals("completedrule")&&type==3){
			mIsCompletedrule=false;
		}else if(localName.equals("easypasstime")&&type==3){
			mIsEasypasstime=false;
		}else if(localName.equals("totalpassk")&&type==3){
			mIsTotalpassk=false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mIsPathTag) {
			mPathText.append(ch, start, length);
		}else if(mIsType){
			// The text is also stored as the config type. mIsMulti then steers which of the later
			// elements set the pass part.
			if(new String(ch, start, length).equals("multi"))
				mIsMulti=true;
			config.setType(new String(ch, start, length));
		}else if(mIsBlockpassk&&mIsMulti){
			config.setPart(Float.parseFloat(new String(ch, start, length)));
		}else if(mIsCompletedrule){
			config.setSType(new String(ch, start, length));
		}else if(mIsEasypasstime&&(!mIsMulti)&&config.getSType().equals("block")){
			config.setPart(Float.parseFloat(new String(ch, start, length)));
		}else if(mIsTotalpassk&&(!mIsMulti)&&config.getSType().equals("duration")){
			config.setPart(Float.parseFloat(new String(ch, start, length)));
		}
	}
	/**
	 * Always returns an empty string; the parsed results live in the list or config given to the
	 * constructor.
	 */
	public String getResult() {
		return "";
	}

	/**
	 * Throws SAXException for a name that starts with "/" or "\" or has a ".." segment between
	 * either separator. So "a/../b" fails and "sub/part1.wat" passes.
	 */
	private static String checkFileName(String name) throws SAXException {
		if (name.startsWith("/") || name.startsWith("\\")) {
			throw new SAXException("Invalid file name: " + name);
		}
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				throw new SAXException("Invalid file name: " + name);
			}
		}
		return name;
	}
}
