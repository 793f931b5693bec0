// Stand-in for AdMob's FullScreenContentCallback (Google Mobile Ads SDK); the real SDK can't be
// had here.
package com.google.android.gms.ads

/** Events of a full-screen ad being shown. No ad loads here, so none is ever called. */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
