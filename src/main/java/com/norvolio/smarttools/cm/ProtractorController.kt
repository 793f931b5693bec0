package com.norvolio.smarttools.cm

/** The protractor reading plus its persistence surface. */
interface ProtractorController {
    fun current(): ProtractorReading
    fun cameraUnderlayEnabled(): Boolean

    /** Persists [name]/[degrees]; returns the assigned id. */
    fun save(name: String, degrees: Float): Long

    fun saved(): List<SavedAngle>
    /**
     * Expects an id returned by save or carried by a SavedAngle from saved().
     */
    fun delete(id: Long)

    /** Averaged reading in degrees. */
    fun averageDegrees(): Float
}
