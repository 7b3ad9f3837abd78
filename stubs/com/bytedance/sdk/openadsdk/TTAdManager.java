/*
 * Stand-in for the Pangle (CSJ) reward-video ad SDK (an ad service, not served):
 * only the members DYADHandlerOpen calls. No permission is asked for.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public void requestPermissionIfNecessary(Context context) {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
