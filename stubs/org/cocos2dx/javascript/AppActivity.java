/*
 * Stand-in for the Cocos2d-x engine's AppActivity (the engine is not served).
 * It only gives the game's activity its FrameLayout and a "GL thread", which here
 * is the UI thread: there is no renderer.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AppActivity extends Activity {
    protected FrameLayout mFrameLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    /**
     * Called on the UI thread, this runs at once, while the engine's runOnGLThread queues the
     * runnable to its GL thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
