/*
 * Holds update data for the client as strings: app type, current version, forced-update flag,
 * description and APK URL, each with a getter and setter. The fields are public and declared after
 * the accessors.
 */
package com.jalnorio.jpushdemo.domain;

public class UpdateInfo {

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getCurAppVersion() {
		return curAppVersion;
	}

	public void setCurAppVersion(String curAppVersion) {
		this.curAppVersion = curAppVersion;
	}

	public String getEnforeUpdate() {
		return enforeUpdate;
	}

	public void setEnforeUpdate(String enforeUpdate) {
		this.enforeUpdate = enforeUpdate;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	/**
	 * 目前客户端类别是Android
	 */
	public String appType;
	public String curAppVersion;
	/**
	 * Here the forced-update flag is a String, unlike the boolean in SoftWareInfo, so it must be
	 * read as text.
	 */
	public String enforeUpdate;
	public String desc;
	public String apkUrl;

	@Override
	public String toString() {
		return "UpdateInfo [appType=" + appType + ", curAppVersion=" + curAppVersion
		       + ", enforeUpdate=" + enforeUpdate + ", desc=" + desc + ", apkUrl="
		       + apkUrl + "]";
	}
}
