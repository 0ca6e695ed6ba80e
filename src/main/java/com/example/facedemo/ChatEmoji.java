/*
 * Both values are set once by the constructor and only read afterwards through the getters.
 */
package com.example.facedemo;

/**
 * 一个表情：图片资源 id 和文字代码（如 [微笑]）
 */
public class ChatEmoji {

	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}
