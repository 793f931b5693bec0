package com.norvolio.smarttools.cm

/** A named, saved angle with the time it was saved. */
data class SavedAngle(val id: Long, val name: String, val degrees: Float, val epochMillis: Long)
