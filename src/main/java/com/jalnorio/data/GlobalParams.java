/*
 * Holds app-wide static state: a checking flag and a shared Context.
 */
package com.jalnorio.data;

import android.content.Context;

/**
 * 全局变量
 */
public class GlobalParams {
	/**是否检查验证信息*/
	public static boolean ISCHECKINGNGINX=false;
	public static Context context;
}
