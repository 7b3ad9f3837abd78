/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge (the engine is not served).
 * There is no script engine: evalString logs the script it is handed, which is
 * where a run sees what reached the game script.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
