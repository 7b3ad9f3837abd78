/*
 * Shows a payment-method picker built the same way as the login picker: buttons start hidden, and
 * addSupport reveals and wires each supported method. A click reports the choice, or a pay cancel,
 * to DYSdkHelper and then dismisses. The back key is turned into the same cancel path as
 * title_left.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

public class SelectPayDlg extends Dialog implements DYUnit.Target, View.OnClickListener {
	protected DYWidgetUnit mWidget = null;
	
	protected View mBtnAlipay = null;
	protected View mBtnWeixin = null;
	
	public SelectPayDlg(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dysdk_select_pay);
		// Not cancelable, so Dialog.onBackPressed alone does not close the dialog.
		setCancelable(false);
		
		initWidgets();
	}
	protected void initWidgets() {
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		
		mBtnAlipay = mWidget.getView(R.id.btn_by_alipay);
		mBtnWeixin = mWidget.getView(R.id.btn_by_weixin);
		
		mWidget.getView(R.id.title_left).setOnClickListener(this);
		mBtnAlipay.setVisibility(View.GONE);
		mBtnWeixin.setVisibility(View.GONE);
	}
	public void addSupport(DYSdkHelper.PayMethod method) {
		View tView = null;
		
		switch (method) {
		case alipay:
			tView = mBtnAlipay;
			break;
		case weixin:
			tView = mBtnWeixin;
			break;
		// Any other method is ignored and leaves both buttons as they were.
		default:
			tView = null;
			break;
		}
		
		if (tView != null)
		{
			tView.setVisibility(View.VISIBLE);
			tView.setOnClickListener(this);
		}
	}
	
	public View findView(int id) {
		return findViewById(id);
	}
	
	/**
	 * Detaches the widget units after closing; reached by every click and by back.
	 */
	public void dismiss(){
		super.dismiss();
		DYUnit.removeAllUnits(this);
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if (id == R.id.btn_by_alipay) {
			DYSdkHelper.revokeSelectPayResult(DYSdkHelper.PayMethod.alipay);
		}
		else if (id == R.id.btn_by_weixin) {
			DYSdkHelper.revokeSelectPayResult(DYSdkHelper.PayMethod.weixin);
		}
		else if (id == R.id.title_left) {
			DYSdkHelper.revokeSelectCancel(DYSdkHelper.SelectMode.pay);
		}
		
		dismiss();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replays a title_left click, so back sends a pay cancel and dismisses; without it, back
		// would do nothing on this non-cancelable dialog.
		onClick(mWidget.getView(R.id.title_left));
	}
}
