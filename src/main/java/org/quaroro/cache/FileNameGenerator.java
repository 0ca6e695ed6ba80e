/*
 * Contract for deriving a file name string from a given URL.
 */
package org.quaroro.cache;

public interface FileNameGenerator {
	public String generate(String url);
}
