/*
 * Fills a map supplied by the caller with index numbers for navigation items; the map is filled in
 * place, and getResult returns that same map.
 */
package com.jalnorio.ims.item;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读取 navigate.xml：每个带 href 的 item 按出现顺序编号，键为 href 所在目录名，
 * 如 &lt;item href="c/media.xml"/&gt; 得到 c，与播放页的 prefix 对应
 */
public class NaviSAXHandler extends DefaultHandler {

	private HashMap<String, Integer> map;
	private int index = 0;

	public NaviSAXHandler(HashMap<String, Integer> map) {
		this.map = map;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String href = attributes.getValue("href");
		if (localName.equals("item") && href != null) {
			String[] tmp = href.split("/");
			String key = tmp.length > 1 ? tmp[tmp.length - 2] : tmp[0];
			// Only the first item for each key gets a number, and index advances only then, so
			// numbers stay consecutive: keys a, a, b give a=0 and b=1.
			if (!map.containsKey(key)) {
				map.put(key, index++);
			}
		}
	}

	public HashMap<String, Integer> getResult() {
		return map;
	}
}
