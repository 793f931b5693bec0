// Part of the ML Kit document-scanner stand-in (stubs/com/google/mlkit/vision/documentscanner):
// what a finished scan hands back.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri
import com.norvolio.smarttools.stubs.DocumentScannerStandInActivity

/** The scanned pages as JPEG files and the PDF of them, each when its format was asked for. */
class GmsDocumentScanningResult private constructor(val pages: List<Page>?, val pdf: Pdf?) {

    class Page internal constructor(val imageUri: Uri)

    class Pdf internal constructor(val uri: Uri, val pageCount: Int)

    companion object {
        /** The result of a scan screen's result intent, or null when it carries none. */
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            if (intent == null || !intent.hasExtra(DocumentScannerStandInActivity.EXTRA_PAGE_COUNT)) return null
            val pages = intent.getStringArrayListExtra(DocumentScannerStandInActivity.EXTRA_PAGES)?.map { Page(Uri.parse(it)) }
            val pdf = intent.getStringExtra(DocumentScannerStandInActivity.EXTRA_PDF_URI)?.let {
                Pdf(Uri.parse(it), intent.getIntExtra(DocumentScannerStandInActivity.EXTRA_PAGE_COUNT, 0))
            }
            return GmsDocumentScanningResult(pages, pdf)
        }
    }
}
