package com.norvolio.smarttools.xp

import java.time.DateTimeException
import java.time.LocalDate
import java.time.YearMonth

/**
 * Pulls printed dates out of pack OCR text. A label keyword on the same line
 * as a date wins ("EXP: 12/2026" → expiry); otherwise an unlabelled best guess
 * is used unless a label is required.
 *
 * Handles numeric MM/YYYY (or YYYY/MM), DD/MM/YYYY and YYYY/MM/DD with 2- or
 * 4-digit years, and textual months ("DEC 2026", "15-DEC-26", "20 AUG 2026").
 */
object PrintedDateParser {

    data class Found(val expiry: LocalDate?, val manufactured: LocalDate?) {
        val isEmpty get() = expiry == null && manufactured == null
    }

    private val expiryLabels = listOf(
        "exp", "expiry", "expires", "best before", "bbe", "use by",
        "consume before", "valid till", "valid until",
    )
    private val manufactureLabels = listOf(
        "mfg", "mfd", "manufactured", "packed", "pkd", "prod",
    )

    /**
     * The third part is optional, so two-part matches such as "12/2026" are read as month and
     * year.
     */
    private val numericDate = Regex(
        """\b(\d{1,4})\s*[/\-.]\s*(\d{1,4})(?:\s*[/\-.]\s*(\d{2,4}))?\b""",
    )
    private val monthNames = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec",
    )
    /**
     * The day is optional, parts may be split by spaces or hyphens, and the word is 3–9 letters
     * that must start with a month name.
     */
    private val textualDate = Regex(
        """\b(\d{1,2})?[\s\-]*(?=(?i:jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec))([A-Za-z]{3,9})\.?[\s\-]*(\d{2,4})\b""",
    )

    /** Both dates from a block, using keyword-labelled lines first. */
    fun findAll(text: String, today: LocalDate = LocalDate.now()) =
        Found(findExpiry(text, today), findManufactured(text, today))

    /**
     * Expiry date, or null. Labeled lines win (latest plausible date on such a
     * line); else, unless [requireLabel], the latest plausible date not before
     * today taken from lines that are not manufacture-only.
     */
    fun findExpiry(
        text: String,
        today: LocalDate = LocalDate.now(),
        requireLabel: Boolean = false,
    ): LocalDate? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        for (line in lines) {
            val l = line.lowercase()
            if (hasLabel(l, expiryLabels)) {
                // The first labelled line with a plausible date returns, taking its latest date;
                // later lines are never read.
                val d = datesIn(line).filter { plausible(it, today) }.maxOrNull()
                if (d != null) return d
            }
        }
        if (requireLabel) return null
        // Labelless fallback: prefer dates NOT on a manufacture-labeled line.
        return lines
            .filterNot { line ->
                val l = line.lowercase()
                // Lines carrying both labels stay in, since they may hold the expiry.
                hasLabel(l, manufactureLabels) && !hasLabel(l, expiryLabels)
            }
            .flatMap { datesIn(it) }
            .filter { plausible(it, today) && !it.isBefore(today) }
            .maxOrNull()
    }

    /** Manufacture date from a labeled line, or null. */
    fun findManufactured(text: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
        for (line in lines) {
            val l = line.lowercase()
            if (hasLabel(l, manufactureLabels)) {
                // latest plausible on a pure mfd line; earlier of two dates on
                // an "MFD ... EXP ..." combo line.
                val ds = datesIn(line).filter { !it.isAfter(today) && it.isAfter(today.minusYears(15)) }
                if (hasLabel(l, expiryLabels)) {
                    val all = datesIn(line)
                    if (all.size >= 2) {
                        val d = ds.minOrNull() // mfd is the earlier of the pair
                        // This returns only when the earliest date on the combo line is itself in
                        // the window; otherwise the search moves to the next line.
                        if (d != null && d == all.minOrNull()) return d
                    }
                } else ds.maxOrNull()?.let { return it }
            }
        }
        return null
    }

    private fun hasLabel(lower: String, labels: List<String>) =
        // word-boundary so "exp" doesn't fire inside "export"
        labels.any { Regex("""\b${Regex.escape(it)}\b""").containsMatchIn(lower) }

    private fun datesIn(line: String): List<LocalDate> {
        val out = mutableListOf<LocalDate>()
        // numeric dd/mm/yyyy, mm/yyyy, dd.mm.yy ...
        for (m in numericDate.findAll(line)) {
            val a = m.groupValues[1].toIntOrNull() ?: continue
            val b = m.groupValues[2].toIntOrNull() ?: continue
            val c = m.groupValues[3]
            if (c.isBlank()) {
                // MM/YYYY, or YYYY/MM when the first number is no month: end of that month
                val (mo, y) = if (a in 1..12) a to normalizeYear(b) else b to normalizeYear(a)
                endOfMonth(y, mo)?.let { out += it }
                continue
            }
            val cy = c.toIntOrNull() ?: continue
            val d = when {
                // A first part over 31 is a full year, read as year/month/day. Otherwise the order
                // is day/month, so "15.08.26" gives 2026-08-15, while "08/15/2026" is month 15 and
                // is dropped.
                a > 31 -> dateOf(a, b, cy)
                else -> dateOf(normalizeYear(cy), b, a)
            }
            d?.let { out += it }
        }
        // textual: DEC 2026 | 15-DEC-26 | 20 AUG 2026
        for (m in textualDate.findAll(line)) {
            val day = m.groupValues[1].toIntOrNull()
            val mon = m.groupValues[2].lowercase()
            val mi = monthNames.indexOfFirst { mon.startsWith(it) }
            val year = m.groupValues[3].toIntOrNull() ?: continue
            // This skips any word that is not a month name.
            if (mi < 0) continue
            val y = normalizeYear(year)
            // A month with no day means the last day of that month.
            val d = if (day != null) dateOf(y, mi + 1, day) else endOfMonth(y, mi + 1)
            d?.let { out += it }
        }
        return out
    }

    private fun endOfMonth(year: Int, month: Int): LocalDate? =
        try {
            YearMonth.of(year, month).atEndOfMonth()
        } catch (e: DateTimeException) {
            null
        }

    /** 2-digit years → 20xx. */
    private fun normalizeYear(y: Int) = if (y in 0..99) 2000 + y else y

    /**
     * Both bounds are exclusive: after three years ago and before fifteen years ahead.
     */
    private fun plausible(d: LocalDate, today: LocalDate) =
        d.isAfter(today.minusYears(3)) && d.isBefore(today.plusYears(15))

    private fun dateOf(y: Int, m: Int, d: Int): LocalDate? =
        try {
            LocalDate.of(y, m, d)
        } catch (e: DateTimeException) {
            null
        }
}
