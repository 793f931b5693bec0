package com.norvolio.smarttools.pd

/** A persisted counter: name + current value + the step an increment adds + an
 *  optional target + whether taps give haptic feedback. */
data class Counter(
    val id: Long,
    val name: String,
    val value: Long,
    val step: Int,
    val target: Long?,
    val haptics: Boolean,
)
