package com.norvolio.smarttools.cm

/** One live sample: the sound level and its amplitude buffer. */
data class SoundReading(val spl: Double, val amplitudeBuffer: FloatArray) {
    /**
     * Computed on each access; data class equality compares amplitudeBuffer by reference.
     */
    val word: String get() = CmFormat.dbWord(spl)
}
