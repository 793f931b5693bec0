// Stand-in for AdMob's AdLoadCallback (Google Mobile Ads SDK); the real SDK can't be had here.
package com.google.android.gms.ads

/** Answer to a full-screen ad load: the ad, or why there is none (always the latter here). */
abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
