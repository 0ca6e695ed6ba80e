/*
 * One menu entry: an id, a name and an icon string.
 */
package com.jalnorio.jpushdemo.domain;

public class Menu {
	public String menuId="";
	public String menuName="";
	public String menuIoc="";
	
	public Menu(){
		
	}
}
