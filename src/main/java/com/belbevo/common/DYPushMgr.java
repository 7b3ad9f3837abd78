/*
 * Static entry points whose bodies are all empty, so every call returns at once and changes no
 * state.
 */
package com.belbevo.common;

public class DYPushMgr {
	public static void init(String param, int listener) {
	}
	
	public static void enable(String param) {
	}
	
	public static void regScriptListener(int listener) {
	}
	
	public static void unregScriptListener() {
	}
	
	public static void setTags(String param) {
	}
	
	public static void delTags(String param) {
	}
}
