/*
 * Bridges share requests from a script layer to a DYShareHandler and reports results back through
 * DYCommon.notifyScriptListener. Each of init, share and feedback parses the listener ID string to
 * an int and forwards the call to the static handler. That handler is always the built-in demo
 * handler, set when the class loads. The handler later calls one of the on* callbacks, which pass
 * "SUCC" or "FAIL", the result info and the same listener ID to the script. The three entry points
 * always return an empty string, whatever the outcome.
 */
package com.belbevo.common;

/*
 * DYShareMgr
 * 分享SDK管理类
 */
public class DYShareMgr
{
	/* ======================== 函数定义 ======================== */
	/**
	 * 初始化分享SDK
	 * 
	 * @param info
	 *            传入的信息
	 * @param nListener
	 *            监听器ID
	 */
	public static String init(String info, String nListener)
	{
		if (mShareHandler != null)
		{
			// A listener that is not a decimal integer makes parseInt throw NumberFormatException
			// here, before the handler is reached; when no handler is set, the string is never
			// parsed.
			int tListener = Integer.parseInt(nListener);
			mShareHandler.init(info, tListener);
		}
		return "";
	}

	public static String share(String info, String nListener)
	{
		if (mShareHandler != null)
		{
			int tListener = Integer.parseInt(nListener);
			mShareHandler.share(info, tListener);
		}
		return "";
	}

	public static String feedback(String info, String nListener)
	{
		if (mShareHandler != null)
		{
			int tListener = Integer.parseInt(nListener);
			mShareHandler.feedback(info, tListener);
		}
		return "";
	}

	/**
	 * 初始化成功
	 * 
	 * @param newInfo
	 *            返回结果信息
	 * @param nListener
	 *            监听器ID
	 */
	public static void onInitSucc(String newInfo, int nListener)
	{
		// The init, share and feedback callbacks differ only in the status word they pass; all six
		// reach the script through the same notifyScriptListener call.
		DYCommon.notifyScriptListener("SUCC", newInfo, nListener);
	}

	/**
	 * 初始化失败
	 * 
	 * @param newInfo
	 *            返回结果信息
	 * @param nListener
	 *            监听器ID
	 */
	public static void onInitFail(String newInfo, int nListener)
	{
		DYCommon.notifyScriptListener("FAIL", newInfo, nListener);
	}

	/**
	 * 分享成功
	 * 
	 * @param newInfo
	 *            返回结果信息
	 * @param nListener
	 *            监听器ID
	 */
	public static void onShareSucc(String newInfo, int nListener)
	{
		DYCommon.notifyScriptListener("SUCC", newInfo, nListener);
	}

	/**
	 * 分享失败
	 * 
	 * @param newInfo
	 *            返回结果信息
	 * @param nListener
	 *            监听器ID
	 */
	public static void onShareFail(String newInfo, int nListener)
	{
		DYCommon.notifyScriptListener("FAIL", newInfo, nListener);
	}

	/**
	 * 回访成功
	 * 
	 * @param newInfo
	 *            返回结果信息
	 * @param nListener
	 *            监听器ID
	 */
	public static void onFeedbackSucc(String newInfo, int nListener)
	{
		DYCommon.notifyScriptListener("SUCC", newInfo, nListener);
	}

	/**
	 * 回访失败
	 * 
	 * @param newInfo
	 *            返回结果信息
	 * @param nListener
	 *            监听器ID
	 */
	public static void onFeedbackFail(String newInfo, int nListener)
	{
		DYCommon.notifyScriptListener("FAIL", newInfo, nListener);
	}

	/* ======================== 内置声明 ======================== */
	// 分享接口
	public interface DYShareHandler
	{
		@SuppressWarnings("UnusedParameters")
		void init(String info, int nListener);

		@SuppressWarnings("UnusedParameters")
		void share(String info, int nListener);

		@SuppressWarnings("UnusedParameters")
		void feedback(String info, int nListener);
	}

	/**
	 * Demo handler that answers every request with success on the UI thread, echoing info back.
	 * mListener holds the ID of the one request in flight, and -1 means idle. All three operations
	 * share this field, so while any request is waiting, a second call of any kind fails at once
	 * with its own listener ID.
	 */
	private static class DYShareHandlerDemo implements DYShareHandler
	{
		private static DYShareHandlerDemo mInstance = null;
		private int mListener = -1;

		// 获取对象
		public static DYShareHandlerDemo getInstance()
		{
			// Lazily created singleton; the mShareHandler initializer makes the first call at
			// class load, so mInstance is already set when a request passes it to runOnUIThread.
			if (mInstance == null)
				mInstance = new DYShareHandlerDemo();
			return mInstance;
		}

		@Override
		public void init(String info, int nListener)
		{
			if (mListener != -1)
				DYShareMgr.onInitFail(info, nListener);
			else
			{
				mListener = nListener;
				// The method is found by name through reflection, so doInit must stay public and
				// take one String; renaming it breaks the call without any compile error.
				DYThreadHelper.runOnUIThread(mInstance, "doInit", info);
			}
		}

		public void doInit(String info)
		{
			// Reports with the stored listener ID, then resets the field to -1 so the next request
			// is accepted.
			DYShareMgr.onInitSucc(info, mListener);
			mListener = -1;
		}

		@Override
		public void share(String info, int nListener)
		{
			if (mListener != -1)
				DYShareMgr.onShareFail(info, nListener);
			else
			{
				mListener = nListener;
				DYThreadHelper.runOnUIThread(mInstance, "doShare", info);
			}
		}

		public void doShare(String info)
		{
			DYShareMgr.onShareSucc(info, mListener);
			mListener = -1;
		}

		@Override
		public void feedback(String info, int nListener)
		{
			if (mListener != -1)
				DYShareMgr.onFeedbackFail(info, nListener);
			else
			{
				mListener = nListener;
				DYThreadHelper.runOnUIThread(mInstance, "doFeedback", info);
			}
		}

		public void doFeedback(String info)
		{
			DYShareMgr.onFeedbackSucc(info, mListener);
			mListener = -1;
		}
	}
	
	/* ======================== 成员变量 ======================== */
	private static DYShareHandler mShareHandler = DYShareHandlerDemo.getInstance();
}
