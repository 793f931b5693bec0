// Stand-in for AdMob's banner AdView (Google Mobile Ads SDK): an empty FrameLayout whose loads
// never fill; the real SDK can't be had here.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/** A banner slot. Every [loadAd] reports no fill to [adListener], so the banner stays empty. */
class AdView(context: Context) : FrameLayout(context) {

    var adUnitId: String = ""
    var adListener: AdListener? = null

    /** The size only shapes a served banner; none is ever served here. */
    fun setAdSize(adSize: AdSize) {}

    fun loadAd(request: AdRequest) {
        NoFill.report(adUnitId) { adListener?.onAdFailedToLoad(it) }
    }

    /** A banner that never loaded holds nothing to release. */
    fun destroy() {}
}
