/*
 * Groups screen, terminal and app beans with browser and platform labels.
 */
package com.jalnorio.weblog;

public class BeanDetail {
	BeanScreen   screen;
	BeanTerminal terminal;
	BeanApp      app;
	String       browser="android";
	String       platform="terminal";
}
