// Stand-in for AdMob's MobileAds entry point (Google Mobile Ads SDK): starts nothing and logs
// the request configuration; the real SDK can't be had here.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/** Set-up of the ads SDK. There is nothing to start, so initialisation only reports done. */
object MobileAds {

    private const val TAG = "Ads"

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        Log.d(TAG, "Request configuration: test devices ${configuration.testDeviceIds}")
    }

    /** Calls [onInitializationComplete] later on the main looper, as the real SDK answers. */
    @JvmStatic
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onInitializationComplete)
    }
}
