/*
 * Drives rewarded video ads from the TTAdSdk library for DYADMgr and reports results back by
 * listener id. A single instance keeps 22 ad slots indexed through getCodeIndex, each with a
 * cached loaded ad and a state in mAdState. init and show record the caller's listener and run
 * doInit and doShow on the UI thread. doInit creates the ad loader and preloads the slots named in
 * its JSON parameter. A loaded ad is cached, or shown at once when a show is pending; closing an
 * ad reloads its slot and reports a reward or a close after a short delay.
 */
package com.belbevo.open.dayu;

import android.os.Handler;
import android.os.Message;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.belbevo.common.DYADMgr;
import com.belbevo.common.BelbeVo;
import com.belbevo.common.DYThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DYADHandlerOpen implements DYADMgr.DYADHandler {
	/**
	 * Created on the first getInstance call; init, show and hide all hand their work to this
	 * instance.
	 */
	private static DYADHandlerOpen mInstance = null;
	private TTAdNative mTTAdNative;
	/**
	 * Listener id of the current caller, or -1 when there is none; init refuses a new call while
	 * one is pending, and each report through DYADMgr resets it.
	 */
	private int mListener = -1;
	/**
	 * Set by onRewardVerify and read when the ad closes, to choose between a reward report and a
	 * close report.
	 */
	private boolean mAdShowed = false;
	private String[] mAdList = new String [22];
	private TTRewardVideoAd[] mRewardVideoAds = new TTRewardVideoAd[22];
	// 0 = not requested, 1 = requested, 2 = show as soon as loaded
	private int[] mAdState = new int[22];
	private String mAdAwardReason = "";
	private boolean mAdInited = false;
	
	public static DYADHandlerOpen getInstance()
	{
		if (mInstance == null) {
			mInstance = new DYADHandlerOpen();
		}

		return mInstance;
	}
	
	@Override
	public void init(String param, int listener)
	{
		if (mListener != -1) {
			DYADMgr.onInitFail(param, listener);
			return;
		}
		
		mListener = listener;
		// doInit is named by string here, so renaming it means updating this call; the same holds
		// for doShow and doHide.
		DYThreadHelper.runOnUIThread(mInstance,"doInit", param);
	}
	
	public void doInit(String param)
	{
		mAdShowed = false;
		mAdInited = true;

		TTAdManager ttAdManager = TTAdSdk.getAdManager();
		ttAdManager.requestPermissionIfNecessary(BelbeVo.theActivity);
		mTTAdNative = ttAdManager.createAdNative(BelbeVo.theActivity);

		// The caller is told of success before the slot codes are filled and preloading begins.
		DYADMgr.onInitSucc(param, mListener);
		mListener = -1;

	    mAdList[0] = "YOUR_AD_CODE_ID_0";
	    mAdList[1] = "YOUR_AD_CODE_ID_1";
	    mAdList[2] = "YOUR_AD_CODE_ID_2";
	    mAdList[3] = "YOUR_AD_CODE_ID_3";
	    mAdList[4] = "YOUR_AD_CODE_ID_4";
	    mAdList[5] = "YOUR_AD_CODE_ID_5";
	    mAdList[6] = "YOUR_AD_CODE_ID_6";
	    mAdList[7] = "YOUR_AD_CODE_ID_7";
	    mAdList[8] = "YOUR_AD_CODE_ID_8";
	    mAdList[9] = "YOUR_AD_CODE_ID_9";
	    mAdList[10] = "YOUR_AD_CODE_ID_10";
	    mAdList[11] = "YOUR_AD_CODE_ID_11";
	    mAdList[12] = "YOUR_AD_CODE_ID_12";
	    mAdList[13] = "YOUR_AD_CODE_ID_13";
	    mAdList[14] = "YOUR_AD_CODE_ID_14";
	    mAdList[15] = "YOUR_AD_CODE_ID_15";
	    mAdList[16] = "YOUR_AD_CODE_ID_16";
	    mAdList[17] = "YOUR_AD_CODE_ID_17";
	    mAdList[18] = "YOUR_AD_CODE_ID_18";
	    mAdList[19] = "YOUR_AD_CODE_ID_19";
	    mAdList[20] = "YOUR_AD_CODE_ID_20";
	    mAdList[21] = "YOUR_AD_CODE_ID_21";

	    // Preloading runs after the code table is filled, because loadAd reads mAdList.
	    preloadAd(param);	    
	}

	@Override
	public void show(String adType, int listener)
	{
		mListener = listener;
		DYThreadHelper.runOnUIThread(mInstance,"doShow", adType);
	}
	
	public void doShow(String adTag)
	{
		if (!mAdInited) {
			adLoadFailed("ad not inited - "+adTag);
			return;
		}

        // The reward flag and reason are reset for this showing, so an earlier ad's reward is not
        // reported again.
        mAdShowed = false;
        mAdAwardReason = "";
        int codeIndex = getCodeIndex(adTag);

        // A cached ad is used once and dropped, and the close callback reloads the slot. With
        // nothing cached, state 0 starts a load marked to show on arrival, while state 1 means a
        // request was already made, so nothing more happens.
        if (mRewardVideoAds[codeIndex] != null) {
			mRewardVideoAds[codeIndex].showRewardVideoAd(BelbeVo.theActivity);
			mRewardVideoAds[codeIndex] = null;
        } else if (mAdState[codeIndex] == 0) {
        	mAdState[codeIndex] = 2;
        	loadAd(codeIndex);
        }
	}
	
	@Override 
	public void hide(String adType)
	{
		DYThreadHelper.runOnUIThread(mInstance,"doHide", adType);
	}
	
	public void doHide(String adType)
	{	
	}
	
	@Override 
	public boolean canShow(String adTag)
	{
		if (!mAdInited) {
			return false;
		}

		int codeIndex = getCodeIndex(adTag);
		// Returns false and starts another load when a slot has no cached ad but was already
		// requested; an untouched slot (state 0) returns true because doShow will load and show
		// it.
		if (mRewardVideoAds[codeIndex] == null && mAdState[codeIndex] != 0) {
			loadAd(codeIndex);
			return false;
		}

		return true;
	}

	private void loadAd(final int codeIndex) {
		// Requests 2 ads at a 1080x1920 image size, with empty user id and media extra.
		AdSlot adSlot = new AdSlot.Builder()
			.setCodeId(mAdList[codeIndex]).setAdCount(2).setImageAcceptedSize(1080, 1920).setUserID("").setMediaExtra("").build();

			mTTAdNative.loadRewardVideoAd(adSlot,new TTAdNative.RewardVideoAdListener() {
				@Override
				public void onError(int code, String message) {	
					adLoadFailed("onError"+code+":"+message);
					// A failed load that was meant to show drops back to 1, so a later doShow on
					// this slot neither shows nor reloads until canShow starts a new load.
					if (mAdState[codeIndex] == 2) {
						mAdState[codeIndex] = 1;
					}
				}

				@Override
				public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
					ad.setShowDownLoadBar(false);
					ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
						@Override
						public void onAdShow() {
						}

						@Override
						public void onAdVideoBarClick() {
						}

						@Override
						public void onAdClose() {
							adClosed(codeIndex);
						}

						@Override
						public void onVideoComplete() {
						}

						@Override
						public void onVideoError() {
							adLoadFailed("onVideoError:"+mAdList[codeIndex]);
						}

						@Override
						public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
							// e.g. verified, 10, "coin" gives "valid:10:coin:" followed by the
							// slot's code id.
							String reason = (rewardVerify?"valid":"invalid") + ":" + rewardAmount + ":" + rewardName + ":" + mAdList[codeIndex];
							adRewarded(reason);
						}

						@Override
						public void onSkippedVideo() {
						}
					});

					ad.setDownloadListener(new TTAppDownloadListener() {
						@Override
						public void onIdle() {
						}

						@Override
						public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
						}
        
						@Override
						public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
						}
  
         				@Override
						public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        }

						@Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        }

						@Override
                        public void onInstalled(String fileName, String appName) {
						}
					});

					// A pending show plays the ad immediately instead of caching it; otherwise the
					// ad waits in mRewardVideoAds for doShow.
					if (mAdState[codeIndex] == 2) {
						mAdState[codeIndex] = 1;
						ad.showRewardVideoAd(BelbeVo.theActivity);
						mRewardVideoAds[codeIndex] = null;
					} else {
						mRewardVideoAds[codeIndex] = ad;
					}
				}

				@Override
				public void onRewardVideoCached() {

				}
			});
	}

	private void adRewarded(String reason) {
		mAdShowed = true;
		mAdAwardReason = reason;
	}

	private void adClosed(int codeIndex) {
		// The slot is reloaded straight away so the next show can use a cached ad.
		loadAd(codeIndex);
		// Reporting is delayed 500 ms; a reward noted by onRewardVerify before then is reported
		// through onInitSucc with the reason as JSON, otherwise onClose is sent.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mAdShowed) {
					JSONObject jObj = new JSONObject();
					try {
						jObj.put("reason",mAdAwardReason);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DYADMgr.onInitSucc(jObj.toString(), mListener);
				} else {
					DYADMgr.onClose("",mListener);
				}

				mListener = -1;
				mAdShowed = false;
			}
		}.sendEmptyMessageDelayed(0, 500);
	}

	private void adLoadFailed(String reason) {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("reason", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Failures go out through onInitFail as {"reason": ...}, and the listener is released.
		DYADMgr.onInitFail(jObj.toString(), mListener);
		mListener = -1;
	}

	private void preloadAd(String param) {
		// Every slot is cleared first, so a repeat doInit discards cached ads and pending shows.
		for (int i = 0; i < 22; ++i) {
			mRewardVideoAds[i] = null;
			mAdState[i] = 0;
		}

		// A param that is not valid JSON leaves every slot cleared and nothing preloaded.
		try {
			JSONObject jObj = new JSONObject(param);
			String pList = jObj.optString("load","");
			// The "load" value is a semicolon-separated list of ad tags; e.g. "1;9;" loads slots 1
			// and 8, and empty items from doubled or trailing separators are skipped.
			String[] aList = pList.split(";");
			for (int i = 0; i < aList.length; ++i) {
				if (aList[i].length() == 0) {
					continue;
				}
				int codeIndex = getCodeIndex(aList[i]);
				loadAd(codeIndex);
				// State 1 marks the slot as requested, so a doShow before the ad arrives does not
				// start a second load.
				mAdState[codeIndex] = 1;
			}
		} catch(JSONException e) {
		}
	}
	
	// Maps an ad tag to a slot index: 1-7 as is, 9-10 to 8-9, 15-26 to 10-21, anything else to 0
	private int getCodeIndex(String adTag) {
		// Tags are parsed as integers; e.g. 8 and 27 both fall to slot 0, 10 goes to 9 and 20 goes
		// to 15.
		int tAdTag = Integer.valueOf(adTag);
		if (tAdTag <= 0 || tAdTag >= 8) {
			if (tAdTag > 8 && tAdTag < 11) {
				--tAdTag;
			} else if (tAdTag> 14 && tAdTag < 27) {
				tAdTag -= 5;
			} else {
				tAdTag = 0;
			}
		}

		return tAdTag;
	}
}
