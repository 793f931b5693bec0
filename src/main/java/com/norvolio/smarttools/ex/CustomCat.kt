package com.norvolio.smarttools.ex

/**
 * A custom category the user created: a label and an emoji glyph
 * (the 🏷 default is a fallback for an unset one).
 */
data class CustomCat(val name: String, val emoji: String = "") {
    /**
     * A whitespace-only emoji counts as unset and shows the fallback glyph.
     */
    val glyph: String get() = if (emoji.isBlank()) "🏷" else emoji
}
