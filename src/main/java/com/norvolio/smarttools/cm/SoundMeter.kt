package com.norvolio.smarttools.cm

/** The live meter plus its calibration surface. */
interface SoundMeter {
    /** Current calibration offset in dB. */
    var calibrationOffset: Double
    /**
     * This is the only microphone check; start and stop have no way to report a missing
     * microphone.
     */
    fun hasMic(): Boolean
    /** Begins emitting readings to [onReading]. */
    fun start(onReading: (SoundReading) -> Unit)
    /** Stops emitting and returns the session stats. */
    fun stop(): SoundStats
}
