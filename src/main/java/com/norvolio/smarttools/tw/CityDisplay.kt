package com.norvolio.smarttools.tw

import java.util.Locale

/**
 * Friendly, localized city / country labels.
 *
 * Countries are shown in the **device's current locale** (e.g. "India" on an
 * English phone, or the Gujarati name "ભારત" when the app is in Gujarati),
 * falling back to the English name in [CityZones] if the library can't
 * localize it. Cities are shown exactly as written in [CityZones].
 */
object CityDisplay {

    // English country name -> ISO code, built from the JDK, then extended
    // with the spellings used in [CityZones].
    private val isoByEnglishName: Map<String, String> by lazy {
        buildMap {
            for (iso in Locale.getISOCountries()) {
                val english = Locale.Builder().setRegion(iso)
                    .build().getDisplayCountry(Locale.ENGLISH)
                if (english.isNotBlank()) put(english, iso)
            }
            // Added after the JDK names, so each overwrites any JDK entry with the same spelling;
            // every country spelling in CityZones must be a key here.
            put("UAE", "AE")
            put("South Korea", "KR")
            put("Russia", "RU")
            put("Türkiye", "TR")
            put("Hong Kong", "HK")
            put("United States", "US")
            put("United Kingdom", "GB")
        }
    }

    /** Display form of a country in the current locale, e.g. "ભારત" or "India". */
    fun country(english: String): String {
        // A name with no key is returned unchanged, untranslated.
        val iso = isoByEnglishName[english] ?: return english
        val localized = Locale.Builder().setRegion(iso)
            .build().getDisplayCountry(Locale.getDefault())
        // Falls back to the English name when the locale gives no display name.
        return localized.ifBlank { english }
    }

    /** "City · <localized country>" for a city entry. */
    fun cityWithCountry(city: String, englishCountry: String): String = "$city · ${country(englishCountry)}"
}
