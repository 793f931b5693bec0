/*
 * Stateless case conversions that each walk the input once, char by char, into a StringBuilder.
 * The title, sentence and alternating conversions carry a flag or a counter across that walk, and
 * upper and lower use the default locale.
 */
package com.norvolio.smarttools.text

import java.util.Locale

/** Case transformations. */
object TextCase {
    fun upper(s: String) = s.uppercase(Locale.getDefault())
    fun lower(s: String) = s.lowercase(Locale.getDefault())

    /** Capitalise the first letter of each word. */
    fun title(s: String): String {
        val sb = StringBuilder()
        // Every whitespace char sets capNext again, and punctuation does not, so "hELLO  wORLD"
        // becomes "Hello  World".
        var capNext = true
        for (c in s) {
            if (c.isWhitespace()) { sb.append(c); capNext = true }
            else { sb.append(if (capNext) c.uppercaseChar() else c.lowercaseChar()); capNext = false }
        }
        return sb.toString()
    }

    /** Capitalise the first letter of each sentence. */
    fun sentence(s: String): String {
        val sb = StringBuilder()
        var capNext = true
        for (c in s) {
            if (capNext && c.isLetter()) { sb.append(c.uppercaseChar()); capNext = false }
            else sb.append(c.lowercaseChar())
            // This check runs after the char is appended, and capNext stays set through spaces and
            // digits until the next letter, so "hi. OK" becomes "Hi. Ok".
            if (c == '.' || c == '!' || c == '?') capNext = true
        }
        return sb.toString()
    }

    /** Swap the case of every letter. */
    fun inverse(s: String): String {
        val sb = StringBuilder()
        // Chars that are neither upper nor lower case, such as digits and spaces, pass through
        // unchanged.
        for (c in s) sb.append(if (c.isUpperCase()) c.lowercaseChar() else if (c.isLowerCase()) c.uppercaseChar() else c)
        return sb.toString()
    }

    /** aLtErNaTiNg case. */
    fun alternating(s: String): String {
        val sb = StringBuilder()
        // Only letters advance i, so non-letters do not shift the pattern and "ab c" becomes "aB
        // c".
        var i = 0
        for (c in s) {
            if (c.isLetter()) { sb.append(if (i % 2 == 0) c.lowercaseChar() else c.uppercaseChar()); i++ }
            else sb.append(c)
        }
        return sb.toString()
    }
}
