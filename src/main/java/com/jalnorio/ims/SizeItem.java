package com.jalnorio.ims;

/**
 * Plain mutable holder whose fields are public; nothing checks their values.
 */
public class SizeItem {
	//图片宽度
	public int width;
	//图片高度
	public int height;	
	//缩放比例
	public float scale;
}
