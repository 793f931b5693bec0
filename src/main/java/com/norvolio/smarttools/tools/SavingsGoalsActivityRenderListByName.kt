/*
 * Orders goals by name ignoring case: both names are lowercased under the root locale, so the
 * order doesn't change with device language.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal
import java.util.Locale

class SavingsGoalsActivityRenderListByName : Comparator<Goal> {
    override fun compare(o1: Goal?, o2: Goal?): Int {
        val lowerCase: String = o1!!.name.lowercase(Locale.ROOT)
        val lowerCase2: String = o2!!.name.lowercase(Locale.ROOT)
        return compareValues(lowerCase, lowerCase2)
    }
}
