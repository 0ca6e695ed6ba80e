/*
 * Gives a byte array equality and hashing by content, both delegated to java.util.Arrays.
 */
package com.jalnorio.yun.engine;

import java.util.Arrays;

/**
 * 以字节内容作比较的 byte[]，用作 Map 的键。
 */
public class HashtableByteArray {
	/**
	 * The array is kept, not copied. Changing it after it is used as a key changes its hash, and
	 * the map entry is lost.
	 */
	private final byte[] data;

	public HashtableByteArray(byte[] data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HashtableByteArray && Arrays.equals(data, ((HashtableByteArray) o).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
