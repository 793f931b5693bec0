/*
 * Feeds recognised receipt text, with a fallback currency, to ReceiptParser.parse and checks the
 * total, currency and date it picks out.
 */
package com.norvolio.smarttools.ex

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Receipt text as the text recognition hands it over. */
class ReceiptParserTest {

    @Test
    fun usDollarReceiptTotalIsTheTotalLineNotTheSubTotal() {
        val parsed = ReceiptParser.parse("Corner Diner\nSub Total US$ 10.00\nTax US$ 0.80\nTotal US$ 10.80", "USD")
        assertEquals("USD", parsed.currency)
        // 1080 minor units is the 10.80 of the Total line, not the 10.00 of Sub Total.
        assertEquals(1080L, parsed.totalMinor)
    }

    @Test
    fun singleDigitDayAndMonthAreRead() {
        val date = LocalDate.now().minusYears(1).withMonth(3).withDayOfMonth(4)
        // The date is built as 4 March, so "4/3" is expected to be read day first.
        assertEquals(date, ReceiptParser.parse("Date: 4/3/${date.year}", "INR").date)
    }
}
