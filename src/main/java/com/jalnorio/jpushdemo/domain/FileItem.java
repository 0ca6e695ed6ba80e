/*
 * Pairs a File, fixed at construction, with a selected flag that setSelect can change later.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.File;

/**
 * 带选中状态的文件
 */
public class FileItem {
	private final File file;
	private boolean select;

	public FileItem(File file, boolean select) {
		this.file = file;
		this.select = select;
	}

	public File getFile() {
		return file;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
