/*
 * Names the four torch modes, each carrying a display label string.
 */
package com.norvolio.smarttools.pd

enum class TorchMode(val label: String) { STEADY("Steady"), SOS("SOS"), STROBE("Strobe"), BEACON("Beacon") }
