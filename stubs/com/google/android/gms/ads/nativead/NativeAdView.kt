// Stand-in for AdMob's NativeAdView (Google Mobile Ads SDK): a plain FrameLayout that holds the
// asset views of a native ad; the real SDK can't be had here.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Root of a native ad's layout (`item_native_ad`). The app registers its asset views here; the
 * real SDK binds clicks and impressions to them, which nothing needs here, as no ad fills.
 */
class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    var headlineView: View? = null
    var bodyView: View? = null
    var iconView: View? = null
    var starRatingView: View? = null
    var callToActionView: View? = null

    /** The ad whose assets the registered views show. */
    var nativeAd: NativeAd? = null
        private set

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}
