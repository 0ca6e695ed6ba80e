/*
 * SAX handler that fills the caller's map in place, one TypeInfo per type element, keyed by its
 * name attribute.
 */
package com.jalnorio.jpushdemo.util;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析 type.xml：每个 &lt;type name="code62" answer="true" forum="false" hw="false" score="true"/&gt;
 * 放入一条 TypeInfo，缺少的属性为 false。
 */
public class TypeSAXHandler extends DefaultHandler {
	private HashMap<String, TypeInfo> map;

	public TypeSAXHandler(HashMap<String, TypeInfo> map) {
		this.map = map;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Matches on localName, which only a namespace-aware parser fills in. Elements without a
		// name are ignored, and a repeated name overwrites the earlier entry.
		if ("type".equals(localName) && attributes.getValue("name") != null) {
			TypeInfo info = new TypeInfo();
			// parseBoolean reads null, and any value other than "true" in any letter case, as
			// false.
			info.answer = Boolean.parseBoolean(attributes.getValue("answer"));
			info.forum = Boolean.parseBoolean(attributes.getValue("forum"));
			info.hw = Boolean.parseBoolean(attributes.getValue("hw"));
			info.score = Boolean.parseBoolean(attributes.getValue("score"));
			map.put(attributes.getValue("name"), info);
		}
	}

	public String getResult() {
		return "";
	}
}
