/*
 * Lists the four states a timer can be in: idle, running, paused, done.
 */
package com.norvolio.smarttools.pd

enum class TimerState { IDLE, RUNNING, PAUSED, DONE }
