/*
 * Runs a suspending speed test and reports two numbers plus the current phase through a callback.
 */
package com.norvolio.smarttools.dn

interface SpeedTestClient {
    suspend fun run(onProgress: (Double, Double, Phase) -> Unit): SpeedResult
    enum class Phase { PING, DOWNLOAD, UPLOAD }
}
