/*
 * Reads Remote Config flags, returning fixed defaults if a read throws; refresh fetches and
 * activates values, then calls the optional callback.
 */
package com.norvolio.smarttools.fb

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object Remote {
  private val rc: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
  fun adsEnabled(): Boolean = try { rc.getBoolean("ads_enabled") } catch (e: Throwable) { true }
  fun minSupportedVersion(): Long = try { rc.getLong("min_supported_version") } catch (e: Throwable) { 1 }
  fun proUnlocked(): Boolean = try { rc.getBoolean("pro_unlocked") } catch (e: Throwable) { false }
  fun promoMessage(): String = try { rc.getString("promo_message") } catch (e: Throwable) { "" }
  /**
   * Callback runs after success or failure, or at once if starting the fetch throws.
   */
  fun refresh(onComplete: (() -> Unit)? = null) { try { rc.fetchAndActivate().addOnCompleteListener { onComplete?.invoke() } } catch (e: Throwable) { onComplete?.invoke() } }
}
