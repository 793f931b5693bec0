package com.norvolio.smarttools.cm

/** Display-anchored cm ruler. */
interface RulerProvider {
    /**
     * Returns an immutable data class, so re-read it after calibrating, rescaling or resetting.
     */
    fun calibration(): RulerCalibration

    /**
     * Tunes the drawn density to the value the user judged matched the card
     * ([matchedPx] = the card width as they measured it on the ruler, px).
     */
    fun calibrateToCard(matchedPx: Float)

    fun setScaleFactor(scale: Float)
    fun reset()
}
