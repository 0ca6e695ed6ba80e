/*
 * Holds device identity, MAC, name, OS and position strings through chainable setters, plus an
 * operator string with a plain getter and setter.
 */
package com.jalnorio.weblog;

public class BeanTerminal {
	public String deviceID;
	public String deviceMac;
	public String deviceName;
	public String os;
	public String position;
	/**
	 * Starts as an empty string while the other fields start null, and its setter returns void, so
	 * it cannot be chained like the others.
	 */
	public String telecommunicasOperator="";
	public BeanTerminal setDeviceID(String deviceID){
		this.deviceID = deviceID;
		return this;
	}
	public BeanTerminal setDeviceMac(String deviceMac){
		this.deviceMac=deviceMac;
		return this;
	}
	public BeanTerminal setDeviceName(String name){
		this.deviceName = name;
		return this;
	}
	public BeanTerminal setOs(String os){
		this.os = os;
		return this;
	}
	public BeanTerminal setPosition(String location){
		this.position = location;
		return this;
	}
	public String getTelecommunicasOperator() {
		return telecommunicasOperator;
	}
	public void setTelecommunicasOperator(String telecommunicasOperator) {
		this.telecommunicasOperator = telecommunicasOperator;
	}
	
	
}
