/*
 * Holds one cookie's fields. Only name and value have getters, so domain, path and version can be
 * set but not read back through this class.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * cookie 表中的一条 cookie
 */
public class MyCookie {
	private String name;
	private String value;
	private String domain;
	private String path;
	private int version;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
