/*
 * Shows the SDK login form and runs either account login or guest login against the "plat_login/"
 * endpoint. The constructor inflates the layout, and initWidgets wires the click and text
 * listeners and prefills the fields from the DYSDK caches. Each click sets mLoading, so later
 * clicks are ignored until a path clears it or the dialog closes. On success, both login paths
 * write TEMP_* keys to shared preferences, report a DYSdkLoginResult through revokeLoginResult and
 * dismiss, and dismiss also detaches every unit added to this dialog.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginInputDlg extends Dialog implements View.OnClickListener,
		DYUnit.Target, TextWatcher {
	/**
	 * Widget unit attached in initWidgets. Every view lookup goes through it, so it must exist
	 * before any listener fires.
	 */
	protected DYWidgetUnit mWidget = null;
	/**
	 * Guards against overlapping requests. It is set on every click and cleared on validation
	 * errors, network failures and server error codes. While it is true, onClick returns at once.
	 */
	protected boolean mLoading = false;

	public LoginInputDlg(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dysdk_login_input_dialog2);
		// Since the dialog is not cancelable, the back key and outside touches do not close it;
		// only the login, register and reset paths do.
		setCancelable(false);
		initWidgets();
	}

	protected void initWidgets() {
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);

		mWidget.getView(R.id.btn_account_login).setOnClickListener(this);
		mWidget.getView(R.id.btn_guest_login).setOnClickListener(this);
		mWidget.getView(R.id.tv_others_register).setOnClickListener(this);
		mWidget.getView(R.id.tv_forgot_passwd).setOnClickListener(this);
		EditText etAccount = (EditText) mWidget.getView(R.id.account_input);
		EditText etPasswd = (EditText) mWidget.getView(R.id.password_input);
		// With this dialog as watcher, onTextChanged hides the error tip on each edit.
		etAccount.addTextChangedListener(this);
		
		// Any edit to the account clears the password, so a cached password is never left paired
		// with a different name.
		etAccount.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				((EditText) mWidget.getView(R.id.password_input)).setText("");
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		etPasswd.addTextChangedListener(this);

		// auto-complete
		etAccount.setText(DYSDK.CACHE_NAME);
		// This must follow the account setText, because that call fires the clearing watcher
		// above. Swapping the two lines would leave the password field empty.
		etPasswd.setText(DYSDK.CACHE_PASS);
		
		((TextView) mWidget.getView(R.id.tv_channel_name)).setText(DYSDK.CHANNEL_NAME);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		DYUnit.removeAllUnits(this);
	}

	@Override
	public void onClick(View view) {
		// Drops clicks while a validation or request is still in progress.
		if (mLoading)
			return;

		mLoading = true;
		int resId = view.getId();
		if (resId == R.id.btn_account_login) {
			onClickAccountLogin();
		} else if (resId == R.id.btn_guest_login) {
			onClickGuestLogin();
		} else if (resId == R.id.tv_others_register) {
			// Register and reset hand off to another dialog and close this one. mLoading stays
			// set, since this dialog is gone.
			DYSdkHelper.showRegisterDlg(getContext());
			this.dismiss();
		} else if (resId == R.id.tv_forgot_passwd) {
			DYSdkHelper.showResetDlg(getContext());
			this.dismiss();
		}
	}

	public void onClickGuestLogin() {
		// Reuses guest credentials issued earlier. When both are non-empty, it copies them to
		// TEMP_NAME and TEMP_PASS and hands off to the auto-login dialog without any network call.
		String tName = DYSdkHelper.getPrefs().getString("TEMP_GUEST_NAME", "");
		String tPass = DYSdkHelper.getPrefs().getString("TEMP_GUEST_PASS", "");
		if (tName.length() > 0 && tPass.length() > 0) {
			DYSdkHelper.getPrefs().edit().putString("TEMP_NAME", tName)
					.commit();
			DYSdkHelper.getPrefs().edit().putString("TEMP_PASS", tPass)
					.commit();
			DYSdkHelper.getPrefs().edit()
					.putBoolean("TEMP_IS_GUEST", true).commit();
			DYSdkHelper.showAutoLoginDlg(getContext());
			mLoading = false;
			this.dismiss();
		} else {
			// Without stored guest credentials, it requests a new guest account with no
			// parameters.
			String uri = DYSdkHelper.getUrl("plat_login/");
			HashMap<String, String> hmParam = new HashMap<String, String>();
			DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// On a network failure, the flag is cleared and a toast shown, and the dialog
					// stays open so the user can retry.
					if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
						mLoading = false;
						Toast.makeText(getContext(),
								R.string.dysdk_network_error, Toast.LENGTH_SHORT)
								.show();
					} else {
						String respData = getRespData();
						try {
							JSONObject jObj = new JSONObject(respData);
							// optInt yields 0 when the key is missing, so a response without
							// errorCode is treated as success.
							int errorCode = jObj.optInt("errorCode");
							String errorMsg = jObj.optString("errorMsg");
							if (errorCode != 0) {
								mLoading = false;
								Toast.makeText(getContext(), errorMsg,
										Toast.LENGTH_SHORT).show();
								DYSdkHelper.showErrorMsg((TextView) mWidget
										.getView(R.id.error_tip), errorCode,
										errorMsg);
								return;
							}

							// The decrypted password and plat_id are saved both as the current
							// TEMP credentials and as guest credentials, which the reuse check at
							// the top of this method reads on the next guest login.
							JSONObject jData = jObj.optJSONObject("data");
							if (jData != null) {
								String enpwd = jData.optString("encrypted");
								String password = DYSdkHelper.decrypt(enpwd);
								String platId = jData.optString("plat_id");

								DYSdkHelper.getPrefs().edit()
										.putString("TEMP_NAME", platId).commit();
								DYSdkHelper.getPrefs().edit()
										.putString("TEMP_PASS", password)
										.commit();
								DYSdkHelper.getPrefs().edit()
										.putBoolean("TEMP_IS_GUEST", true)
										.commit();
								DYSdkHelper.getPrefs().edit()
										.putString("TEMP_PLAT_ID", platId)
										.commit();

								DYSdkHelper.getPrefs().edit()
										.putString("TEMP_GUEST_NAME", platId)
										.commit();
								DYSdkHelper.getPrefs().edit()
										.putString("TEMP_GUEST_PASS", password)
										.commit();

								DYSdkLoginResult ret = new DYSdkLoginResult(
										platId, password, "guestLogin");
								DYSdkHelper.revokeLoginResult(true, ret);
								Toast.makeText(getContext(),
										R.string.dysdk_guest_login_ok, Toast.LENGTH_SHORT)
										.show();
								// Birthday defaults to 0 and is stored as text; for example, 0
								// becomes "0".
								long birthday = jData.optLong("birthday", 0);
								DYSdkHelper.getPrefs().edit()
										.putString("TEMP_BIRTHDAY"
												, birthday + "").commit();
								LoginInputDlg.this.dismiss();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached when "data" is missing or parsing threw. The failure is reported
						// and the dialog closes.
						DYSdkHelper.revokeLoginResult(false, null);
						LoginInputDlg.this.dismiss();
					}
				}
			});
		}

	}

	public void onClickAccountLogin() {
		EditText etAccount = (EditText) mWidget.getView(R.id.account_input);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		String tName = etAccount.getEditableText().toString();

		// A negative result means the name is neither phone nor email. A result of 1 is sent as
		// phone_num; any other non-negative result is sent as email.
		int tNumberType = DYSdkHelper.isPhoneOrEmail(tName);
		if (tNumberType < 0) {
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView) mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_username);
			mLoading = false;
			return;
		}

		String tPass = etPass.getEditableText().toString();
		if (DYSdkHelper.isValidPasswd(tPass)) {
			// The name and password are cached before the request, because the response handler
			// reads them back and they prefill the form the next time it opens.
			DYSDK.CACHE_NAME = tName;
			DYSDK.CACHE_PASS = tPass;
			DYSDK.CACHE_IS_PHONE = (tNumberType == 1);
			String uri = DYSdkHelper.getUrl("plat_login/");
			HashMap<String, String> hmParam = new HashMap<String, String>();
			if (tNumberType == 1) {
				hmParam.put("phone_num", tName);
			} else {
				hmParam.put("email", tName);
			}
			
			// The request carries the getSha digest of the password, not the typed text.
			hmParam.put("password", DYSdkHelper.getSha(tPass));

			DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {

				@Override
				public void handleMessage(Message msg) {
					// Cleared first on every response, so every outcome re-enables the buttons.
					mLoading = false;
					if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
						Toast.makeText(getContext(),
								R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
					} else {
						String respData = getRespData();
						try {
							JSONObject jObj = new JSONObject(respData);
							int errorCode = jObj.optInt("errorCode");
							String errorMsg = jObj.optString("errorMsg");
							if (errorCode != 0) {
								Toast.makeText(getContext(), errorMsg,
										Toast.LENGTH_SHORT).show();
								DYSdkHelper.showErrorMsg((TextView) mWidget
										.getView(R.id.error_tip), errorCode,
										errorMsg);
								return;
							}

							JSONObject jData = jObj.optJSONObject("data");
							if (jData != null) {
								String platId = jData.optString("plat_id");
								// The digest is rebuilt from the cached plain password. Unlike the
								// guest path, TEMP_PASS and the login result here carry the
								// digest.
								String password = DYSdkHelper
										.getSha(DYSDK.CACHE_PASS);
								DYSdkHelper.getPrefs().edit().putString("TEMP_PLAT_ID", platId).commit();
								DYSdkHelper.getPrefs().edit().putString("TEMP_NAME", DYSDK.CACHE_NAME).commit();
								DYSdkHelper.getPrefs().edit().putString("TEMP_PASS", password).commit();
								DYSdkHelper.getPrefs().edit().putBoolean("TEMP_IS_GUEST", false).commit();
								DYSdkHelper.getPrefs().edit().putBoolean("TEMP_IS_PHONE", DYSDK.CACHE_IS_PHONE).commit();
								
								DYSdkLoginResult ret = new DYSdkLoginResult(DYSDK.CACHE_NAME,
										password, "login");
								DYSdkHelper.revokeLoginResult(true, ret);
								Toast.makeText(getContext(), R.string.dysdk_login_ok,
										Toast.LENGTH_SHORT).show();
								long birthday = jData.optLong("birthday", 0);
								DYSdkHelper.getPrefs().edit().putString("TEMP_BIRTHDAY", birthday + "").commit();
								LoginInputDlg.this.dismiss();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						DYSdkHelper.revokeLoginResult(false, null);
						LoginInputDlg.this.dismiss();
					}
				}
			});
		} else {
			// For an invalid password, the tip is shown and the flag is reset so the user can
			// correct it and retry.
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView) mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_passwd);
			mLoading = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Because the dialog is not cancelable, the default handling here does not close it.
		super.onBackPressed();
	}

	@Override
	public View findView(int resId) {
		// Implements the Target lookup by delegating to the dialog's own findViewById.
		return findViewById(resId);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit to either field hides a previously shown error tip.
		mWidget.getView(R.id.error_tip).setVisibility(View.INVISIBLE);
	}
}
