/*
 * Timer contract covering control calls, status, settings and session statistics.
 */
package com.norvolio.smarttools.pd

interface PomodoroEngine {
    fun start()
    fun pause()
    fun resume()
    fun status(): PomoStatus
    fun skip()
    fun reset()
    fun setConfig(c: PomoConfig)
    fun config(): PomoConfig
    fun stats(): PomoStats
}
