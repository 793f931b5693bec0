/*
 * Controls one countdown: start it with a total in seconds, then pause, resume, add seconds or
 * reset, and read progress from status.
 */
package com.norvolio.smarttools.pd

interface CountdownEngine {
    /** Default presets (seconds): 1, 3, 5, 10, 15, 30 min. */
    val presetsSec: List<Int> get() = listOf(60, 180, 300, 600, 900, 1800)

    fun start(totalSec: Int, label: String = "")
    fun pause()
    fun resume()
    fun addSeconds(sec: Int)
    fun reset()
    fun status(): CountdownStatus          // current progress
}
