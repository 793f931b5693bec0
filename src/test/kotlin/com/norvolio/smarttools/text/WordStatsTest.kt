/*
 * Checks WordStats.of's counts and timings, and WordStats.keywords' frequency ranking, on small
 * fixed texts.
 */
package com.norvolio.smarttools.text

import org.junit.Assert.assertEquals
import org.junit.Test

class WordStatsTest {

    @Test
    fun countsWordsSentencesParagraphsAndLines() {
        // The text is 35 characters, 27 of them not whitespace. The empty line splits two
        // paragraphs, and the ellipsis closes one sentence, not three.
        val stats = WordStats.of("One two.  Three!\n\nFour five six...\n")
        assertEquals(
            WordStats.Stats(
                words = 6, charsWithSpaces = 35, charsNoSpaces = 27, sentences = 3, paragraphs = 2,
                // The trailing newline opens a fourth, empty line.
                lines = 4,
                // 6 words at 200 and 130 a minute: 1.8 s and 2.8 s.
                readingSec = 2, speakingSec = 3,
            ),
            stats,
        )
    }

    @Test
    fun blankTextHasNoWordsButItsLinesAndCharacters() {
        // Whitespace-only text keeps its three characters and one line. The empty string has no
        // lines at all.
        assertEquals(WordStats.Stats(0, 3, 0, 0, 0, 1, 0, 0), WordStats.of("  \t"))
        assertEquals(WordStats.Stats(0, 0, 0, 0, 0, 0, 0, 0), WordStats.of(""))
    }

    @Test
    fun keywordsDropStopWordsAndShortWordsAndTieAlphabetically() {
        // Counting ignores case and strips quotes and punctuation. The, and, a and the one-letter
        // x are dropped, and bat and dog, tied at 1, are sorted alphabetically.
        assertEquals(
            listOf("cat" to 3, "hat" to 2, "bat" to 1, "dog" to 1),
            WordStats.keywords("The cat and the 'cat' hat; a hat, CAT! x dog bat"),
        )
        assertEquals(listOf("cat" to 3), WordStats.keywords("The cat and the 'cat' hat; a hat, CAT! x dog bat", topN = 1))
    }
}
