package com.norvolio.smarttools.ex

/**
 * Spend category choice. A [CatChoice] is a built-in [ExCategory], optionally with a
 * [custom] category name; a non-blank [custom] marks it as a custom choice.
 */
data class CatChoice(val category: ExCategory, val custom: String = "") {
    val isCustom: Boolean get() = custom.isNotBlank()
    /**
     * Custom names match after trimming and ignoring case, so " Gym" matches "gym".
     */
    fun matches(other: CatChoice): Boolean =
        category == other.category && custom.trim().equals(other.custom.trim(), ignoreCase = true)
}
