/*
 * Describes one named income source with a type, color index and primary flag.
 */
package com.norvolio.smarttools.ex

data class IncomeSource(
    val id: String,
    val name: String,
    val type: SourceType,
    val description: String = "",
    val colorIndex: Int = 0,
    val primary: Boolean = false
)
