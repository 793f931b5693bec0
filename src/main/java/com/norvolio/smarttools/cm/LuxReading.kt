/*
 * Lux sample whose word and EV are recomputed through LuxFormat on each read.
 */
package com.norvolio.smarttools.cm

data class LuxReading(val lux: Float) {
    val word: String get() = LuxFormat.luxWord(lux)
    val ev: Float get() = LuxFormat.luxToEv(lux)
}
