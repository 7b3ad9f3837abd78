/*
 * Shows a rating prompt with three buttons and reports the choice to the script listener stored by
 * showRate. Rate sends "EVENT_RATE", opens a review page with a view intent and dismisses; cancel
 * and skip send "EVENT_CANCEL" or "EVENT_SKIP" and cancel the dialog. The listener id is static,
 * so events from any open instance go to the listener from the latest showRate call.
 */
package com.belbevo.open.dayu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belbevo.common.DYCommon;
import com.belbevo.common.BelbeVo;
import com.belbevo.hyrj.dayu.R;

public class DYRateDlg extends Dialog implements View.OnClickListener {

    private static int mListener = -1;
    static public void showRate(int listener) {
        mListener = listener;
        DYRateDlg dlg = new DYRateDlg(BelbeVo.theActivity, R.style.dy_dialog_style);
        dlg.show();
    }

    public DYRateDlg(Context context) {
        super(context);

        initDialog();
    }

    public DYRateDlg(Context context, int theme) {
        super(context, theme);

        initDialog();
    }

    protected DYRateDlg(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        initDialog();
    }

    private View mBtnRate = null;
    private View mBtnCancel = null;
    private View mBtnSkip = null;
    private void initDialog() {

        setContentView(R.layout.dy_rate);

        mBtnRate = findViewById(R.id.btn_rate);
        mBtnRate.setOnClickListener(this);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnSkip = findViewById(R.id.btn_skip);
        mBtnSkip.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Buttons are told apart by reference against the views stored in initDialog.
        if (view == mBtnRate) {
            toMarket();
            // dismiss rather than cancel, so a cancel listener does not fire after rating.
            dismiss();
        }
        else if (view == mBtnCancel) {
            DYCommon.notifyScriptListener("EVENT_CANCEL", "", mListener);
            cancel();
        }
        else if (view == mBtnSkip) {
            DYCommon.notifyScriptListener("EVENT_SKIP", "", mListener);
            cancel();
        }
    }

    /**
     * The context argument is not used; the intent only holds a fixed review page.
     */
    public static Intent getIntent(Context context) {

        Uri uri = Uri.parse("https://www.taptap.com/app/36716/review");
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private static void toMarket() {
        final Intent intent = getIntent(BelbeVo.theActivity);
        // The listener is notified before the activity is started, and the start is posted to the
        // UI thread.
        DYCommon.notifyScriptListener("EVENT_RATE", "", mListener);
        BelbeVo.theActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BelbeVo.theActivity.startActivity(intent);
            }
        });
    }
}
