/*
 * Callbacks for the login or pay method chosen, or a cancel.
 */
package com.belbevo.dysdk;

public interface DYSdkSelectListener {
	public void onSelectLogin(DYSdkHelper.LoginMethod loginMethod);
	public void onSelectPay(DYSdkHelper.PayMethod payMethod);
	public void onCancel(DYSdkHelper.SelectMode mode);
}
