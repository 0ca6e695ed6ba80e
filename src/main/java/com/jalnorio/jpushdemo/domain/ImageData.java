/*
 * One image's id and three URL variants, each defaulting to an empty string.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;

public class ImageData implements Serializable {
	public String smallSquareUrl = "";
	public String smallScaleUrl = "";
	public String originalUrl = "";
	public String imgId = "";
	public ImageData(){
		
	}
}
