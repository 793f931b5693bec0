/*
 * Holds one savings goal, with amounts in minor units, and derives its progress, remaining amount
 * and status from saved versus target.
 */
package com.norvolio.smarttools.ex

/** Expenses module — data models. Pure Kotlin, no framework deps. */

data class Goal(
    val id: String,
    val name: String,
    val targetMinor: Long,
    val savedMinor: Long,
    val targetDate: Long,
    val emoji: String = "",
    val monthlyMinor: Long = 0,
    val note: String = "",
    val onHold: Boolean = false
) {
    /**
     * A zero or negative target gives 0; saving 150 of 100 clamps to 1.
     */
    val progress: Float get() = if (targetMinor <= 0) 0f else (savedMinor.toFloat() / targetMinor).coerceIn(0f, 1f)
    val reached: Boolean get() = targetMinor > 0 && savedMinor >= targetMinor
    val remainingMinor: Long get() = (targetMinor - savedMinor).coerceAtLeast(0)
    /**
     * A reached goal reports COMPLETED even when onHold is set.
     */
    val status: GoalStatus get() = when {
        reached -> GoalStatus.COMPLETED
        onHold -> GoalStatus.ON_HOLD
        else -> GoalStatus.IN_PROGRESS
    }
}
