/*
 * Holds a type, a secondary type and a fractional part through plain setters and getters, with no
 * validation.
 */
package com.jalnorio.ims;

public class ScormConfig {


	String type;
	String stype;
	float part;
	
	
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
}
