/*
 * Exposes a SAX DefaultHandler to drive a parse, plus a String result.
 */
package com.jalnorio.ims.item.base;

import org.xml.sax.helpers.DefaultHandler;

public interface MySaxHanderl {
	
	public abstract DefaultHandler getContentHandler();
	
	public abstract String getResult();

}
