/*
 * Callbacks for login success with its result, login failure and logout.
 */
package com.belbevo.dysdk;

public interface DYSdkLoginListener {
	public void onLoginSuccess(DYSdkLoginResult result);
	public void onLoginFailed();
	public void onLogout();
}
