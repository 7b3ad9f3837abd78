/*
 * Asks the player for an activation code and reports it to a script listener, skipping the dialog
 * when a code for the same account is already stored. showActivation puts the listener id, the
 * parsed parameter object and the preferences into static fields that the dialog instance reads
 * later, so it must run before any dialog is shown. Tapping activate sends the code, plus every
 * parameter except "url", as a GET request to that url. A reply whose data "things" is "login"
 * stores "accountId;code", notifies "SUCC" with the code and closes the dialog, while mLoading
 * blocks repeat requests until a reply arrives.
 */
package com.belbevo.open.dayu;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevo.common.DYCommon;
import com.belbevo.common.BelbeVo;
import com.belbevo.dysdk.DYHttpMgr;
import com.belbevo.hyrj.dayu.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DYActivationDlg extends Dialog implements View.OnClickListener, TextWatcher  {

    /**
     * Script listener id, set back to -1 once "SUCC" has been sent.
     */
    private static int mListener = -1;
    private static JSONObject mObjParam = null;

    /**
     * Code sent with the latest request; the reply handler reports this value instead of reading
     * the edit box again.
     */
    private static String CACHE_CODE = "";
    private static SharedPreferences mPrefs = null;

    public static void showActivation(int listener, String param) {

        mListener = listener;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(BelbeVo.theActivity);
        // Starts as an empty object so a parameter that fails to parse still leaves a non-null
        // object; onClick then fails on "url" and only clears mLoading.
        mObjParam = new JSONObject();
        try {
            mObjParam = new JSONObject(param);
            String accountId = mObjParam.getString("accountId");

            String code = mPrefs.getString("ACTIVATION_CODE", "");
            // Stored format is "accountId;code", for example "acc1;ABC" splits into
            // ["acc1","ABC"]. The shortcut fires only for exactly two parts whose first matches
            // accountId ignoring case, so a stored code containing ';' falls through to the
            // dialog.
            String[] codeArr = code.split(";");
            if (code.trim().length() > 0 && codeArr.length == 2 && accountId.equalsIgnoreCase(codeArr[0])) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put("code", codeArr[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reports the stored code directly and returns without building the dialog.
                DYCommon.notifyScriptListener("SUCC", jObj.toString(), mListener);
                mListener = -1;
                return;
            }
        } catch (JSONException e) {
            // A bad parameter or missing accountId shows this toast, but the dialog below still
            // opens.
            Toast toast = Toast.makeText(BelbeVo.theActivity, R.string.null_code_param, Toast.LENGTH_SHORT);
            toast.show();
        }

        DYActivationDlg dlg = new DYActivationDlg(BelbeVo.theActivity, R.style.dy_dialog_style);
        dlg.show();
    }

    public DYActivationDlg(Context context, int theme) {
        super(context, theme);

        initDialog();
    }

    private EditText mEditCode = null;
    private TextView mTextTip = null;
    private void initDialog() {

        setContentView(R.layout.dy_activation);
        // Back presses and outside taps do not close it; a successful activation is the only path
        // here that dismisses it.
        setCancelable(false);

        findViewById(R.id.btn_active).setOnClickListener(this);
        mEditCode = (EditText)findViewById(R.id.code_input);
        mEditCode.addTextChangedListener(this);
        mTextTip = (TextView)findViewById(R.id.error_tip);
        // Stays hidden until an empty submit or a server error.
        mTextTip.setVisibility(View.INVISIBLE);
    }

    protected boolean mLoading = false;
    @Override
    public void onClick(View view) {
        // Ignores taps while a request is in flight.
        if (!mLoading) {
            String tCode = mEditCode.getEditableText().toString();
            // A blank or whitespace-only entry shows the tip and sends nothing.
            if (tCode.trim().length() <= 0) {
                mTextTip.setVisibility(View.VISIBLE);
                mTextTip.setText(R.string.dysdk_active_title);
                return;
            }
            mLoading = true;
            CACHE_CODE = tCode;
            HashMap<String, String> hmParam = new HashMap<String, String>();
            hmParam.put("code", tCode);
            final String uri;
            try {
                uri = mObjParam.getString("url");
                // fails the request when accountId is missing
                mObjParam.getString("accountId");
                // Copies every parameter except "url" into the query. This runs after "code" is
                // put, so a "code" parameter replaces the typed code.
                for (Iterator<String> iter = mObjParam.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    if (key.equalsIgnoreCase("url"))
                        continue;
                    String value = mObjParam.getString(key);
                    hmParam.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoading = false;
                return;
            }

            DYHttpMgr.DYHttpHandler httpHandler = new DYHttpMgr.DYHttpHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // Network failure only re-enables the button; the dialog stays open.
                    if (msg.what == DYHttpMgr.ON_RESP_FAIL) {
                        mLoading = false;
                        Toast toast = Toast.makeText(BelbeVo.theActivity, R.string.dysdk_network_error, Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        String respData = getRespData();
                        try {
                            // Keeps the text from the first '{' to the last '}' and drops all
                            // backslashes, so `x{\"errorCode\":0}y` becomes `{"errorCode":0}`.
                            // With no braces, substring throws and the catch below leads to the
                            // default error toast.
                            String json = respData.substring(respData.indexOf("{"), respData.lastIndexOf("}") + 1).replaceAll("\\\\", "");
                            JSONObject jObj = new JSONObject(json);
                            // A missing errorCode reads as 0 and is handled as success.
                            int errorCode = jObj.optInt("errorCode");
                            if (errorCode != 0) {
                                String errorMsg = jObj.optString("errorMsg");
                                Toast toast = Toast.makeText(BelbeVo.theActivity, errorMsg, Toast.LENGTH_SHORT);
                                toast.show();

                                mTextTip.setVisibility(View.VISIBLE);
                                mTextTip.setText(errorMsg);
                                mLoading = false;
                                return;
                            } else {
                                JSONObject jData = jObj.optJSONObject("data");
                                if (jData != null) {
                                    String thing = jData.optString("things");
                                    String accountId = "";
                                    // Only "login" counts as activated; other data falls through
                                    // to the default error toast.
                                    if (thing.equalsIgnoreCase("login")) {
                                        JSONObject jRes = new JSONObject();
                                        try {
                                            jRes.put("code", CACHE_CODE);
                                            // If accountId is missing it stays "", so the stored
                                            // value becomes ";code" and never matches the shortcut
                                            // check.
                                            accountId = mObjParam.getString("accountId");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        DYCommon.notifyScriptListener("SUCC", jRes.toString(), mListener);
                                        mListener = -1;
                                        mPrefs.edit().putString("ACTIVATION_CODE", accountId + ";" + CACHE_CODE).commit();
                                        Toast toast = Toast.makeText(BelbeVo.theActivity, R.string.dysdk_active_success, Toast.LENGTH_SHORT);
                                        toast.show();
                                        dismiss();
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached for an unparseable reply, missing data or any "things" other
                        // than "login".
                        Toast toast = Toast.makeText(BelbeVo.theActivity, R.string.dysdk_errorcode_default, Toast.LENGTH_SHORT);
                        toast.show();
                        mLoading = false;
                    }
                }
            };

            DYHttpMgr.get(uri, hmParam, httpHandler);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit hides the error tip.
        mTextTip.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
