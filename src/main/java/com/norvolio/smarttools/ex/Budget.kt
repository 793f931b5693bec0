package com.norvolio.smarttools.ex

/** A spend cap for a category. */
data class Budget(val category: ExCategory, val capMinor: Long, val customLabel: String = "") {
    /**
     * Rebuilt on every read; pairs category with customLabel, matching Bill.choice.
     */
    val choice: CatChoice get() = CatChoice(category, customLabel)
}
