// Stand-in for AdMob's AdSize (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads

/** Size of a banner, in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}
