// Stand-in for AdMob's RewardedAd (Google Mobile Ads SDK): every load reports no fill; the real
// SDK can't be had here.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.NoFill

/**
 * A rewarded ad. No ad fills here, so no instance ever exists and no reward is ever earned; the
 * members are those the app uses on a loaded ad.
 */
abstract class RewardedAd {

    abstract var fullScreenContentCallback: FullScreenContentCallback?

    /** Shows the ad; [onUserEarnedReward] runs when the person has earned the reward. */
    abstract fun show(activity: Activity, onUserEarnedReward: () -> Unit)

    companion object {
        /** Reports no fill to [callback], later on the main looper. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            NoFill.report(adUnitId, callback::onAdFailedToLoad)
        }
    }
}
