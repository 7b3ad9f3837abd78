/*
 * Static entry point of the SDK. Callers start login, binding, method selection, real-name check,
 * activation and payment here. Each entry stores the caller's activity and listener in static
 * fields and shows a dialog. The dialogs later report back through the matching revoke method or
 * afterPay, which forwards to whichever listener was stored last. The shared preferences set up by
 * init hold the cached TEMP_ account values, so init must run before login, isGuest or
 * getBirthday. The class also holds the account-name and password rules, SHA-1 hashing, decryption
 * of the server's guest password and the verification-code cooldown clock.
 */
package com.belbevo.dysdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * DYSdkHelper
 * SDK对外接口
 */
public class DYSdkHelper {
	public enum LoginMethod { dayu, facebook, google }
	public enum PayMethod { alipay, weixin }
	public enum SelectMode { login, pay }

	// 获取验证码的冷却时间
	private static final long VERIFY_COOLDOWN = 60 * 1000;

	/**
	 * Written only by init in this class.
	 */
	public static boolean isSilent = false;
	/**
	 * Set by payInit to the activity that started payment.
	 */
	public static Context mPayContext = null;

	/**
	 * Stays null until init runs; until then getPrefs returns null and every TEMP_ lookup throws
	 * NullPointerException.
	 */
	private static SharedPreferences mPrefs = null;
	private static Activity mActivity = null;
	/**
	 * Each listener field holds only the latest caller's listener; a second call replaces the
	 * first, and results go to the replacement.
	 */
	private static DYSdkLoginListener mLoginListener = null;
	private static DYSdkSelectListener mSelectListener = null;
	private static DYSdkAuthListener mAuthListener = null;
	private static DYSdkActiveListener mActiveListener = null;
	private static DYSdkPayListener mPayListener = null;

	/* ======================== 初始化 ======================== */
	public static void init(Activity activity, boolean silent) {
		// Uses the default preferences file of the activity's application, which the dialogs share
		// through getPrefs.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		isSilent = silent;
	}

	public static SharedPreferences getPrefs() {
		return mPrefs;
	}

	public static String getUrl(String path) {
		return DYSDK.SERVER_URL + path;
	}

	/* ======================== 登录 ======================== */
	public static void login(Activity activity, String gameId, String channel, DYSdkLoginListener listener) {
		mActivity = activity;
		mLoginListener = listener;
		// commit writes synchronously, so the game id is stored before the dialog opens.
		getPrefs().edit().putString("TEMP_GAME_ID", gameId).commit();
		DYSDK.CHANNEL_NAME = channel;
		// A non-empty TEMP_NAME means an earlier login stored an account, so the auto-login dialog
		// opens; otherwise the input dialog opens.
		if (getPrefs().getString("TEMP_NAME", "").length() > 0) {
			showAutoLoginDlg(activity);
		} else {
			showLoginDlg(activity);
		}
	}

	public static void bind(Activity activity, DYSdkLoginListener listener, boolean isBackAsFail) {
		mActivity = activity;
		mLoginListener = listener;
		showBindDlg(activity, isBackAsFail);
	}

	public static void revokeLoginResult(boolean succ, DYSdkLoginResult result) {
		// A result that arrives with no listener set is dropped.
		if (mLoginListener == null) {
			return;
		}
		if (succ) {
			mLoginListener.onLoginSuccess(result);
		} else {
			mLoginListener.onLoginFailed();
		}
	}

	public static void showLoginDlg(Context context) {
		new LoginInputDlg(context, R.style.dysdk_dialog_style).show();
	}

	public static void showAutoLoginDlg(Context context) {
		new AutoLoginDlg(context, R.style.dysdk_dialog_style).show();
	}

	public static void showRegisterDlg(Context context) {
		new UserRegDlg(context, R.style.dysdk_dialog_style).show();
	}

	public static void showResetDlg(Context context) {
		new ForgetPassDlg(context, R.style.dysdk_dialog_style).show();
	}

	public static void showBindDlg(Context context, boolean isBackAsFail) {
		new UserBindDlg(context, R.style.dysdk_dialog_style, isBackAsFail).show();
	}

	/* ======================== 选择登录/支付方式 ======================== */
	public static void selectLogin(Activity activity, DYSdkSelectListener listener, LoginMethod[] supports) {
		mSelectListener = listener;
		SelectLoginDlg dlg = new SelectLoginDlg(activity, R.style.dysdk_dialog_style);
		for (LoginMethod method : supports) {
			dlg.addSupport(method);
		}
		dlg.show();
	}

	public static void selectPay(Activity activity, DYSdkSelectListener listener, PayMethod[] supports) {
		mSelectListener = listener;
		SelectPayDlg dlg = new SelectPayDlg(activity, R.style.dysdk_dialog_style);
		for (PayMethod method : supports) {
			dlg.addSupport(method);
		}
		dlg.show();
	}

	public static void revokeSelectLoginResult(LoginMethod method) {
		if (mSelectListener != null) {
			mSelectListener.onSelectLogin(method);
		}
	}

	public static void revokeSelectPayResult(PayMethod method) {
		if (mSelectListener != null) {
			mSelectListener.onSelectPay(method);
		}
	}

	public static void revokeSelectCancel(SelectMode mode) {
		if (mSelectListener != null) {
			mSelectListener.onCancel(mode);
		}
	}

	/* ======================== 账号规则 ======================== */
	// 1: 手机号, 0: 邮箱, 负数: 都不是
	public static int isPhoneOrEmail(String name) {
		if (name.matches("^1[3-9]\\d{9}$")) {
			return 1;
		} else if (name.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")) {
			return 0;
		}
		return -1;
	}

	// 密码为6-20位字母、数字或下划线
	public static boolean isValidPasswd(String passwd) {
		// \w covers letters, digits and underscore; "abc" fails on length and "secret123" passes.
		return passwd.matches("^\\w{6,20}$");
	}

	public static String getSha(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			StringBuilder sb = new StringBuilder();
			// b & 0xFF keeps negative bytes from sign-extending, and each byte becomes two hex
			// digits, so the 20-byte digest gives 40 lowercase characters.
			for (byte b : md.digest(str.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception gives an empty string instead of propagating.
			return "";
		}
	}

	// 解密服务器下发的游客密码(AES, Base64)
	public static String decrypt(String encrypted) {
		try {
			// The 16-byte MD5 digest of GUEST_PASS_KEY is used as the AES key, which makes it
			// AES-128.
			byte[] key = MessageDigest.getInstance("MD5").digest(DYSDK.GUEST_PASS_KEY.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// Bad Base64, a wrong key or bad padding all throw and end in the catch, which returns
			// an empty string.
			return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/* ======================== 验证码冷却 ======================== */
	public static void saveTickForGetVerify() {
		// elapsedRealtime is monotonic and ignores wall-clock changes. For example, a save at
		// 100000 ms sets the end to 160000.
		DYSDK.VERIFY_TICK_END = SystemClock.elapsedRealtime() + VERIFY_COOLDOWN;
	}

	public static void stopTickForGetVerify() {
		// A zero end makes leftTickForGetVerify return 0 at once, so a refused request can be
		// retried immediately.
		DYSDK.VERIFY_TICK_END = 0;
	}

	public static long leftTickForGetVerify() {
		// Clamped at 0 after expiry. With an end of 160000, a call at 130000 returns 30000 and a
		// call at 170000 returns 0.
		return Math.max(0, DYSDK.VERIFY_TICK_END - SystemClock.elapsedRealtime());
	}

	public static void showErrorMsg(TextView tip, int errorCode, String errorMsg) {
		tip.setVisibility(View.VISIBLE);
		// A null or empty server message falls back to the default error string resource.
		if (errorMsg == null || errorMsg.length() <= 0) {
			tip.setText(R.string.dysdk_errorcode_default);
		} else {
			tip.setText(errorMsg);
		}
	}

	/* ======================== 用户信息 ======================== */
	public static boolean isGuest() {
		return getPrefs().getBoolean("TEMP_IS_GUEST", false);
	}

	public static String getBirthday() {
		return getPrefs().getString("TEMP_BIRTHDAY", "");
	}

	/* ======================== 实名认证 ======================== */
	public static void auth(Activity activity, DYSdkAuthListener listener) {
		mActivity = activity;
		mAuthListener = listener;
		// mActivity is also what doAuth's handler uses to load its error strings.
		new UserAuthDlg(activity, R.style.dysdk_dialog_style).show();
	}

	public static void authWithInfo(Activity activity, String name, String id, DYSdkAuthListener listener) {
		// Cached in DYSDK before the dialog opens; the prefilled-auth test sees the fields filled
		// from these values.
		DYSDK.CACHE_AUTH_NAME = name;
		DYSDK.CACHE_AUTH_ID = id;
		auth(activity, listener);
	}

	/**
	 * Sends a GET to id_auth/ with the cached plat_id. The handler gives onAuthFail("-1", network
	 * error) when the transport fails, onAuthFail with the server's code and message when
	 * errorCode is non-zero, and otherwise onAuthSucc("0", data.isAdult).
	 */
	public static void doAuth(String name, String id, final DYSdkAuthListener listener) {
		HashMap<String, String> hmParam = new HashMap<String, String>();
		hmParam.put("plat_id", getPrefs().getString("TEMP_PLAT_ID", ""));
		hmParam.put("name", name);
		hmParam.put("id", id);
		DYHttpMgr.get(getUrl("id_auth/"), hmParam, new DYHttpMgr.DYHttpHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
					listener.onAuthFail("-1", mActivity.getString(R.string.dysdk_network_error));
					return;
				}
				try {
					JSONObject jObj = new JSONObject(getRespData());
					// optInt returns 0 when errorCode is absent, so a reply without it takes the
					// success path and must then carry data.
					int errorCode = jObj.optInt("errorCode");
					if (errorCode != 0) {
						listener.onAuthFail(errorCode + "", jObj.optString("errorMsg"));
						return;
					}
					// getJSONObject throws when data is missing; the catch turns that into
					// onAuthFail("-1", auth error).
					listener.onAuthSucc(errorCode + "", jObj.getJSONObject("data").optString("isAdult"));
				} catch (Exception e) {
					e.printStackTrace();
					listener.onAuthFail("-1", mActivity.getString(R.string.dysdk_auth_err));
				}
			}
		});
	}

	public static void revokeAuthResult(boolean succ, String code, String msg) {
		if (mAuthListener == null) {
			return;
		}
		if (succ) {
			mAuthListener.onAuthSucc(code, msg);
		} else {
			mAuthListener.onAuthFail(code, msg);
		}
	}

	/* ======================== 激活码 ======================== */
	public static void active(Activity activity, String param, DYSdkActiveListener listener) {
		mActiveListener = listener;
		new UserActiveDlg(activity, R.style.dysdk_dialog_style, param).show();
	}

	public static void revokeActiveResult(String code) {
		if (mActiveListener != null) {
			mActiveListener.onActiveSuccess(code);
		}
	}

	/* ======================== 支付 ======================== */
	public static void payInit(Activity activity, String appId, String appKey, String mchId, DYSdkPayListener listener) {
		mPayContext = activity;
		mPayListener = listener;
		// The WeChat credentials go to the DYWxpayHelper singleton, which pay uses later.
		DYWxpayHelper.getInstance().init(appId, appKey, mchId);
	}

	public static void tryPayWithOrder(String param) {
		try {
			// A missing order gives "" instead of failing; for PAY_PARAM the order is "A0001".
			// Unparsable JSON throws and reports failure through afterPay(false).
			String order = new JSONObject(param).optString("order", "");
			DYWxpayHelper.getInstance().pay(param, order);
		} catch (Exception e) {
			e.printStackTrace();
			afterPay(false);
		}
	}

	/**
	 * Reached from the catch above and from WXPayEntryActivity when WeChat returns a pay result.
	 */
	public static void afterPay(boolean succ) {
		if (mPayListener == null) {
			return;
		}
		if (succ) {
			mPayListener.onPaySuccess();
		} else {
			mPayListener.onPayFailed();
		}
	}
}
