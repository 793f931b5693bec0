/*
 * Light-sensor source that streams readings and keeps a log with min, average and max stats,
 * alongside a fixed reference table.
 */
package com.norvolio.smarttools.cm

interface LuxProvider {
    fun hasSensor(): Boolean
    fun observe(onReading: (LuxReading) -> Unit)
    fun stop()
    fun log(): List<LuxLogEntry>
    fun stats(): LuxStats                 // min/avg/max

    companion object {
        /**
         * approxLux holds one representative number per row, for example 400 for the 300–500 lx
         * office range.
         */
        val REFERENCE = listOf(
            LuxReference("Moonlight", "0.1 – 1 lx", 1f),
            LuxReference("Living room", "50 lx", 50f),
            LuxReference("Office / reading", "300 – 500 lx", 400f),
            LuxReference("Overcast day", "1,000 lx", 1000f),
            LuxReference("Direct sunlight", "100,000 lx", 100_000f),
        )
    }
}
