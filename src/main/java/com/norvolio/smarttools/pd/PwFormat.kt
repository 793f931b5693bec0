/*
 * Supplies password character pools, joins the selected pools into one charset, and rates strength
 * in entropy bits from the length and charset size.
 */
package com.norvolio.smarttools.pd

object PwFormat {
    const val UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ"          // no I/O
    const val UPPER_ALL = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    const val LOWER = "abcdefghijkmnopqrstuvwxyz"          // no l
    const val LOWER_ALL = "abcdefghijklmnopqrstuvwxyz"
    const val DIGITS = "23456789"                          // no 0/1
    const val DIGITS_ALL = "0123456789"
    const val SYMBOLS = "!@#\$%^&*()-_=+[]{};:,.?"

    data class Options(
        val length: Int,
        val upper: Boolean,
        val lower: Boolean,
        val digits: Boolean,
        val symbols: Boolean,
        val excludeLookAlikes: Boolean,
    )

    /**
     * Pools are joined in a fixed order. If no option is selected, the charset is empty.
     */
    fun charset(o: Options): String = buildString {
        if (o.upper) append(if (o.excludeLookAlikes) UPPER else UPPER_ALL)
        if (o.lower) append(if (o.excludeLookAlikes) LOWER else LOWER_ALL)
        if (o.digits) append(if (o.excludeLookAlikes) DIGITS else DIGITS_ALL)
        if (o.symbols) append(SYMBOLS)
    }

    /**
     * Bits are the length times log2 of the charset size, so 16 characters from a set of 85 give
     * about 102.5 bits.
     */
    fun entropyBits(length: Int, charsetSize: Int): Double =
        if (charsetSize <= 1) 0.0 else length * (kotlin.math.ln(charsetSize.toDouble()) / kotlin.math.ln(2.0))

    /**
     * Thresholds are in bits. For example, 8 characters from all 10 digits give about 26.6 bits,
     * which rates Weak.
     */
    fun strength(entropyBits: Double): Pair<Int, String> = when {
        entropyBits < 28 -> 1 to "Weak"
        entropyBits < 50 -> 2 to "Fair"
        entropyBits < 80 -> 3 to "Strong"
        else -> 4 to "Very strong"
    }
}
