/*
 * Mutable holder for two strings, type and stype, and a float part, with plain accessors. The
 * fields are package-private, so code in this package can also reach them directly.
 */
package com.jalnorio.jpushdemo.util;

public class ScormConfig {

    public void setType(String type){
		this.type = type;
	}
	public void setSType(String type){
		this.stype = type;
	}
	public void setPart(float part){
		this.part = part;
	}
    public String getType(){
    	return type;
    }
    public String getSType(){
    	return stype;
    }
    public float getPart(){
    	return part;
    }

	String type, stype;
	float part;
}
