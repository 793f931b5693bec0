/*
 * Computes the angle at a vertex between two points, plus its complement, its supplement and a
 * named angle type.
 */
package com.norvolio.smarttools.cm

import kotlin.math.abs
import kotlin.math.atan2

object AngleMath {
    fun between(vx: Float, vy: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val a1 = atan2((ay - vy).toDouble(), (ax - vx).toDouble())
        val a2 = atan2((by - vy).toDouble(), (bx - vx).toDouble())
        var d = Math.toDegrees(abs(a1 - a2))
        // The raw difference spans 0–360°, and folding keeps the interior angle: for example, 170°
        // and −170° give 340°, which is returned as 20°.
        if (d > 180.0) d = 360.0 - d
        return d.toFloat()
    }
    fun complement(deg: Float) = 90f - deg
    fun supplement(deg: Float) = 180f - deg
    fun typeOf(deg: Float): String = when {
        deg < 90f -> "Acute"; deg == 90f -> "Right"; deg < 180f -> "Obtuse"; else -> "Straight"
    }
}
