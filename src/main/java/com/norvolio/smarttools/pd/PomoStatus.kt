package com.norvolio.smarttools.pd

/** Live snapshot for the UI. */
data class PomoStatus(val phase: PomoPhase, val remainingSec: Int, val sessionIndex: Int, val state: TimerState) {
    /**
     * Recomputed on every read; a negative remainingSec shows 0:00 through clock's clamp.
     */
    val display: String get() = PdFormat.clock(remainingSec)
}
