/*
 * Orders goals by target date, earliest first, and puts goals without a positive date last.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.ex.Goal

class SavingsGoalsActivityRenderListByTargetDate : Comparator<Goal> {
    override fun compare(o1: Goal?, o2: Goal?): Int {
        val targetDate = o1!!.targetDate
        var comparable: Long
        // A zero or negative date becomes Long.MAX_VALUE, so a goal with date 0 sorts after every
        // goal with a positive date.
        if (targetDate > 0) {
            comparable = o1.targetDate
        } else {
            comparable = Long.MAX_VALUE
        }
        val targetDate2 = o2!!.targetDate
        val comparable2: Long
        if (targetDate2 > 0) {
            comparable2 = o2.targetDate
        } else {
            comparable2 = Long.MAX_VALUE
        }
        return compareValues(comparable, comparable2)
    }
}
