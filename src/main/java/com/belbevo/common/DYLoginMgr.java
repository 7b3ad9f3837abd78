/*
 * Forwards login requests from script to a handler and relays results back. init, login and logout
 * parse the listener id and call the handler from DYLoginHandlerDayu. The handler answers through
 * the on* callbacks, which send SUCC or FAIL through DYCommon. Logout results ignore the listener
 * they are given and go to the one stored by regLogout.
 */
package com.belbevo.common;

import com.belbevo.open.dayu.DYLoginHandlerDayu;

public class DYLoginMgr {
	private static DYLoginHandler mLoginHandler = DYLoginHandlerDayu.getInstance();
	/**
	 * Stays -1 until regLogout is called, and notifyScriptListener drops events for -1.
	 */
	private static int mLogoutListener = -1;
	
	public static String init(String param, String listener) {
		if (mLoginHandler != null) {
			int tListener = Integer.parseInt(listener);
			mLoginHandler.init(param, tListener);
		}
		return "";
	}
	
	public static String login(String param, String listener) {
		if (mLoginHandler != null) {
			int tListener = Integer.parseInt(listener);
			mLoginHandler.login(param, tListener);
		}
		return "";
	}
	
	/**
	 * A later call replaces the earlier listener, so only one logout listener is kept.
	 */
	public static String regLogout(String param, String listener) {
		int tListener = Integer.parseInt(listener);
		mLogoutListener = tListener;
		return "";
	}
	
	public static String logout(String param, String listener) {
		if (mLoginHandler != null) {
			int tListener = Integer.parseInt(listener);
			mLoginHandler.logout(param, tListener);
		}
		return "";
	}
	
	public static void onInitSucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onInitFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public static void onLoginSucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onLoginFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public static void onLogoutSucc(String param, int listener) {
		// Uses the registered logout listener, not the listener argument.
		DYCommon.notifyScriptListener("SUCC", param, mLogoutListener);
	}
	
	public static void onLogoutFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, mLogoutListener);
	}
	
	public interface DYLoginHandler {
		public void init(String param, int listener);
		public void login(String param, int listener);
		public void logout(String param, int listener);
	}
	
	private static class DYLoginHandlerDemo implements DYLoginHandler {
		private static DYLoginHandlerDemo mInstance = null;
		/**
		 * -1 means idle; init and login share this slot, so one pending request of either kind
		 * blocks the other.
		 */
		private int mListener = -1;
		
		public static DYLoginHandlerDemo getInstance() {
			if (null == mInstance) {
				mInstance = new DYLoginHandlerDemo();
			}
			return mInstance;
		}

		@Override
		public void init(String param, int listener) {
			// A request made while another is pending fails immediately on the caller's own
			// listener.
			if (mListener != -1) {
				onInitFail(param, listener);
			} else {
				mListener = listener;
				DYThreadHelper.runOnUIThread(mInstance, "doInit", param);
			}
		}
		
		public void doInit(String param) {
			onInitSucc(param, mListener);
			mListener = -1;
		}

		@Override
		public void login(String param, int listener) {
			if (mListener != -1) {
				onLoginFail(param, listener);
			} else {
				mListener = listener;
				DYThreadHelper.runOnUIThread(mInstance, "doLogin", param);
			}
		}
		
		public void doLogin(String param) {
			onLoginSucc(param, mListener);
			mListener = -1;
		}
		
		@Override
		public void logout(String param, int listener) {

		}
	}
}
