/*
 * Groups the address strings for one video's resources; each starts empty rather than null, and
 * toString lists all six.
 */
package com.jalnorio.ims.item;

public class VideoInfo {

	public String videoUrl = "";// video_Url
	public String mediaUrl = "";// media_Url
	public String picUrl = "";// PIC_Url
	public String rootURL = "";// root_URL
	public String screenUrl = "";// screen_Url
	public String slideUrl = "";// slide_Url

	@Override
	public String toString() {
		return "VideoInfo [videoUrl=" + videoUrl + ", mediaUrl=" + mediaUrl
				+ ", picUrl=" + picUrl + ", rootURL=" + rootURL
				+ ", screenUrl=" + screenUrl + ", slideUrl=" + slideUrl + "]";
	}
}
