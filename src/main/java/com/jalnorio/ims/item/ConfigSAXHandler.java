package com.jalnorio.ims.item;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects courses from courseid, coursename and coursemode elements into the caller's list, which
 * is filled in place and never cleared here.
 */
public class ConfigSAXHandler extends DefaultHandler {

	private boolean mIsIdTag = false;
	private boolean mIsNameTag = false;
	private boolean mIsModeTag = false;
	private ConfigItem info = null;
	private List<ConfigItem> list;
	private StringBuilder mText = new StringBuilder();

	public ConfigSAXHandler(List<ConfigItem> list) {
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

	@Override
	public void startElement(String uri, String tagName, String qName,
			Attributes attributes) throws SAXException {
		mText.setLength(0);
		if (tagName.equals("courseid")) {
			mIsIdTag = true;
		} else if (tagName.equals("coursename")) {
			mIsNameTag = true;
		} else if (tagName.equals("coursemode")) {
			mIsModeTag = true;
		}

	}

	@Override
	public void endElement(String uri, String tagName, String qName)
			throws SAXException {
		if (tagName.equals("courseid")) {
			mIsIdTag = false;
			// Each courseid starts a new item, so courseid must come before the name and mode
			// text, which write into the latest item.
			info = new ConfigItem();
			info.id = mText.toString().trim();
		} else if (tagName.equals("coursename")) {
			mIsNameTag = false;
			info.name = mText.toString().trim();
		} else if (tagName.equals("coursemode")) {
			mIsModeTag = false;
			info.mode = mText.toString().trim();
			// An item joins the list only when its coursemode element ends; an entry without
			// coursemode is never added.
			list.add(info);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mIsIdTag || mIsNameTag || mIsModeTag) {
			mText.append(ch, start, length);
		}

	}

	public String getResult() {
		return "";
	}
}
