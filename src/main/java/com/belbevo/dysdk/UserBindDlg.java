/*
 * A non-cancelable dialog that binds the stored temporary account to a phone number or email
 * address. "Get verify" sends the account type's bind_ request using the plat id, password and
 * game id kept in DYSdkHelper's preferences. It starts a cooldown that mHandlerCheck redraws on
 * the verify button every 500 ms. "Bind" sends the matching confirm_ request with the SHA of the
 * new password and the code. On success it rewrites the stored account as a non-guest, reports a
 * login result and dismisses. The static CACHE_NAME and CACHE_PASSWORD carry the submitted values
 * from onClickBind into its response callback, and mLoading blocks clicks while that request is
 * pending.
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

public class UserBindDlg extends Dialog implements DYUnit.Target, View.OnClickListener, TextWatcher {
	
	
	protected DYWidgetUnit mWidget = null;
	protected Handler mHandlerCheck = null;
	protected Button mBtnVerify = null;
	/**
	 * Static, so the last submitted name and hashed password are shared by every instance until
	 * the next bind overwrites them.
	 */
	private static String CACHE_NAME = "";
	private static String CACHE_PASSWORD = "";
	/**
	 * Set only by onClickBind and cleared by its response handler; the verify-code request never
	 * sets it.
	 */
	protected boolean mLoading = false;
	/**
	 * Read only in onClick when back is pressed, so assigning it after initWidgets is harmless.
	 */
	protected boolean mIsBackAsFail = false;
	
	
	public UserBindDlg(Context context, int theme , boolean isBackAsFail) {
		super(context, theme);
		this.setContentView(R.layout.dysdk_user_reg_dialog2);
		this.setCancelable(false);
		this.initWidgets();
		mIsBackAsFail = isBackAsFail;
	}

	
	protected void initWidgets(){
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		mWidget.getView(R.id.btn_back).setOnClickListener(this);
		mWidget.getView(R.id.btn_reigster_immediately).setOnClickListener(this);
		mWidget.getView(R.id.cb_display_passwd).setOnClickListener(this);
		((TextView)mWidget.getView(R.id.tv_reg_title)).setText(R.string.dysdk_bind_user_title);
		((Button)mWidget.getView(R.id.btn_reigster_immediately)).setText(R.string.dysdk_bind_immediately);
		mBtnVerify = (Button) mWidget.getView(R.id.btn_get_verify_code_bg);
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
		etAccount.addTextChangedListener(this);
		etPass.addTextChangedListener(this);
		etVerify.addTextChangedListener(this);
		// Countdown loop. While DYSdkHelper reports cooldown time left, the handler disables the
		// verify button, removes its listener and posts itself again after 500 ms. Once the time
		// reaches zero, it restores the button and stops posting.
		mHandlerCheck = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				long left = DYSdkHelper.leftTickForGetVerify(); 
				if(left>0){
					
					mBtnVerify.setOnClickListener(null);
					mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_02);
					mBtnVerify.setTextColor(getContext().getResources().getColor(R.color.dysdk_verify_disable));
					String hint = getContext().getResources().getString(R.string.dysdk_get_verify_again);
					// Milliseconds are rounded up to whole seconds: 2300 ms becomes 2.3 and shows
					// 3, and 1 ms still shows 1.
					hint = String.format(hint, (int)Math.ceil(left/1000.0));
					mBtnVerify.setText(hint);
					this.sendEmptyMessageDelayed(0, 500);
					mBtnVerify.setEnabled(false);
				}else{
					mBtnVerify.setOnClickListener(UserBindDlg.this);
					mBtnVerify.setBackgroundResource(R.drawable.dysdk_btn_code_01);
					mBtnVerify.setTextColor(getContext().getResources().getColor(R.color.dysdk_verify_enable));
					mBtnVerify.setText(R.string.dysdk_get_verify);
					mBtnVerify.setEnabled(true);
				}
			}
			
		};
		// The first pass sets the button's initial state; the cooldown lives in DYSdkHelper, so
		// one started from an earlier dialog is still shown counting down.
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
	public void onClick(View view) {
		if(mLoading){
			return ;
		}
		int resId = view.getId();
		if(resId==R.id.btn_back){
			// Back either ends the login flow as a failure or returns the user to the auto-login
			// dialog.
			if(mIsBackAsFail){
				DYSdkHelper.revokeLoginResult(false,null);
			}else{
				DYSdkHelper.showAutoLoginDlg(this.getContext());
			}			
			this.dismiss();
		}else if(resId==R.id.btn_reigster_immediately){
			this.onClickBind();
		}else if(resId==R.id.btn_get_verify_code_bg){
			this.onClickGetVerify();
		}else if(resId==R.id.cb_display_passwd){
			this.onCheckDisplayPasswd();
		}
		
	}
	
	public void onCheckDisplayPasswd(){
		
		CheckBox cbCheck = (CheckBox) mWidget.getView(R.id.cb_display_passwd);
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		// Checked shows the password as plain text; unchecked masks it again.
		if(cbCheck.isChecked()){
			etPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			etPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}		
	}
	
	public void  onClickGetVerify(){
		// Ignores taps during the cooldown, which also covers a click arriving before the handler
		// removes the listener.
		if(DYSdkHelper.leftTickForGetVerify()>0){
			return ;
		}
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		String tName = etAccount.getEditableText().toString();
		// A negative result means invalid input; 1 selects the phone endpoints, and any other
		// value selects the email ones.
		int tNumberType = DYSdkHelper.isPhoneOrEmail(tName);
		if(tNumberType < 0){
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_username);
			return ;
		}  
		
		// The cooldown starts before the request is sent; a server error below stops it so the
		// user can ask again at once.
		DYSdkHelper.saveTickForGetVerify();
		
		String uri = DYSdkHelper.getUrl("bind_phone/");
		String oldPass =  DYSdkHelper.getPrefs().getString("TEMP_PASS", "");
		String platId = DYSdkHelper.getPrefs().getString("TEMP_PLAT_ID", "");
		HashMap<String,String>  hmParam = new HashMap<String,String> ();
		hmParam.put("plat_id", platId);
		hmParam.put("password", oldPass);
		// Missing preference entries are sent as empty strings.
		hmParam.put("gameID", DYSdkHelper.getPrefs().getString("TEMP_GAME_ID", ""));
		if(tNumberType == 1){
			uri = DYSdkHelper.getUrl("bind_phone/");
			hmParam.put("phone_num", tName);
		}else{
			uri = DYSdkHelper.getUrl("bind_email/");
			hmParam.put("email", tName);
		}
		DYHttpMgr.get(uri,hmParam,new DYHttpMgr.DYHttpHandler(){

			@Override
			public void handleMessage(Message msg) {
				// Only errorCode 0 returns early with the success toast. A non-zero code, a
				// network failure or unparseable JSON all fall through to the failure toast, and a
				// non-zero code also shows the server message inline.
				if(msg.what==DYHttpMgr.ON_RESP_SUCC){
					String respData = this.getRespData();
					try {
						
						JSONObject jObj = new JSONObject(respData);
						int errorCode = jObj.optInt("errorCode");
						if(errorCode==0){
							Toast.makeText(getContext(), R.string.dysdk_send_verify_code_succ, Toast.LENGTH_SHORT).show();	
							return ;
						}else{
							DYSdkHelper.showErrorMsg((TextView) mWidget.getView(R.id.error_tip),
									errorCode,jObj.optString("errorMsg"));
							DYSdkHelper.stopTickForGetVerify();
						}							
						
					} catch (Exception e) {
						e.printStackTrace();
						
					}					
				}
				
				
				Toast.makeText(getContext(), R.string.dysdk_send_verify_code_fail, Toast.LENGTH_SHORT).show();
			}
			
		});
		// Starts the countdown display right away, because the tick was just saved.
		mHandlerCheck.sendEmptyMessage(0);
	}
	
	
	
	public void onClickBind(){
		EditText etAccount = (EditText) mWidget.getView(R.id.email_input);
		String tName = etAccount.getEditableText().toString();
		int tNumberType = DYSdkHelper.isPhoneOrEmail(tName);
		if(tNumberType < 0){
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_username);
			return ;
		}  
		EditText etPass = (EditText) mWidget.getView(R.id.password_input);
		String tPass = etPass.getEditableText().toString();
		if(!DYSdkHelper.isValidPasswd(tPass)){
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_passwd);
			return ;
		}
		EditText etVerify = (EditText) mWidget.getView(R.id.verify_code_input);
		String tVerify = etVerify.getEditableText().toString();
		// The verification code only has to be non-blank here; its value is checked by the server.
		if(tVerify.trim().length() <= 0){
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_invalid_verify);
			return ;
		} 
		
		
		mLoading = true;
		CACHE_NAME = tName;
		// The new password is hashed before sending and stored in that form. On success the same
		// hash replaces TEMP_PASS, so later requests send it as "password".
		CACHE_PASSWORD = DYSdkHelper.getSha(tPass);
		String uri = null;
		String oldPass =  DYSdkHelper.getPrefs().getString("TEMP_PASS", "");
		String platId = DYSdkHelper.getPrefs().getString("TEMP_PLAT_ID", "");
		uri = DYSdkHelper.getUrl("confirm_phone/");
		HashMap<String,String>  hmParam = new HashMap<String,String> ();
		hmParam.put("plat_id", platId);
		hmParam.put("password", oldPass);
		hmParam.put("new_password", CACHE_PASSWORD);
		hmParam.put("confirm_num",tVerify);
		if(tNumberType == 1){
			uri = DYSdkHelper.getUrl("confirm_phone/");
			hmParam.put("phone_num", tName);
		}else{
			uri = DYSdkHelper.getUrl("confirm_email/");
			hmParam.put("email", tName);
		}
		
		DYHttpMgr.get(uri,hmParam,new DYHttpMgr.DYHttpHandler(){

			@Override
			public void handleMessage(Message msg) {
				// Cleared on every response, including failures, so the buttons work again.
				mLoading = false;
				if(msg.what==DYHttpMgr.ON_RESP_FAIL){
					Toast.makeText(getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
					return ;
				}
				String respData = this.getRespData();
				try {
					JSONObject jObj = new JSONObject(respData);
					int errorCode = jObj.optInt("errorCode");
					String errorMsg = jObj.optString("errorMsg");
					// A non-zero code leaves the dialog open with both a toast and the inline
					// error.
					if(errorCode!=0){
						
						Toast.makeText(getContext(),errorMsg, Toast.LENGTH_SHORT).show();
						DYSdkHelper.showErrorMsg((TextView) mWidget.getView(R.id.error_tip),errorCode,errorMsg);
						return ;
					}else{
						// The stored account becomes the bound name and hashed password, no longer
						// a guest, with TEMP_IS_PHONE recomputed from the name.
						DYSdkHelper.getPrefs().edit().putString("TEMP_NAME", CACHE_NAME).commit();
						DYSdkHelper.getPrefs().edit().putString("TEMP_PASS", CACHE_PASSWORD).commit();
						DYSdkHelper.getPrefs().edit().putBoolean("TEMP_IS_GUEST", false).commit();
						boolean isPhone = DYSdkHelper.isPhoneOrEmail(CACHE_NAME)==1;
						DYSdkHelper.getPrefs().edit().putBoolean("TEMP_IS_PHONE", isPhone).commit();
						
						// The guest credentials are dropped once the account is bound.
						DYSdkHelper.getPrefs().edit().remove("TEMP_GUEST_NAME").commit();					
						DYSdkHelper.getPrefs().edit().remove("TEMP_GUEST_PASS").commit();
						// The result is tagged "bind" so receivers can tell it apart from other
						// login results.
						DYSdkLoginResult ret = new DYSdkLoginResult(CACHE_NAME,CACHE_PASSWORD,"bind");						
						DYSdkHelper.revokeLoginResult(true,ret);
						Toast.makeText(getContext(), R.string.dysdk_bind_ok, Toast.LENGTH_SHORT).show();			
						dismiss();
					}							
					
				} catch (Exception e) {
					e.printStackTrace();
					// An unreadable response ends the flow as a failed login and closes the
					// dialog, unlike a non-zero errorCode.
					DYSdkHelper.revokeLoginResult(false,null);
					dismiss();
				}				
			}
			
		});
	}
	
	
	
	@Override
	public void onBackPressed() {
		// The non-cancelable dialog is not closed by the base handler; the back-button path in
		// onClick does the reporting and dismissal.
		super.onBackPressed();
		this.onClick(mWidget.getView(R.id.btn_back));
	}
	
	

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit in the account, password or verify-code field hides the shared error tip.
		mWidget.getView(R.id.error_tip).setVisibility(View.INVISIBLE);
		
	}

}
