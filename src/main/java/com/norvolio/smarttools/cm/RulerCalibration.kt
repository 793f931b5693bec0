package com.norvolio.smarttools.cm

/**
 * Ruler calibration. The physical-size anchor is the standard ID-1 card
 * width of 85.6 mm. [measureMm] converts pixels to millimetres using the
 * reported density and [scaleFactor]; [calibrated] tells whether a
 * calibration has been applied.
 */
data class RulerCalibration(
    val xdpi: Float,              // raw reported density
    val ydpi: Float,              // raw reported density
    val scaleFactor: Float,
    val calibrated: Boolean,
) {
    /** Converts a pixel distance to millimetres using the calibrated density. */
    fun measureMm(px: Float): Float = CmFormat.pxToMm(px, ydpi, scaleFactor)

    /**
     * CARD_WIDTH_MM is the real length the user's matched pixel span stands for; for example, 85.6
     * mm over 540 px is about 0.159 mm per px.
     */
    companion object {
        /** The physical anchor: an ID-1 card's 85.6 mm width. */
        const val CARD_WIDTH_MM = 85.6f
    }
}
