package com.norvolio.smarttools.cm

/** A reading of the held device: the raw angle and everything derived from it. */
data class ProtractorReading(val degrees: Float) {
    /**
     * Each derived value is recomputed from degrees on every access, never stored.
     */
    val complement: Float get() = AngleMath.complement(degrees)
    val supplement: Float get() = AngleMath.supplement(degrees)
    val type: String get() = AngleMath.typeOf(degrees)
}
