package com.norvolio.smarttools.data

/** One run of a tool: what was asked, what the answer was, and when. */
data class HistoryEntry(val toolId: String, val summary: String, val result: String, val timestamp: Long)
