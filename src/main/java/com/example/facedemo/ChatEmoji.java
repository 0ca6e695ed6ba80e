package com.example.facedemo;

/**
 * 一个表情：图片资源 id、文字代码（如 [微笑]）和图片名
 */
public class ChatEmoji {

	private int id;
	private String character;
	private String faceName;

	public ChatEmoji(int id, String character, String faceName) {
		this.id = id;
		this.character = character;
		this.faceName = faceName;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}

	public String getFaceName() {
		return faceName;
	}
}
