/*
 * One static method walks a slice of a byte array and writes the encoded bytes into an in-memory
 * buffer, returning them as a new array.
 */
package com.jalnorio.urlencode;

import java.io.ByteArrayOutputStream;

/**
 * 百分号编码：字母、数字和 "-_.*" 原样保留，其余字节写成 %XX。
 */
public class UrlEncode {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** 编码 data 中从 offset 起的 length 个字节 */
	public static byte[] urlEncode(byte[] data, int length, int offset) {
		// Three output bytes per input byte is the most any byte can need, so the buffer never has
		// to grow.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length * 3);
		for (int i = offset; i < offset + length; i++) {
			// Masking gives 0..255, so b >> 4 and b & 0xf are both valid HEX indexes. A space
			// (0x20) becomes %20.
			int b = data[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				out.write(b);
			} else {
				out.write('%');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0xf]);
			}
		}
		return out.toByteArray();
	}
}
