/*
 * Plain holder for a photo album: its File, a count and a selection flag.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.File;

/**
 * 图片专辑
 * 
 */
public class PhotoDirItem {
	public File f;
	public int num;
	/** 选择 */
	public boolean selected;
}
