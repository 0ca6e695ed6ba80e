/*
 * Groups one userId with a list of that user's Answer objects.
 */
package com.jalnorio.jpushdemo.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupAnswer implements Serializable{

	public String userId = "";
	public ArrayList<Answer> answers = new ArrayList<Answer>();
	
	public GroupAnswer(){
		
	}
}
