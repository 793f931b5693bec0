// Stand-in for FirebaseApp (Firebase core): keeps the application context that the Remote Config
// stand-in reads its defaults with; the real SDK can't be had here, and nothing talks to a server.
package com.google.firebase

import android.content.Context

/**
 * The default Firebase app of the process. As with the real SDK, the app initialises it once at
 * its start, before Remote Config is used.
 */
class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        @Volatile private var default: FirebaseApp? = null

        /**
         * Initialises the default app; a second call with the same application returns the same
         * app. A new Application (each Robolectric test brings its own) starts a new app, so no
         * state of an earlier one carries over.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = synchronized(this) {
            val application = context.applicationContext
            default?.takeIf { it.applicationContext === application }
                ?: FirebaseApp(application).also { default = it }
        }

        /** The default app; like the real SDK, fails when [initializeApp] was never called. */
        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException(
            "Default FirebaseApp is not initialized in this process. " +
                "Make sure to call FirebaseApp.initializeApp(Context) first.",
        )
    }
}
