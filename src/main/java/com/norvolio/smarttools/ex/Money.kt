package com.norvolio.smarttools.ex

import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.NoSuchElementException
import kotlin.math.abs

/** Money in integer minor units (e.g. paise/cents). */
object Money {

    val CURRENCIES = listOf("INR", "USD", "EUR", "GBP", "JPY", "AUD", "CAD", "SGD", "AED", "CHF")

    /** Probes once per Locale: true when the formatter uses a 2,2 grouping pattern
     *  (Indian 1,00,000 style), false for Western grouping. */
    @Volatile private var groupingCache: Pair<Locale, Boolean>? = null

    private fun usesIndianGrouping(locale: Locale): Boolean {
        // Only the last locale probed is cached; alternating locales re-probe each time and
        // overwrite it.
        groupingCache?.let { (l, result) -> if (l == locale) return result }
        // 100000 → Indian "1,00,000" vs Western "100,000" — count separator chars in the formatted probe.
        val probe = NumberFormat.getNumberInstance(locale).format(100000L)
        // "1,00,000" has two separators and "100,000" has one; a locale without grouping gives
        // zero and counts as Western.
        val separatorCount = probe.count { !it.isDigit() }
        val indian = separatorCount >= 2
        groupingCache = locale to indian
        return indian
    }

    /** Conversion factor for a currency's minor unit (JPY → 1). */
    fun factor(code: String): Long =
        (1..fractionDigits(code)).fold(1L) { acc, _ -> acc * 10 }

    /**
     * Unknown codes fall back to 2 digits; pseudo-currencies report -1, clamped to 0.
     */
    fun fractionDigits(code: String): Int =
        runCatching { Currency.getInstance(code).defaultFractionDigits.coerceAtLeast(0) }.getOrDefault(2)

    fun symbol(code: String, locale: Locale = Locale.getDefault()): String =
        runCatching { Currency.getInstance(code).getSymbol(locale) }.getOrDefault(code)

    /**
     * Formats a minor-unit amount. Digit part uses Locale grouping rules; the currency symbol is
     * forced to the one matching [code] (so a locale can't mis-symbolise a foreign currency).
     */
    fun format(minor: Long, code: String, locale: Locale = Locale.getDefault()): String {
        val digits = fractionDigits(code)
        val fmt = NumberFormat.getCurrencyInstance(locale)
        // If the code is not a valid currency, the locale's own currency symbol stays.
        runCatching { fmt.currency = Currency.getInstance(code) } // force the right symbol
        fmt.minimumFractionDigits = digits
        fmt.maximumFractionDigits = digits
        return fmt.format(minor.toDouble() / factor(code))
    }

    // ── compact / plain / signed formatting ──

    /** A locale-aware magnitude unit. The display suffix is supplied by the caller (i18n). */
    enum class CompactUnit { THOUSAND, LAKH, CRORE, MILLION, BILLION }

    /** Plain number with grouping (e.g. "1,23,456.78"), never compacted. */
    fun formatPlain(minor: Long, code: String, locale: Locale = Locale.getDefault()): String {
        val frac = fractionDigits(code)
        val fmt = NumberFormat.getNumberInstance(locale)
        // Whole amounts drop decimals: 12300 INR gives "123", while 12345 gives "123.45".
        fmt.minimumFractionDigits = if (minor % factor(code) == 0L) 0 else frac
        fmt.maximumFractionDigits = frac
        return fmt.format(minor.toDouble() / factor(code))
    }

    /** Amount with a currency symbol and no decimals. */
    fun formatShort(minor: Long, code: String, locale: Locale = Locale.getDefault()): String {
        val fmt = NumberFormat.getCurrencyInstance(locale)
        runCatching { fmt.currency = Currency.getInstance(code) }
        fmt.minimumFractionDigits = 0
        fmt.maximumFractionDigits = 0
        return fmt.format(minor.toDouble() / factor(code))
    }

    /**
     * Locale-aware magnitude shortening. Below the threshold it delegates to [formatShort]
     * (full value). Above it, grouping is culture-specific:
     *  - Indian-pattern locales → K / L / Cr.
     *  - Western locales        → K / M / B.
     *
     * The scaled value is formatted with the locale's currency format; the caller's suffix for the
     * [CompactUnit] is inserted right after the last digit. Localised unit words are the caller's concern.
     */
    fun formatCompact(
        minor: Long, code: String, locale: Locale = Locale.getDefault(),
        suffix: (CompactUnit) -> String,
    ): String {
        val value = minor.toDouble() / factor(code)
        val mag = abs(value)
        // COMPACT_FROM is in major units, so anything below 10,000 is shown in full.
        if (mag < COMPACT_FROM) return formatShort(minor, code, locale)
        // Units run largest first, so the first threshold reached wins. For example, 250000 INR
        // becomes 2.5 with LAKH.
        val units: List<Pair<Double, CompactUnit>> = if (usesIndianGrouping(locale))
            listOf(1e7 to CompactUnit.CRORE, 1e5 to CompactUnit.LAKH, 1e3 to CompactUnit.THOUSAND)
        else
            listOf(1e9 to CompactUnit.BILLION, 1e6 to CompactUnit.MILLION, 1e3 to CompactUnit.THOUSAND)
        // Below 10 keep up to two decimals, below 100 up to one, otherwise none, so small
        // values never lose all intent (≥1K → "1.2K", not "1K").
        for ((threshold, unit) in units) {
            if (mag >= threshold) {
                val scaled = value / threshold
                val fmt = NumberFormat.getCurrencyInstance(locale)
                runCatching { fmt.currency = Currency.getInstance(code) }
                fmt.minimumFractionDigits = 0
                fmt.maximumFractionDigits =
                    if (abs(scaled) < 10) 2 else if (abs(scaled) < 100) 1 else 0
                val formatted = fmt.format(scaled)
                // The suffix goes after the last digit, so a trailing symbol keeps its place: "2,5
                // €" becomes "2,5M €".
                val idx = formatted.indexOfLast { it.isDigit() }
                return if (idx < 0) formatted + suffix(unit)
                else formatted.substring(0, idx + 1) + suffix(unit) + formatted.substring(idx + 1)
            }
        }
        // Not reached, because mag is at least COMPACT_FROM, so the 1e3 entry always matches.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /** Signed short amount: "+ ₹4,500" / "− ₹850". Income is positive. */
    fun formatSigned(minor: Long, code: String, income: Boolean): String =
        (if (income) "+ " else "\u2212 ") + formatShort(kotlin.math.abs(minor), code)

    /** Parses user input → minor units. Locale-aware: accepts this locale's grouping
     *  (e.g. ',' for en-US, '.' + ',' decimal for de-DE) and tolerates a currency symbol.
     *  Returns null if not a number. */
    fun parse(text: String, code: String, locale: Locale = Locale.getDefault()): Long? {
        if (text.isBlank()) return null
        val syms = DecimalFormatSymbols.getInstance(locale)
        val dec = syms.decimalSeparator
        // de-DE "1.234,56" becomes "1234.56", and en-US "1,234.56" becomes "1234.56". With a comma
        // decimal every '.' is dropped; otherwise every ',' is dropped.
        val grp = syms.groupingSeparator
        // Trim, then keep only digits, signs and separators (drops any currency symbol).
        val kept = text.trim().filter { it.isDigit() || it == '-' || it == '.' || it == ',' || it == dec || it == grp }
        // Drop grouping separators, normalise the decimal to '.', then parse.
        val normalised = kept.replace(grp.toString(), "")
            .let { if (dec == ',') it.replace(".", "").replace(',', '.') else it.replace(",", "") }
        // Inputs left with no digits are rejected here rather than parsed.
        if (normalised.isEmpty() || normalised == "-" || normalised == "." || normalised == "-.") return null
        val value = normalised.toDoubleOrNull() ?: return null
        // Rounds to the nearest minor unit, so "12.5" JPY gives 13.
        return Math.round(value * factor(code))
    }

    /** Plain decimal ("1234.50") — no grouping, exact. */
    fun toPlainDecimal(minor: Long, code: String): String {
        val frac = fractionDigits(code)
        val neg = minor < 0
        val abs = kotlin.math.abs(minor)
        // Zero-decimal currencies such as JPY get no decimal point.
        if (frac == 0) return (if (neg) "-" else "") + abs
        val f = factor(code)
        // Pads the fraction: 5 INR minor gives "0.05", and 12345 gives "123.45".
        return (if (neg) "-" else "") + "${abs / f}.${(abs % f).toString().padStart(frac, '0')}"
    }

    private const val COMPACT_FROM = 10_000.0
}
