/*
 * A feed post with its images, comments and mentioned friends, filled from JSON or from local
 * files. initImageArray, initImageArray2 and initLocalImages rebuild images together with the
 * three URL arrays, which are kept index-aligned. initComments, initAtFriend and initAtFriend2
 * instead append to lists created at construction, so calling one of them twice doubles its
 * entries.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dynamic implements Serializable {

	public String id = "";
	public String userId = "";
	public String userPic = "";
	public String content = "";
	public String time = "";
	public String nick = "";
	public ArrayList<ImageData> images;
	public String imgArray = "";
	public String comments = "";
	public String toFriends = "";
	public ArrayList<Review> reviews = new ArrayList<Review>();
	public ArrayList<Friend> atFriends = new ArrayList<Friend>();
	public boolean isLocal = false;
	public boolean isCanDel = false;

	public String shareUrl = "";
	public String shareDesc = "";

	public String[] originalUrls;
	public String[] smallSquareUrls;
	public String[] smallScaleUrls;

	public Dynamic() {

	}

	/**
	 * Makes one ImageData per JSON element, with the URLs taken as given; each element's URLs land
	 * at the same index in all three arrays.
	 */
	public void initImageArray(JSONArray jsonArray) throws Exception {
		images = new ArrayList<ImageData>();
		int len = jsonArray.length();
		originalUrls = new String[len];
		smallSquareUrls = new String[len];
		smallScaleUrls = new String[len];
		for (int i = 0; i < len; i++) {
			ImageData img = new ImageData();
			JSONObject obj = jsonArray.getJSONObject(i);
			img.imgId = obj.getString("imgId");
			img.originalUrl = obj.getString("imgUrl");
			img.smallScaleUrl = obj.getString("imgThumbUrl");
			img.smallSquareUrl = obj.getString("imgThumbOtherUrl");
			images.add(img);
			originalUrls[i] = img.originalUrl;
			smallScaleUrls[i] = img.smallScaleUrl;
			smallSquareUrls[i] = img.smallSquareUrl;
		}
	}

	// 每项的图片地址以逗号分隔，地址前加上图片id
	public void initImageArray2(JSONArray jsonArray) throws Exception {
		images = new ArrayList<ImageData>();
		int len = jsonArray.length();
		// The arrays start empty and grow per element, because the total image count is known only
		// after splitting.
		originalUrls = new String[0];
		smallSquareUrls = new String[0];
		smallScaleUrls = new String[0];

		for (int i = 0; i < len; i++) {
			JSONObject obj = jsonArray.getJSONObject(i);

			String imgid = obj.getString("imgId");
			String imgUrl = obj.getString("imgUrl");
			String imgThumbUrl = obj.getString("imgThumbUrl");
			String imgThumbOtherUrl = obj.getString("imgThumbOtherUrl");

			// The URL strings are comma-separated lists. Both thumbnail lists need at least as
			// many parts as imgUrl, because they are indexed by n up to split.length.
			String[] split = imgUrl.split(",");
			String[] split2 = imgThumbUrl.split(",");
			String[] split3 = imgThumbOtherUrl.split(",");

			// base is the number of URLs collected so far. For example, a first element with imgId
			// "9" and imgUrl "a.jpg,b.jpg" grows the arrays from 0 to 2 slots and stores "9/a.jpg"
			// and "9/b.jpg"; a following element with one URL then lands at index 2.
			int base = originalUrls.length;
			originalUrls = Arrays.copyOf(originalUrls, base + split.length);
			smallSquareUrls = Arrays.copyOf(smallSquareUrls, base + split.length);
			smallScaleUrls = Arrays.copyOf(smallScaleUrls, base + split.length);
			for (int n = 0; n < split.length; n++) {
				ImageData img = new ImageData();
				img.imgId = imgid;
				img.originalUrl = split[n];
				img.smallScaleUrl = split2[n];
				img.smallSquareUrl = split3[n];
				images.add(img);
				// The arrays carry imgId + "/" before each path, while the ImageData keeps the
				// bare path.
				originalUrls[base + n] = img.imgId + "/" + img.originalUrl;
				smallScaleUrls[base + n] = img.imgId + "/" + img.smallScaleUrl;
				smallSquareUrls[base + n] = img.imgId + "/" + img.smallSquareUrl;
			}
		}
	}

	public void initComments(JSONArray commentArray) throws Exception {
		for (int i = 0; i < commentArray.length(); i++) {
			Review review = new Review();
			JSONObject obj = commentArray.getJSONObject(i);
			review.comId = obj.getString("comId");
			review.comUserPic = obj.getString("comUserPic");
			review.comUserName = obj.getString("comUserName");
			review.comContent = obj.getString("comContent");
			review.comPublishDate = obj.getString("comPublishDate");
			review.comUserId = obj.getString("comUserId");
			review.isCanDel = obj.getString("isCanDel");
			// toFriends is optional, and a friend is attached only when both friendId and
			// friendName exist. Every other comment key is required, and getString throws if one
			// is missing.
			if (obj.has("toFriends")) {
				JSONObject jo = obj.getJSONObject("toFriends");
				if (jo.has("friendId") && jo.has("friendName")) {
					Friend fr = new Friend();
					fr.id = jo.getString("friendId");
					fr.userName = jo.getString("friendName");
					review.atFriend = fr;
				}
			}

			reviews.add(review);
		}
	}

	public void initImage() {
		images = new ArrayList<ImageData>();
		// Builds three entries whose fields all hold the fixed string "1111" and leaves the URL
		// arrays as they were.
		for (int i = 0; i < 3; i++) {
			ImageData img = new ImageData();
			img.imgId = "1111";
			img.originalUrl = "1111";
			img.smallScaleUrl = "1111";
			img.smallSquareUrl = "1111";
			images.add(img);
		}

	}

	public void initAtFriend(JSONArray atArr) throws Exception {
		int len = atArr.length();
		for (int i = 0; i < len; i++) {
			Friend friend = new Friend();
			JSONObject obj = atArr.getJSONObject(i);
			friend.id = obj.getString("friendId");
			friend.userName = obj.getString("friendName");
			atFriends.add(friend);
		}
	}

	/**
	 * Unlike initAtFriend, this accepts null, reads userId and userName, and URL-decodes the name
	 * as UTF-8, so "a%20b" or "a+b" becomes "a b".
	 */
	public void initAtFriend2(JSONArray atArr) throws Exception {
		if (atArr != null) {
			int len = atArr.length();
			for (int i = 0; i < len; i++) {
				Friend friend = new Friend();
				JSONObject obj = atArr.getJSONObject(i);
				friend.id = obj.getString("userId");
				friend.userName = URLDecoder.decode(obj.getString("userName"),
						"UTF-8");
				atFriends.add(friend);
			}

		}
	}

	public void initLocalImages(ArrayList<String> imgs,
			ArrayList<String> upImgPaths) {
		// If either list is null, nothing changes. Otherwise the size of imgs sets the count, and
		// upImgPaths must have at least that many entries. originalUrl comes from imgs, both
		// thumbnail URLs come from upImgPaths, and imgId stays "".
		if (imgs != null && upImgPaths != null) {
			int len = imgs.size();
			images = new ArrayList<ImageData>();
			originalUrls = new String[len];
			smallSquareUrls = new String[len];
			smallScaleUrls = new String[len];
			for (int i = 0; i < len; i++) {
				ImageData data = new ImageData();
				data.originalUrl = imgs.get(i);
				data.smallScaleUrl = upImgPaths.get(i);
				data.smallSquareUrl = upImgPaths.get(i);

				originalUrls[i] = imgs.get(i);
				smallScaleUrls[i] = upImgPaths.get(i);
				smallSquareUrls[i] = upImgPaths.get(i);
				images.add(data);
			}
		}
	}
}
