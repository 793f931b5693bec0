// Stand-in for AdMob's NativeAd (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

/**
 * A loaded native ad and its assets. No ad fills here, so no instance ever exists; the members
 * are those the app reads from a loaded ad.
 */
abstract class NativeAd {

    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?
    abstract val icon: Image?
    abstract val starRating: Double?

    /** Frees the ad once its view is gone. */
    abstract fun destroy()

    /** An image asset of the ad. */
    abstract class Image {
        abstract val drawable: Drawable?
    }
}
