/*
 * Checks that PrintedDateParser.findAll reads a day, month-name, year date from label text,
 * written with spaces and a four-digit year or with hyphens and a two-digit year, against a fixed
 * today of 10 January 2026.
 */
package com.norvolio.smarttools.xp

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pack text as the text recognition hands it over. */
class PrintedDateParserTest {

    private val today = LocalDate.of(2026, 1, 10)

    @Test
    fun aTextualDateKeepsItsDayWithSpacesOrHyphens() {
        assertEquals(LocalDate.of(2026, 3, 15), PrintedDateParser.findAll("EXP 15 MAR 2026", today).expiry)
        assertEquals(LocalDate.of(2026, 3, 15), PrintedDateParser.findAll("15-MAR-26", today).expiry)
    }
}
