// Part of the ML Kit document-scanner stand-in (stubs/com/google/mlkit/vision/documentscanner):
// the scan screen. ML Kit's own screen films the pages with the camera, or imports them from the
// gallery; here the person picks the page photos, as the scanner's gallery import does.
package com.norvolio.smarttools.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Opens the picker for the page photos at once, then finishes with the scan: each picked photo
 * (up to the page limit) as a JPEG page, and an A4 PDF with one photo a page. Picking nothing, or
 * only files that aren't images, cancels the scan.
 */
class DocumentScannerStandInActivity : ComponentActivity() {

    private val picker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val result = runCatching { scan(uris.take(intent.getIntExtra(EXTRA_PAGE_LIMIT, Int.MAX_VALUE))) }.getOrNull()
        if (result == null) setResult(Activity.RESULT_CANCELED) else setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) picker.launch("image/*")
    }

    /** The result intent for [uris], or null when none of them is an image. */
    private fun scan(uris: List<Uri>): Intent? {
        val folder = File(cacheDir, "mlkit_docscan/${System.currentTimeMillis()}").apply { mkdirs() }
        val pages = uris.mapNotNull { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        if (pages.isEmpty()) return null
        val result = Intent().putExtra(EXTRA_PAGE_COUNT, pages.size)
        if (intent.getBooleanExtra(EXTRA_JPEG, true)) {
            val files = pages.mapIndexed { i, bitmap ->
                File(folder, "page_${i + 1}.jpg").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            }
            result.putStringArrayListExtra(EXTRA_PAGES, ArrayList(files.map { Uri.fromFile(it).toString() }))
        }
        if (intent.getBooleanExtra(EXTRA_PDF, true)) {
            val pdf = File(folder, "scan.pdf")
            val document = PdfDocument()
            pages.forEachIndexed { i, bitmap ->
                val page = document.startPage(PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, i + 1).create())
                // The photo fills the page inside a margin, keeping its shape.
                val scale = minOf((A4_WIDTH - 2 * MARGIN).toFloat() / bitmap.width, (A4_HEIGHT - 2 * MARGIN).toFloat() / bitmap.height)
                val w = (bitmap.width * scale).toInt()
                val h = (bitmap.height * scale).toInt()
                val left = (A4_WIDTH - w) / 2
                val top = (A4_HEIGHT - h) / 2
                page.canvas.drawBitmap(bitmap, null, Rect(left, top, left + w, top + h), null)
                document.finishPage(page)
            }
            pdf.outputStream().use { document.writeTo(it) }
            document.close()
            result.putExtra(EXTRA_PDF_URI, Uri.fromFile(pdf).toString())
        }
        return result
    }

    companion object {
        const val EXTRA_PAGE_LIMIT = "mlkit_docscan.page_limit"
        const val EXTRA_JPEG = "mlkit_docscan.jpeg"
        const val EXTRA_PDF = "mlkit_docscan.pdf"
        const val EXTRA_PAGES = "mlkit_docscan.pages"
        const val EXTRA_PDF_URI = "mlkit_docscan.pdf_uri"
        const val EXTRA_PAGE_COUNT = "mlkit_docscan.page_count"

        /** A4 in PDF points. */
        private const val A4_WIDTH = 595
        private const val A4_HEIGHT = 842
        private const val MARGIN = 24
    }
}
