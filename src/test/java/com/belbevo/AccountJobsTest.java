/*
 * Robolectric tests of the account flows, driven through the SDK dialogs against the local account
 * server. They cover registration by email or phone, password login, guest login followed by
 * auto-login, password reset, binding a guest, logout, input checks and the verification-code
 * cooldown. Each test opens login with a numbered listener and reads what the bridge sent back for
 * that number. The helpers chain typing, a code request and a submit in the order the dialogs
 * expect.
 */
package com.belbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belbevo.common.DYCommon;
import com.belbevo.common.DYLoginMgr;
import com.belbevo.dysdk.AutoLoginDlg;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.LoginInputDlg;
import com.belbevo.hyrj.dayu.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends DYTestBase {
	/* an account made on the server as another device would */
	private void createAccount(String email, String passwd) throws Exception {
		// Makes the account directly over HTTP so it exists before any dialog opens. Confirmation
		// sends the same SHA-1 password hash the app sends, plus the code the server recorded.
		server("register_email/?email=" + URLEncoder.encode(email, "UTF-8"));
		server("confirm_register_email/?email=" + URLEncoder.encode(email, "UTF-8") + "&password="
				+ DYSdkHelper.getSha(passwd) + "&confirm_num=" + mServer.sentCode(email));
	}

	private void server(String path) throws Exception {
		try (InputStream is = new URL(mServer.getUrl() + path).openStream()) {
			// Every direct server call must answer errorCode 0, or the test fails here.
			assertEquals(0, new JSONObject(new String(is.readAllBytes(), "UTF-8")).getInt("errorCode"));
		}
	}

	private String requestCode(String name) {
		type(R.id.email_input, name);
		click(R.id.btn_get_verify_code_bg);
		String sent = RuntimeEnvironment.getApplication().getString(R.string.dysdk_send_verify_code_succ);
		// The request is asynchronous, so the test waits for the success toast before reading the
		// code the server recorded.
		await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		return mServer.sentCode(name);
	}

	private void fillCodeForm(String name, String passwd) {
		String code = requestCode(name);
		type(R.id.password_input, passwd);
		type(R.id.verify_code_input, code);
		// The registration, reset and bind forms all submit through this one button id.
		click(R.id.btn_reigster_immediately);
	}

	private void passwordLogin(String name, String passwd) {
		type(R.id.account_input, name);
		type(R.id.password_input, passwd);
		click(R.id.btn_account_login);
	}

	private void register(String name, int listener) throws Exception {
		openLogin(listener);
		click(R.id.tv_others_register);
		assertEquals(text(R.id.tv_reg_title), mGame.getString(R.string.dysdk_reg_title));
		fillCodeForm(name, "secret123");
		assertEquals("SUCC", event(listener));
		JSONObject result = param(listener);
		assertEquals(name, result.getString("openId"));
		// The token the script receives is the SHA-1 of the password, not the password itself.
		assertEquals(DYSdkHelper.getSha("secret123"), result.getString("token"));
		assertEquals("register", result.getString("param"));
	}

	@Test
	public void registerAnEmailAccount() throws Exception {
		register("player@example.com", 1);
	}

	@Test
	public void registerAPhoneAccount() throws Exception {
		register("13800138000", 1);
	}

	@Test
	public void loginWithPassword() throws Exception {
		createAccount("ann@example.com", "secret123");
		openLogin(2);
		passwordLogin("ann@example.com", "secret123");
		assertEquals("SUCC", event(2));
		assertEquals("login", param(2).getString("param"));
		assertEquals("FALSE", DYCommon.getParamExt("K_IS_GUEST", ""));
	}

	@Test
	public void loginWithAWrongPasswordShowsTheServersTip() throws Exception {
		createAccount("ann@example.com", "secret123");
		openLogin(2);
		passwordLogin("ann@example.com", "wrong123");
		// A wrong password shows the server's tip, sends nothing to the script and leaves the
		// dialog open.
		await(() -> shown(R.id.error_tip) && text(R.id.error_tip).equals("账号或密码错误"));
		assertNull(lastAnswer(2));
		assertTrue(dialog().isShowing());
	}

	@Test
	public void guestLoginThenAutoLoginOnTheNextLogin() throws Exception {
		openLogin(3);
		click(R.id.btn_guest_login);
		assertEquals("SUCC", event(3));
		JSONObject guest = param(3);
		assertEquals("guestLogin", guest.getString("param"));
		assertEquals("TRUE", DYCommon.getParamExt("K_IS_GUEST", ""));

		// The guest name stored by the first login makes this second login open AutoLoginDlg and
		// answer with the same openId.
		DYLoginMgr.login("", "4");
		idle(0);
		assertTrue(dialog() instanceof AutoLoginDlg);
		assertEquals("SUCC", event(4));
		JSONObject auto = param(4);
		assertEquals("autoLogin", auto.getString("param"));
		assertEquals(guest.getString("openId"), auto.getString("openId"));
	}

	@Test
	public void resetAForgottenPasswordThenLoginWithTheNewOne() throws Exception {
		createAccount("bob@example.com", "oldpass1");
		openLogin(5);
		click(R.id.tv_forgot_passwd);
		fillCodeForm("bob@example.com", "newpass1");
		assertEquals("SUCC", event(5));
		assertEquals("resetPwd", param(5).getString("param"));

		DYLoginMgr.login("", "6");
		idle(0);
		// Logging out from the auto-login dialog returns to LoginInputDlg, where the new password
		// is used.
		click(R.id.logout_accout);
		assertTrue(dialog() instanceof LoginInputDlg);
		passwordLogin("bob@example.com", "newpass1");
		assertEquals("SUCC", event(6));
	}

	@Test
	public void bindAGuestToAnEmail() throws Exception {
		openLogin(7);
		click(R.id.btn_guest_login);
		assertEquals("SUCC", event(7));

		// K_SDK_BIND opens the bind dialog, with the second argument as the listener number.
		DYCommon.getParamExt("K_SDK_BIND", "8");
		idle(0);
		assertEquals(mGame.getString(R.string.dysdk_bind_user_title), text(R.id.tv_reg_title));
		fillCodeForm("guest@example.com", "bound123");
		assertEquals("SUCC", event(8));
		assertEquals("bind", param(8).getString("param"));
		assertEquals("FALSE", DYCommon.getParamExt("K_IS_GUEST", ""));
	}

	@Test
	public void logoutReachesTheRegisteredListener() {
		// The logout answer goes to listener 9 from regLogout, not to 10 passed to logout.
		DYLoginMgr.regLogout("", "9");
		DYLoginMgr.logout("", "10");
		assertEquals("SUCC", event(9));
	}

	@Test
	public void anInvalidNameOrPasswordStopsBeforeAnyRequest() {
		openLogin(11);
		// "not-a-name" fails the phone/email rule, and "abc" fails the 6-20 length rule; neither
		// reaches the server.
		passwordLogin("not-a-name", "secret123");
		assertEquals(mGame.getString(R.string.dysdk_invalid_username), text(R.id.error_tip));
		passwordLogin("ann@example.com", "abc");
		assertEquals(mGame.getString(R.string.dysdk_invalid_passwd), text(R.id.error_tip));

		click(R.id.tv_others_register);
		click(R.id.btn_get_verify_code_bg);
		assertEquals(mGame.getString(R.string.dysdk_invalid_username), text(R.id.error_tip));
		// The local refusal never starts the cooldown.
		assertEquals(0, DYSdkHelper.leftTickForGetVerify());
		idle(1000);
		assertNull(lastAnswer(11));
	}

	@Test
	public void verifyCodeCoolDown() throws Exception {
		createAccount("taken@example.com", "secret123");
		openLogin(12);
		click(R.id.tv_others_register);
		Button verify = view(R.id.btn_get_verify_code_bg);

		// a refused request ends the cool-down at once
		type(R.id.email_input, "taken@example.com");
		// The server refuses a taken email, which clears the cooldown, so the button is enabled
		// again after 500 ms.
		click(R.id.btn_get_verify_code_bg);
		await(() -> shown(R.id.error_tip));
		assertEquals("该账号已被注册", text(R.id.error_tip));
		idle(500);
		assertTrue(verify.isEnabled());

		String first = requestCode("new@example.com");
		assertFalse(verify.isEnabled());
		assertEquals("60秒后重新获取", verify.getText().toString());
		// Clicking the disabled button sends nothing, so the code the server holds is unchanged 30
		// seconds later.
		click(R.id.btn_get_verify_code_bg);
		idle(30000);
		assertEquals("30秒后重新获取", verify.getText().toString());
		assertEquals(first, mServer.sentCode("new@example.com"));
		// After the full 60 seconds the button is enabled and shows its original label again.
		idle(30000);
		assertTrue(verify.isEnabled());
		assertEquals(mGame.getString(R.string.dysdk_get_verify), verify.getText().toString());
	}
}
