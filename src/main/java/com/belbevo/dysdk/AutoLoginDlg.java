/*
 * Dialog shown while a saved account is logged in again automatically. The constructor builds the
 * widgets from saved preferences and then starts tryAutoLogin. Its handler fires once after a
 * delay and sends the stored credentials to the plat_login endpoint. The same handler then
 * receives the HTTP result and reports success or failure through DYSdkHelper.revokeLoginResult.
 * The switch and logout buttons set mCancel, open another dialog and dismiss this one, so any
 * later message is ignored.
 */
package com.belbevo.dysdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.common.unit.DYUnit;
import com.belbevo.common.unit.DYWidgetUnit;

import java.util.HashMap;

import org.json.JSONObject;

public class AutoLoginDlg extends Dialog implements DYUnit.Target, View.OnClickListener
{
	/* ======================== 函数定义 ======================== */
	public AutoLoginDlg(Context context, int theme)
	{
		super(context, theme);
		setContentView(R.layout.dysdk_auto_login);
		// Not cancelable, so the dialog closes only through a button or a login outcome that calls
		// dismiss.
		setCancelable(false);

		initWidgets();
		tryAutoLogin();
	}

	// 初始化控件
	protected void initWidgets()
	{
		// Views are fetched through the widget unit registered under this dialog, and dismiss
		// removes that unit again.
		mWidget = DYUnit.addUnit(this, DYWidgetUnit.class);
		boolean isGuest = DYSdkHelper.getPrefs().getBoolean("TEMP_IS_GUEST", false);

		Button btn = (Button) mWidget.getView(R.id.change_accout);
		btn.setOnClickListener(this);
		Button btnLogout = (Button) mWidget.getView(R.id.logout_accout);
		btnLogout.setOnClickListener(this);

		TextView tvAccount = (TextView) mWidget.getView(R.id.user_account);
		String patt = getContext().getString(R.string.dysdk_welcome);
		if (isGuest)
			tvAccount.setText(String.format(patt, getContext().getString(R.string.dysdk_guest_login)));
		else
		{
			// Only a non-guest account gets the switch label on the logout button; a guest keeps
			// the layout's label and sees the guest text instead of TEMP_NAME.
			btnLogout.setText(R.string.dysdk_switch_text);
			tvAccount.setText(String.format(patt, DYSdkHelper.getPrefs().getString("TEMP_NAME", "")));
		}
	}

	// 尝试自动登录
	protected void tryAutoLogin()
	{
		DYHttpMgr.DYHttpHandler h = new DYHttpMgr.DYHttpHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Once a button has set mCancel, both the delayed start and any late HTTP reply
				// are dropped, so no result is reported for a dialog that has already been
				// replaced.
				if (mCancel)
					return;

				// what 0 is the start message posted at the end of this method; the saved
				// credentials are read when it fires, not when the dialog was built.
				if (msg.what == 0)
				{
					String tName = DYSdkHelper.getPrefs().getString("TEMP_NAME", "");
					String tPass = DYSdkHelper.getPrefs().getString("TEMP_PASS", "");
					boolean isGuest = DYSdkHelper.getPrefs().getBoolean("TEMP_IS_GUEST", false);
					boolean isPhone = DYSdkHelper.getPrefs().getBoolean("TEMP_IS_PHONE", false);

					String uri = DYSdkHelper.getUrl("plat_login/");
					HashMap<String, String> hmParam = new HashMap<String, String>();
					// The saved name is sent as plat_id for a guest, phone_num for a phone
					// account, and email otherwise; the guest flag wins when both flags are set.
					if (isGuest)
						hmParam.put("plat_id", tName);
					else if ( isPhone )
						hmParam.put("phone_num", tName);
					else
						hmParam.put("email", tName);
					hmParam.put("password", tPass);

					// Passing this handler makes the reply come back into this same handleMessage.
					DYHttpMgr.get(uri, hmParam, this);
				}
				else if (msg.what == DYHttpMgr.ON_RESP_FAIL)
				{
					// On network failure, and also on a nonzero errorCode below, the login is
					// reported as failed but the dialog stays open, leaving only the buttons to
					// close it.
					Toast.makeText(getContext(), R.string.dysdk_network_error, Toast.LENGTH_SHORT).show();
					DYSdkHelper.revokeLoginResult(false, null);
				}
				else
				{
					String respData = this.getRespData();
					try
					{
						JSONObject jObj = new JSONObject(respData);
						int errorCode = jObj.optInt("errorCode");
						String errorMsg = jObj.optString("errorMsg");
						if (errorCode != 0)
						{
							Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
							DYSdkHelper.revokeLoginResult(false, null);
							return;
						}

						JSONObject jData = jObj.optJSONObject("data");
						if (jData != null)
						{
							// The success result reuses the saved name and password as the open ID
							// and token.
							String openId = DYSdkHelper.getPrefs().getString("TEMP_NAME", "");
							String token = DYSdkHelper.getPrefs().getString("TEMP_PASS", "");
							String platId = jData.optString("plat_id");

							DYSdkHelper.getPrefs().edit().putString("TEMP_PLAT_ID", platId).commit();
							DYSdkLoginResult ret = new DYSdkLoginResult(openId, token, "autoLogin");
							DYSdkHelper.revokeLoginResult(true, ret);
							Toast.makeText(getContext(), R.string.dysdk_login_ok, Toast.LENGTH_SHORT).show();

							long birthday = jData.optLong("birthday", 0);
							// The birthday is saved as text, so a missing field stores "0".
							DYSdkHelper.getPrefs().edit().putString("TEMP_BIRTHDAY", birthday + "").commit();

							AutoLoginDlg.this.dismiss();
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Reached when data is missing or parsing throws; failure is reported and the
					// dialog closes.
					DYSdkHelper.revokeLoginResult(false, null);
					AutoLoginDlg.this.dismiss();
				}
			}
		};
		// The start delay is 0 ms in silent mode and 2000 ms otherwise.
		h.sendEmptyMessageDelayed(0, DYSdkHelper.isSilent ? 0 : 2000);
	}

	@Override
	public void onClick(View view)
	{
		int resId = view.getId();
		if (resId == R.id.change_accout)
			onClickChangeAccount();
		else if (resId == R.id.logout_accout)
			onClickLogoutAccount();
	}

	@Override
	public View findView(int id)
	{
		return findViewById(id);
	}

	// 换账号
	public void onClickChangeAccount()
	{
		mCancel = true;
		DYSdkHelper.showBindDlg(this.getContext(), false);
		this.dismiss();
	}

	// 登出账号
	public void onClickLogoutAccount()
	{
		mCancel = true;
		DYSdkHelper.showLoginDlg(this.getContext());
		this.dismiss();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
		// Unregisters this dialog's units so the static registry no longer holds the dialog or its
		// cached views.
		DYUnit.removeAllUnits(this);
	}

	/* ======================== 成员变量 ======================== */
	// 组件对象
	protected DYWidgetUnit mWidget = null;

	// 取消标记
	protected boolean mCancel = false;
}
