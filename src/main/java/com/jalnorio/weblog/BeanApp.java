/*
 * Plain holder for an app's code, description, name and version; each setter returns this so calls
 * can be chained.
 */
package com.jalnorio.weblog;

public class BeanApp {
	public  String code;
	public String description;
	public String name;
	public String version;
	public BeanApp setCode(String code){
		this.code = code;
		return this;
	}
	public BeanApp setDescription(String dec){
		this.description = dec;
		return this;
	}
	public BeanApp setName(String name){
		this.name=name;
		return this;
	}
	public BeanApp setVersion(String ver){
		this.version = ver;
		return this;
	}
}
