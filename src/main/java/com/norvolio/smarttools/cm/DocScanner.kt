/*
 * Contract for a multi-page scanner: capture pages, filter or remove them by id, then export a
 * PDF.
 */
package com.norvolio.smarttools.cm

interface DocScanner {
    suspend fun capture(mode: ScanMode): ScannedPage
    fun edges(): EdgeQuad
    fun applyFilter(pageId: Long, filter: ScanFilter)
    fun removePage(pageId: Long)
    suspend fun exportPdf(): String
    fun pages(): List<ScannedPage>
}
