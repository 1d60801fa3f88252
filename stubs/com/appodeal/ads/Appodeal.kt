// Stand-in for the Appodeal ad SDK (not served): no ad is ever loaded, so isLoaded is false and show shows nothing.
package com.appodeal.ads

import android.app.Activity

object Appodeal {
    const val INTERSTITIAL = 3
    const val REWARDED_VIDEO = 128

    private var rewardedCallbacks: RewardedVideoCallbacks? = null
    private var interstitialCallbacks: InterstitialCallbacks? = null

    fun isLoaded(adTypes: Int): Boolean = false

    fun show(activity: Activity, adTypes: Int): Boolean = false

    /**
     * The callbacks are only stored and never called here, whereas the Appodeal SDK invokes them
     * as ads load, show and close.
     */
    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
        rewardedCallbacks = callbacks
    }

    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks?) {
        interstitialCallbacks = callbacks
    }
}

interface RewardedVideoCallbacks {
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoShown()
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoClicked()
    fun onRewardedVideoFinished(amount: Double, currency: String)
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
}

interface InterstitialCallbacks {
    fun onInterstitialLoaded(isPrecache: Boolean)
    fun onInterstitialFailedToLoad()
    fun onInterstitialShown()
    fun onInterstitialShowFailed()
    fun onInterstitialClicked()
    fun onInterstitialClosed()
    fun onInterstitialExpired()
}
