/*
 * Four night-vision tint options, each paired with a readable label.
 */
package com.norvolio.smarttools.pd

enum class NvTint(val label: String) { GREEN("Green"), AMBER("Amber"), MONO("Mono"), THERMAL("Thermal") }
