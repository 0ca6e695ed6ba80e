/*
 * Plain holder for one menu-tree node. The level is fixed when the node is built, while title,
 * url, imgUrl and margin are public fields set directly. The rest go through getters and setters
 * that store values as given.
 */
package com.jalnorio.jpushdemo.adapter;

/**
 * 侧栏菜单树的一个节点
 */
public class InfoItem {
	/**
	 * Final, so a node cannot change level after construction.
	 */
	public final int level;
	public String title;
	public String url;
	public String imgUrl;
	/** 文字左边距（px），0 为默认 */
	public int margin;
	private String type;
	private int chnlId;
	private int imgArrow;
	private int imgArrowClick;

	public InfoItem(int level) {
		this.level = level;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getChnlId() {
		return chnlId;
	}

	public void setChnlId(int chnlId) {
		this.chnlId = chnlId;
	}

	public int getImgArrow() {
		return imgArrow;
	}

	public void setImgArrow(int imgArrow) {
		this.imgArrow = imgArrow;
	}

	public int getImgArrowClick() {
		return imgArrowClick;
	}

	public void setImgArrowClick(int imgArrowClick) {
		this.imgArrowClick = imgArrowClick;
	}
}
