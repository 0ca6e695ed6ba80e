/*
 * Maps course descriptor XML strings to a CourseType. parserCourseTypeXml reads the text of a type
 * element, case-insensitively, into one of six named types or OTHER, and hands the text of a later
 * mediapath element to that type. parserMediaXml stops at the first CourseType element; for ppt it
 * also sets a value depending on whether the whole string mentions .htm or .swf. Both methods
 * store a fresh pull parser in the shared parser field on each call.
 */
package com.jalnorio.ims.engine;

import android.util.Xml;

import com.jalnorio.jpushdemo.enums.CourseType;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CourseTypeParser {

	private XmlPullParser parser;

	/**
	 * Returns null when no type element is present; a later type element overwrites an earlier
	 * one.
	 */
	public CourseType parserCourseTypeXml(String xmlData) {
		CourseType type = null;
		try {
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlData));
			// 获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等事件。
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("type".equalsIgnoreCase(name)) {
						String value = parser.nextText();
						if ("SCREEN".equalsIgnoreCase(value)) {
							type = CourseType.SCREEN;
						} else if ("WTX".equalsIgnoreCase(value)) {
							type = CourseType.WTX;
						} else if ("PPT".equalsIgnoreCase(value)) {
							type = CourseType.PPT;
						} else if ("SINGLEVIDEO".equalsIgnoreCase(value)) {
							type = CourseType.SINGLEVIDEO;
						} else if ("WEBDIRECT".equalsIgnoreCase(value)) {
							type = CourseType.WEBDIRECT;
						} else if ("WEBWITHMODEL".equalsIgnoreCase(value)) {
							type = CourseType.WEBWITHMODEL;
						} else {
							type = CourseType.OTHER;
						}
					} else if ("mediapath".equalsIgnoreCase(name) && type != null) {
						type.setMediapath(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:

					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			type = CourseType.OTHER;
		}
		return type;
	}

	public CourseType parserMediaXml(String xmlData) {
		// Cleared once a CourseType element is handled, which ends the loop without reading
		// further events.
		Boolean next = true;
		CourseType type = null;
		try {
			parser = Xml.newPullParser();
			parser.setInput(new StringReader(xmlData));
			// 获得解析到的事件类别，这里有开始文档，结束文档，开始标签，结束标签，文本等等事件。
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("CourseType".equalsIgnoreCase(name)) {
						String value = parser.nextText();
						if ("screen".equalsIgnoreCase(value)) {
							type = CourseType.SCREEN;
						} else if ("flash".equalsIgnoreCase(value)) {
							type = CourseType.WTX;
						} else if ("ppt".equalsIgnoreCase(value)) {
							type = CourseType.PPT;
							// The check runs on the whole input string, so .htm wins when both
							// appear, and a string with neither leaves the value unchanged.
							if (xmlData.contains(".htm")) {
								type.setValue(1);
							} else if (xmlData.contains(".swf")) {
								type.setValue(2);
							}
						} else {
							type = CourseType.OTHER;
						}
						next = false;
					}
					break;
				case XmlPullParser.END_TAG:

					break;
				}
				if (next) {
					event = parser.next();
				} else {
					break;
				}
			}
		}  catch (IOException e) {
			type = CourseType.SINGLEVIDEO;
			e.printStackTrace();
		} catch(XmlPullParserException e){
			type = CourseType.OTHER;
			e.printStackTrace();
		}
		return type;
	}
}
