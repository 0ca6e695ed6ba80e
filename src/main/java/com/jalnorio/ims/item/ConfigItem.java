/*
 * Plain holder for one parsed course entry: id, name and mode.
 */
package com.jalnorio.ims.item;

public class ConfigItem {
	public String id;
	public String name;
	public String mode;
}
