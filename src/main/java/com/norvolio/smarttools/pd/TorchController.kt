package com.norvolio.smarttools.pd

/** Device-side control of the flashlight. */
interface TorchController {
    /** Whether this device has a torch. */
    fun hasTorch(): Boolean
    /** Turn the torch on/off. */
    fun setOn(on: Boolean)
    /**
     * Selects the light pattern the torch uses.
     */
    fun setMode(m: TorchMode)
    /** Brightness as a percentage. */
    fun setBrightness(pct: Int)
    /**
     * Strobe speed as a percentage.
     */
    fun setStrobeRate(pct: Int)
    /** Color of the screen light. */
    fun setScreenLightColor(color: Int)
    /**
     * Current flashlight state.
     */
    fun state(): FlashlightState
}
