package com.norvolio.smarttools.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * moneyCompact puts the translated unit letter right after the scaled digits. Only the Western
 * units can be checked here: the JVM's DecimalFormat has no secondary grouping, so Money never
 * sees Indian grouping (K/L/Cr) outside Android.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleUiTest {

    @Test
    @Config(qualifiers = "en-rUS")
    fun largeAmountShortensWithUnitLetter() {
        // 2,500,000 dollars, in cents.
        assertEquals("$2.5M", moneyCompact(RuntimeEnvironment.getApplication(), 250_000_000L, "USD"))
    }
}
