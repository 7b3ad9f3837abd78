/*
 * Stand-in for the Pangle (CSJ) reward-video ad SDK (an ad service, not served):
 * only the members DYADHandlerOpen calls.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager mManager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return mManager;
    }
}
