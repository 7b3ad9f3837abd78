/*
 * Callback for the result of identity verification, success or failure.
 */
package com.belbevo.dysdk;

public interface DYSdkAuthListener {
	public void onAuthSucc(String errorCode, String isAdult);
	public void onAuthFail(String errorCode, String errorMsg);
}
