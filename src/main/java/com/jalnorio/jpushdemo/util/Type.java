/*
 * Builds a lookup from code names such as code62 to TypeInfo flag sets. The constructor calls
 * init, which parses a cached type.xml with a TypeSAXHandler given the shared map. If the file is
 * missing or empty, or parsing fails, it falls back to the built-in table in setDefault. In both
 * paths a DownloadThread aimed at that same file is started only after the map has been filled,
 * and getType only reads the map.
 */
package com.jalnorio.jpushdemo.util;

import android.util.Log;

import com.jalnorio.data.GlobalUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Type {
	private HashMap<String, TypeInfo> map;

	public Type() {
		map = new HashMap<String, TypeInfo>();
		init();
	}

	/**
	 * Maps a preset number to flags: 1 sets score, 2 sets answer, 3 sets all four, and any other
	 * value leaves all of them false.
	 */
	private TypeInfo getInfo(int i) {
		TypeInfo ti = new TypeInfo();
		switch (i) {
		case 1:
			ti.score = true;
			break;
		case 2:
			ti.answer = true;
			break;
		case 3:
			ti.answer = true;
			ti.forum = true;
			ti.hw = true;
			ti.score = true;
			break;

		default:
			break;
		}
		return ti;
	}

	private void setDefault() {
		map.put("code62", getInfo(1));
		map.put("code114", getInfo(2));
		map.put("code128", getInfo(2));
		map.put("code131", getInfo(3));
		map.put("code137", getInfo(3));
		map.put("code138", getInfo(3));
		map.put("code139", getInfo(3));
		map.put("code121", getInfo(3));
		map.put("code145", getInfo(3));
		map.put("code172", getInfo(3));
		map.put("code134", getInfo(3));
		map.put("code181", getInfo(3));
		map.put("code176", getInfo(3));
		map.put("code177", getInfo(3));
		map.put("code182", getInfo(3));
		map.put("code173", getInfo(3));
		map.put("code174", getInfo(3));
	}

	/**
	 * Copies the file into memory in 512-byte chunks, then decodes it with the platform default
	 * charset.
	 */
	private String readFile(File f) throws Exception {
		FileInputStream fin = new FileInputStream(f);
		byte[] b = new byte[512];
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		while ((len = fin.read(b)) != -1) {
			bos.write(b, 0, len);
		}
		fin.close();
		sb.append(new String(bos.toByteArray()));
		return sb.toString();

	}

	private void init() {
		File file = new File(GlobalUrl.SPATH + "type.xml");
		DownloadThread dt = new DownloadThread(
				"http://config.example/wat/fzxxconfig/fzxxconfig.xml",
				null, file);

		try {
			if (file.exists() && file.isFile()) {
				String s = this.readFile(file);
				if (!s.isEmpty()) {
					SAXParserFactory factory = SAXParserFactory.newInstance(); // 读入解析工厂
					SAXParser parser = factory.newSAXParser(); // 读入解析器
					XMLReader reader = parser.getXMLReader(); // 读入解析读取器
					// external entities are never resolved
					reader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					// The handler is built around the same map that getType later reads; the value
					// returned by getResult is not used here.
					TypeSAXHandler handler = new TypeSAXHandler(map); // 实例化事件处理器
					reader.setContentHandler(handler); // 为读取器设置事件处理器
					reader.parse(new InputSource(new ByteArrayInputStream(s.getBytes())));
					handler.getResult();
					dt.start();
					return;
				}
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
		}
		// Reached when the file is absent or empty, or after any exception. setDefault only
		// overwrites its own keys, so entries added before a parse failure stay in the map.
		setDefault();
		dt.start();

	}

	public TypeInfo getType(String codeName) {
		// Unknown code names yield null, so callers must check for null before reading the flags.
		return map.containsKey(codeName) ? map.get(codeName) : null;
	}

}
