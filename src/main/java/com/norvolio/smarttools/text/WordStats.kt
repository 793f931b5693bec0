/*
 * Derives counts and reading and speaking times for a text, and ranks its most frequent words that
 * are not stop-words. Both functions are stateless, and keywords only reads the fixed stop set.
 */
package com.norvolio.smarttools.text

import java.util.Locale
import kotlin.math.roundToInt

/** Text statistics and keyword extraction. */
object WordStats {

    data class Stats(
        val words: Int,
        val charsWithSpaces: Int,
        val charsNoSpaces: Int,
        val sentences: Int,
        val paragraphs: Int,
        val lines: Int,
        val readingSec: Int,   // at ~200 wpm
        val speakingSec: Int,   // at ~130 wpm
    )

    /**
     * Compared against lowercased tokens with apostrophes trimmed.
     */
    private val stop = setOf(
        "the","a","an","and","or","but","is","are","was","were","be","to","of","in","on","for",
        "with","as","at","by","it","its","this","that","you","your","not","just","how","what",
        "like","if","so","we","i","he","she","they","them","his","her","our","can"
    )

    fun of(text: String): Stats {
        val t = text
        val words = if (t.isBlank()) 0 else t.trim().split(Regex("\\s+")).count { it.isNotBlank() }
        val noSpace = t.count { !it.isWhitespace() }
        /**
         * A run such as "?!" splits once, and trailing text without a terminator still counts, so
         * "Hi. Ok" gives 2.
         */
        val sentences = t.split(Regex("[.!?]+")).count { it.isNotBlank() }
        /**
         * Blank-line gaps split paragraphs, and any non-blank text counts as at least one.
         */
        val paragraphs = t.split(Regex("\\n\\s*\\n")).count { it.isNotBlank() }.coerceAtLeast(if (t.isBlank()) 0 else 1)
        /**
         * A trailing newline adds an empty last line, so "a\n" gives 2.
         */
        val lines = if (t.isEmpty()) 0 else t.split("\n").size
        /**
         * For example, 100 words gives 100/200*60 = 30 s of reading and 100/130*60 ≈ 46.15,
         * rounded to 46 s of speaking.
         */
        return Stats(
            words = words,
            charsWithSpaces = t.length,
            charsNoSpaces = noSpace,
            sentences = sentences,
            paragraphs = paragraphs,
            lines = lines,
            readingSec = ((words / 200.0) * 60).roundToInt(),
            speakingSec = ((words / 130.0) * 60).roundToInt(),
        )
    }

    /** Top keywords by frequency (stop-words removed). */
    fun keywords(text: String, topN: Int = 8): List<Pair<String, Int>> {
        val counts = HashMap<String, Int>()
        Regex("[\\p{L}']+").findAll(text.lowercase(Locale.getDefault())).forEach { m ->
            val w = m.value.trim('\'')
            if (w.length >= 2 && w !in stop) counts[w] = (counts[w] ?: 0) + 1
        }
        // Equal counts are ordered alphabetically, so the ranking and the topN cut are
        // deterministic.
        return counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(topN).map { it.key to it.value }
    }
}
