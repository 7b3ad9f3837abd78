/*
 * Callback for a successful activation, which receives a code.
 */
package com.belbevo.dysdk;

public interface DYSdkActiveListener {
	public void onActiveSuccess(String code);
}
