/*
 * Builds and signs a WeChat unified-order request on the device, posts it as XML, and on a
 * successful reply signs a second set of fields and passes a PayReq to the WeChat open SDK to open
 * the payment. One lazily created instance holds the IWXAPI handle. The credentials are static
 * fields set by init, which must run before pay; without it api is null and pay fails at once.
 * Every failure path calls DYSdkHelper.afterPay(false), while the success path ends at api.sendReq
 * and reports nothing here.
 */
package com.belbevo.dysdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DYWxpayHelper {
	private static DYWxpayHelper mInstance = null;
	
	private static String PARTNER = "";
	private static String APPID = "";
	private static String APPKEY = "";
	
    private IWXAPI api = null;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static DYWxpayHelper getInstance() {
		if (mInstance == null)
			mInstance = new DYWxpayHelper();
		return mInstance;
	}
	
	public void init(final String appId, final String appKey, final String partner) {
		APPID = appId;
		APPKEY = appKey;
		PARTNER = partner;

	    // One handle is created without an app id only to register APPID; the handle kept in api,
	    // created with APPID, is the one pay uses.
	    IWXAPI msgApi = WXAPIFactory.createWXAPI(DYSdkHelper.mPayContext, null);
	    msgApi.registerApp(APPID);
		api = WXAPIFactory.createWXAPI(DYSdkHelper.mPayContext, APPID);
	}
	
	@SuppressLint("DefaultLocale") 
	public void pay(final String strParam, final String order) {
		// Stops before any network work if init has not run, WeChat is not installed, or the
		// installed version is below the payment SDK level.
		if (api == null || !api.isWXAppInstalled() || api.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
			Toast.makeText(DYSdkHelper.mPayContext, "启动微信支付失败", Toast.LENGTH_LONG).show();
			DYSdkHelper.afterPay(false);
			return;
		}
		
		JSONObject jObj;
		try {
			jObj = new JSONObject(strParam);
		} catch (JSONException e1) {
			e1.printStackTrace();
			DYSdkHelper.afterPay(false);
			return;
		}
		
		String pName = jObj.optString("name", "");
		if (pName.length() == 0) {
			pName = "51区";
		}
		
		String pDesc = jObj.optString("desc", "");
		if (pDesc.length() == 0) {
			;
		}
		
		String pPrice = jObj.optString("price", "0.01");
		// Converts the price in yuan to whole fen, rounding down: "1.5" gives 150, the default
		// "0.01" gives 1. A non-numeric price makes parseFloat throw out of pay.
		int nPrice = (int) Math.floor(Float.parseFloat(pPrice) *100);
		pPrice = String.valueOf(nPrice);
		
		String appOrderId = order;
		
		// The nonce is derived only from the order id, so the same order id always yields the same
		// nonce.
		String pNonce = DYUtils.getMD5(appOrderId + "NONCE_SALT_PLACEHOLDER");
		
		// The TreeMap keeps keys in ascending order, and both the signed string and the XML body
		// depend on that order.
		TreeMap<String, String> param = new TreeMap<String, String>(); //自动排序
		param.put("appid", APPID);
		param.put("mch_id", PARTNER);
    	param.put("nonce_str", pNonce);
    	param.put("body", pName);
    	param.put("out_trade_no", appOrderId);
    	param.put("total_fee", pPrice);
    	param.put("spbill_create_ip", getLocalIp());
    	param.put("notify_url", "http://pay.example/sdk/games51/wechatpaycallback");
    	param.put("trade_type", "APP");
		
    	String strOrderParam = "";
    	String strEntity = "";
    	// One pass builds the "key=value&..." string to sign and the matching XML elements, with
    	// each value wrapped in CDATA.
    	for (Map.Entry<String, String> entry : param.entrySet()) {
    		if (strOrderParam.length() > 0) {
    			strOrderParam += "&";
    		}
    		strOrderParam += (entry.getKey() + "=" + entry.getValue());
    		strEntity += String.format("<%s><![CDATA[%s]]></%s>", entry.getKey(), entry.getValue(), entry.getKey());
    	}
    	// The signature is the upper-case MD5 of the sorted pairs followed by "&key=" and APPKEY.
    	// The sign element is appended after the loop, so it is not part of the signed text.
    	String strSign = DYUtils.getMD5(strOrderParam + "&key=" + APPKEY);
    	strSign = strSign.toUpperCase();
		strEntity += String.format("<%s>%s</%s>", "sign", strSign, "sign");
		strEntity = String.format("<xml>%s</xml>", strEntity);
        
		try {
			// Re-reads the default-charset bytes as ISO8859-1, so each encoded byte becomes one
			// char.
			strEntity = new String(strEntity.getBytes(), "ISO8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DYHttpMgr.postEx("https://api.mch.weixin.qq.com/pay/unifiedorder", strEntity, new DYHttpMgr.DYHttpHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
					Toast.makeText(DYSdkHelper.mPayContext, "生成订单失败", Toast.LENGTH_LONG).show();
					DYSdkHelper.afterPay(false);
					return;
				}
				else {
					String respData = getRespData();
					try {
						// A reply with no return_code gives a null lookup, which throws and lands
						// in the catch below with the parse-error toast.
						HashMap<String, String> hmData = DYUtils.parseXML(respData);
						if (hmData.get("return_code").compareToIgnoreCase("SUCCESS") != 0) {
							Toast.makeText(DYSdkHelper.mPayContext, hmData.get("return_msg"), Toast.LENGTH_LONG).show();
							DYSdkHelper.afterPay(false);
						}
						else if (!"SUCCESS".equalsIgnoreCase(hmData.get("result_code"))) {
							Toast.makeText(DYSdkHelper.mPayContext, hmData.get("err_code_des"), Toast.LENGTH_LONG).show();
							DYSdkHelper.afterPay(false);
						}
						else {
							PayReq req = new PayReq();
	    					req.appId = hmData.get("appid");
	    					req.partnerId = hmData.get("mch_id");
	    					req.prepayId = hmData.get("prepay_id");
	    					req.packageValue = "Sign=WXPay";
	    					req.nonceStr = hmData.get("nonce_str");
	    					req.timeStamp = String.valueOf(new Date().getTime() / 1000);

	    					// Second signature over six fields written out by hand in ascending
	    					// key order: appid, noncestr, package, partnerid, prepayid, timestamp.
	    					String strPayParam = String.format("%s=%s", "appid", req.appId);
	    					strPayParam += ("&" + String.format("%s=%s", "noncestr", req.nonceStr));
	    					strPayParam += ("&" + String.format("%s=%s", "package", req.packageValue));
	    					strPayParam += ("&" + String.format("%s=%s", "partnerid", req.partnerId));
	    					strPayParam += ("&" + String.format("%s=%s", "prepayid", req.prepayId));
	    					strPayParam += ("&" + String.format("%s=%s", "timestamp", req.timeStamp));
	    					req.sign = DYUtils.getMD5(strPayParam + "&key=" + APPKEY).toUpperCase();
	    					
	    					api.sendReq(req);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(DYSdkHelper.mPayContext, "解析订单发生错误", Toast.LENGTH_LONG).show();
						DYSdkHelper.afterPay(false);
					}
					return;
				}
			}
		});
	}
	

	public static String getLocalIp() {
		WifiManager wifiManager = 
				(WifiManager) DYSdkHelper.mPayContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);   
		}
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = intToIp(ipAddress);
		return ip;
	}

	/**
	 * Reads the int low byte first, for example 0x0100A8C0 gives 192.168.0.1.
	 */
	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

}
