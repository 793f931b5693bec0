package com.norvolio.smarttools.cm

/** A reference lux range row. */
data class LuxReference(val label: String, val range: String, val approxLux: Float)
