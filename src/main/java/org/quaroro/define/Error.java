/*
 * Both static factories route through initWithCode, which returns a new Error whose errorCode and
 * errorDesc keep their Java defaults of 0 and null.
 */
package org.quaroro.define;

public class Error {
	
	private int errorCode;
	private String errorDesc;
	
	public static Error descriptionWithCode(int errorCpde){
		Error error = initWithCode(errorCpde);
		return error;
	}
	
	public static Error errorWithCode(int errorCode){
		return initWithCode(errorCode);
	}
	private static Error initWithCode(int errorCode){	
		
		Error error = new Error();
		return error;
	}
}
