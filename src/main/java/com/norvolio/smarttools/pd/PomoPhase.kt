/*
 * The three Pomodoro phases, each with a readable label.
 */
package com.norvolio.smarttools.pd

enum class PomoPhase(val label: String) { FOCUS("Focus"), SHORT_BREAK("Short break"), LONG_BREAK("Long break") }
