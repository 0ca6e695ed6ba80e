/*
 * Adds nothing of its own: the constructor hands the list and the parent course straight to
 * MySAXHandler.
 */
package com.jalnorio.jpushdemo.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 解析课程的子课件列表，即 MySAXHandler 的直播集合模式。
 */
public class ChildSAXHandler extends MySAXHandler {

	public ChildSAXHandler(ArrayList<LinkedHashMap<String, Object>> list, Course parentCourse) {
		super(list, parentCourse);
	}
}
