/*
 * Forwards in-app purchase requests from script to a handler and relays results back. init, pay
 * and query parse the listener id and pass param and listener to the handler from
 * DYIAPHandlerDayu. The handler reports through the on*Succ and on*Fail methods, which send SUCC
 * or FAIL to script through DYCommon. The demo handler shows the contract: one request at a time,
 * completed later on the UI thread.
 */
package com.belbevo.common;

import com.belbevo.open.dayu.DYIAPHandlerDayu;

public class DYIAPMgr {
	/**
	 * Assigned once at class load; the null checks below turn every call into a no-op if no
	 * handler is returned.
	 */
	private static DYIAPHandler mIapHandler = DYIAPHandlerDayu.getInstance();
	
	public static String init(String param, String listener) {
		if (mIapHandler != null) {
			// A non-numeric listener throws NumberFormatException before the handler is reached.
			int tListener = Integer.parseInt(listener);
			mIapHandler.init(param, tListener);
		}
		return "";
	}
	
	public static String pay(String param, String listener) {
		if (mIapHandler != null) {
			int tListener = Integer.parseInt(listener);
			mIapHandler.pay(param, tListener);
		}
		return "";
	}
	
	public static String query(String param, String listener) {
		if (mIapHandler != null) {
			int tListener = Integer.parseInt(listener);
			mIapHandler.query(param, tListener);
		}
		return "";
	}
	
	/**
	 * Results carry only SUCC or FAIL plus param, so script tells operations apart by the listener
	 * id.
	 */
	public static void onInitSucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onInitFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public static void onPaySucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onPayFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public static void onQuerySucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onQueryFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public static void onRefundSucc(String param, int listener) {
		DYCommon.notifyScriptListener("SUCC", param, listener);
	}
	
	public static void onRefundFail(String param, int listener) {
		DYCommon.notifyScriptListener("FAIL", param, listener);
	}
	
	public interface DYIAPHandler {
		public void init(String param, int listener);
		public void pay(String param, int listener);
		public void query(String param, int listener);
	}
	
	private static class DYIAPHandlerDemo implements DYIAPHandler {
		private static DYIAPHandlerDemo mInstance = null;
		/**
		 * -1 means idle; any other value is the listener of the single request in flight.
		 */
		private int mListener = -1;
		
		public static DYIAPHandlerDemo getInstance() {
			if (null == mInstance) {
				mInstance = new DYIAPHandlerDemo();
			}
			return mInstance;
		}
		
		@Override
		public void init(String param, int listener) {
			// A second request while one is pending fails at once on its own listener and leaves
			// the pending one untouched.
			if (mListener != -1) {
				onInitFail(param, listener);
			} else {
				mListener = listener;
				DYThreadHelper.runOnUIThread(mInstance, "doInit", param);
			}
		}
		
		public void doInit(String param) {
			onInitSucc(param, mListener);
			// Reset after notifying, so the next request is accepted only once this one has
			// completed.
			mListener = -1;
		}
		
		@Override
		public void pay(String param, int listener) {
			if (mListener != -1) {
				onPayFail(param, listener);
			} else {
				mListener = listener;
				DYThreadHelper.runOnUIThread(mInstance, "doPay", param);
			}
		}
		
		public void doPay(String param) {
			onPaySucc(param, mListener);
			mListener = -1;
		}
		
		@Override
		public void query(String param, int listener) {
			if (mListener != -1) {
				onQueryFail(param, listener);
			} else {
				mListener = listener;
				DYThreadHelper.runOnUIThread(mInstance, "doQuery", param);
			}
		}
		
		public void doQuery(String param) {
			onQuerySucc(param, mListener);
			mListener = -1;
		}
	}
}
