/*
 * Checks TextCase's four conversions on strings whose punctuation, digits and line breaks show
 * which characters count as letters or word boundaries.
 */
package com.norvolio.smarttools.text

import org.junit.Assert.assertEquals
import org.junit.Test

class TextCaseTest {

    @Test
    fun titleCapitalisesAfterWhitespaceOnly() {
        // Apostrophes and hyphens do not start a word, so only O, W and H are capitalised. Double
        // spaces and the newline pass through unchanged.
        assertEquals("O'neil-smith  Was\nHere", TextCase.title("o'neil-SMITH  was\nHERE"))
    }

    @Test
    fun sentenceCapitalisesTheFirstLetterAfterEachEnd() {
        // The flag waits past spaces and digits for the next letter.
        assertEquals("Hello. World? Yes! 3 Apples", TextCase.sentence("hello. WORLD? yes! 3 apples"))
    }

    @Test
    fun inverseSwapsLettersOnly() {
        assertEquals("hELLO wORLD 42!", TextCase.inverse("Hello World 42!"))
    }

    @Test
    fun alternatingCountsLettersOnly() {
        // The space and comma are skipped, so the pattern restarts at no point: a B, c D, e F.
        assertEquals("aB cD, eF", TextCase.alternating("AB cd, EF"))
    }
}
