package com.norvolio.smarttools.data

import android.content.Context
import android.telephony.TelephonyManager

import java.util.Currency
import java.util.Locale

/**
 * Guess of the user's currency and measurement system from their region
 * (SIM country, then network country, then the default locale).
 *
 * Rules:
 *  - never overrides an explicit currency or unit-system choice
 *  - seedIfUnset() applies it only while units have not been chosen
 */
object RegionDefaults {

    fun country(c: Context): String {
        val tm = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Any failure or blank value falls through to the next source.
        val sim = runCatching { tm?.simCountryIso }.getOrNull()
        // Telephony reports lowercase ISO codes, and Locale and Currency lookups expect uppercase.
        if (!sim.isNullOrBlank()) return sim.uppercase()
        val network = runCatching { tm?.networkCountryIso }.getOrNull()
        if (!network.isNullOrBlank()) return network.uppercase()
        val locale = runCatching { Locale.getDefault().country }.getOrNull()
        return locale?.takeIf { it.isNotBlank() }?.uppercase() ?: "IN"
    }

    /**
     * Currency.getInstance throws for codes it does not know, which yields INR.
     */
    fun currency(c: Context): String =
        runCatching { Currency.getInstance(Locale("", country(c))).currencyCode }
            .getOrNull() ?: "INR"

    fun unitSystem(c: Context): String = AppUnits.seedSystemFor(country(c))

    /** Apply the region guess — but only if units have not been chosen yet. */
    fun seedIfUnset(c: Context) {
        val p = Prefs.get(c)
        // Once units are chosen, the region guess is never applied again.
        if (p.unitsChosen) return
        // Each setting is checked separately, so an explicit currency still lets units be seeded.
        if (!p.hasExplicitCurrency) p.currencyCode = currency(c)
        if (!p.hasExplicitUnitSystem) AppUnits.applySystem(c, unitSystem(c))
    }
}
