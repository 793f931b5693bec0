// Stand-in for Firebase Remote Config: serves the in-app defaults read from the defaults XML
// resource; the real SDK can't be had here, and no fetch reaches a server.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

/**
 * Remote Config of the default [FirebaseApp]. Nothing is ever fetched, so the values in force are
 * the defaults set with [setDefaultsAsync]; a key without a default reads as the real SDK's static
 * default ("", false, 0).
 */
class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {

    /** Replaced as a whole, so readers on other threads see either the old or the new defaults. */
    @Volatile private var defaults: Map<String, String> = emptyMap()

    /**
     * Sets the defaults from an XML resource of the form
     * `<defaultsMap><entry><key>k</key><value>v</value></entry>…</defaultsMap>`.
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        defaults = app.applicationContext.resources.getXml(resourceId).use(::readDefaults)
        return Tasks.forResult(null)
    }

    /** Completes with false: no fetch is made, so no new values are activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = defaults[key] ?: ""

    /** The real SDK's reading: 1/true/t/yes/y/on (any case) is true, anything else false. */
    fun getBoolean(key: String): Boolean = defaults[key]?.let(TRUE_VALUES::matches) ?: false

    fun getLong(key: String): Long = defaults[key]?.trim()?.toLongOrNull() ?: 0L

    private fun readDefaults(parser: XmlResourceParser): Map<String, String> {
        val values = mutableMapOf<String, String>()
        var tag: String? = null
        var key: String? = null
        var value: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    // An entry without a value (an empty <value/>) gives no TEXT event: it is "".
                    if (parser.name == "entry") {
                        key?.let { values[it] = value ?: "" }
                        key = null
                        value = null
                    }
                    tag = null
                }
            }
            event = parser.next()
        }
        return values
    }

    companion object {
        private val TRUE_VALUES = Regex("^(1|true|t|yes|y|on)$", RegexOption.IGNORE_CASE)
        @Volatile private var instance: FirebaseRemoteConfig? = null

        /** Remote Config of the default app; fails, as the real SDK does, before it is initialised. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            return synchronized(this) {
                instance?.takeIf { it.app === app } ?: FirebaseRemoteConfig(app).also { instance = it }
            }
        }
    }
}
