/*
 * Builds a flat list of ListItem entries from a slide XML document as the SAX parser walks it. A
 * slide element adds an entry whose level comes from its first attribute, and each item inside a
 * slide adds another entry whose time comes from its first attribute. info always points at the
 * newest entry, and title, hidden, duration, file, pic and sequence text found later is written
 * into it. Text is taken only inside a slide and outside coursetitle, and the result is the list
 * passed to the constructor.
 */
package com.jalnorio.ims.item;

import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PPTSAXHandler extends DefaultHandler {

	private boolean mIsTitleTag = false;
	private boolean mIsTimeTag = false;
	private boolean mIsHiddenTag = false;
	private boolean mIsItemTag = false;
	private boolean mIsSlideTag = false;
	private boolean mIsFileTag = false;
	private boolean mIsCourseTitleTag = false;
	private boolean mIsPicTag = false;
	private boolean mIsSecTag = false;
	private boolean mTitleAdded = false;
	private StringBuilder mTimeText = new StringBuilder();
	ListItem info = null;
	List<ListItem> list;

	public PPTSAXHandler(List<ListItem> list) {
		this.list = list;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/** 程序的缩进层次 */
	private int getLevel(String str) {
		// Clamps the value to at most 1: "3" gives 1 and "0" gives 0; a missing or non-numeric
		// value gives 0, and negative numbers pass through unchanged.
		int tmp = 0;
		try {
			tmp = Integer.parseInt(str);
			if (tmp > 1) {
				tmp = 1;
			}
		} catch (Exception e) {

		}
		return tmp;
	}

	@Override
	public void startElement(String uri, String tagName, String qName,
			Attributes attributes) throws SAXException {
		if (tagName.equals("slide")) {
			mIsSlideTag = true;
			info = new ListItem();
			info.level = getLevel(attributes.getValue(0));
			list.add(info);
		}
		if (tagName.equals("title")) {
			mIsTitleTag = true;
			mTitleAdded = false;
		} else if (tagName.equals("duration")) {
			mIsTimeTag = true;
			mTimeText.setLength(0);
		} else if (tagName.equals("hidden")) {
			mIsHiddenTag = true;
		}
		else if (tagName.equals("item")) {
			mIsItemTag = true;
			if (mIsSlideTag) {
				info = new ListItem();
				String tmp = attributes.getValue(0);
				// The item's first attribute must be numeric: 12.9 is truncated to 12, and a
				// non-numeric value throws out of the parse.
				info.time = (long) Double.parseDouble(tmp);
				list.add(info);
			}
		} else if (tagName.equals("file")) {
			mIsFileTag = true;
		} else if (tagName.equals("coursetitle")) {
			mIsCourseTitleTag = true;
		} else if (tagName.equals("pic")) {
			mIsPicTag = true;
		} else if (tagName.equals("sequence")) {
			mIsSecTag = true;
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
				info.time = Long.parseLong(mTimeText.toString().trim());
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
		} else if (tagName.equals("pic")) {
			mIsPicTag = false;
		} else if (tagName.equals("sequence")) {
			mIsSecTag = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (!mIsCourseTitleTag && mIsSlideTag) {
			if (mIsTitleTag) {
				// Title text may arrive in several characters calls; mTitleAdded, reset at each
				// title start, makes the first chunk replace the title and later chunks append to
				// it.
				if (mTitleAdded) {
					info.title += new String(ch, start, length);
				} else {
					info.title = new String(ch, start, length);
					mTitleAdded = true;
				}
			} else if (mIsTimeTag) {
				// Duration text, collected and parsed at the end of the element, replaces the time
				// taken from the item attribute.
				mTimeText.append(ch, start, length);
			} else if (mIsHiddenTag) {
				String value = new String(ch, start, length);
				if (value.toLowerCase(Locale.US).equals("true")) {
					info.hidden = true;
				} else {
					info.hidden = false;
				}
			} else if (mIsItemTag) {
				info.title = new String(ch, start, length);
			} else if (mIsFileTag) {
				String tmp = new String(ch, start, length);
				// A path containing quiz/ marks the entry as a quiz and also copies the path into
				// quiz; file is set in both cases.
				if (tmp.contains("quiz/")) {
					info.bquiz = true;
					info.quiz = tmp;
				} else {
					info.bquiz = false;
				}
				info.file = tmp;

			} else if (mIsPicTag) {
				info.image = new String(ch, start, length);
			} else if (mIsSecTag) {
				info.index = new String(ch, start, length);
			}
		}
	}

	// sax没有结果
	public String getResult() {
		return "";
	}
}
