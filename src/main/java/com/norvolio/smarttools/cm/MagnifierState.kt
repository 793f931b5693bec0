package com.norvolio.smarttools.cm

/** Live state of the magnifier camera pipeline. */
data class MagnifierState(
    val zoomRatio: Float,
    val maxZoomRatio: Float,
    val brightness: Int,
    val contrast: Int,
    val torchOn: Boolean,
    val frozen: Boolean,
    val colorMode: ColorMode,
)
