/*
 * Holds the open id, token and extra param of a login, set only through the constructor; a null
 * argument replaces the "" defaults.
 */
package com.belbevo.dysdk;

public class DYSdkLoginResult {
	private String mOpenId = "";
	private String mToken = "";
	private String mParam = "";

	public DYSdkLoginResult(String openId, String token, String param) {
		mOpenId = openId;
		mToken = token;
		mParam = param;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public String getToken() {
		return mToken;
	}

	public String getParam() {
		return mParam;
	}
}
