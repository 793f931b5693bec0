/*
 * Supplies a descending comparison of debt records, usable by any sort that takes a
 * java.util.Comparator.
 */
package com.norvolio.smarttools.tools

/**
 * Orders debts by amount, largest first.
 */
internal class SplitSharedActivityRenderWhoOwesComparator<T> :
    java.util.Comparator<SplitSharedActivityRenderWhoOwesDebt> {
    /**
     * Passing b before a reverses natural Long order: with a.amount 500 and b.amount 200 the
     * result is negative, so a sorts first.
     */
    override fun compare(a: SplitSharedActivityRenderWhoOwesDebt, b: SplitSharedActivityRenderWhoOwesDebt): Int =
        compareValues(b.amount, a.amount)
}
