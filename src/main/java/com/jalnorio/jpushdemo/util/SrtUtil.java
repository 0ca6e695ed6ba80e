/*
 * Turns subtitle text into a TreeMap of SRT entries keyed from 1 in the order found. The text is
 * either .srt blocks or XML elements with begin and end attributes. Both parsers hand the raw time
 * strings to newSrt, which converts them through TimeUtils.
 */
package com.jalnorio.jpushdemo.util;

import com.jalnorio.jpushdemo.domain.SRT;

import java.io.StringReader;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 字幕解析，结果按序号（从 1 起）排列。时间为毫秒。
 */
public class SrtUtil {

	/** .srt：序号行、"00:00:01,000 --> 00:00:04,000"、若干文字行，空行分隔；多行文字以 &lt;br/&gt; 相连 */
	public static TreeMap<Integer, SRT> parseSrt(String text) {
		TreeMap<Integer, SRT> map = new TreeMap<Integer, SRT>();
		// Carriage returns are dropped so Windows line ends split the same way. Blocks are
		// separated by lines holding only whitespace.
		String[] blocks = text.replace("\r", "").trim().split("\n\\s*\n");
		for (String block : blocks) {
			String[] lines = block.trim().split("\n");
			// t indexes the timing line: 0 when the block has no number line, else 1. Blocks
			// without a timing line are skipped, so empty input yields an empty map.
			int t = lines[0].contains("-->") ? 0 : 1;
			if (lines.length <= t || !lines[t].contains("-->")) {
				continue;
			}
			String[] times = lines[t].split("-->");
			StringBuilder body = new StringBuilder();
			for (int i = t + 1; i < lines.length; i++) {
				if (body.length() > 0) {
					body.append("<br/>");
				}
				body.append(lines[i]);
			}
			// Keys count the entries kept, not the numbers written in the file.
			map.put(map.size() + 1, newSrt(times[0], times[1], body.toString()));
		}
		return map;
	}

	/** xml 字幕：带 begin、end 属性的元素各为一条，元素文字为字幕内容；不是 xml 时抛出异常 */
	public static TreeMap<Integer, SRT> parseSrtXml(String text) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(text))).getElementsByTagName("*");
		TreeMap<Integer, SRT> map = new TreeMap<Integer, SRT>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (e.hasAttribute("begin") && e.hasAttribute("end")) {
				map.put(map.size() + 1, newSrt(e.getAttribute("begin"), e.getAttribute("end"),
						e.getTextContent().trim()));
			}
		}
		return map;
	}

	private static SRT newSrt(String begin, String end, String body) {
		SRT srt = new SRT();
		// For example, "00:00:01,000" becomes 1000.
		srt.setBeginTime((int) TimeUtils.getMillisecond(begin));
		srt.setEndTime((int) TimeUtils.getMillisecond(end));
		srt.setSrtBody(body);
		return srt;
	}
}
