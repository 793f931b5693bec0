package com.norvolio.smarttools.calc

/** Grouping of tools by category, with a display label. */
enum class ToolCategory(val label: String) {
    /**
     * The label is display text. Declaration order sets the ordinal.
     */
    FINANCE("Finance & money"),
    EVERYDAY("Everyday"),
    HEALTH("Health & body")
}
