/*
 * Contract for turning a QR request into encoded output or a PNG export.
 */
package com.norvolio.smarttools.pd

interface QrGenerator {
    fun encode(request: QrRequest): String
    suspend fun exportPng(request: QrRequest): String
}
