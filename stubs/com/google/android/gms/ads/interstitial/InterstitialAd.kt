// Stand-in for AdMob's InterstitialAd (Google Mobile Ads SDK): every load reports no fill; the
// real SDK can't be had here.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.NoFill

/**
 * An interstitial ad. No ad fills here, so no instance ever exists; the members are those the
 * app uses on a loaded ad.
 */
abstract class InterstitialAd {

    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity)

    companion object {
        /** Reports no fill to [callback], later on the main looper. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            NoFill.report(adUnitId, callback::onAdFailedToLoad)
        }
    }
}
