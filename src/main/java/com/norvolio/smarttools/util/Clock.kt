package com.norvolio.smarttools.util

import android.content.Context
import android.text.format.DateFormat
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/*
 * Times of day in the device's 12/24-hour setting, the one the time pickers follow.
 */

/** Minutes from midnight as "21:30" or "9:30 PM"; values outside one day wrap around. */
fun Context.formatClock(minuteOfDay: Int): String {
    val m = Math.floorMod(minuteOfDay, 24 * 60)
    val pattern = if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a"
    return LocalTime.of(m / 60, m % 60).format(DateTimeFormatter.ofPattern(pattern))
}

@JvmName("formatClockOf")
fun formatClock(context: Context, minuteOfDay: Int): String = context.formatClock(minuteOfDay)

/** Hour of the day (0–23) as a short label: "15:00" or "3 PM". */
fun formatHourLabel(context: Context, hour: Int): String {
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h a"
    return LocalTime.of(Math.floorMod(hour, 24), 0).format(DateTimeFormatter.ofPattern(pattern))
}
