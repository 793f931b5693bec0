/*
 * Computes BMI from kilograms and centimetres and maps it to a label with an HTone severity.
 */
package com.norvolio.smarttools.hs

/** BMI ranges. */
object BmiMath {
    fun bmi(kg: Double, heightCm: Double): Double {
        val m = heightCm / 100.0
        // Non-positive height returns 0.0, which classify reports as Underweight.
        return if (m > 0) kg / (m * m) else 0.0
    }

    fun classify(bmi: Double): Pair<String, HTone> = when {
        bmi < 18.5 -> "Underweight" to HTone.WARN
        bmi < 25.0 -> "Healthy" to HTone.GOOD
        bmi < 30.0 -> "Overweight" to HTone.WARN
        else -> "Obese" to HTone.DANGER
    }
}
