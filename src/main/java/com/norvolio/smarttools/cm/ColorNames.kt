package com.norvolio.smarttools.cm

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Names and codes for a colour the camera sees: the nearest of a small set of everyday colour
 * names, the hex and RGB codes, and the average colour of a small block of a frame, since one
 * pixel of a camera frame is too noisy to name.
 */
object ColorNames {

    /** Everyday names, each at a typical shade. */
    private val NAMED = listOf(
        "Black" to 0x000000, "White" to 0xFFFFFF, "Gray" to 0x808080, "Silver" to 0xC0C0C0,
        "Red" to 0xE53935, "Maroon" to 0x800000, "Pink" to 0xF48FB1, "Orange" to 0xFB8C00,
        "Brown" to 0x8D5524, "Beige" to 0xF5F5DC, "Yellow" to 0xFDD835, "Olive" to 0x808000,
        "Lime" to 0x76FF03, "Green" to 0x43A047, "Dark green" to 0x1B5E20, "Teal" to 0x008080,
        "Cyan" to 0x00BCD4, "Sky blue" to 0x87CEEB, "Blue" to 0x1E88E5, "Navy" to 0x000080,
        "Purple" to 0x8E24AA, "Violet" to 0xEE82EE, "Magenta" to 0xFF00FF, "Gold" to 0xFFD700,
    )

    /**
     * The nearest name by a weighted RGB distance (the eye is most sensitive to green, least to
     * blue), so a dim red reads Maroon rather than Brown.
     */
    fun nameOf(color: Int): String = NAMED.minBy { (_, named) ->
        val dr = Color.red(color) - (named shr 16 and 0xFF)
        val dg = Color.green(color) - (named shr 8 and 0xFF)
        val db = Color.blue(color) - (named and 0xFF)
        2 * dr * dr + 4 * dg * dg + 3 * db * db
    }.first

    fun hex(color: Int) = "#%06X".format(color and 0xFFFFFF)

    fun rgb(color: Int) = "${Color.red(color)}, ${Color.green(color)}, ${Color.blue(color)}"

    /** The mean colour of the block of [size] × [size] pixels at the centre of [frame]. */
    fun centre(frame: Bitmap, size: Int = 9): Int {
        val half = size / 2
        val cx = frame.width / 2
        val cy = frame.height / 2
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        for (y in (cy - half).coerceAtLeast(0)..(cy + half).coerceAtMost(frame.height - 1)) {
            for (x in (cx - half).coerceAtLeast(0)..(cx + half).coerceAtMost(frame.width - 1)) {
                val p = frame.getPixel(x, y)
                r += Color.red(p); g += Color.green(p); b += Color.blue(p); n++
            }
        }
        return Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
    }
}
