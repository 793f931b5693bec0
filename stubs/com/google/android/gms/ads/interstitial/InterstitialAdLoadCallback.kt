// Stand-in for AdMob's InterstitialAdLoadCallback (Google Mobile Ads SDK); the real SDK can't be
// had here.
package com.google.android.gms.ads.interstitial

import com.google.android.gms.ads.AdLoadCallback

/** Answer to [InterstitialAd.load]. */
abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
