/*
 * A Date subclass with a static factory that builds it from epoch milliseconds.
 */
package org.quaroro.bean;

import java.util.Date;

public class MCDate extends Date {

	public MCDate(long milliseconds) {
		super(milliseconds);
	}

	public static MCDate dateWithMilliseconds(long milliseconds) {
		return new MCDate(milliseconds);
	}
}
