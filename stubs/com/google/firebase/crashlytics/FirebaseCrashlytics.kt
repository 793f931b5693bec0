// Stand-in for Firebase Crashlytics: keeps custom keys and logs breadcrumbs and non-fatals to
// Logcat; the real SDK can't be had here, and nothing is sent anywhere.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Records what the app would attach to crash reports: custom keys are kept and written out with
 * each non-fatal, as a real report would carry them; breadcrumbs go to Logcat (tag
 * `FirebaseCrashlytics`) as they come.
 */
class FirebaseCrashlytics private constructor() {

    private val customKeys = ConcurrentHashMap<String, String>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.d(TAG, "key $key=$value")
    }

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.d(TAG, "non-fatal, keys ${customKeys.toSortedMap()}", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
