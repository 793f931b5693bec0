package com.norvolio.smarttools.cm

/** Pure conversions for the CM (measure) tools. No Android deps — unit-testable. */
object CmFormat {
    /** Pixels <-> millimetres at a given density (dpi). scale = UI zoom factor. */
    fun mmToPx(mm: Float, dpi: Float, scale: Float = 1f): Float =
        if (scale == 0f) 0f else (mm / 25.4f) * dpi / scale

    /**
     * Inverse of mmToPx: 254 px at 254 dpi, scale 1, gives 25.4 mm. Non-positive dpi yields 0
     * rather than dividing.
     */
    fun pxToMm(px: Float, dpi: Float, scale: Float = 1f): Float =
        if (dpi <= 0f) 0f else (px / dpi) * 25.4f * scale

    /**
     * decimals is spliced into the format pattern.
     */
    fun cm(mm: Float, decimals: Int = 1) = "%.${decimals}f cm".format(mm / 10f)
    fun mm(mm: Float, decimals: Int = 1) = "%.${decimals}f mm".format(mm)
    fun inches(mm: Float, decimals: Int = 2) = "%.${decimals}f in".format(mm / 25.4f)

    /** Rough descriptive band for an SPL reading (dB). */
    fun dbWord(spl: Double): String = when {
        spl < 40 -> "Quiet"
        spl < 70 -> "Moderate"
        spl < 90 -> "Loud"
        else -> "Very loud"
    }
}
