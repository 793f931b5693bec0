// Stand-in for Firebase Analytics: logs events to Logcat; the real SDK can't be had here, and
// nothing is sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Records each logged event as a Logcat line (tag `FirebaseAnalytics`), with its parameters, so
 * runs and tests can see what the app reports.
 */
class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString {
            @Suppress("DEPRECATION") // Bundle.get is the one getter that reads any value type.
            "$it=${params.get(it)}"
        }
        Log.d(TAG, "event $name {${values.orEmpty()}}")
    }

    /** Names of the standard event parameters the app uses. */
    object Param {
        const val ITEM_NAME = "item_name"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /** One instance for the process; the context is taken as the real SDK does, and not needed. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
