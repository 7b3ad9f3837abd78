/*
 * Receives WeChat's result intent: onCreate hands it to the WeChat API, which calls onResp, and a
 * pay-type response is reported to DYSdkHelper.afterPay as success only when its error code is
 * ERR_OK.
 */
package com.belbevo.hyrj.dayu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.belbevo.dysdk.DYSdkHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调, 微信在支付完成后启动此界面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		// When the intent holds nothing the API can handle, the screen closes at once.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			DYSdkHelper.afterPay(resp.errCode == BaseResp.ErrCode.ERR_OK);
		}
		// Finishes for any response type, so the screen never stays open.
		finish();
	}
}
