/*
 * Fills a list with the "/incoming" part of each item link under page.items in a JSON text.
 */
package com.jalnorio.jpushdemo.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeperJson {

	
	public static void parseJson(String json ,List<String> l) {
		// The list is cleared first, so it ends up holding only this call's results.
		l.clear();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			   JSONObject   PageObject = jsonObject.getJSONObject("page");  
		       JSONArray ItemArray =   PageObject.getJSONArray("items");  
		       for(int i =0 ;i<ItemArray.length();i++){
		    	    JSONObject  ItemObject = ItemArray.getJSONObject(i);  
		    	     String uri = ItemObject.getString("link");  
		    	     String uri1 = HelperString.sub(uri);
		    	      l.add(
		    	    		  uri1
		    	    		  );    
		       }  
		} catch (Exception e) {
		}
		  
	}
	
	
}
