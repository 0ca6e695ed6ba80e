/*
 * Tracks a local file: id, paths, upload flag and a long time.
 */
package com.jalnorio.jpushdemo.domain;

public class LocalFileItem {
	public String id="";
	public String local="";
	public String diskPath;
	public boolean upload;
	public long time;
	
	public LocalFileItem(){
		
	}
}
