package com.norvolio.smarttools.pd

/** State of the torch: on/off, brightness, mode, the screen-light color and
 *  the strobe rate. */
data class FlashlightState(
    val on: Boolean,
    val brightnessPct: Int,
    val mode: TorchMode,
    val screenLightColor: Int,
    val strobeRatePct: Int,
)
