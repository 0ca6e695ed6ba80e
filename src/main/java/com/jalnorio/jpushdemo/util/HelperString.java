/*
 * Returns the link text from "/incoming" where it directly follows "learning".
 */
package com.jalnorio.jpushdemo.util;

public class HelperString {

	public static String sub(String str) {
		
		String[] tun = str.split("(?<=learning)(?=/incoming)");
		return tun[1];
	}

}
