/*
 * Contract for a code scanner: results arrive through the callback, and history takes a limit that
 * defaults to 30.
 */
package com.norvolio.smarttools.pd

interface BarcodeScanner {
    fun scan(onResult: (ScanResult) -> Unit)
    fun stop()
    fun history(limit: Int = 30): List<ScanResult>
}
