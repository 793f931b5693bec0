/*
 * Pairs a row name and a Long amount with a source that may be null.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.IncomeSource

data class RenderSourcesRow(
    val name: String,
    val amount: Long,
    val source: IncomeSource?,
) {
    override fun toString() = "Row(name=$name, amount=$amount, source=$source)"
}
