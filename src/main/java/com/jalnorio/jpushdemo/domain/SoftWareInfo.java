/*
 * Describes a client software version: app type, current version, package size, description, APK
 * URL, forced-update and important flags, and a network type. Each setter returns this so calls
 * can be chained, as in new SoftWareInfo().setAppType(t).setCurAppVersion(v). The fields are
 * public, so they can also be set directly.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * 客户端软件版本信息
 * 
 */
public class SoftWareInfo {
	public String appType;
	public String curAppVersion;

	/**
	 * 客户端软件包大小
	 */
	public String appSize;
	/**
	 * 客户端软件包简要介绍
	 */
	public String desc;
	public String apkUrl;
	public boolean enforeUpdate;

	/***
	 * 是否重要的升级
	 */
	public boolean isImportant;

	/**
	 * 客户端软件网络发生改变后的最新版本类型
	 */
	public int NetType;

	/**
	 * Sets the capitalised NetType field. The parameter name is lower-case, so no this. is needed.
	 */
	public SoftWareInfo setNetType(int netType) {
		NetType = netType;
		return this;
	}

	public SoftWareInfo setAppType(String appType) {
		this.appType = appType;
		return this;
	}

	public SoftWareInfo setCurAppVersion(String curAppVersion) {
		this.curAppVersion = curAppVersion;
		return this;
	}

	public SoftWareInfo setAppSize(String appSize) {
		this.appSize = appSize;
		return this;
	}

	public SoftWareInfo setDesc(String desc) {
		this.desc = desc;
		return this;
	}

	public SoftWareInfo setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
		return this;
	}

	public SoftWareInfo setEnforeUpdate(boolean enforeUpdate) {
		this.enforeUpdate = enforeUpdate;
		return this;
	}

	public SoftWareInfo setIsImportant(boolean isImportant) {
		this.isImportant = isImportant;
		return this;
	}
}
