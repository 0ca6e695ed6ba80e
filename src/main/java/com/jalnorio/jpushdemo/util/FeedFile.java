/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.jalnorio.jpushdemo.util;

public class FeedFile {

	public  FeedFile() {

	}
}
