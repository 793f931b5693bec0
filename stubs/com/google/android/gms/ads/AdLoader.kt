// Stand-in for AdMob's native-ad AdLoader (Google Mobile Ads SDK): every load reports no fill;
// the real SDK can't be had here.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * Loads native ads. No ad fills here: each load reports one failure to the listener, and the
 * native-ad callback is never called.
 */
class AdLoader private constructor(private val adUnitId: String, private val adListener: AdListener?) {

    fun loadAd(request: AdRequest) {
        NoFill.report(adUnitId) { adListener?.onAdFailedToLoad(it) }
    }

    fun loadAds(request: AdRequest, maxNumberOfAds: Int) {
        NoFill.report(adUnitId) { adListener?.onAdFailedToLoad(it) }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var adListener: AdListener? = null

        /** Kept by the real SDK for the loaded ads; none loads here, so it is not kept. */
        fun forNativeAd(onNativeAdLoaded: (NativeAd) -> Unit): Builder = this

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(adUnitId, adListener)
    }
}
