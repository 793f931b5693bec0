package com.norvolio.smarttools.fb

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Thin, crash-proof wrappers around [FirebaseCrashlytics].
 *
 *  - NEVER crash the app as a side effect of crash *reporting*.
 *  - Record the current screen and the last card opened as custom keys.
 */
object Crash {

    /**
     * Runs the block on the shared instance, dropping any failure.
     */
    private inline fun safely(block: FirebaseCrashlytics.() -> Unit) {
        runCatching { FirebaseCrashlytics.getInstance().block() }
    }

    /** Record + key every card the user actually opens. */
    fun card(name: String, source: String) {
        // Blank names change no keys, so the last real card stays recorded.
        if (name.isBlank()) return
        runCatching {
            val c = FirebaseCrashlytics.getInstance()
            c.setCustomKey("last_card", name)
            c.setCustomKey("last_card_source", source)
            c.log("card: $name (from $source)")
        }
    }

    /** Sets a custom key on subsequent reports. */
    fun key(name: String, value: String) {
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey(name, value) }
    }

    /** Record a caught-but-notable throwable as a non-fatal. */
    fun nonFatal(t: Throwable, where: String) {
        runCatching {
            val c = FirebaseCrashlytics.getInstance()
            // Set before recordException so this report carries it. The key stays on later reports
            // until set again.
            c.setCustomKey("nonfatal_where", where)
            c.recordException(t)
        }
    }

    /** Tag subsequent reports with the screen the user was on. */
    fun screen(name: String) {
        if (name.isBlank()) return
        runCatching {
            val c = FirebaseCrashlytics.getInstance()
            c.setCustomKey("screen", name)
            c.log("screen: $name")
        }
    }

    /** Breadcrumb trail that rides along with the next Crashlytics report. */
    fun trail(message: String) {
        // Blank messages add no breadcrumb.
        if (message.isBlank()) return
        runCatching { FirebaseCrashlytics.getInstance().log(message) }
    }
}
