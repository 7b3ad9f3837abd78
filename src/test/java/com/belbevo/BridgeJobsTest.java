/*
 * Tests of the script-facing bridge managers outside the account flows. They cover payment without
 * WeChat, a WeChat pay result arriving through WXPayEntryActivity, order XML and MD5 helpers,
 * reward-video ads, the real-name check, activation codes, rating, quitting, the clipboard,
 * manifest and device info, and share calls made from a script thread. As in the account tests,
 * each call passes a listener number as a string, and the test reads the JSON the bridge sent back
 * for that number through DYTestBase.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.belbevo.common.DYADMgr;
import com.belbevo.common.DYCommon;
import com.belbevo.common.DYIAPMgr;
import com.belbevo.common.DYLoginMgr;
import com.belbevo.common.DYShareMgr;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkPayListener;
import com.belbevo.dysdk.DYUtils;
import com.belbevo.hyrj.dayu.R;
import com.belbevo.hyrj.dayu.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class BridgeJobsTest extends DYTestBase {
	/**
	 * The answer to a pay call echoes this whole string as its param; tryPayWithOrder reads its
	 * order field.
	 */
	private static final String PAY_PARAM = "{\"name\":\"gems\",\"desc\":\"60 gems\",\"price\":\"6\",\"order\":\"A0001\"}";

	@Test
	public void payWithoutWeChatAnswersFailAfterTheDelay() throws Exception {
		DYIAPMgr.init("", "1");
		assertEquals("SUCC", event(1));
		DYIAPMgr.pay(PAY_PARAM, "2");
		// Nothing reaches the script within 900 ms of looper time. The FAIL answer arrives only
		// after the delay, which event then waits for.
		idle(900);
		assertNull(lastAnswer(2));
		assertEquals("FAIL", event(2));
		assertEquals(PAY_PARAM, answer(2).getString("param"));
	}

	@Test
	public void weChatsPayResultReachesThePayListener() {
		// A one-element array lets the anonymous listener record the result.
		final boolean[] paid = {false};
		DYSdkHelper.payInit(mGame, "YOUR_WX_APP_ID", "YOUR_WX_APP_KEY", "YOUR_MCH_ID", new DYSdkPayListener() {
			@Override
			public void onPaySuccess() {
				paid[0] = true;
			}

			@Override
			public void onPayFailed() {
			}
		});
		// the intent WeChat sends back when an order is paid
		PayResp resp = new PayResp();
		// 0 equals ERR_OK, so the activity reports a successful payment.
		resp.errCode = 0;
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
		int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
		Intent intent = new Intent().putExtras(extras)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", sdkVersion)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"))
				.putExtra("_wxapi_command_type", 5);
		// setup runs onCreate, which handles the intent synchronously, so the listener has already
		// run and the activity is finishing.
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		assertTrue(paid[0]);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void weChatsOrderXmlIsRead() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", DYUtils.getMD5("123456"));
		JSONObject data = new JSONObject(DYUtils.parseXML(
				"<xml><return_code><![CDATA[SUCCESS]]></return_code><prepay_id>wx01</prepay_id><return_msg><![CDATA[a<b]]></return_msg></xml>"));
		assertEquals(3, data.length());
		assertEquals("a<b", data.optString("return_msg"));
		assertEquals("wx01", data.optString("prepay_id"));
		assertEquals("SUCCESS", data.optString("return_code"));
	}

	@Test
	public void rewardVideoAnswersTheRewardReason() throws Exception {
		// Before init, canShow is FALSE and show fails with a reason naming the tag.
		assertEquals("FALSE", DYADMgr.canShow("1", ""));
		DYADMgr.show("1", "3");
		assertEquals("FAIL", event(3));
		assertEquals("ad not inited - 1", param(3).getString("reason"));

		DYADMgr.init("{\"load\":\"1\"}", "4");
		assertEquals("SUCC", event(4));
		// idle(0) lets the preload of tag 1 finish before canShow is checked.
		idle(0);
		assertEquals("TRUE", DYADMgr.canShow("1", ""));
		DYADMgr.show("1", "5");
		assertEquals("SUCC", event(5));
		assertEquals("valid:1:reward:YOUR_AD_CODE_ID_1", param(5).getString("reason"));

		// a tag that was not preloaded loads, then shows; tags 9-10 use slots 8-9
		DYADMgr.show("9", "6");
		assertEquals("valid:1:reward:YOUR_AD_CODE_ID_8", param(6).getString("reason"));
		DYADMgr.hide("9", "");

		// an empty tag in the load list is passed over: tag 9 after it is loading, so not yet shown
		DYADMgr.init("{\"load\":\"1;;9\"}", "7");
		assertEquals("FALSE", DYADMgr.canShow("9", ""));
	}

	/**
	 * Opens the check through the bridge, runs the looper so the dialog shows, and returns the top
	 * dialog.
	 */
	private Dialog openAuth(int listener) {
		DYCommon.auth("", String.valueOf(listener));
		idle(0);
		return dialog();
	}

	@Test
	public void realNameCheckAnswersIsAdultAndKeepsTheBirthday() throws Exception {
		openLogin(10);
		click(R.id.btn_guest_login);
		assertEquals("SUCC", event(10));
		// A fresh guest reports birthday "0" before any real-name check.
		assertEquals("0", DYCommon.getParamExt("K_SDK_BIRTHDAY", ""));
		openAuth(11);
		type(R.id.et_id_auth_name_input, "张三");
		type(R.id.et_id_auth_id_input, "11010519900307123X");
		click(R.id.btn_auth_commit);
		assertEquals("SUCC", event(11));
		assertEquals("true", param(11).getString("isAdult"));

		DYLoginMgr.login("", "12");
		assertEquals("SUCC", event(12));
		// The birthday read after the next login, 19900307, matches digits 7 to 14 of the ID typed
		// above.
		assertEquals("19900307", DYCommon.getBirthday("", ""));
	}

	@Test
	public void realNameCheckWithInfoOpensFilledIn() throws Exception {
		initLogin();
		// The name and id fields of the JSON fill the dialog, and committing them unchanged
		// answers isAdult false.
		DYCommon.authWithInfo("{\"name\":\"李四\",\"id\":\"110105201501011234\"}", "13");
		idle(0);
		assertEquals("李四", text(R.id.et_id_auth_name_input));
		assertEquals("110105201501011234", text(R.id.et_id_auth_id_input));
		click(R.id.btn_auth_commit);
		assertEquals("false", param(13).getString("isAdult"));
	}

	@Test
	public void realNameCheckStopsOnAnEmptyNameAndCancelAnswersFail() throws Exception {
		initLogin();
		Dialog dlg = openAuth(14);
		type(R.id.et_id_auth_id_input, "11010519900307123X");
		// An empty name shows the name error and sends no request, so nothing is answered after
		// 500 ms.
		click(R.id.btn_auth_commit);
		assertTrue(shown(R.id.invalid_id_auth_name));
		idle(500);
		assertNull(lastAnswer(14));

		type(R.id.et_id_auth_name_input, "张三");
		// A four-character ID shows the ID error instead.
		type(R.id.et_id_auth_id_input, "1101");
		click(R.id.btn_auth_commit);
		assertTrue(shown(R.id.invalid_id_auth_id));

		// Cancel answers FAIL with errorCode -1 and closes the dialog.
		click(R.id.btn_auth_cancel);
		assertEquals("FAIL", event(14));
		assertEquals("-1", param(14).getString("errorCode"));
		assertFalse(dlg.isShowing());
	}

	@Test
	public void activationKeepsAValidCodeForItsAccount() throws Exception {
		String param = "{\"accountId\":\"u1\",\"url\":\"" + mServer.getUrl() + "activate/\",\"server\":\"s1\"}";
		DYCommon.activation(param, "20");
		Dialog dlg = dialog();
		type(R.id.code_input, ACTIVATION_CODE);
		click(R.id.btn_active);
		assertEquals("SUCC", event(20));
		assertEquals(ACTIVATION_CODE, param(20).getString("code"));
		assertFalse(dlg.isShowing());

		// A second activation for the same account answers at once with the kept code and opens no
		// new dialog, so the latest dialog is still the first one.
		DYCommon.activation(param, "21");
		assertEquals(ACTIVATION_CODE, param(21).getString("code"));
		assertSame(dlg, ShadowDialog.getLatestDialog());
	}

	@Test
	public void activationShowsTheTitleTipThenTheServersMessage() {
		DYCommon.activation("{\"accountId\":\"u2\",\"url\":\"" + mServer.getUrl() + "activate/\"}", "22");
		// Submitting an empty code shows the title text as the tip without a request. A wrong code
		// then shows the server's message, and nothing is answered.
		click(R.id.btn_active);
		assertEquals(mGame.getString(R.string.dysdk_active_title), text(R.id.error_tip));
		type(R.id.code_input, "WRONG");
		click(R.id.btn_active);
		await(() -> shown(R.id.error_tip));
		assertEquals("激活码无效", text(R.id.error_tip));
		assertNull(lastAnswer(22));
	}

	@Test
	public void rateAnswersEachChoice() {
		// Each K_APP_RATE call opens the rate dialog for a new listener. The rate button also
		// starts an ACTION_VIEW intent for the review page.
		DYCommon.getParamExt("K_APP_RATE", "30");
		click(R.id.btn_rate);
		assertEquals("EVENT_RATE", event(30));
		Intent market = shadowOf(mGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("https://www.taptap.com/app/36716/review", market.getDataString());

		DYCommon.getParamExt("K_APP_RATE", "31");
		click(R.id.btn_cancel);
		assertEquals("EVENT_CANCEL", event(31));
		DYCommon.getParamExt("K_APP_RATE", "32");
		click(R.id.btn_skip);
		assertEquals("EVENT_SKIP", event(32));
	}

	@Test
	public void tryQuitAsksFirstUnlessForced() {
		// "0" asks first with the quit tips; the negative button keeps the game running. "1"
		// finishes and kills the process without asking.
		DYCommon.tryQuit("0", "40");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mGame.getString(R.string.quit_tips), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(mGame.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		DYCommon.tryQuit("1", "41");
		assertTrue(mGame.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void copyToClipboard() throws Exception {
		// The text before ';' is copied, and the number after it is the listener that gets SUCC;
		// the call itself returns TRUE synchronously.
		assertEquals("TRUE", DYCommon.getParamExt("K_COPY_TO_CLIPBOARD", "invite code 42;50"));
		assertEquals("SUCC", event(50));
		assertEquals("invite code 42", answer(50).getString("param"));
		ClipboardManager cm = (ClipboardManager) mGame.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void infoFromTheManifestAndTheDevice() throws Exception {
		assertEquals("200001", DYCommon.channelName("", ""));
		assertEquals("com.belbevo.hyrj.dayu", DYCommon.getParamExt("K_PACKAGE_NAME", ""));
		assertEquals("1.0.0.1", DYCommon.getParamExt("K_PACKAGE_VERSION", ""));
		assertEquals("TRUE", DYCommon.getParamExt("K_IS_STRICT_CHANNEL", ""));
		assertEquals(Build.FINGERPRINT, DYCommon.getParamExt("K_GET_PHONE_INFO", ""));
		assertEquals("FALSE", DYCommon.getParamExt("K_IS_COMPLEX_FONT", ""));
		Locale locale = Locale.getDefault();
		// K_IS_COMPLEX_FONT follows the default locale, and Taiwan gives TRUE. The original locale
		// is restored so later tests see the usual value.
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("TRUE", DYCommon.getParamExt("K_IS_COMPLEX_FONT", ""));
		Locale.setDefault(locale);
		assertEquals("02:00:00:00:00:00", DYCommon.MAC("", ""));

		// The certificate bytes are installed as the package signature; K_APK_INFO must equal the
		// lowercase hex MD5 of those bytes.
		byte[] cert = Base64.getDecoder().decode("MIIBPDCB46ADAgECAggRa3mOMhNUMjAKBggqhkjOPQQDAjASMRAwDgYDVQQDEwdCZWxiZXZvMCAXDTI2MTIxMDE1MzI1NFoYDzIxMjYxMTE2MTUzMjU0WjASMRAwDgYDVQQDEwdCZWxiZXZvMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDiBNUMFyRhZD+BBGALh2SOJuwxxNtY+1gNvRH0SwkbHtoybE3gob5ecyi9OjayFOikx0hnh4iRAai9XktSzRnaMhMB8wHQYDVR0OBBYEFFfTepPt3P5wLO5pPVj/5b2u57VtMAoGCCqGSM49BAMCA0gAMEUCIQCOQfMXt/O0c4FJ6s3xUySYvG5JZbKOMM8UV4fLLBLBjQIgVNB36C3cUHC2MBD9W5DbneqbW3B//YO5O/YY5+Ta8y8=");
		PackageInfo info = shadowOf(mGame.getPackageManager()).getInternalMutablePackageInfo(mGame.getPackageName());
		info.signatures = new Signature[] {new Signature(cert)};
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(cert)) {
			md5.append(String.format("%02x", b));
		}
		assertEquals(md5.toString(), DYCommon.getParamExt("K_APK_INFO", ""));
	}

	@Test
	public void shareCallsAnswerSuccAndASecondPendingCallFail() throws Exception {
		// the script calls from its own thread; the UI thread answers
		Thread script = new Thread(() -> {
			DYShareMgr.init("", "60");
			DYShareMgr.share("{\"title\":\"t\"}", "61");
		});
		script.start();
		// join makes sure both calls are issued before the UI thread runs. The share made while
		// init is still pending answers FAIL, and init's SUCC arrives once the looper runs.
		script.join();
		assertEquals("FAIL", event(61));
		assertEquals("SUCC", event(60));
		// Once init has answered, share and feedback both succeed.
		DYShareMgr.share("{\"title\":\"t\"}", "62");
		DYShareMgr.feedback("", "63");
		assertEquals("SUCC", event(62));
		assertEquals("SUCC", event(63));
	}
}
