/*
 * Joins a list of file regions into one input stream: it seeks the RandomAccessFile to each
 * block's offset in turn, reads at most blocksize bytes there, and after every read step passes
 * the running byte total to an optional callback. The stream's length is the sum of all block
 * sizes.
 */
package com.jalnorio.yun.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class BlockUploadStream extends InputStream{

	public interface BlockUploadStreamCallBack {
		void update(BlockUploadStream b,long readsize) throws IOException;
	}
	
	FileBlock[] blocks = null;
	RandomAccessFile fd = null;
	public long length = 0;
	int  currentblocknum = 0;
	int  currentblockoffset = 0;
	long readsize = 0;
	BlockUploadStreamCallBack callback = null;
	
	BlockUploadStream(FileBlock[] b,RandomAccessFile fd1,BlockUploadStreamCallBack cb) throws IOException {
		this.blocks = b;
		this.fd = fd1;
		this.callback = cb;
		long l = 0;
		for(FileBlock bb : b)
			l = l + bb.blocksize;
		length = l;
		// Positions the file at the first block, so the array must hold at least one block.
		this.fd.seek(blocks[currentblocknum].offset);
	}	
	
	void nextblock() throws IOException
	{
		// A block is left only once exactly blocksize bytes have come from it; a zero-size block
		// is stepped over on the first call.
		if(blocks[currentblocknum].blocksize == currentblockoffset){
			currentblocknum ++;
			currentblockoffset = 0;
			// no block left to seek to after the last one
			if(currentblocknum < blocks.length)
				this.fd.seek(blocks[currentblocknum].offset);
		}
		if(callback != null) {
			callback.update(this,readsize);
		}
	}
		
	@Override
	public int read() throws IOException {
		if(currentblocknum >= blocks.length)
			return -1;
		int ret = -1;
		if(blocks[currentblocknum].blocksize - currentblockoffset > 0) {
			ret = fd.read();
			readsize ++;
			currentblockoffset ++;
		}
		nextblock();
		return ret;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IndexOutOfBoundsException, IOException {
		if(byteOffset <0 || byteCount <0||byteOffset+byteCount > buffer.length) {
			throw new IndexOutOfBoundsException();
		}
		int remain = byteCount;
		while(remain > 0 && currentblocknum < blocks.length) {
			int size = Math.min(remain, blocks[currentblocknum].blocksize-currentblockoffset);
			if(size>0) {
				int num = fd.read(buffer,byteOffset+byteCount-remain , size);
				if(num < 0)
					break;
				remain -= num;
				readsize += num;
				currentblockoffset += num;
			}
			nextblock();
		}
		// Returns -1 only when no byte was read at all; with blocks of 3 and 5 bytes, a 6-byte
		// request from the start reads 3, moves on and reads 3 more, returning 6.
		return byteCount==remain?-1:byteCount-remain;
	}	
}
