// Stand-in for the native engine's torrent state: a snapshot of one course package download.
package com.jalnorio;

public class TorStat {
	/** 0..1 */
	public float percentDone;
	/** 0 停止, 4 下载中 (BitTorrent 引擎的活动码) */
	public int activity;
	/** KB/s */
	public float speed;
	/** 字节 */
	public long sizeWhenDone;
}
