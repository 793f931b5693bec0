/*
 * Supplies a fixed list of countries with dial codes and flags, and picks a default country for a
 * currency code. The default lookup maps the currency to a dial code and name pair, then finds the
 * matching entry in the list, so each pair in the map must match a list entry exactly.
 */
package com.norvolio.smarttools.inv

/** Curated country/dial-code list + a currency→default-country mapping. */
object CountryCodes {
    /**
     * Order matters for byDialCode: United States comes before Canada, so "+1" resolves to United
     * States.
     */
    val ALL: List<Country> = listOf(
        Country("India", "+91", "🇮🇳"),
        Country("United States", "+1", "🇺🇸"),
        Country("United Kingdom", "+44", "🇬🇧"),
        Country("United Arab Emirates", "+971", "🇦🇪"),
        Country("Saudi Arabia", "+966", "🇸🇦"),
        Country("Singapore", "+65", "🇸🇬"),
        Country("Australia", "+61", "🇦🇺"),
        Country("Canada", "+1", "🇨🇦"),
        Country("Germany", "+49", "🇩🇪"),
        Country("France", "+33", "🇫🇷"),
        Country("Italy", "+39", "🇮🇹"),
        Country("Spain", "+34", "🇪🇸"),
        Country("Netherlands", "+31", "🇳🇱"),
        Country("Switzerland", "+41", "🇨🇭"),
        Country("Japan", "+81", "🇯🇵"),
        Country("China", "+86", "🇨🇳"),
        Country("South Korea", "+82", "🇰🇷"),
        Country("Pakistan", "+92", "🇵🇰"),
        Country("Bangladesh", "+880", "🇧🇩"),
        Country("Sri Lanka", "+94", "🇱🇰"),
        Country("Nepal", "+977", "🇳🇵"),
        Country("Nigeria", "+234", "🇳🇬"),
        Country("South Africa", "+27", "🇿🇦"),
        Country("Brazil", "+55", "🇧🇷"),
        Country("Mexico", "+52", "🇲🇽"),
        Country("Indonesia", "+62", "🇮🇩"),
        Country("Malaysia", "+60", "🇲🇾"),
        Country("Philippines", "+63", "🇵🇭"),
        Country("Thailand", "+66", "🇹🇭"),
        Country("Vietnam", "+84", "🇻🇳"),
        Country("New Zealand", "+64", "🇳🇿"),
        Country("Ireland", "+353", "🇮🇪"),
        Country("Kenya", "+254", "🇰🇪"),
        Country("Egypt", "+20", "🇪🇬"),
        Country("Qatar", "+974", "🇶🇦"),
        Country("Kuwait", "+965", "🇰🇼"),
        Country("Oman", "+968", "🇴🇲"),
        Country("Bahrain", "+973", "🇧🇭")
    )

    /** Default country per currency. Unmapped currencies fall back to India. */
    private val DEFAULT_BY_CURRENCY = mapOf(
        "INR" to ("+91" to "India"),
        "USD" to ("+1" to "United States"),
        "GBP" to ("+44" to "United Kingdom"),
        "EUR" to ("+49" to "Germany"),
        "JPY" to ("+81" to "Japan"),
        "AUD" to ("+61" to "Australia"),
        "CAD" to ("+1" to "Canada"),
        "SGD" to ("+65" to "Singapore"),
        "AED" to ("+971" to "United Arab Emirates"),
        "CHF" to ("+41" to "Switzerland")
    )

    fun defaultForCurrency(currency: String): Country {
        // The lookup is an exact, case-sensitive match, so any unmapped code such as "eur" or
        // "NZD" falls back to the India pair; "EUR" gives +49 Germany.
        val (dial, name) = DEFAULT_BY_CURRENCY[currency] ?: ("+91" to "India")
        // Both fields are matched because +1 is shared by United States and Canada; first throws
        // NoSuchElementException if a mapped pair has no list entry.
        return ALL.first { it.dialCode == dial && it.name == name }
    }

    fun byDialCode(dialCode: String): Country? = ALL.firstOrNull { it.dialCode == dialCode }
}
