package com.norvolio.smarttools.we

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Resolves the device location and turns coordinates into a human-readable
 * city/area name or full address via the platform Geocoder.
 *
 * Location is strictly permission-based (ACCESS_COARSE_LOCATION) — never silent.
 */
object WeatherLocation {

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Best recent fix from any already-known provider, no prompting. */
    @SuppressLint("MissingPermission")
    private fun bestLastKnown(lm: LocationManager): Location? =
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }

    /**
     * Return a recent fix if cached; otherwise launch network/gps listeners and call back
     * ONCE with whatever arrives (or last-known / null after a timeout). Runs on main.
     */
    @SuppressLint("MissingPermission")
    fun requestOnce(ctx: Context, onResult: (Location?) -> Unit) {
        // Early exits call onResult synchronously on the caller's thread, before requestOnce
        // returns.
        if (!hasPermission(ctx)) { onResult(null); return }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // 1) A fresh-enough cached fix (within 10 minutes) answers immediately.
        val cached = bestLastKnown(lm)
        // Age is wall-clock time minus the fix time; the limit is 10 * 60 * 1000 = 600,000 ms.
        if (cached != null && System.currentTimeMillis() - cached.time < 10 * 60 * 1000L) {
            onResult(cached); return
        }

        // 2) Actively wait for a new fix, delivering exactly once.
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) { onResult(cached); return } // no provider enabled → best we have

        val handler = Handler(Looper.getMainLooper())
        // Shared by the listener and the timeout so onResult fires only once; both run on the main
        // looper, so no lock is needed.
        var done = false
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                if (done) return
                done = true
                // One removeUpdates call unregisters this listener from every provider at once,
                // because it serves them all.
                runCatching { lm.removeUpdates(this) }
                onResult(loc)
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // The same listener is registered with every enabled provider, so whichever fix arrives
        // first wins. If a registration fails, the timeout still answers.
        providers.forEach { p ->
            runCatching { lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper()) }
        }
        // Timeout: stop listening and settle on the best cached fix (possibly null).
        handler.postDelayed({
            // Here cached is either null or older than ten minutes.
            if (!done) {
                done = true
                runCatching { lm.removeUpdates(listener) }
                onResult(cached)
            }
        }, 12_000L)
    }

    /**
     * Reverse-geocode coordinates to a short "sub-locality, city" label.
     * Uses the platform Geocoder. Returns null on failure or when nothing is found.
     */
    @Suppress("DEPRECATION")
    fun cityName(ctx: Context, lat: Double, lng: Double): String? = runCatching {
        val addrs = Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lng, 1)
        // A null or empty result list yields null, as does any exception, through getOrNull.
        val a = addrs?.firstOrNull() ?: return@runCatching null
        val locality = a.locality ?: a.subAdminArea
        // distinct() keeps "X, X" out when the sub-locality equals the city. If every field is
        // null, the string is blank and becomes null.
        listOfNotNull(a.subLocality, locality ?: a.adminArea)
            .distinct()
            .joinToString(", ")
            .takeIf { it.isNotBlank() }
    }.getOrNull()

    /**
     * The full, detailed postal address (building, street, sub-locality, city,
     * region, postal code, country). Uses the platform address line first and falls
     * back to assembling the granular fields. Null on failure.
     */
    fun fullAddress(ctx: Context, lat: Double, lng: Double): String? = runCatching {
        val addrs = Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lng, 1)
        val a = addrs?.firstOrNull() ?: return@runCatching null
        // maxAddressLineIndex is -1 when the address has no lines, so getAddressLine(0) is only
        // reached after that check.
        a.takeIf { it.maxAddressLineIndex >= 0 }?.getAddressLine(0)?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(
                a.featureName,                       // building / house name
                a.thoroughfare,                      // street
                a.subLocality,                       // neighbourhood
                a.locality ?: a.subAdminArea,        // city / town
                a.adminArea,                         // state / region
                a.postalCode,                        // postal code
                a.countryName,
            ).distinct().joinToString(", ").takeIf { it.isNotBlank() }
    }.getOrNull()
}
