// Part of the ML Kit document-scanner stand-in (stubs/com/google/mlkit/vision/documentscanner):
// the scanner's settings, as ML Kit names them.
package com.google.mlkit.vision.documentscanner

/** What a scan may do and what it hands back. */
class GmsDocumentScannerOptions private constructor(
    val galleryImportAllowed: Boolean,
    val pageLimit: Int,
    val resultFormats: Set<Int>,
    val scannerMode: Int,
) {
    class Builder {
        private var galleryImportAllowed = false
        private var pageLimit = Int.MAX_VALUE
        private var resultFormats = setOf(RESULT_FORMAT_JPEG, RESULT_FORMAT_PDF)
        private var scannerMode = SCANNER_MODE_FULL

        fun setGalleryImportAllowed(allowed: Boolean) = apply { galleryImportAllowed = allowed }
        fun setPageLimit(limit: Int) = apply { pageLimit = limit }
        fun setResultFormats(resultFormat: Int, vararg additionalResultFormats: Int) =
            apply { resultFormats = setOf(resultFormat) + additionalResultFormats.toSet() }
        fun setScannerMode(mode: Int) = apply { scannerMode = mode }
        fun build() = GmsDocumentScannerOptions(galleryImportAllowed, pageLimit, resultFormats, scannerMode)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
        const val SCANNER_MODE_FULL = 1
    }
}
