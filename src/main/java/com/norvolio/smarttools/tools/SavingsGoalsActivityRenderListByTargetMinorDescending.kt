/*
 * Orders goals by targetMinor, largest first, by passing the second goal before the first to
 * compareValues.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal

class SavingsGoalsActivityRenderListByTargetMinorDescending : Comparator<Goal> {
    override fun compare(o1: Goal?, o2: Goal?): Int {
        return compareValues(o2!!.targetMinor, o1!!.targetMinor)
    }
}
