/*
 * Input for QR output: payload text, two colors and a size in pixels.
 */
package com.norvolio.smarttools.pd

data class QrRequest(
    val payload: String,
    val fgColor: Int,
    val bgColor: Int,
    val sizePx: Int,
)
