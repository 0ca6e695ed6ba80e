/*
 * Checked exception carrying a message and an optional cause, used to report failed HTTP requests.
 */
package org.quaroro.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
