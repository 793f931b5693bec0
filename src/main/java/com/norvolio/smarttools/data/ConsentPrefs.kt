/*
 * Records terms acceptance as a flag plus a caller-supplied millisecond time in a private
 * preferences file. isAccepted reports false until saveAccepted runs, and no method here resets
 * the flag.
 */
package com.norvolio.smarttools.data

import android.content.Context
import android.content.SharedPreferences

/** Stores whether the user accepted the terms, and when. */
object ConsentPrefs {
    private const val FILE_NAME = "consent_prefs"
    private const val KEY_ACCEPTED = "key_conditions"
    private const val KEY_TIMESTAMP = "consent_timestamp"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun isAccepted(context: Context): Boolean = prefs(context).getBoolean(KEY_ACCEPTED, false)

    /**
     * Both values go through one editor, so they are committed together. apply writes to disk
     * asynchronously.
     */
    fun saveAccepted(context: Context, acceptedAtMillis: Long) {
        prefs(context).edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putLong(KEY_TIMESTAMP, acceptedAtMillis)
            .apply()
    }
}
