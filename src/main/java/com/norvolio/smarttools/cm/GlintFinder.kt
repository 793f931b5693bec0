package com.norvolio.smarttools.cm

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Looks for a camera lens's glint in a frame: a lens lit by the torch throws back a small, very
 * bright point. A frame where bright pixels are a tiny share is a glint; one where they cover
 * much of the picture is a lamp or a window, and says nothing.
 */
object GlintFinder {

    enum class Verdict { CLEAR, GLINT, TOO_BRIGHT }

    /** What a frame shows; [x] and [y] place the glint as fractions of the width and height. */
    data class Scan(val verdict: Verdict, val x: Float = 0f, val y: Float = 0f)

    /** Luminance from which a pixel counts as a highlight. */
    const val HOT = 240
    /** Beyond this share of hot pixels the bright part is too large for a lens. */
    const val MAX_SHARE = 0.02

    fun scan(frame: Bitmap): Scan {
        // A small copy is enough to find a point and keeps the check quick on each frame.
        val width = minOf(frame.width, 96)
        val height = maxOf(1, frame.height * width / frame.width)
        val small = if (width == frame.width) frame else Bitmap.createScaledBitmap(frame, width, height, true)
        var hot = 0; var sumX = 0L; var sumY = 0L
        for (y in 0 until height) for (x in 0 until width) {
            val p = small.getPixel(x, y)
            val luminance = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000
            if (luminance >= HOT) { hot++; sumX += x; sumY += y }
        }
        return when {
            hot == 0 -> Scan(Verdict.CLEAR)
            hot > width * height * MAX_SHARE -> Scan(Verdict.TOO_BRIGHT)
            else -> Scan(Verdict.GLINT, (sumX.toFloat() / hot + 0.5f) / width, (sumY.toFloat() / hot + 0.5f) / height)
        }
    }
}
