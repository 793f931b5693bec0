/*
 * Holds one speed test's measurements and connection details; the grade depends only on download
 * speed.
 */
package com.norvolio.smarttools.dn

data class SpeedResult(
    val downloadMbps: Double, val uploadMbps: Double,
    val pingMs: Int, val jitterMs: Int, val server: String, val isp: String, val connType: String,
) {
    val grade: String get() = DnFormat.speedGrade(downloadMbps)
}
