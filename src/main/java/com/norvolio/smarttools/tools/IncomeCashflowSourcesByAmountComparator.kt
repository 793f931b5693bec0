/*
 * Compares RenderSourcesRow values by their Long amount field alone.
 */
package com.norvolio.smarttools.tools

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders rows by amount, largest first.
class IncomeCashflowSourcesByAmountComparator<T> : Comparator<RenderSourcesRow> {
    /**
     * Swapped arguments reverse the order: rows with amounts 500 and 200 give a negative result,
     * so 500 comes first.
     */
    override fun compare(
        first: RenderSourcesRow,
        second: RenderSourcesRow,
    ) = compareValues(second.amount, first.amount)
}
