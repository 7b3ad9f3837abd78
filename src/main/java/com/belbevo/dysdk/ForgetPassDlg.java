/*
 * Runs a password-reset dialog in which the user enters a phone number or email, requests a
 * verification code, then submits a new password along with that code. Static cache fields carry
 * the name and plat_id from the code request into the reset request, and hold the hashed password
 * for the saved prefs. A Handler polls DYSdkHelper.leftTickForGetVerify every 500 ms to show the
 * countdown and to re-enable the code button. While the reset request is pending, mLoading blocks
 * every click. On success the dialog saves login info to prefs, reports a login result through
 * revokeLoginResult and dismisses itself.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgetPassDlg extends Dialog implements DYUnit.Target, View.OnClickListener, TextWatcher {
	/**
	 * These are static, so they are shared by every dialog instance. The plat_id stays empty until
	 * a code request succeeds, and the reset sends whatever value is cached.
	 */
	private static String CACHE_PLAT_ID = ""; //暂时缓存
	private static String CACHE_NAME = "";
	private static String CACHE_PASSWORD = "";
	
	protected DYWidgetUnit mWidget = null;
	
	protected Handler mHandlerCheck = null;
	
	protected Button mBtnVerify = null;
	
	/**
	 * Set only by onClickReset once validation passes, and cleared when its response arrives.
	 */
	protected boolean mLoading = false;
	
	public ForgetPassDlg(Context context, int theme) {
		super(context, theme);
        // Reuses the registration layout; initWidgets replaces the title and button texts.
        setContentView(R.layout.dysdk_user_reg_dialog2);
        setCancelable(false);
        
		initWidgets();  
	}
	
	
	protected void initWidgets() {
		//Before using findView, call DYUnit.addUnit(target, unitClass) first.
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		
		mWidget.getView(R.id.btn_back).setOnClickListener(this);
		mWidget.getView(R.id.btn_reigster_immediately).setOnClickListener(this);
		mWidget.getView(R.id.cb_display_passwd).setOnClickListener(this);
		
		((TextView)mWidget.getView(R.id.tv_reg_title)).setText(R.string.dysdk_reset_passwd_title);
		((Button)mWidget.getView(R.id.btn_reigster_immediately)).setText(R.string.dysdk_reset_immediately);
		
		// No listener is set here; the countdown handler attaches one only when no cooldown is
		// left.
		mBtnVerify = (Button) mWidget.getView(R.id.btn_get_verify_code_bg);
		
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
		
		// All three inputs share this dialog as their watcher, so typing in any of them hides the
		// error tip.
		etAccount.addTextChangedListener(this);
		etPass.addTextChangedListener(this);
		etVerify.addTextChangedListener(this);
		
		mHandlerCheck = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// While cooldown remains, the button is disabled and shows whole seconds rounded
				// up (4200 ms shows 5), and the handler re-posts itself every 500 ms. At zero it
				// restores the button and stops posting.
				long left = DYSdkHelper.leftTickForGetVerify();
				if (left > 0) {
					mBtnVerify.setOnClickListener(null);
					mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_02);
					mBtnVerify.setTextColor(getContext().getResources().getColor(R.color.dysdk_verify_disable));
					
					String str = getContext().getResources().getString(R.string.dysdk_get_verify_again);
					str = String.format(str, (int)Math.ceil(left / 1000.0));
					mBtnVerify.setText(str);
					
					sendEmptyMessageDelayed(0, 500);
					mBtnVerify.setEnabled(false);
				}
				else {
					mBtnVerify.setOnClickListener(ForgetPassDlg.this);
					mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_01);
					mBtnVerify.setTextColor(getContext().getResources().getColor(R.color.dysdk_verify_enable));
					mBtnVerify.setText(R.string.dysdk_get_verify);
					mBtnVerify.setEnabled(true);
				}
			}
		};
		// The first message sets the button state right away, including a cooldown left over from
		// an earlier request.
		mHandlerCheck.sendEmptyMessage(0);
	}
	
	@Override
	public View findView(int resId) {
		return this.findViewById(resId);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		DYUnit.removeAllUnits(this);
	}

	@Override
	public void onClick(View v) {
		// While a reset is pending, every click is ignored, including back.
		if (mLoading) {
			return;
		}
		
		final int resId = v.getId();
		if (resId == R.id.btn_back) {
			// Reopens the login dialog before closing this one.
			DYSdkHelper.showLoginDlg(getContext());
			dismiss();
		}
		else if (resId == R.id.btn_reigster_immediately) {
			onClickReset();
		}
		else if (resId == R.id.btn_get_verify_code_bg) {
			onClickGetVerify();
		}
		else if (resId == R.id.cb_display_passwd) {
			onCheckDisplayPasswd();
		}
	}
	
	public void onCheckDisplayPasswd() {
		CheckBox cbCheck = (CheckBox) mWidget.getView(R.id.cb_display_passwd);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		if (cbCheck.isChecked()) {
			etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
		else {
			etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
	
	public void onClickGetVerify() {
		// Checked again here, as well as in the handler, so a click during cooldown sends nothing.
		long left = DYSdkHelper.leftTickForGetVerify();
		if (left > 0) {
			return;
		}

		//用户名验证
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		final String tName = etAccount.getEditableText().toString();
		// A negative result means invalid, 1 means a phone number, and any other value is sent as
		// an email.
		final int tNumberType = DYSdkHelper.isPhoneOrEmail(tName);
		if (tNumberType < 0) {
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_username);
			return;
		}
		
		//发送验证码
		CACHE_PLAT_ID = "";
		CACHE_NAME = tName;
		
		// The cooldown starts before the request. It is stopped only if the server returns an
		// error code; a network failure leaves it running.
		DYSdkHelper.saveTickForGetVerify();
		
		final String uri = DYSdkHelper.getUrl("change_password/");
		HashMap<String, String> hmParam = new HashMap<String, String>();
		if (tNumberType == 1) {
			hmParam.put("phone_num", tName);
		}
		else {
			hmParam.put("email", tName);
		}
		DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
					Toast.makeText(getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
					return;
				}
				else if (msg.what == DYHttpMgr.ON_RESP_SUCC) {
					String respData = getRespData();
					try {
						JSONObject jObj = new JSONObject(respData);
						int errorCode = jObj.optInt("errorCode");
						// A reply without errorCode reads as 0 and counts as success.
						if (errorCode == 0) {
							Toast.makeText(getContext(), R.string.dysdk_send_verify_code_succ, Toast.LENGTH_SHORT).show();
							JSONObject jData = jObj.optJSONObject("data");
							if (jData != null) {
								CACHE_PLAT_ID = jData.optString("plat_id");
							}
							return;
						}
						else {
							String errorMsg = jObj.optString("errorMsg");
							
							DYSdkHelper.showErrorMsg((TextView) mWidget.getView(R.id.error_tip), errorCode, errorMsg);
							
							DYSdkHelper.stopTickForGetVerify();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached after a server error or an unreadable reply; the success path returns
				// before this line.
				Toast.makeText(getContext(), R.string.dysdk_send_verify_code_fail, Toast.LENGTH_SHORT).show();
			}
			
		});
	
		// Starts the countdown display immediately rather than waiting for the next poll.
		mHandlerCheck.sendEmptyMessage(0);
	}
	
	public void onClickReset() {
		//用户名验证
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		final String tName = etAccount.getEditableText().toString();
		final int tNumberType = DYSdkHelper.isPhoneOrEmail(tName);
		// Checks run in order: account, then password, then code, and the first failure shows its
		// tip and stops.
		if (tNumberType < 0) {
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_username);
			return;
		}
		
		//检查密码合法性
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		final String tPass = etPass.getEditableText().toString();
		if (!DYSdkHelper.isValidPasswd(tPass)) {
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_passwd);
			return;
		}
		
		//验证码检查
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
		final String tVerify = etVerify.getEditableText().toString();
		// A whitespace-only code is rejected, but the untrimmed text is what gets sent.
		if (tVerify.trim().length() <= 0) {
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_verify);
			return;
		}
		
		//提交重置密码
		mLoading = true;
		// The same getSha hash is both sent to the server and later stored in prefs.
		CACHE_PASSWORD = DYSdkHelper.getSha(tPass);
		
		String uri = DYSdkHelper.getUrl("confirm_change_password/");
		HashMap<String, String> hmParam = new HashMap<String, String>();
		hmParam.put("plat_id", CACHE_PLAT_ID);
		hmParam.put("password", CACHE_PASSWORD);
		hmParam.put("confirm_num", tVerify);
		
		DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {

			@Override
			public void handleMessage(Message msg) {
				// Cleared first, so every outcome re-enables clicks.
				mLoading = false;
				if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
					Toast.makeText(getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
				}
				else {
					String respData = getRespData();
					try {
						JSONObject jObj = new JSONObject(respData);
						int errorCode = jObj.optInt("errorCode");
						String errorMsg = jObj.optString("errorMsg");
						
						if (errorCode != 0) {
							Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
							DYSdkHelper.showErrorMsg((TextView) mWidget.getView(R.id.error_tip), errorCode, errorMsg);
						}
						else {
							//保存登录信息并关闭当前对话框
							String name = CACHE_NAME;
							String password = CACHE_PASSWORD;
							DYSdkHelper.getPrefs().edit().putString("TEMP_NAME", name).commit();
							DYSdkHelper.getPrefs().edit().putString("TEMP_PASS", password).commit();
							DYSdkHelper.getPrefs().edit().putString("TEMP_PLAT_ID", CACHE_PLAT_ID).commit();
							DYSdkHelper.getPrefs().edit().putBoolean("TEMP_IS_GUEST", false).commit();

							boolean bIsPhone = DYSdkHelper.isPhoneOrEmail(name) == 1;
							DYSdkHelper.getPrefs().edit().putBoolean("TEMP_IS_PHONE", bIsPhone).commit();
							
							DYSdkLoginResult ret = new DYSdkLoginResult(name, password, "resetPwd");
							DYSdkHelper.revokeLoginResult(true, ret);
							
							Toast.makeText(getContext(), R.string.dysdk_reset_ok, Toast.LENGTH_SHORT).show();
							
							dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
						
						// An unreadable reply reports a failed login and closes the dialog,
						// whereas a network failure leaves it open.
						DYSdkHelper.revokeLoginResult(false, null);
						dismiss();
					}
				}
			}
			
		});
	}
	
	@Override
	public void onBackPressed() {
		// The dialog is not cancelable, so the base call does not close it; closing happens
		// through the back-button branch of onClick, which mLoading can block.
		super.onBackPressed();
		onClick(mWidget.getView(R.id.btn_back));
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
		// Any edit hides the error tip left by the last failed check.
		mWidget.getView(R.id.error_tip).setVisibility(View.INVISIBLE);
	}
}
