package com.norvolio.smarttools.pd

/** Night-vision pipeline behind a swappable seam: settings plus captures. */
interface NightVisionController {
    fun settings(): NvSettings

    /**
     * Takes a percentage as an Int; this interface sets no range or clamping.
     */
    fun setGain(pct: Int)

    fun setExposure(pct: Int)

    fun setTint(t: NvTint)

    fun setIrGrid(on: Boolean)

    fun setNoiseReduction(on: Boolean)

    /** Takes a capture; returns a string identifying it. */
    suspend fun capture(): String

    /** The gallery's captures, at most [limit] of them. */
    fun captures(limit: Int = 12): List<String>
}
