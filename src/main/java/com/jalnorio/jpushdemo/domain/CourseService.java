/*
 * Describes one service entry: a name, an icon URL, a link, and whether requests need a cookie,
 * which defaults to true.
 */
package com.jalnorio.jpushdemo.domain;

/**
 * @ClassName: CourseService
 * @Description:服务栏实体
 */
public class CourseService {
	public String serviceName = "";
	public String icoUrl = "";
	public String href = "";
	public boolean needCookie = true;

	public CourseService() {
	};

	public CourseService(String serviceName, String icoUrl, String href, boolean needCookie) {
		this.serviceName = serviceName;
		this.icoUrl = icoUrl;
		this.href = href;
		this.needCookie = needCookie;
	}
}
