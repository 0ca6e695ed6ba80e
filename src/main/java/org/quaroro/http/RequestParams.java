package org.quaroro.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Collects form fields in insertion order and keeps duplicates. The package-private list is read
 * by HttpUtils when it builds a POST body.
 */
public class RequestParams {

	final List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new BasicNameValuePair(name, value));
	}
}
