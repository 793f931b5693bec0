// Part of the AdMob stand-in (Google Mobile Ads SDK, which can't be had here): the one outcome
// of every ad load, no fill.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Reports that no ad filled. No ad ever fills here, so the app's no-ad paths run; the report
 * comes later on the main looper, as a real load answers, never inside the load call.
 */
internal object NoFill {

    private const val TAG = "Ads"

    fun report(adUnitId: String, onFailedToLoad: (LoadAdError) -> Unit) {
        Log.d(TAG, "No fill for ad unit $adUnitId")
        Handler(Looper.getMainLooper()).post {
            onFailedToLoad(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"))
        }
    }
}
