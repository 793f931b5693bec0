// Part of the ML Kit document-scanner stand-in (stubs/com/google/mlkit/vision/documentscanner):
// ML Kit's scanner is a Play services screen that no host here has. The stand-in's scan screen
// (com.norvolio.smarttools.stubs.DocumentScannerStandInActivity) is a device flow: the person
// picks the page photos, which come back as the scanned pages and as one PDF of them.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.norvolio.smarttools.stubs.DocumentScannerStandInActivity

/** Hands out document scanners. */
object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}

/** Starts scans with its options. */
class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {

    /** The scan screen to launch for a result; its result is read by [GmsDocumentScanningResult]. */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(activity, DocumentScannerStandInActivity::class.java)
            .putExtra(DocumentScannerStandInActivity.EXTRA_PAGE_LIMIT, options.pageLimit)
            .putExtra(DocumentScannerStandInActivity.EXTRA_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_JPEG in options.resultFormats)
            .putExtra(DocumentScannerStandInActivity.EXTRA_PDF, GmsDocumentScannerOptions.RESULT_FORMAT_PDF in options.resultFormats)
        val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Tasks.forResult(pending.intentSender)
    }
}
