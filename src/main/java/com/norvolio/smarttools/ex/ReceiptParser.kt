package com.norvolio.smarttools.ex

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Local, best-effort extraction of a receipt total, date, merchant and currency from OCR text.
 * Amounts are parsed with Money into minor units.
 */
object ReceiptParser {

    /**
     * A parsed receipt. [totalMinor] is the detected grand total (null if none found); [currency] is the
     * detected currency code (null if no marker was seen).
     */
    data class Parsed(
        val totalMinor: Long?,
        val date: LocalDate?,
        val merchant: String?,
        val candidates: List<Long>,
        val currency: String? = null,
    )

    // Labels that indicate the grand total / what to actually pay, tried in this order.
    private val totalKeywords = listOf(
        "grand total", "total amount",
        "net payable", "amount payable",
        "total", "amount due", "balance due", "net amount", "to pay",
    )
    /**
     * Lines holding any of these as a whole word never score as a merchant.
     */
    private val excludeKeywords = listOf(
        "subtotal", "sub total", "tax", "gst", "vat", "cgst", "sgst", "igst",
        "discount", "change", "cash", "tendered", "savings", "round",
    )

    // A monetary literal: thousands-grouped or plain, optionally 1-2 decimals. The lookarounds keep a
    // match from starting or ending inside a longer number.
    private val moneyRegex = Regex("""(?<![\d.,])(\d{1,3}(?:,\d{3})*(?:\.\d{1,2})?|\d+(?:\.\d{1,2})?)(?![\d])""")

    /**
     * Patterns are tried in this order, so day-first wins on ambiguous dates: "03/04/2024" reads
     * as 3 April, never 4 March.
     */
    private val datePatterns = listOf(
        "d/M/yyyy", "d-M-yyyy", "yyyy-M-d", "M/d/yyyy",
        "d/M/yy", "d-M-yy", "d.M.yyyy", "d MMM yyyy", "MMM d, yyyy",
    )

    /**
     * The currency argument only drives amount parsing. The returned currency is detected from the
     * text.
     */
    fun parse(rawText: String, currency: String): Parsed {
        /**
         * Blank lines are dropped here, so merchant line positions count non-blank lines only.
         */
        val lines = rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        val total = findTotal(lines, currency)
        // Distinct positive amounts, largest first, as candidates; the largest is the fallback total.
        val pool = pooled(lines, currency).map { it.minor }.filter { it > 0 }.distinct().sortedDescending().take(8)
        /**
         * With no keyword total, the largest candidate is used. With no candidates, the total is
         * null.
         */
        return Parsed(total ?: pool.firstOrNull(), findDate(lines), findMerchant(lines), pool, findCurrency(rawText))
    }

    // ── Currency ────────────────────────────────────────────────────────────────

    fun findCurrency(text: String): String? {
        // Locale.ROOT keeps the case mapping independent of the device locale. Symbol checks below
        // use the original text.
        val up = text.uppercase(Locale.ROOT)
        // Explicit ISO codes first. Multi-char prefixes precede the bare "$" so a "CA$" receipt isn't
        // misread as USD.
        listOf(
            "INR", "USD", "EUR", "GBP", "JPY", "AUD", "CAD", "SGD", "CHF", "CNY",
            "AED", "SAR", "MYR", "THB", "ZAR", "NZD", "HKD", "BRL", "RUB", "KRW",
        ).firstOrNull { Regex("\\b$it\\b").containsMatchIn(up) }?.let { return it }
        // "CA$" must stay before "A$", since any text containing "CA$" also contains "A$" and the
        // first hit in list order wins.
        listOf(
            "US$" to "USD", "CA$" to "CAD", "A$" to "AUD", "S$" to "SGD", "NZ$" to "NZD", "HK$" to "HKD",
            "R$" to "BRL", "RS." to "INR", "RS " to "INR",
        ).firstOrNull {
            if (it.first.startsWith("RS")) Regex("(?<![A-Z])" + Regex.escape(it.first)).containsMatchIn(up)
            else up.contains(it.first)
        }?.let { return it.second }
        // Symbols, bare "$" last (read as USD).
        listOf(
            '₹' to "INR", '€' to "EUR", '£' to "GBP", '¥' to "JPY", '₽' to "RUB",
            '₩' to "KRW", '฿' to "THB", '$' to "USD",
        ).firstOrNull { text.contains(it.first) }?.let { return it.second }
        return null
    }

    // ── Total ───────────────────────────────────────────────────────────────────

    /** One money match: its parsed value plus whether it had a decimal part. */
    private data class Amount(val minor: Long, val hasDecimals: Boolean)

    private fun amountsIn(line: String, currency: String): List<Amount> = moneyRegex.findAll(line).mapNotNull { m ->
        val s = m.groupValues[1].replace(",", "")
        val hasDec = s.contains('.')
        // A bare ≤2-digit number is taken as an index/qty, not money; "99.00" is still accepted.
        if (!hasDec && s.length <= 2) return@mapNotNull null
        // Bare 4-digit values in the calendar range are taken as years, not money.
        if (!hasDec && s.length == 4) {
            val v = s.toIntOrNull() ?: 0
            // "2024" is dropped as a year, while "2024.00" and "2500" are kept.
            if (v in 1900..2199) return@mapNotNull null
        }
        val minor = Money.parse(s, currency, Locale.ROOT) ?: return@mapNotNull null
        // Anything above 100,000,000 minor units is treated as an ID/qty blob rather than money.
        if (minor !in 1L..100_000_000L) return@mapNotNull null
        Amount(minor, hasDec)
    }.toList()

    /**
     * The grand total: for each total keyword in order, the first usable amount after the keyword on a
     * line, else the largest usable amount on that line. When the bill has decimal amounts anywhere,
     * only decimal amounts are usable.
     */
    private fun findTotal(lines: List<String>, currency: String): Long? {
        // A bill-wide signal: does this receipt's money look decimal? If so, bare-integer matches
        // (qtys, indices) are discarded.
        val decimalBill = lines.any { line -> amountsIn(line, currency).any { it.hasDecimals } }
        // Keywords form the outer loop, so "grand total" on any line beats a plain "total" on an
        // earlier line.
        for (kw in totalKeywords) {
            val re = Regex("(?<!\\bsub\\s)\\b${Regex.escape(kw)}\\b")
            for (line in lines) {
                val lower = line.lowercase(Locale.ROOT)
                // Keywords are lowercase, so they are matched against the lowercased line.
                val m = re.find(lower) ?: continue
                // Prefer an amount on the line after the keyword.
                val after = amountsIn(line.substring(m.range.last + 1), currency)
                // On a decimal bill, "Total 125 450.00" yields 45000 minor units, not 125.
                val afterUsable = if (decimalBill) after.filter { it.hasDecimals } else after
                afterUsable.firstOrNull()?.let { return it.minor }
                // Fall back to the largest usable amount on the keyword's own line.
                amountsIn(line, currency).takeIf { it.isNotEmpty() }?.let { own ->
                    val pick = if (decimalBill) own.filter { it.hasDecimals } else own
                    // pick is non-empty here, so the max is never null.
                    if (pick.isNotEmpty()) return pick.maxOfOrNull { it.minor }
                }
            }
        }
        return null
    }

    private fun hasWord(lower: String, word: String): Boolean =
        Regex("\\b${Regex.escape(word)}\\b").containsMatchIn(lower)

    private fun pooled(lines: List<String>, currency: String): List<Amount> {
        val all = ArrayList<Amount>()
        for (l in lines) all += amountsIn(l, currency)
        // If any pooled value has decimals, drop bare integers (qtys, indexes) so they neither become
        // the chosen total nor clutter the candidates.
        val hasDecimals = all.any { it.hasDecimals }
        return if (hasDecimals) all.filter { it.hasDecimals } else all
    }

    // ── Date ───────────────────────────────────────────────────────────────────

    private fun findDate(lines: List<String>): LocalDate? {
        val today = LocalDate.now()
        for (line in lines) {
            for (pat in datePatterns) {
                val hasMonthName = "MMM" in pat
                val rx = if (hasMonthName) Regex("""\d{1,2}\s+[A-Za-z]{3,}\.?,?\s+\d{4}|[A-Za-z]{3,}\.?\s+\d{1,2},?\s+\d{4}""")
                else Regex("""\d{1,4}[/\-.]\d{1,2}[/\-.]\d{2,4}""")
                // Only the first match on a line is tried for each pattern.
                val m = rx.find(line) ?: continue
                // Numeric dates are normalised to "/" separators, both in the text and the pattern.
                val value = if (hasMonthName) m.value else m.value.replace(".", "/").replace("-", "/")
                val formatter = DateTimeFormatter.ofPattern(
                    if (hasMonthName) pat else pat.replace("-", "/").replace(".", "/"), Locale.ENGLISH)
                // A pattern mismatch or an impossible day such as 31/02 gives null, and the next
                // pattern is tried.
                val parsed = runCatching {
                    LocalDate.parse(value, formatter)
                }.getOrNull() ?: continue
                // Accept only a plausible recent date (not a phone/ID number that happened to parse).
                if (!parsed.isAfter(today.plusDays(2)) && !parsed.isBefore(today.minusYears(5))) return parsed
            }
        }
        return null
    }

    // ── Merchant ────────────────────────────────────────────────────────────────

    // Never-a-merchant cues, incl. common browser chrome a screenshot can carry.
    private val merchantJunk = listOf(
        "invoice", "receipt", "bill no", "http", "www.", "@", "tel", "phone", "gst",
        "bookmarks", "chrome", "search", "download", "template",
    )

    /**
     * Merchant = best-scoring line among the first eight. Lines that are junk, total or excluded
     * labels, mostly digits or without letters score -1 and are never picked.
     */
    private fun findMerchant(lines: List<String>): String? {
        fun score(t: String, i: Int): Int {
            val lower = t.lowercase(Locale.ROOT)
            if (t.length !in 3..40) return -1
            var letters = false; var digits = 0
            for (c in t) {
                when {
                    c.isLetter() -> letters = true
                    c.isDigit() -> digits++
                }
            }
            // Integer division: a 12-character line with 4 or more digits is rejected.
            if (!letters || digits >= t.length / 3) return -1
            if (merchantJunk.any { lower.contains(it) } ||
                totalKeywords.any { hasWord(lower, it) } ||
                excludeKeywords.any { hasWord(lower, it) }) return -1
            var titleBonus = 0
            // Multi-word lines, title/full-caps words and digit-free lines score higher.
            if (t.trim().split(Regex("\\s+")).size >= 2) titleBonus += 4
            // The bonus needs every word to start with an uppercase letter. A word starting with a
            // digit or symbol loses it.
            if (t.split(Regex("\\s+")).none { w -> w.firstOrNull()?.isUpperCase() == false }) titleBonus += 4
            if (!t.any { it.isDigit() }) titleBonus += 2
            // Lines nearer the top are preferred.
            return (4 - i).coerceAtLeast(0) + titleBonus
        }

        val candidates = lines.take(8).mapIndexed { i, l ->
            val t = l.trim()
            t to score(l, i)
        }
        // On equal scores maxByOrNull keeps the first, so the earlier line wins.
        return candidates.filter { it.second >= 0 }.maxByOrNull { it.second }?.first
    }
}
