/*
 * Forwards ad calls made from script code to a single ad handler and sends the handler's results
 * back to the script. The script passes the listener id as a string; init and show parse it to an
 * int and keep it for the later onInitSucc, onInitFail and onClose calls. Those three callbacks
 * pass the id to DYCommon.notifyScriptListener together with an event tag. When the handler is
 * null, the calls do nothing and return "".
 */
package com.belbevo.common;

import com.belbevo.open.dayu.DYADHandlerOpen;

public class DYADMgr {
	/**
	 * The handler is fixed once, at class load, from DYADHandlerOpen.getInstance().
	 */
	private static DYADHandler mAdHandler = DYADHandlerOpen.getInstance();
	
	public static String init(String param, String listener) {
		if (mAdHandler != null) {
			// A listener of "1" becomes 1; a non-numeric string throws NumberFormatException out
			// to the caller.
			int tListener = Integer.parseInt(listener);
			mAdHandler.init(param, tListener);
		}
		return "";
	}
	
	public static String show(String param, String listener) {
		if (mAdHandler != null) {
			int tListener = Integer.parseInt(listener);
			mAdHandler.show(param, tListener);
		}
		return "";
	}
	
	public static String hide(String param, String listener) {
		if (mAdHandler != null) {
			mAdHandler.hide(param);
		}
		return "";
	}
	
	public static String canShow(String param, String listener) {
		if (mAdHandler != null && mAdHandler.canShow(param)) {
			return "TRUE";
		}
		// A null handler also answers "FALSE".
		return "FALSE";
	}
	
	public static void onInitSucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onInitFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public static void onClose(String param, int listener) {
		DYCommon.notifyScriptListener("EVENT_CLOSE", param, listener);
	}
	
	public interface DYADHandler {
		public void init(String param, int listener);
		public void show(String param, int listener);
		public void hide(String param);
		public boolean canShow(String param);
	}
}
