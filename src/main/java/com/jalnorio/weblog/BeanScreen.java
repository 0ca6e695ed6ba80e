/*
 * Holds screen width, height and colorDepth as ints, filled through chainable setters that return
 * this.
 */
package com.jalnorio.weblog;

public class BeanScreen {
	public int colorDepth;
	public int height;
	public int width;
	public BeanScreen setWidth(int width){
		this.width = width;
		return this;
	}
	public BeanScreen setHeight(int height){
		this.height=height;
		return this;
	}
	public BeanScreen setColorDepth(int colorDepth){
		this.colorDepth = colorDepth;
		return this;
	}
	
}
