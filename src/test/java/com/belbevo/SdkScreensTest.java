/*
 * Drives the SDK's select, login, activation and rating dialogs under Robolectric, either through
 * DemoActivity or straight through DYSdkHelper, and then clicks and types into whatever is on
 * screen. Callbacks are recorded in mChoices in the order they arrive, so one assertion on its
 * toString can check a whole sequence. The activation test talks to the local account server in
 * mServer and waits for its reply. The last test counts the dialogs the calls open and checks that
 * dismissing one clears its entry from DYUnit's static mTargets map.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.demo.DemoActivity;
import com.belbevo.dysdk.DYSdkActiveListener;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkSelectListener;
import com.belbevo.dysdk.LoginInputDlg;
import com.belbevo.hyrj.dayu.R;
import com.belbevo.open.dayu.DYActivationDlg;
import com.belbevo.open.dayu.DYRateDlg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SdkScreensTest extends DYTestBase {
	/**
	 * Holds the callbacks from both mSelect and the activation listener. Its toString has the form
	 * "[a, b]", which is what the assertions compare against.
	 */
	private final List<String> mChoices = new ArrayList<String>();
	/**
	 * Records a login or pay choice by its enum toString and a cancel as "cancel " plus the mode,
	 * for example "cancel pay".
	 */
	private final DYSdkSelectListener mSelect = new DYSdkSelectListener() {
		@Override
		public void onSelectLogin(DYSdkHelper.LoginMethod loginMethod) {
			mChoices.add(loginMethod.toString());
		}

		@Override
		public void onSelectPay(DYSdkHelper.PayMethod payMethod) {
			mChoices.add(payMethod.toString());
		}

		@Override
		public void onCancel(DYSdkHelper.SelectMode mode) {
			mChoices.add("cancel " + mode);
		}
	};

	@Test
	public void demoOffersDayuAndFacebookAndDayuOpensTheLoginDialog() {
		Robolectric.buildActivity(DemoActivity.class).setup();
		assertTrue(shown(R.id.btn_login_dayu));
		assertTrue(shown(R.id.btn_login_facebook));
		assertFalse(shown(R.id.btn_login_google));
		click(R.id.btn_login_dayu);
		// DemoActivity reports each callback as a toast, so the latest toast's text shows which
		// callback ran and with what value.
		assertEquals("onSelectLogin: dayu", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog() instanceof LoginInputDlg);
		assertEquals("100001", text(R.id.tv_channel_name));
	}

	@Test
	public void demoSelectLoginCancels() {
		Robolectric.buildActivity(DemoActivity.class).setup();
		// The select dialog is grabbed before the click so that the reference is still held when
		// its dismissal is checked below.
		Dialog select = dialog();
		click(R.id.title_left);
		assertEquals("onCancel: login", ShadowToast.getTextOfLatestToast());
		assertFalse(select.isShowing());
	}

	@Test
	public void selectPayOffersTheGivenMethods() {
		DYSdkHelper.selectPay(mGame, mSelect, new DYSdkHelper.PayMethod[] {DYSdkHelper.PayMethod.weixin});
		assertTrue(shown(R.id.btn_by_weixin));
		assertFalse(shown(R.id.btn_by_alipay));
		click(R.id.btn_by_weixin);
		// This second call opens a new select screen with every pay method. The cancel click below
		// goes to the same mSelect.
		DYSdkHelper.selectPay(mGame, mSelect, DYSdkHelper.PayMethod.values());
		assertTrue(shown(R.id.btn_by_alipay));
		click(R.id.title_left);
		// Traced: the weixin click adds "weixin" and the title_left click adds "cancel pay",
		// giving exactly two entries.
		assertEquals("[weixin, cancel pay]", mChoices.toString());
	}

	@Test
	public void userActiveDlgHandsAValidCodeToItsListener() {
		// The config's url points the dialog at the local server's activate path. The server only
		// accepts the codes it was started with.
		DYSdkHelper.active(mGame, "{\"url\":\"" + mServer.getUrl() + "activate/\",\"accountId\":\"u3\"}", new DYSdkActiveListener() {
			@Override
			public void onActiveSuccess(String code) {
				mChoices.add(code);
			}
		});
		type(R.id.code_input, "WRONG");
		click(R.id.btn_active);
		// The reply is not in hand when click returns, so the test waits for error_tip instead of
		// checking at once.
		await(() -> shown(R.id.error_tip));
		type(R.id.code_input, ACTIVATION_CODE);
		click(R.id.btn_active);
		// Only the valid code reaches onActiveSuccess. The rejected "WRONG" added nothing, which
		// the single-entry assertion below confirms.
		await(() -> !mChoices.isEmpty());
		assertEquals("[" + ACTIVATION_CODE + "]", mChoices.toString());
	}

	@Test
	public void everyDialogOpens() throws Exception {
		initLogin();
		DYSdkHelper.showLoginDlg(mGame);
		DYSdkHelper.showAutoLoginDlg(mGame);
		DYSdkHelper.showRegisterDlg(mGame);
		DYSdkHelper.showResetDlg(mGame);
		DYSdkHelper.showBindDlg(mGame, true);
		DYSdkHelper.auth(mGame, null);
		DYSdkHelper.selectLogin(mGame, mSelect, DYSdkHelper.LoginMethod.values());
		DYSdkHelper.selectPay(mGame, mSelect, DYSdkHelper.PayMethod.values());
		DYSdkHelper.active(mGame, "{}", null);
		DYActivationDlg.showActivation(-1, "{\"accountId\":\"u4\"}");
		DYRateDlg.showRate(-1);
		// Eleven is one dialog for each show, auth, select, active and showActivation/showRate
		// call above.
		assertEquals(11, ShadowDialog.getShownDialogs().size());
		for (Dialog dlg : ShadowDialog.getShownDialogs()) {
			assertTrue(dlg.isShowing());
		}
		// a dismissed dialog leaves no units behind it
		Dialog login = ShadowDialog.getShownDialogs().get(0);
		// Index 0 is the first dialog shown, the one from showLoginDlg.
		login.dismiss();
		assertFalse(((Map<?, ?>) getStatic(DYUnit.class, "mTargets")).containsKey(login));
	}
}
