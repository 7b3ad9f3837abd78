/*
 * Sends HTTP requests on a new thread for each request and reports the outcome to a DYHttpHandler.
 * get encodes its params into the query string, and postEx passes a prepared body; both go through
 * request. request sends a POST only when the body is non-null. On a 200 response it stores the
 * body, decoded as UTF-8, in the handler and then sends ON_RESP_SUCC. A non-200 code or an
 * exception sends ON_RESP_FAIL, and the Handler delivers either message on its own thread.
 */
package com.belbevo.dysdk;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * DYHttpMgr
 * 网络请求, 在后台线程执行, 结果交给DYHttpHandler
 */
public class DYHttpMgr {
	public static final int ON_RESP_SUCC = 1;
	public static final int ON_RESP_FAIL = 2;

	private static final int TIMEOUT = 15000;

	// GET请求, 参数编码后放在URL里
	public static void get(String url, HashMap<String, String> params, DYHttpHandler h) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// For {a=1, b=x y} this builds "a=1&b=x+y"; the pair order follows HashMap
				// iteration and is not fixed.
				query.append(query.length() > 0 ? "&" : "");
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			// A failed encode, such as a null key or value, reports failure without sending a
			// request.
			h.sendEmptyMessage(ON_RESP_FAIL);
			return;
		}
		String fullUrl = url;
		if (query.length() > 0) {
			fullUrl += (url.contains("?") ? "&" : "?") + query;
		}
		request(fullUrl, null, h);
	}

	// POST请求, body的字符按ISO8859-1原样发送(调用者已转好编码)
	public static void postEx(String url, String body, DYHttpHandler h) {
		request(url, body, h);
	}

	private static void request(final String url, final String body, final DYHttpHandler h) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					if (body != null) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						// ISO8859-1 writes each char 0–255 as one byte, so a body already
						// converted to bytes-as-chars goes out unchanged.
						os.write(body.getBytes("ISO8859-1"));
						os.close();
					}
					// Any code other than 200, including other 2xx codes, counts as failure.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						h.sendEmptyMessage(ON_RESP_FAIL);
						return;
					}
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int len;
					while ((len = is.read(buf)) > 0) {
						bos.write(buf, 0, len);
					}
					is.close();
					// The data is stored before the message is sent, so the handler reads it when
					// the message arrives; the volatile field makes this write visible to the
					// handler's thread.
					h.mRespData = bos.toString("UTF-8");
					h.sendEmptyMessage(ON_RESP_SUCC);
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(ON_RESP_FAIL);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * 请求结果的处理者, 在创建它的线程收到结果
	 */
	public static class DYHttpHandler extends Handler {
		/**
		 * Starts as "", so getRespData is non-null even after a failure.
		 */
		private volatile String mRespData = "";

		public String getRespData() {
			return mRespData;
		}
	}
}
