/*
 * Sorts accounts by primary, largest first, because compareValues receives b before a.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Account

class AccountsOrderedComparator<T> : Comparator<Account> {
    override fun compare(a: Account, b: Account): Int {
        return compareValues(b.primary, a.primary)
    }
}
