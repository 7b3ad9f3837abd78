/*
 * Shows a login-method picker whose three buttons all start hidden, so a caller must call
 * addSupport after construction for each method it wants offered. addSupport makes that button
 * visible and routes its clicks to onClick. A click reports the chosen method, or a login cancel
 * from the title_left control, to DYSdkHelper and then dismisses the dialog. Dismissing also
 * removes the widget unit that was attached in initWidgets.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

public class SelectLoginDlg extends Dialog implements DYUnit.Target, View.OnClickListener {
	protected DYWidgetUnit mWidget = null;
	
	protected View mBtnFacebook = null;
	protected View mBtnGoogle = null;
	protected View mBtnDayu = null;
	
	public SelectLoginDlg(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dysdk_select_login);
		// Not cancelable, so the back key and outside touches do not close it; title_left is the
		// cancel path.
		setCancelable(false);
		
		initWidgets();
	}
	protected void initWidgets() {
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		
		mBtnFacebook = mWidget.getView(R.id.btn_login_facebook);
		mBtnGoogle = mWidget.getView(R.id.btn_login_google);
		mBtnDayu = mWidget.getView(R.id.btn_login_dayu);
		
		mWidget.getView(R.id.title_left).setOnClickListener(this);
		// Buttons stay gone and have no listener until addSupport names their method.
		mBtnFacebook.setVisibility(View.GONE);
		mBtnGoogle.setVisibility(View.GONE);
		mBtnDayu.setVisibility(View.GONE);
	}
	public void addSupport(DYSdkHelper.LoginMethod method) {
		View tView = null;
		
		switch (method) {
		case facebook:
			tView = mBtnFacebook;
			break;
		case google:
			tView = mBtnGoogle;
			break;
		case dayu:
			tView = mBtnDayu;
			break;
		// Unmatched methods leave tView null, so nothing changes; a null method throws
		// NullPointerException at the switch.
		default:
			tView = null;
			break;
		}
		
		if (tView != null) {
			tView.setVisibility(View.VISIBLE);
			tView.setOnClickListener(this);
		}
	}
	
	public View findView(int id) {
		return findViewById(id);
	}
	
	/**
	 * Every click ends here, so units are detached whenever the dialog closes through onClick.
	 */
	public void dismiss(){
		super.dismiss();
		DYUnit.removeAllUnits(this);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.btn_login_facebook) {
			DYSdkHelper.revokeSelectLoginResult(DYSdkHelper.LoginMethod.facebook);
		}
		else if (id == R.id.btn_login_google) {
			DYSdkHelper.revokeSelectLoginResult(DYSdkHelper.LoginMethod.google);
		}
		else if (id == R.id.btn_login_dayu) {
			DYSdkHelper.revokeSelectLoginResult(DYSdkHelper.LoginMethod.dayu);
		}
		else if (id == R.id.title_left) {
			DYSdkHelper.revokeSelectCancel(DYSdkHelper.SelectMode.login);
		}
		
		// Dismisses even for an id that matched no branch, after any helper notification.
		dismiss();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
