// Stand-in for AdMob's AdListener (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads

/** Events of a banner or a native-ad loader. */
abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
