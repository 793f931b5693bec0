package com.norvolio.smarttools.pd

import java.time.Instant
import java.time.ZoneId

/**
 * The local calendar day (epoch day, default zone) an event timestamp falls on; the same zone as
 * HabitStore.today and dayStartMillis, so an entry logged now counts for today.
 */
fun epochDayOf(ms: Long): Long =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
