/*
 * A non-cancelable dialog that collects a name and an identification number, prefilled from
 * DYSDK's cached values, and submits them through DYSdkHelper.doAuth. A blank name or an ID
 * rejected by DYSdkHelper.isValidPasswd reveals an inline marker, and any edit to either field
 * hides both markers again. While a request is in flight, mLoading makes every click a no-op.
 * Success reports DYSdkHelper.revokeAuthResult(true, ...) and closes the dialog, failure only
 * shows a toast, and cancelling by button or back key reports revokeAuthResult(false, "-1", ...).
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

public class UserAuthDlg extends Dialog implements DYUnit.Target, View.OnClickListener {
	
	
	protected DYWidgetUnit mWidget = null;
	/**
	 * True from submitting an auth request until its callback runs; onClick drops every click
	 * while it is set, so neither cancel nor a second commit can fire mid-request.
	 */
	protected boolean mLoading = false;
	protected EditText mEtName = null;
	protected EditText mEtIden = null;
	protected View mTvInvalid = null;
	protected View mNameInvalid = null;
	public UserAuthDlg(Context context, int theme) {
		super(context, theme);
		this.setContentView(R.layout.dysdk_user_id_auth);
		this.setCancelable(false);
		this.initWidgets();
	}

	
	protected void initWidgets(){
		// The widget unit resolves ids through findView on this Target and is released again in
		// dismiss.
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		mWidget.getView(R.id.btn_auth_cancel).setOnClickListener(this);
		mWidget.getView(R.id.btn_auth_commit).setOnClickListener(this);
		mEtName = (EditText) mWidget.getView(R.id.et_id_auth_name_input);
		mEtIden = (EditText) mWidget.getView(R.id.et_id_auth_id_input);
		mTvInvalid =  mWidget.getView(R.id.invalid_id_auth_id);
		mNameInvalid = mWidget.getView(R.id.invalid_id_auth_name);
		mEtName.setText(DYSDK.CACHE_AUTH_NAME);
		mEtIden.setText(DYSDK.CACHE_AUTH_ID);
		// One watcher is shared by both fields, so typing in either one hides both invalid
		// markers.
		TextWatcher tw = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mTvInvalid.setVisibility(View.INVISIBLE);
				mNameInvalid.setVisibility(View.INVISIBLE);
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
			
		};
		mEtName.addTextChangedListener(tw);
		mEtIden.addTextChangedListener(tw);
		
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
		if(resId==R.id.btn_auth_cancel){
			Toast.makeText(this.getContext(), R.string.dysdk_auth_calcel, Toast.LENGTH_SHORT).show();
			// Cancelling is reported as a failed auth with code "-1" and the same cancel text that
			// the toast shows.
			DYSdkHelper.revokeAuthResult(false,"-1",this.getContext().getString(R.string.dysdk_auth_calcel));
			this.dismiss();
		}else if(resId==R.id.btn_auth_commit){
			this.onClickCommit();
		}		
		
	}
	
	
	
	public void onClickCommit(){
		
		String tName = mEtName.getEditableText().toString();
		// Trimming means a whitespace-only name such as "  " counts as empty.
		if( tName.trim().length() <= 0){
			mNameInvalid.setVisibility(View.VISIBLE);
			return;
		}
		String tIden = mEtIden.getEditableText().toString();
		// The ID is checked with the same validator the SDK uses for passwords.
		if(!DYSdkHelper.isValidPasswd(tIden)){
			mTvInvalid.setVisibility(View.VISIBLE);
			return ;
		}
		mLoading = true;
		DYSdkHelper.doAuth(tName,tIden, new DYSdkAuthListener() {
			
			@Override
			public void onAuthSucc(String errorCode, String isAdult) {
				mLoading = false;
				Toast.makeText(getContext(), R.string.dysdk_auth_succ, Toast.LENGTH_SHORT).show();
				DYSdkHelper.revokeAuthResult(true,errorCode, isAdult);
				dismiss();
			}
			
			@Override
			public void onAuthFail(String errorCode, String errorMsg) {
				// The dialog stays open with the fields intact; clearing the flag re-enables both
				// buttons for a retry.
				mLoading = false;
				Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();				
			}
		});
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Because the dialog is non-cancelable, the base back handling does not close it; routing
		// through onClick with the cancel button gives back the same reporting and dismissal as
		// cancel.
		super.onBackPressed();
		this.onClick(mWidget.getView(R.id.btn_auth_cancel));
	}

}
