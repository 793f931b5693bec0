/*
 * One logged light reading: a label, a lux value and an epoch-millisecond timestamp.
 */
package com.norvolio.smarttools.cm

data class LuxLogEntry(val label: String, val lux: Float, val epochMillis: Long)
