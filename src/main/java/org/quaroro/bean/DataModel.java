/*
 * Base for models built from raw data; any input passes isValidData unless a subclass overrides
 * it.
 */
package org.quaroro.bean;

/**
 * 数据模型
 * 
 * */
public abstract class DataModel {

	/**
	 * 检测有效数据
	 * 
	 * */
	public boolean isValidData(Object data){
		return true;
	}

	/**
	 * JSON格式数据到对象的转换
	 * 
	 * */
	public abstract DataModel modelWithData(Object data);
}
