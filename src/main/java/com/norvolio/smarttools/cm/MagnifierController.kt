/*
 * Controls the magnifier's zoom, torch, color filter, brightness and contrast, and can freeze a
 * frame that may then be shared.
 */
package com.norvolio.smarttools.cm

interface MagnifierController {
    fun state(): MagnifierState
    fun setZoom(ratio: Float)
    fun setTorch(on: Boolean)
    fun setColorMode(mode: ColorMode)
    fun setBrightness(pct: Int)
    fun setContrast(pct: Int)
    fun freeze(): Boolean
    fun unfreeze()
    suspend fun shareFrozen(): String?
}
