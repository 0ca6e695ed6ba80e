/*
 * One row of a slide or timeline list, filled by the SAX handlers in this package; the constructor
 * leaves it with time -1 until a handler assigns one, level 0, not passed and not hidden.
 */
package com.jalnorio.ims.item;

public class ListItem {
	// textView title
	public String title;

	// image cover
	public String image;
	// 程序缩进数
	public int level;
	// PPT 文件路径
	public String file;
	// 是否通过
	public boolean passed;
	// 和时间点绑定
	public long time;
	// 是否是quiz
	public boolean bquiz;

	public String _time;
	// 是否隐藏
	public boolean hidden;
	// quiz链接
	public String quiz;
	// sequence对应序号
	public String index;
	/**
	 * Only PresentaHandler sets this, and only for entries it creates from a title element.
	 */
	public boolean isNew;

	public ListItem() {
		_time = "";
		level = 0;
		passed = false;
		time = -1L;
		hidden = false;
	}

	public long getTime() {
		return time;
	}

	public String getFile() {
		return file;
	}

	public boolean isPass() {
		return passed;
	}

	public void setPass(boolean t) {
		passed = t;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String t) {
		title = t;
	}

	public boolean isHide() {
		return hidden;
	}

	public boolean isQuiz() {
		return this.bquiz;
	}
}
