/*
 * Singleton login handler between DYLoginMgr and DYSdkHelper: init, login, logout and bind are
 * posted to the UI thread and their results go to DYLoginMgr using the listener id held in
 * mListener. doInit must run before login or bind, because it creates mLoginListener, the SDK
 * callback both pass on; until then it is null. Init and login are refused while another request
 * holds mListener, but bind overwrites it without that check. The login callback sends a JSON with
 * an empty "id" plus token, openId and param, then clears mListener.
 */
package com.belbevo.open.dayu;

import com.belbevo.common.DYCommon;
import com.belbevo.common.BelbeVo;
import com.belbevo.common.DYLoginMgr;
import com.belbevo.common.DYThreadHelper;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkLoginListener;
import com.belbevo.dysdk.DYSdkLoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DYLoginHandlerDayu implements DYLoginMgr.DYLoginHandler {

    private static DYLoginHandlerDayu mInstance = null;
    private int mListener = -1;
    /**
     * Shared SDK callback for both login and bind, created in sdkInit.
     */
    private DYSdkLoginListener mLoginListener = null;

    public static DYLoginHandlerDayu getInstance() {
        if (mInstance == null)
            mInstance = new DYLoginHandlerDayu();
        return mInstance;
    }

    @Override
    public void init(String param, int listener) {

        if (mListener != -1) {
            DYLoginMgr.onInitFail(param, listener);
        }
        else {
            mListener = listener;
            DYThreadHelper.runOnUIThread(mInstance, "doInit", param);
        }
    }

    public void doInit(String param) {
        sdkInit(param);
    }

    @Override
    public void login(String param, int listener) {
        if (mListener != -1) {
            DYLoginMgr.onLoginFail(param, listener);
        }
        else {
            mListener = listener;
            DYThreadHelper.runOnUIThread(mInstance, "doLogin", param);
        }
    }

    public void doLogin(String param) {
        sdkLogin(param);
    }

    @Override
    public void logout(String param, int listener) {
        // The listener argument is not kept; logout success is always reported with -1.
        DYThreadHelper.runOnUIThread(mInstance, "doLogout", param);
    }

    public void doLogout(String param) {
        sdkLogout();
    }

    public void bind(String param, int listener) {

        // No pending-request check here, so a bind replaces any listener waiting for init or
        // login.
        mListener = listener;
        DYThreadHelper.runOnUIThread(mInstance, "doBind", param);
    }

    public void doBind(String param) {
        // Bind results come back through the same login callback, so they are reported as login
        // success or failure to the bind listener.
        DYSdkHelper.bind(BelbeVo.theActivity, mLoginListener, true);
    }

    private void sdkInit(String param) {

        DYSdkHelper.init(BelbeVo.theActivity, false);
        mLoginListener = new DYSdkLoginListener() {
            @Override
            public void onLoginSuccess(DYSdkLoginResult result) {

                JSONObject jObj = new JSONObject();

                try {
                    // "id" is always sent empty; the account is identified by token and openId.
                    jObj.put("id", "");
                    jObj.put("token", result.getToken());
                    jObj.put("openId", result.getOpenId());
                    jObj.put("param", result.getParam());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DYLoginMgr.onLoginSucc(jObj.toString(), mListener);
                mListener = -1;
            }

            @Override
            public void onLoginFailed() {
                DYLoginMgr.onLoginFail("", mListener);
                mListener = -1;
            }

            @Override
            public void onLogout() {
                // SDK-initiated logouts have no request behind them, so -1 is used as the
                // listener.
                DYLoginMgr.onLogoutSucc("", -1);
            }
        };

        // Init is reported as successful right after the SDK init call and listener creation.
        DYLoginMgr.onInitSucc(param, mListener);
        mListener = -1;
    }

    private void sdkLogin(String param) {
        // Channel name comes from DYCommon.channelName with both arguments empty.
        String channel = DYCommon.channelName("", "");
        DYSdkHelper.login(BelbeVo.theActivity, "YOUR_GAME_ID", channel, mLoginListener);
    }

    private void sdkLogout() {
        DYLoginMgr.onLogoutSucc("", -1);
    }

}
