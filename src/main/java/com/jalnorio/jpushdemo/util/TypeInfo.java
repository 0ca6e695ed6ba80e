/*
 * Four flags, all false by default, stored per code in Type.
 */
package com.jalnorio.jpushdemo.util;

public class TypeInfo {
	public boolean answer = false;
	public boolean forum = false;
	public boolean score = false;
	public boolean hw = false;
}
