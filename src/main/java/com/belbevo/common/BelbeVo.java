/*
 * Hosts the game activity and lays a two-stage loading overlay over the game view. onCreate first
 * stores the instance in the static theActivity, which the static bridge classes use to reach the
 * activity. It then inflates dy_main into the inherited mFrameLayout. A Handler hides the first
 * loading view after MAX_LOADING_TICK1 ms and the second one MAX_LOADING_TICK2 ms after that.
 * Script can also hide both at once through doHideLoading.
 */
package com.belbevo.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.belbevo.hyrj.dayu.R;

import org.cocos2dx.javascript.AppActivity;

public class BelbeVo extends AppActivity {
    /**
     * Set in onCreate; static callers in this package dereference it, so they must not run before
     * the activity is created.
     */
    public static BelbeVo theActivity = null;
    /**
     * Delays in milliseconds; with 500 and 2500 the second loading view stays up for about 3000 ms
     * after layout.
     */
    public static int MAX_LOADING_TICK1 = 500;
    public static int MAX_LOADING_TICK2 = 2500;

    private View mViewRoot = null;
    private View mViewLoading1 = null;
    private View mViewLoading2 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onCustomCreate so theActivity is set before anything else can use it.
        initEnv();
        onCustomCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initEnv() {
        theActivity = this;
    }

    public void doHideLoading1() {
        if (null != mViewLoading1) {
            mViewLoading1.setVisibility(View.INVISIBLE);
        }
    }

    public void doHideLoading2() {
        if (null != mViewLoading2) {
            mViewLoading2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Invoked by name from DYCommon.hideLoading on the UI thread, so it keeps this name and a
     * single String argument even though the argument is ignored.
     */
    public void doHideLoading(String param) {
        mViewLoading1.setVisibility(View.INVISIBLE);
        mViewLoading2.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("HandlerLeak")
    private void onCustomLayout() {
        // 布局LOGO界面，浮于游戏界面之上
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dy_main, null);

        mFrameLayout.addView(v);

        mViewRoot = v;
        mViewLoading1 = mViewRoot.findViewById(R.id.rl_loading1);
        mViewLoading2 = mViewRoot.findViewById(R.id.rl_loading2);

        // Created while onCreate runs on the main thread, so messages are handled on the main
        // looper, where changing view visibility is allowed.
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        doHideLoading1();
                        // Chains the second delay from the first message, so the two ticks add up
                        // rather than run in parallel.
                        sendEmptyMessageDelayed(1, MAX_LOADING_TICK2);
                        break;
                    case 1:
                        doHideLoading2();
                        break;
                }
            }
        };
        h.sendEmptyMessageDelayed(0, MAX_LOADING_TICK1);
    }

    private void onCustomCreate() {
        onCustomLayout();
    }

}
