/*
 * Reads a services XML document with a pull parser and appends one CourseService for each
 * mobileService element inside a mobileServices group whose first attribute equals the logged-in
 * site's JGProxyURL. is_gethered carries the group match forward as the parser advances, so
 * services in other groups are skipped.
 */
package com.jalnorio.jpushdemo.engine;

import android.util.Xml;

import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.domain.CourseService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ServiceEngine {
	// Parses the services XML and adds the services of the current site to data.
	public static void parseServiceXml(String xml, boolean is_gethered, ArrayList<CourseService> data) throws Exception {
		InputStream xmlStream = new ByteArrayInputStream(xml.getBytes());

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xmlStream, "UTF-8");
		CourseService service = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if ("mobileServices".equals(name)) {
					// is_gethered is only a local copy: it is reset at each group tag, and the
					// caller's value governs only elements before the first group.
					String site = parser.getAttributeValue(0);
					if (GloableParameters.login.site[0].JGProxyURL.equals(site)) {
						is_gethered = true;
						break;
					}
					is_gethered = false;
				} else if (name.equals("mobileService") && is_gethered) {
					service = new CourseService();
					// Attributes are read by position, so their order in the XML decides href,
					// needCookie and icon URL; nextText then takes the element body as the name.
					String url = parser.getAttributeValue(0);
					service.href = url;
					String needcookie = parser.getAttributeValue(1);
					service.needCookie = Boolean.parseBoolean(needcookie);
					String url2 = parser.getAttributeValue(2);
					service.icoUrl = url2;
					name = parser.nextText();
					service.serviceName = name;
					data.add(service);

				}
				break;

			case XmlPullParser.END_TAG:
				break;

			}
			eventType = parser.next();
		}
	}

}
