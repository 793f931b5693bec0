/*
 * File-private comparator that orders pairs by their Long second value, largest first.
 */
package com.norvolio.smarttools.tools

private class SplitSharedDebtorsComparator<T> : java.util.Comparator<Pair<*, Long>> {
    override fun compare(a: Pair<*, Long>, b: Pair<*, Long>): Int = compareValues(b.second, a.second)
}
