/*
 * Integer tone levels, ordered from accent up to danger.
 */
package com.norvolio.smarttools.ui

/** Severity tone constants. */
object ModuleTone {
    const val ACCENT = 0
    const val GOOD = 1
    const val WARN = 2
    const val DANGER = 3
}
