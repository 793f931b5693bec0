/*
 * Every render stops the scanner, clears the scanning flag and rebuilds the screen. Only
 * renderScanner's camera branch starts a scan, and only when no result is on show. A scan result
 * arrives through onScanned, which stores it in shown, logs it and renders again, so the scanner
 * stops after the first code. onResume and onPause start and stop the scanner around the visible
 * lifetime, guided by the scanning flag. A tap on a history entry goes through the same
 * shown-then-render path as a new scan, without logging it.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.BarcodeScanner
import com.norvolio.smarttools.pd.ContentKind
import com.norvolio.smarttools.pd.PdFormat
import com.norvolio.smarttools.pd.ScanResult
import com.norvolio.smarttools.pd.ZxingBarcodeScanner
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.util.CameraXFrames
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely
import com.norvolio.smarttools.view.ScanOverlayView

/**
 * Barcode / QR Scanner: the camera's picture under a scan window; the first code that
 * [BarcodeScanner] reads is shown with what it holds and a way to open, copy or scan again. Past
 * scans are listed below and open again on a tap.
 */
class BarcodeScannerActivity : BaseToolActivity() {

    /** The camera's picture; one view, put back in the scan window on each redraw. */
    private val preview by lazy { PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    /**
     * Made on first use; the lambda handed to CameraXFrames shows the cannot-start toast.
     */
    private val scanner: BarcodeScanner by lazy {
        ZxingBarcodeScanner(this, CameraXFrames(this, preview) { toast(getString(R.string.pd_scan_cant_start)) })
    }
    /** Whether the scan window is on screen, so scanning runs. */
    private var scanning = false
    /** The code on show; scanning waits while there is one. */
    private var shown: ScanResult? = null

    /**
     * Whatever the person answers, the screen is rebuilt, showing the camera if permission was
     * granted or the request again if not.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    override val toolTitle: String get() = getString(R.string.pd_scan_title)

    override fun buildContent() = render()

    private fun hasCamera() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    private fun hasPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun onResume() {
        super.onResume()
        // The flag is true only while the camera view is on screen, so returning to the app does
        // not start scanning under a result or a permission prompt.
        if (scanning) scanner.scan(::onScanned)
    }

    override fun onPause() {
        super.onPause()
        scanner.stop()
    }

    private fun render() {
        content.removeAllViews()
        // Every branch below starts from a stopped scanner; only the camera branch starts it
        // again.
        scanner.stop()
        scanning = false
        when {
            !hasCamera() -> moduleEmptyState(R.drawable.ic_tool_document_scanner, getString(R.string.pd_scan_no_cam), getString(R.string.pd_scan_no_cam_msg))
            !hasPermission() -> {
                moduleEmptyState(R.drawable.ic_tool_document_scanner, getString(R.string.pd_scan_perm_title), getString(R.string.pd_scan_perm_msg))
                addPrimaryButton(getString(R.string.pd_scan_grant)).setOnClickListener { permission.launch(Manifest.permission.CAMERA) }
            }
            else -> renderScanner()
        }
        renderHistory()
    }

    private fun renderScanner() {
        val result = shown
        if (result != null) {
            renderResult(result)
            return
        }
        (preview.parent as? FrameLayout)?.removeView(preview)
        val frame = FrameLayout(this).apply {
            addView(preview, FrameLayout.LayoutParams(-1, -1))
            addView(ScanOverlayView(context), FrameLayout.LayoutParams(-1, -1))
        }
        content.addView(MaterialCardView(this).apply {
            setCardBackgroundColor(colorInt(R.color.st_cam_surface))
            radius = dp(22).toFloat(); cardElevation = 0f; strokeWidth = 0
            addView(frame, FrameLayout.LayoutParams(-1, -1))
        }, LinearLayout.LayoutParams(-1, dp(300)))
        content.addView(TextView(this).apply {
            text = getString(R.string.pd_scan_hint); gravity = Gravity.CENTER; textSize = 13.5f
            setTextColor(colorInt(R.color.st_sub))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        scanning = true
        scanner.scan(::onScanned)
    }

    private fun onScanned(result: ScanResult) {
        // A result that arrives after the activity is finishing is dropped rather than redrawing a
        // dead screen.
        if (isFinishing || isDestroyed) return
        shown = result
        // Logs the kind name and at most the first 60 characters of the code.
        logHistory(kindName(result.kind), result.raw.take(60))
        render()
    }

    private fun renderResult(result: ScanResult) {
        addHero(0).set(getString(R.string.pd_scan_result), kindName(result.kind), null, formatName(result))
        addCard().custom(TextView(this).apply {
            text = result.raw; textSize = 16f; setTextIsSelectable(true)
            setTypeface(Typeface.MONOSPACE); setTextColor(colorInt(R.color.st_text))
        }, topDp = 14, bottomDp = 14)
        openIntent(result)?.let { intent ->
            addPrimaryButton(getString(R.string.pd_scan_open)).setOnClickListener { startActivitySafely(intent) }
        }
        addSecondaryButton(getString(R.string.pd_scan_copy)) { copyToClipboard(getString(R.string.pd_scan_title), result.raw) }
        addSecondaryButton(getString(R.string.pd_scan_again)) {
            shown = null
            render()
        }
    }

    /** What opening the code does: visit a link, dial a number, write an email; nothing for the rest. */
    private fun openIntent(result: ScanResult): Intent? {
        val raw = result.raw.trim()
        return when (result.kind) {
            ContentKind.URL -> Intent(Intent.ACTION_VIEW, Uri.parse(if (raw.contains("://")) raw else "https://$raw"))
            ContentKind.PHONE -> Intent(Intent.ACTION_DIAL, Uri.parse(raw))
            ContentKind.EMAIL -> if (raw.startsWith("mailto:", ignoreCase = true) || !raw.contains(':'))
                Intent(Intent.ACTION_SENDTO, Uri.parse(if (raw.contains(':')) raw else "mailto:$raw")) else null
            else -> null
        }
    }

    private fun renderHistory() {
        // The history comes from the scanner, not from this screen's log.
        val history = scanner.history(20)
        sectionLabel(getString(R.string.pd_scan_history))
        val card = addCard(6)
        if (history.isEmpty()) {
            card.row(getString(R.string.pd_scan_no_history), "")
            return
        }
        history.forEach { scan ->
            card.custom(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                isClickable = true
                // Shows that past code in the result view, which also takes the camera off screen.
                setOnClickListener { shown = scan; render() }
                addView(TextView(context).apply {
                    text = scan.raw; textSize = 14.5f; maxLines = 1; setTextColor(colorInt(R.color.st_text))
                })
                addView(TextView(context).apply {
                    text = getString(R.string.pd_scan_meta, kindName(scan.kind), PdFormat.relativeTime(scan.epochMillis))
                    textSize = 11.5f; setTextColor(colorInt(R.color.st_sub))
                })
            }, topDp = 6, bottomDp = 6)
        }
        addSecondaryButton(getString(R.string.pd_scan_clear_history)) {
            (scanner as? ZxingBarcodeScanner)?.clearHistory()
            render()
        }
    }

    /**
     * For example QR_CODE is shown as QR-CODE.
     */
    private fun formatName(result: ScanResult) = result.format.name.replace('_', '-')

    /**
     * Used as a value, this when must cover every ContentKind, so a new kind needs its own string
     * here.
     */
    private fun kindName(kind: ContentKind) = getString(when (kind) {
        ContentKind.URL -> R.string.pd_scan_kind_url
        ContentKind.TEXT -> R.string.pd_scan_kind_text
        ContentKind.WIFI -> R.string.pd_scan_kind_wifi
        ContentKind.CONTACT -> R.string.pd_scan_kind_contact
        ContentKind.EMAIL -> R.string.pd_scan_kind_email
        ContentKind.PHONE -> R.string.pd_scan_kind_phone
        ContentKind.PRODUCT -> R.string.pd_scan_kind_product
    })
}
