/*
 * Plain record of one file block: its offset and size in the file, its number, id and hash.
 */
package com.jalnorio.yun.engine;

class FileBlock {
	public byte[] blockid = null;
	public int blocknum;
	public byte[] hash = null;
	public long offset;
	public int blocksize;
	public boolean nohash = false;
}
