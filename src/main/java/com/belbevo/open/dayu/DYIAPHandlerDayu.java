/*
 * Singleton payment handler that forwards init and pay requests to DYSdkHelper on the UI thread
 * and reports results to DYIAPMgr. mListener holds the id of the single request in progress; while
 * it is not -1, a new init or pay is rejected at once with a fail callback. Pay results from the
 * SDK listener registered in doInit come through afterPay, which reports them a second later and
 * frees the slot. query does nothing.
 */
package com.belbevo.open.dayu;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.belbevo.common.BelbeVo;
import com.belbevo.common.DYIAPMgr;
import com.belbevo.common.DYThreadHelper;
import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkPayListener;

public class DYIAPHandlerDayu implements DYIAPMgr.DYIAPHandler {

    private static DYIAPHandlerDayu mInstance = null;
    /**
     * -1 means no request is pending.
     */
    private int mListener = -1;
    private String mPayParam = "";

    public static DYIAPHandlerDayu getInstance() {
        if (mInstance == null)
            mInstance = new DYIAPHandlerDayu();
        return mInstance;
    }

    @Override
    public void init(String param, int listener) {
        if (mListener != -1) {
            DYIAPMgr.onInitFail(param, listener);
        } else {
            mListener = listener;
            // doInit is passed by name as a string, so renaming it means changing this string too.
            DYThreadHelper.runOnUIThread(mInstance, "doInit", param);
        }
    }

    public void doInit(String param) {
        DYSdkHelper.payInit(BelbeVo.theActivity, "YOUR_WX_APP_ID", "YOUR_WX_APP_KEY", "YOUR_MCH_ID", new DYSdkPayListener() {
            @Override
            public void onPaySuccess() {
                afterPay(true);
            }

            @Override
            public void onPayFailed() {
                afterPay(false);
            }
        });
        // Success is reported right after payInit returns, without waiting for any SDK callback.
        DYIAPMgr.onInitSucc(param, mListener);
        mListener = -1;
    }

    @Override
    public void pay(String param, int listener) {
        if (mListener != -1) {
            DYIAPMgr.onPayFail(param, listener);
        } else {
            mListener = listener;
            // Kept so the delayed result in afterPay can be reported with the same parameter.
            mPayParam = param;
            DYThreadHelper.runOnUIThread(mInstance, "doPay", mPayParam);
        }
    }

    public void doPay(String param) {
        DYSdkHelper.tryPayWithOrder(param);
    }

    @Override
    public void query(String param, int listener) {
    }

    @SuppressLint("HandlerLeak")
    public void afterPay(final boolean bSucc) {
        // SDK results that arrive with no pending pay are dropped.
        if (mListener != -1) {
            // report the result one second later
            Handler t = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (bSucc)
                        DYIAPMgr.onPaySucc(mPayParam, mListener);
                    else
                        DYIAPMgr.onPayFail(mPayParam, mListener);
                    mListener = -1;
                }
            };
            // The no-argument Handler binds to the looper of the thread that calls afterPay, and
            // mListener is only cleared after the 1000 ms delay, so new requests are refused until
            // then.
            t.sendEmptyMessageDelayed(0, 1000);
        }
    }
}
