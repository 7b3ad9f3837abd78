/*
 * Example activity that initializes the SDK and then opens a login-method chooser offering two
 * methods. Each listener callback is shown as a short toast.
 */
package com.belbevo.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkSelectListener;
import com.belbevo.dysdk.R;

/**
 * 功能使用例, 不用于实际游戏.
 */
public class DemoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dysdk_demo);

        // 初始化
        DYSdkHelper.init(this, false);

        // 选择
        DYSdkHelper.LoginMethod[] supports = {
            DYSdkHelper.LoginMethod.dayu,
            DYSdkHelper.LoginMethod.facebook,
        };
        // The listener receives the chosen login method, a chosen pay method, or the mode that was
        // cancelled. Only the dayu choice goes on to start a login, using fixed string arguments
        // and a null final argument.
        DYSdkHelper.selectLogin(this, new DYSdkSelectListener() {
            @Override
            public void onSelectLogin(DYSdkHelper.LoginMethod loginMethod) {
                Toast.makeText(DemoActivity.this, String.format("onSelectLogin: %s", loginMethod.toString()), Toast.LENGTH_SHORT).show();

                if ( loginMethod == DYSdkHelper.LoginMethod.dayu ) {
                    DYSdkHelper.login(DemoActivity.this, "2301", "100001", null);
                }
            }

            @Override
            public void onSelectPay(DYSdkHelper.PayMethod payMethod) {
                Toast.makeText(DemoActivity.this, String.format("onSelectPay: %s", payMethod.toString()), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(DYSdkHelper.SelectMode mode) {
                Toast.makeText(DemoActivity.this, String.format("onCancel: %s", mode.toString()), Toast.LENGTH_SHORT).show();
            }
        }, supports);
    }
}
