/*
 * One pointer sample parsed from the track: type, position, time.
 */
package com.jalnorio.ims.item;

public class MouseItem {
	public int color;
	public int x;
	public int y;
	public int type;
	public double time;
}
