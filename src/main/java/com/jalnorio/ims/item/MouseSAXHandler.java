/*
 * Turns the text of each p element into a MouseItem appended to the shared list. Each text chunk
 * is split on commas into type, x, y and time. Only types 0 and 1 with at least four fields are
 * kept, and a malformed chunk is logged and skipped.
 */
package com.jalnorio.ims.item;

import android.util.Log;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MouseSAXHandler extends DefaultHandler {

	private boolean mIsP;
	private MouseItem info;
	private List<MouseItem> list;

	public MouseSAXHandler(List<MouseItem> list) {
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
		if (tagName.equals("p")) {
			mIsP = true;
		}

	}

	@Override
	public void endElement(String uri, String tagName, String qName)
			throws SAXException {
		if (tagName.equals("p")) {
			mIsP = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (mIsP) {
			try {
				// Example: "1, 12.7, 30.2, 450" gives type 1, x 12 and y 30 after truncation, and
				// time 450.0.
				String[] tmp = new String(ch, start, length).split(",");
				int type = Integer.parseInt(tmp[0].trim());
				if (tmp.length >= 4 && (type == 0 || type == 1)) {
					info = new MouseItem();
					info.type = type;
					info.x = (int) Double.parseDouble(tmp[1].trim());
					info.y = (int) Double.parseDouble(tmp[2].trim());
					info.time = Double.parseDouble(tmp[3].trim());
					list.add(info);
				}
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
	}

	public String getResult() {
		return "";
	}
}
