/*
 * Static bridge between the game script and Android. Script calls these methods with a param
 * string and a listener id string. Each call answers at once with a string, or posts its work to
 * the UI thread and later reports through notifyScriptListener. notifyScriptListener wraps event,
 * param and listener in JSON and hands it to doNotify on the GL thread. doNotify evaluates a
 * popInvoke call in the script engine. Most methods reach the activity through
 * BelbeVo.theActivity, so they need it to be created first.
 */
package com.belbevo.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belbevo.dysdk.DYSdkAuthListener;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.hyrj.dayu.R;
import com.belbevo.open.dayu.DYActivationDlg;
import com.belbevo.open.dayu.DYLoginHandlerDayu;
import com.belbevo.open.dayu.DYRateDlg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class DYCommon {
	/**
	 * One shared quit handler, created when the class loads.
	 */
	private static DYCommonHandlerDemo mCommonHandler = DYCommonHandlerDemo.getInstance();
	
	/**
	 * The listener must parse as an int or a NumberFormatException is thrown; the return is
	 * immediate and the quit itself happens later on the UI thread.
	 */
	public static String tryQuit(String param, String listener) {
		int tListener = Integer.parseInt(listener);
		mCommonHandler.tryQuit(param, tListener);
		
		return "";
	}
	
	public static String channelName(String param, String listener) {
		// Both arguments are ignored, and the literal is only the fallback used when no usable
		// meta-data is found.
		return dyChannelName("100001");
	}
	
	/**
	 * Reads the DAYU_CHANNEL meta-data; only a value starting with "DY" overrides the default,
	 * minus that prefix, e.g. "DY2301" gives "2301" and "2301" keeps the default.
	 */
	private static String dyChannelName(String param) {
		Context context = BelbeVo.theActivity.getApplication();
		String channel = param;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String tChannel = appInfo.metaData.getString("DAYU_CHANNEL");
			if (tChannel != null && tChannel.startsWith("DY")) {
				channel = tChannel.substring(2);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return channel;
	}
	
	@SuppressLint("NewApi")
	public static String getParamExt(String pk, final String pp) {
		String pv = "";
		if (pk.equalsIgnoreCase("K_IS_GUEST")) {
			boolean isGuest = DYSdkHelper.isGuest();
			if (isGuest) {
				pv = "TRUE";
			} else {
				pv = "FALSE";
			}
		} else if (pk.equalsIgnoreCase("K_APK_INFO")) {
			pv = getApkInfo(pp);
		} else if(pk.equalsIgnoreCase("K_IS_COMPLEX_FONT")) {
			if (isComplexFont()) {
				pv = "TRUE";
			} else {
				pv = "FALSE";
			}
		} else if(pk.equalsIgnoreCase("K_PACKAGE_NAME")) {
			pv = BelbeVo.theActivity.getPackageName();
		} else if (pk.equalsIgnoreCase("K_COPY_TO_CLIPBOARD")) {
			// pp must be "content;listener", e.g. "abc;12" copies "abc" and notifies listener 12;
			// content that itself contains ';' splits into more than two parts, so nothing is
			// copied.
			String[] ppArr = pp.split(";");
			if (ppArr.length == 2) {
				final String ppContent = ppArr[0];
				final int ppListener = Integer.valueOf(ppArr[1]);
				BelbeVo.theActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ClipboardManager cm = (ClipboardManager) BelbeVo.theActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData mClipData = ClipData.newPlainText("BelbeVo_2601", ppContent);
						cm.setPrimaryClip(mClipData);
						notifyScriptListener("SUCC", ppContent, ppListener);
					}
				});
			}
			// Set regardless of whether the copy was scheduled.
			pv = "TRUE";
		} else if (pk.equalsIgnoreCase("K_IS_STRICT_CHANNEL")) {
			pv = "TRUE";
		} else if (pk.equalsIgnoreCase("K_APP_RATE")) {
			// pp is the listener id; pv stays "", and the rating result is left to DYRateDlg.
			final int ppListener = Integer.valueOf(pp);
			BelbeVo.theActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DYRateDlg.showRate(ppListener);
				}
			});
		} else if (pk.equalsIgnoreCase("K_GET_PHONE_INFO")) {
			pv = Build.FINGERPRINT;
		} else if (pk.equalsIgnoreCase("K_PACKAGE_VERSION")) {
			PackageManager pm = BelbeVo.theActivity.getPackageManager();
			String packageName = BelbeVo.theActivity.getPackageName();
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = null;
			try {
				packageInfo = pm.getPackageInfo(packageName, flags);
				// Joins name and code with a dot, e.g. versionName "1.2" and versionCode 5 give
				// "1.2.5"; a lookup failure leaves "".
				pv = packageInfo.versionName + "." + packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
			}
		} else if (pk.equalsIgnoreCase("K_SDK_BIND")) {
			final int ppListener = Integer.valueOf(pp);
			// pv stays "", and the bind outcome goes to ppListener through the login handler.
			DYLoginHandlerDayu.getInstance().bind("", ppListener); // 处理绑定
		} else if (pk.equalsIgnoreCase("K_SDK_BIRTHDAY")) {
			pv = DYSdkHelper.getBirthday();	// 获取用户生日
		} 

		return pv;
	}
	
	/**
	 * The SDK call runs on the UI thread; success sends SUCC with {"isAdult":...} and failure
	 * sends FAIL with errorCode and errorMsg, both to the parsed listener.
	 */
	public static String auth(String param, String listener) {
		final int tListener = Integer.parseInt(listener);

		BelbeVo.theActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DYSdkHelper.auth(BelbeVo.theActivity, new DYSdkAuthListener() {
					@Override
					public void onAuthSucc(String errorCode, String isAdult) {
						JSONObject jObj = new JSONObject();
						try {
							jObj.put("isAdult", isAdult);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						notifyScriptListener("SUCC", jObj.toString(), tListener);
					}

					@Override
					public void onAuthFail(String errorCode, String errorMsg) {
						JSONObject jObj = new JSONObject();
						try {
							jObj.put("errorCode", errorCode);
							jObj.put("errorMsg", errorMsg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						notifyScriptListener("FAIL", jObj.toString(), tListener);
					}
				});
			}
		});

		return "";
	}
	
	public static String authWithInfo(String param, String listener) {
		try {
			// param must be a JSON object; a missing name or id becomes "", and malformed JSON is
			// only printed, so no SDK call is made and the listener is never notified.
			JSONObject jObj = new JSONObject(param);
			final String name = jObj.optString("name", "");
			final String id = jObj.optString("id", "");
			final int tListener = Integer.parseInt(listener);
			
			BelbeVo.theActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DYSdkHelper.authWithInfo(BelbeVo.theActivity, name, id, new DYSdkAuthListener() {
						@Override
						public void onAuthSucc(String errorCode, String isAdult) {
							JSONObject jObj = new JSONObject();
							try {
								jObj.put("isAdult", isAdult);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							notifyScriptListener("SUCC", jObj.toString(), tListener);
						}

						@Override
						public void onAuthFail(String errorCode, String errorMsg) {
							JSONObject jObj = new JSONObject();
							try {
								jObj.put("errorCode", errorCode);
								jObj.put("errorMsg", errorMsg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							notifyScriptListener("FAIL", jObj.toString(), tListener);
						}
					});
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	// 读取用户生日
	public static String getBirthday(String param, String listener) {
		return DYSdkHelper.getBirthday();
	}
	
	// 弹激活码窗口
	public static String activation(String param, String listener) {
		// The listener is parsed on the calling thread, so a bad id throws here before anything is
		// posted.
		final int tListener = Integer.parseInt(listener);
		final String tParam = param;
		BelbeVo.theActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DYActivationDlg.showActivation(tListener, tParam);
			}	
		});
		
		return "";
	}
	
	private static boolean isComplexFont() {
		Locale locale = Locale.getDefault();
		// True only for language zh with country TW, both compared case-insensitively.
		return (locale.getLanguage().equalsIgnoreCase("zh") && locale.getCountry().equalsIgnoreCase("TW"));
	}
	
	/**
	 * Fingerprints the first signing certificate: the DER encoding is hashed with MD5 and each
	 * byte is written as two lowercase hex digits, giving 32 characters; any caught exception
	 * yields "".
	 */
	private static String getApkInfo(String cookie) {
		String strInfo = "";
		PackageManager pm = BelbeVo.theActivity.getPackageManager();
		String packageName = BelbeVo.theActivity.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
			Signature[] signatures = packageInfo.signatures;
			byte[] cert = signatures[0].toByteArray();
			InputStream input = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(input);
			MessageDigest md = MessageDigest.getInstance("MD5");
			// For example, byte 0x0a is appended as "0a", so short values keep their leading zero.
			for (byte b : md.digest(c.getEncoded())) strInfo += String.format("%02x", b);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return strInfo;
	}
	
	public static String hideLoading(String param, String listener) {
		// Hides both loading views on the UI thread by naming BelbeVo.doHideLoading.
		DYThreadHelper.runOnUIThread(BelbeVo.theActivity, "doHideLoading", "");
		return "";
	}
	
	public static String MAC(String param, String listener) {
		
		String macAddress = "";
        BelbeVo act = BelbeVo.theActivity;
        WifiManager wifiMgr = (WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns "" when the Wi-Fi service or its connection info is unavailable.
        WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
        if (null != info) {
        	macAddress = info.getMacAddress();
        }
        return macAddress;
    }
	
	/**
	 * Builds the envelope that doNotify reads; a null or empty param is replaced by "{}" so script
	 * always receives a JSON text.
	 */
	private static JSONObject getNotifyObj(String event, String param, int listener, boolean reserve) {
		JSONObject jObj = new JSONObject();
		try {
			if (null == param || param.length() <= 0) {
				param = new JSONObject().toString();
			}
			// 转义参数，使其能嵌入脚本字符串
			param = param.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n");
			jObj.put("event", event);
			jObj.put("param", param);
			jObj.put("listener", listener);
			// Stored as the text "true" or "false" because doNotify splices it straight into the
			// script.
			jObj.put("reserve", (reserve ? "true" : "false"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
	
	public static void notifyScriptListener(String event, String param, int listener) {
		if (listener == -1) {
			// 监听无效
			return;
		}
		
		// 返回数据给脚本时，需要运行在GL线程
		Class c = DYCommon.class;
		JSONObject jObj = getNotifyObj(event, param, listener, false);
		DYThreadHelper.runStaticFunctionOnGLThread(c, "doNotify", jObj.toString());
	}
	
	/**
	 * Only a real listener together with reserve=true takes the reserve path; every other case
	 * falls back to notifyScriptListener with reserve false.
	 */
	public static void notifyScriptListenerEx(String event, String param, int listener, boolean reserve) {
		if (listener == -1 || !reserve) {
			notifyScriptListener(event, param, listener);
			return;
		}
		
		Class c = DYCommon.class;
		JSONObject jObj = getNotifyObj(event, param, listener, reserve);
		DYThreadHelper.runStaticFunctionOnGLThread(c, "doNotify", jObj.toString());
	}
	
	/**
	 * Called by name on the GL thread; listener and reserve are removed so only event and param
	 * reach script.
	 */
	public static void doNotify(String content) {
		String listener = "";
		String tReserve = "false";
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(content);
			listener = jObj.optString("listener", "");
			tReserve = jObj.optString("reserve", "false");
			jObj.remove("listener");
			jObj.remove("reserve");
		} catch (Exception e) {}
		if (listener.length() > 0) {
			// The payload is wrapped in a single-quoted script literal, so single quotes inside it
			// are escaped.
			String strParam = String.format("'%s'", jObj.toString().replace("'", "\\'"));
			// For listener 7 this gives require('DY').utils.popInvoke(7,
			// false)('{"event":"SUCC","param":"..."}').
			String script = String.format("require('DY').utils.popInvoke(%s, %s)(%s)", listener, tReserve, strParam);
			Cocos2dxJavascriptJavaBridge.evalString(script);
		}
	}
	
	/**
	 * Lazily created singleton that runs the quit flow on the UI thread, where the dialog has to
	 * be built.
	 */
	private static class DYCommonHandlerDemo {
		private static DYCommonHandlerDemo mInstance = null;
		private int mListener = -1;
		
		public static DYCommonHandlerDemo getInstance() {
			if (null == mInstance) {
				mInstance = new DYCommonHandlerDemo();
			}
			return mInstance;
		}
		
		public void tryQuit(String param, int listener) {
			mListener = listener;
			DYThreadHelper.runOnUIThread(mInstance, "doTryQuit", param);
		}
		
		public void doTryQuit(String param) {
			// "1" or "true" in any case quits without asking; any other value shows a confirm
			// dialog, and cancel only dismisses it.
			if (param.equalsIgnoreCase("1") || param.equalsIgnoreCase("true")) {
				doForceQuit();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(BelbeVo.theActivity);
				builder.setMessage(R.string.quit_tips);
				builder.setPositiveButton(R.string.quit_confirm, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						doForceQuit();
					}
				});
				builder.setNegativeButton(R.string.quit_cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
		
		private void doForceQuit() {
			// Finishes the activity and then ends the process through the engine helper.
			BelbeVo.theActivity.finish();
	        Cocos2dxHelper.terminateProcess();
		}
	}
}
