/*
 * Fetches a pointer-track XML document over the network, parses its points into the shared
 * MouseItem list with MouseSAXHandler, and schedules the first point due for playback. loadMouse
 * is the entry point: it clears the list, sets the path, parses, drops points before the playback
 * position, and then posts the next point to the Handler with a delay. The list is shared with the
 * caller, who sees the remaining points after the call.
 */
package com.jalnorio.ims.item;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnorio.ims.NetUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Mouse {

	private List<MouseItem> list;
	private String path;
	private Handler handler;

	public Mouse(List<MouseItem> list, Handler handler) {
		this.list = list;
		this.handler = handler;
	}

	public void getMouseList() {
		String tmp = NetUtil.getHtml_data(path);
		if (tmp != null) {
			byte[] buf = tmp.getBytes();
			try {
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				SAXParser parser = saxFactory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// keep the remote document from pulling in external entities
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					Log.e("tag", e.toString());
				}
				MouseSAXHandler mhandler = new MouseSAXHandler(list);
				reader.setContentHandler(mhandler);
				reader.parse(new InputSource(new ByteArrayInputStream(buf)));
				mhandler.getResult();
			} catch (Exception e) {
				Log.e("tag", e.toString());
			}
		}
	}

	public void loadMouse(String pth, long page, long video) {

		this.list.clear();
		this.path = pth;
		getMouseList();

		// The position is made relative to the page: with page 2 and video 2500, video becomes
		// 500, so only points with time 500 or later are kept.
		video = video - 1000 * page;
		while (!list.isEmpty()) {
			try {
				MouseItem item = list.get(0);
				if (item.time < video) {
					list.remove(0);
				} else {
					break;
				}
			} catch (Exception e) {
				list.remove(0);
			}
		}

		if (!list.isEmpty()) {
			MouseItem item = list.get(0);
			list.remove(0);
			Message msg = new Message();
			msg.what = 40;
			msg.obj = item;
			// The first point not earlier than the position is posted as message 40, delayed by
			// its distance from the position in milliseconds.
			handler.sendMessageDelayed(msg, (long) (item.time - video));
		}
	}
}
