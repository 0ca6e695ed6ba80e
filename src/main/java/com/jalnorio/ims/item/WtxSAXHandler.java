/*
 * Builds a ListItem list from a timeline XML document with the same pass structure as
 * PresentaHandler: a new entry per title and per item inside a slide, with info tracking the
 * newest one. Items take their level from the slide's first attribute and an image name from path
 * and the current TimeLine and item counters. A hidden value of true drops the newest entry and
 * keeps file text from setting quiz fields until the next title. Unlike PresentaHandler, it reads
 * duration as a plain long and never sets isNew.
 */
package com.jalnorio.ims.item;

import com.jalnorio.ims.item.base.MySaxHanderl;

import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WtxSAXHandler extends DefaultHandler implements MySaxHanderl {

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
	 * With timeLineCount starting at -1, the first item of the first TimeLine gets image path +
	 * "_0_0", while items before any TimeLine element get path + "_-1_0" and onward.
	 */
	private int timeLineCount = -1;
	private int nodeCount = 0;

	private ListItem info = null;
	private List<ListItem> list;
	private int index = 0;

	private String path;

	public WtxSAXHandler(List<ListItem> list,String path) {
		this.list = list;
		this.path = path;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String tagName, String qName,
			Attributes attributes) throws SAXException {
		if (tagName.equals("slide")) {
			mIsSlideTag = true;
			index = getIndex(attributes.getValue(0));
		} else if (tagName.equals("title")) {
			mIsTitleTag = true;
			mTitleAdded = false;
		} else if (tagName.equals("duration")) {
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
				// The first attribute gives the starting time, truncated: "1500.8" gives 1500; a
				// duration element inside the item then replaces it.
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
		if (tagName.equals("title")) {
			mIsTitleTag = false;
		} else if (tagName.equals("duration")) {
			mIsTimeTag = false;
			if (mTimeText.length() > 0) {
				info.time = Long.parseLong(mTimeText.toString());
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
				// Each title element adds a new entry carrying the fixed marker in image, and clears
				// deleted.
				if (mTitleAdded) {
					info.title += new String(ch, start, length);
				} else {
					deleted = false;
					info = new ListItem();
					info.title = new String(ch, start, length);
					info.image = "@#$%";
					list.add(info);
					mTitleAdded = true;
				}
			} else if (mIsTimeTag) {
				// Duration text is collected and parsed without trimming at the end of the element,
				// so it must be a bare integer.
				mTimeText.append(ch, start, length);
			} else if (mIsHiddenTag) {
				String value = new String(ch, start, length);
				if (value.toLowerCase(Locale.US).equals("true")) {
					// The entry added last, whether a title or an item, is removed; info still
					// refers to it.
					list.remove(list.size() - 1);
					deleted = true;
				}
			} else if (mIsItemTag) {
				info.title = new String(ch, start, length);
			} else if (mIsFileTag && !deleted) {
				String tmp = new String(ch, start, length);
				// A quiz/ path sets bquiz and quiz on the newest entry; unlike PPTSAXHandler, file
				// itself is never stored.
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
	 * "3" gives 3, and null or text that is not an integer gives 0.
	 */
	private int getIndex(String str) {
		int tmp = 0;
		try {
			tmp = Integer.parseInt(str);
		} catch (Exception e) {

		}
		return tmp;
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
