// Stand-in for AdMob's AppOpenAd (Google Mobile Ads SDK): every load reports no fill; the real
// SDK can't be had here.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.NoFill

/**
 * An app-open ad. No ad fills here, so no instance ever exists; the members are those the app
 * uses on a loaded ad.
 */
abstract class AppOpenAd {

    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        /** Reports no fill to [callback], later on the main looper. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            NoFill.report(adUnitId, callback::onAdFailedToLoad)
        }
    }
}
