/*
 * Callbacks for whether a payment succeeded or failed.
 */
package com.belbevo.dysdk;

public interface DYSdkPayListener {
	public void onPaySuccess();
	public void onPayFailed();
}
