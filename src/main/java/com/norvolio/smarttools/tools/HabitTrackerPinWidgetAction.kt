package com.norvolio.smarttools.tools

/**
 * Deferred action keyed by a Long id instead of a Habit object.
 */
class HabitTrackerPinWidgetAction(
    @JvmField val activity: HabitTrackerActivity,
    @JvmField val id: Long
) : Function0<Unit> {
    override fun invoke() {
        HabitTrackerActivity.requestPinWidget(activity, id)
    }
}
