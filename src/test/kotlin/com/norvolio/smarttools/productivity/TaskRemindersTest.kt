/*
 * Checks TaskReminders' calendar rules in a fixed Berlin zone, so dates and daylight-saving shifts
 * do not depend on the machine. Days are numbered 1 for Monday through to 3 for Wednesday, as the
 * first test's dates show. A task's due time gives both its first date and its time of day.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.pd.Priority
import com.norvolio.smarttools.pd.Task
import com.norvolio.smarttools.tools.TaskReminders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

class TaskRemindersTest {

    private val zone = ZoneId.of("Europe/Berlin")
    /**
     * Parses a local date-time as Berlin wall-clock time and returns epoch milliseconds.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
    private fun task(due: String, days: Set<Int>) = Task(1, "t", at(due), Priority.MEDIUM, days, notify = true, done = false)

    @Test
    fun aRepeatingTaskFallsOnItsDaysFromItsFirstDateOn() {
        // 2026-12-16 is a Wednesday (3).
        val weekly = task("2026-12-16T09:00", setOf(1, 3))
        // Monday 21 December matches day 1, and Tuesday 22 matches neither day. Monday 14 December
        // is before the first date, so it does not count. With no repeat days, the task falls only
        // on its own date.
        assertTrue(TaskReminders.occursOn(weekly, LocalDate.parse("2026-12-21"), zone))
        assertFalse(TaskReminders.occursOn(weekly, LocalDate.parse("2026-12-22"), zone))
        assertFalse(TaskReminders.occursOn(weekly, LocalDate.parse("2026-12-14"), zone))
        assertTrue(TaskReminders.occursOn(task("2026-12-16T09:00", emptySet()), LocalDate.parse("2026-12-16"), zone))
    }

    @Test
    fun theNextOccurrenceIsTheFirstRepeatDayAfterNowAtTheTasksTime() {
        val weekly = task("2026-12-16T09:00", setOf(1, 3))
        // A now equal to the due time is not after it, so the next occurrence is the following
        // Monday. One minute earlier, the due time itself is next.
        assertEquals(at("2026-12-21T09:00"), TaskReminders.nextOccurrence(weekly, at("2026-12-16T09:00"), zone))
        assertEquals(at("2026-12-16T09:00"), TaskReminders.nextOccurrence(weekly, at("2026-12-16T08:59"), zone))
        // Across a daylight-saving change the wall-clock time stays.
        assertEquals(at("2027-03-29T09:00"), TaskReminders.nextOccurrence(task("2027-03-24T09:00", setOf(1)), at("2027-03-25T00:00"), zone))
        // With no repeat days there is no next occurrence, even when now is before the due date.
        assertNull(TaskReminders.nextOccurrence(task("2026-12-16T09:00", emptySet()), at("2026-12-01T00:00"), zone))
    }
}
