package com.jalnorio.jpushdemo;

/**
 * 常量
 *
 */
public interface ConstantValue {

	/**
	 * 是否是debug模式
	 */
	public static final boolean IS_DEBUG = true;
}
