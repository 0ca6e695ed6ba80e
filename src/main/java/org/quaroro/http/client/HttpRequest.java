/*
 * Holds only the method enum. HttpUtils sends a POST for POST and a GET for any other value.
 */
package org.quaroro.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
