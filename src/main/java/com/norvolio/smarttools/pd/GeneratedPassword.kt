package com.norvolio.smarttools.pd

/** One generated password: the string + its precomputed entropy in bits. */
data class GeneratedPassword(
    val value: String,
    val entropyBits: Double,
) {
    /**
     * Each getter recomputes PwFormat.strength; nothing is cached between the two.
     */
    val strengthLevel: Int get() = PwFormat.strength(entropyBits).first
    val strengthLabel: String get() = PwFormat.strength(entropyBits).second
}
