/*
 * Collects an activation code and checks it with a GET request whose URL and extra parameters come
 * from the JSON string given at construction. The typed code is sent as "code" together with every
 * non-url key of that JSON. mLoading blocks further clicks until the response handler runs. A zero
 * errorCode together with data.things equal to "login" reports the code to DYSdkHelper and closes
 * the dialog. Other outcomes show a toast, and for a nonzero errorCode also the inline error tip,
 * which typing hides again.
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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActiveDlg extends Dialog implements DYUnit.Target, View.OnClickListener, TextWatcher {
	/**
	 * Static, so it is shared by every instance; it holds the last submitted code for the response
	 * callback.
	 */
	private static String CACHE_CODE = "";
	/**
	 * 构造函数
	 * @param context
	 * @param theme
	 * @param param
	 */
	public UserActiveDlg(Context context, int theme, String param) {
		super(context, theme);
		setContentView(R.layout.dysdk_user_active_dialog);
		setCancelable(false);
		// Must be JSON text with a "url" key, or every activation attempt stops before sending.
		mParam = param;
		initWidgets();
	}

	protected void initWidgets() {
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		
		mWidget.getView(R.id.btn_active).setOnClickListener(this);
		// INVISIBLE keeps the tip's layout space, so showing it later does not shift the form.
		mWidget.getView(R.id.error_tip).setVisibility(View.INVISIBLE);
		
		EditText etCode = (EditText)mWidget.getView(R.id.code_input);
		etCode.addTextChangedListener(this);
	}
	
	public View findView(int id) {
		return findViewById(id);
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		DYUnit.removeAllUnits(this);
	}
	
	@Override
	public void onClick(View view) {
		// Ignores every click while a request is in flight.
		if (mLoading) return;
		
		int id = view.getId();
		if (id == R.id.btn_active) {
			onClickActive();
		}
	}
	
	public void onClickActive() {
		EditText etCode = (EditText)mWidget.getView(R.id.code_input);
		String tCode = etCode.getEditableText().toString();
		
		// Whitespace-only input counts as empty; no request is sent and the tip shows a prompt.
		if (tCode.trim().length() <= 0) {
			mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
			((TextView)mWidget.getView(R.id.error_tip)).setText(R.string.dysdk_active_title);
			return;
		}
		mLoading = true;
		
		// The untrimmed text is both sent and cached.
		CACHE_CODE = tCode;
		HashMap<String, String> hmParam = new HashMap<String, String>();
		hmParam.put("code", tCode);
		
		String uri;
		try {
			JSONObject jsonObj = new JSONObject(mParam);
			uri = jsonObj.getString("url");
			// Example: {"url":U,"gid":"7"} with code "ab" requests U with code=ab and gid=7; "URL"
			// in any case is skipped.
			Iterator<String> iter = jsonObj.keys();
			
			while (iter.hasNext()) {
				String key = iter.next();
				if (key.equalsIgnoreCase("url"))
					continue;
				
				String value = jsonObj.getString(key);
				hmParam.put(key, value);
			}
			
		} catch (JSONException e) {
			// Bad JSON or a missing url clears mLoading and sends nothing, with no message to the
			// user.
			e.printStackTrace();
			mLoading = false;
			return;
		}
		
		DYHttpMgr.get(uri, hmParam, new DYHttpMgr.DYHttpHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared first so every outcome re-enables the button.
				mLoading = false;
				
				if(msg.what == DYHttpMgr.ON_RESP_FAIL) {
					Toast.makeText(UserActiveDlg.this.getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
				}
				else {
					String respData = getRespData();
					
					try {
						// Keeps the outermost braces and strips backslashes, e.g.
						// cb({\"errorCode\":0}) becomes {"errorCode":0}; input without braces
						// throws and is caught below.
						String json = respData.substring(respData.indexOf("{"), respData.lastIndexOf("}") + 1).replaceAll("\\\\", "");
						JSONObject jObj = new JSONObject(json);
						// A missing errorCode reads as 0 and is treated as success.
						int errorCode = jObj.optInt("errorCode");
						
						if (errorCode != 0) {
							String errorMsg = jObj.optString("errorMsg");
							Toast.makeText(UserActiveDlg.this.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
							
							mWidget.getView(R.id.error_tip).setVisibility(View.VISIBLE);
							((TextView)mWidget.getView(R.id.error_tip)).setText(errorMsg);
						}
						else {
							JSONObject jData = jObj.optJSONObject("data");
							
							// Success whose things field is not "login" does nothing, and the
							// dialog stays open.
							if (jData != null && jData.optString("things").equalsIgnoreCase("login")) {
								DYSdkHelper.revokeActiveResult(CACHE_CODE);
								Toast.makeText(UserActiveDlg.this.getContext(), R.string.dysdk_active_success, Toast.LENGTH_SHORT).show();
								UserActiveDlg.this.dismiss();
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						// Covers parse failures and a null response.
						Toast.makeText(UserActiveDlg.this.getContext(), R.string.dysdk_errorcode_default, Toast.LENGTH_SHORT).show();
					}
				}
	        }});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit hides a previously shown error.
		mWidget.getView(R.id.error_tip).setVisibility(View.INVISIBLE);
	}
	
	protected DYWidgetUnit mWidget = null;
	/**
	 * Set before a request is sent, and cleared on a parameter error or when the response arrives.
	 */
	protected boolean mLoading = false;
	private String mParam = "";
}
