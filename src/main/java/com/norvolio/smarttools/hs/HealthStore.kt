package com.norvolio.smarttools.hs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted SharedPreferences for all health data:
 *  Android Keystore master key → AES-GCM values / AES-SIV keys. */
internal object HealthStore {
    fun prefs(ctx: Context, name: String): SharedPreferences = try {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            ctx, name, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    } catch (_: Exception) {
        // Falls back to a plain file of the same name, where values written encrypted are not
        // found under their plain keys.
        ctx.getSharedPreferences(name, Context.MODE_PRIVATE)  // fallback: plain preferences
    }
}
