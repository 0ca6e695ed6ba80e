/*
 * Builds a ListItem list from a presentation XML document, with one entry per title and per
 * timeline item inside a slide. The slide's first attribute is read as an index that becomes the
 * level of its items. Each TimeLine element restarts the item counter, so every item gets an image
 * name made from path, the timeline number and the item number. A hidden value of true removes the
 * newest entry and, until the next title, stops file text from setting quiz fields. Each element
 * start and end is logged.
 */
package com.jalnorio.ims.item;

import android.util.Log;

import com.jalnorio.ims.item.base.MySaxHanderl;
import com.jalnorio.jpushdemo.util.TimeUtils;

import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PresentaHandler extends DefaultHandler implements MySaxHanderl {

	private static final String TAG = "PresentaHandler";
	private boolean mIsTitleTag = false;
	private boolean mIsTimeTag = false;
	private boolean mIsHiddenTag = false;
	private boolean mIsItemTag = false;
	private boolean mIsSlideTag = false;
	private boolean mIsFileTag = false;
	private boolean deleted = false;
	private boolean mIsCourseTitleTag = false;
	private boolean mTitleAdded = false;
	private StringBuilder mTimeText = new StringBuilder();

	/**
	 * timeLineCount starts at -1, so the first TimeLine element is numbered 0, and nodeCount
	 * counts items within the current timeline. Example: path "a", second timeline, third item
	 * gives image "a_1_2".
	 */
	private int timeLineCount = -1;
	private int nodeCount = 0;

	private ListItem info = null;
	private List<ListItem> list;
	private int index = 0;

	private String path;

	public PresentaHandler(List<ListItem> list, String path) {
		this.list = list;
		this.path = path;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		Log.d(PresentaHandler.TAG, "start-parser xml.");
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		Log.d(PresentaHandler.TAG, "end-parser xml.");
	}

	@Override
	public void startElement(String uri, String tagName, String qName,
			Attributes attributes) throws SAXException {
		Log.d(PresentaHandler.TAG, "start-ele :" + tagName);
		if (tagName.equals("slide")) {
			mIsSlideTag = true;
			// The first attribute is parsed as an int, giving 0 when it is absent or non-numeric,
			// and it sets the level of the items that follow until the next slide starts.
			index = getIndex(attributes.getValue(0));
		} else if (tagName.equals("title")) {
			mIsTitleTag = true;
			mTitleAdded = false;
		} else if (tagName.equals("time")) {
			mIsTimeTag = true;
			mTimeText.setLength(0);
		} else if (tagName.equals("hidden")) {
			mIsHiddenTag = true;
		} else if (tagName.equals("TimeLine")) {
			timeLineCount++;
			nodeCount = 0;
		} else if (tagName.equals("item")) {
			mIsItemTag = true;
			if (mIsSlideTag) {
				info = new ListItem();
				String tmp = attributes.getValue(0);
				// The item's time starts from its first attribute, truncated to a whole number; a
				// time element read later replaces it through info.
				info.time = (long) Double.parseDouble(tmp);
				info.image = path + "_" + timeLineCount + "_" + nodeCount++;
				info.level = index;
				list.add(info);
			}
		} else if (tagName.equals("file")) {
			mIsFileTag = true;
		} else if (tagName.equals("coursetitle")) {
			mIsCourseTitleTag = true;
		}
	}

	@Override
	public void endElement(String uri, String tagName, String qName)
			throws SAXException {
		Log.d(PresentaHandler.TAG, "end-ele :" + tagName);
		if (tagName.equals("title")) {
			mIsTitleTag = false;
		} else if (tagName.equals("time")) {
			mIsTimeTag = false;
			if (mTimeText.length() > 0) {
				info.time = (int) TimeUtils.getMillisecond(mTimeText.toString());
			}
		} else if (tagName.equals("hidden")) {
			mIsHiddenTag = false;
		} else if (tagName.equals("item")) {
			mIsItemTag = false;
		} else if (tagName.equals("slide")) {
			mIsSlideTag = false;
		} else if (tagName.equals("file")) {
			mIsFileTag = false;
		} else if (tagName.equals("coursetitle")) {
			mIsCourseTitleTag = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (!mIsCourseTitleTag && mIsSlideTag) {
			if (mIsTitleTag) {
				// Each title element starts a new entry marked isNew, with a fixed marker in image
				// instead of a generated name, and clears deleted.
				if (mTitleAdded) {
					info.title += new String(ch, start, length);
				} else {
					deleted = false;
					info = new ListItem();
					info.title = new String(ch, start, length);
					info.image = "@#$%";
					info.isNew = true;
					list.add(info);
					mTitleAdded = true;
				}
			} else if (mIsTimeTag) {
				// The time text is collected and, at the end of the element, TimeUtils converts it
				// to milliseconds, and the result is narrowed to int before it is stored.
				mTimeText.append(ch, start, length);
			} else if (mIsHiddenTag) {
				String value = new String(ch, start, length);
				if (value.toLowerCase(Locale.US).equals("true")) {
					// The entry added last, whether a title or an item, is taken out of the list;
					// info is left pointing at it.
					list.remove(list.size() - 1);
					deleted = true;
				}
			} else if (mIsItemTag) {
				info.title = new String(ch, start, length);
			} else if (mIsFileTag && !deleted) {
				String tmp = new String(ch, start, length);
				if (tmp.contains("quiz/")) {
					info.bquiz = true;
					info.quiz = tmp;
				} else {
					info.bquiz = false;
				}
			}

		}
	}

	/**
	 * Unlike the level in PPTSAXHandler, this value is not clamped: "5" gives 5, and null or
	 * non-numeric text gives 0.
	 */
	private int getIndex(String str) {
		int tmp = 0;
		try {
			tmp = Integer.parseInt(str);
		} catch (Exception e) {

		}
		return tmp;
	}

	/** 时间点格式化 */
	private void format(String time) {

		String[] times = time.split(":");
		long l = Integer.valueOf(times[0]) * 60 * 60 * 1000;
		long l1 = Integer.valueOf(times[1]) * 60 * 1000;
		long l2 = Integer.valueOf(times[2]) * 1000;
	}

	public String getResult() {
		return "";
	}

	/**
	 * Lets callers that hold the MySaxHanderl type pass this object to a parser as its content
	 * handler.
	 */
	public DefaultHandler getContentHandler() {
		return this;
	}
}
