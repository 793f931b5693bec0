/*
 * Runs a document-scanning tool: it starts the ML Kit scanner, shows the returned page images, and
 * lets the user save the returned PDF into Downloads or share it. startScan gets an intent sender
 * from the scanner client and hands it to scanLauncher. The launcher callback stores pages and
 * pdfUri and draws the result screen. buildContent, and the remove handler in the history list,
 * choose the idle or result screen by whether pages is empty. A successful save records the file
 * in a SharedPreferences JSON history, clears the scan state and returns to the idle screen; both
 * screens end by redrawing that history.
 */
package com.norvolio.smarttools.tools

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely

import org.json.JSONArray
import org.json.JSONObject

/**
 * Scan Document — a tool built on the ML Kit Document Scanner.
 * Produces JPEG pages and a PDF; the PDF can be saved or shared.
 */
class DocumentScannerActivity : BaseToolActivity() {

    /**
     * Image URIs of the last scan's pages. Being non-empty is what makes the result screen show
     * instead of the idle one.
     */
    private var pages: List<Uri> = emptyList()
    /**
     * Set only from the scanner result and cleared after a successful save. The save and share
     * buttons appear only while it is non-null.
     */
    private var pdfUri: Uri? = null
    /**
     * Holds the saved-PDF history under the key "scanned" as a JSON array string. It is created
     * lazily on first read or write.
     */
    private val sp by lazy { getSharedPreferences("stp_docscan", MODE_PRIVATE) }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. A cancelled scan, or a result that cannot be parsed, returns
     * early and leaves the previous pages, PDF and screen untouched.
     */
    private val scanLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val r = GmsDocumentScanningResult.fromActivityResultIntent(res.data) ?: return@registerForActivityResult
        // A result without pages becomes an empty list, so the result screen still renders,
        // showing a count of zero and no cards.
        pages = r.pages?.map { it.imageUri } ?: emptyList()
        pdfUri = r.pdf?.uri
        renderResult()
    }

    override val toolTitle: String
        get() = getString(R.string.ds_title)

    override fun buildContent() {
        if (pages.isEmpty()) renderIdle() else renderResult()
    }

    private fun renderIdle() {
        content.removeAllViews()
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Less top padding is used when a history list will be appended below, so the stacked
            // content sits higher.
            setPadding(dp(8), dp(if (scannedPdfs().isEmpty()) 48 else 24), dp(8), dp(8))
        }

        val chip = FrameLayout(this).apply { setBackgroundResource(R.drawable.bg_icon_chip) }
        chip.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.ic_tool_document_scanner)
                setColorFilter(colorInt(R.color.st_accent))
            },
            FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER)
        )
        wrap.addView(chip, LinearLayout.LayoutParams(dp(72), dp(72)))

        wrap.addView(
            TextView(this).apply {
                text = getString(R.string.ds_idle_title)
                setTextColor(colorInt(R.color.st_text))
                textSize = 19f
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(18) }
        )
        wrap.addView(
            TextView(this).apply {
                text = getString(R.string.ds_idle_msg)
                setTextColor(colorInt(R.color.st_sub))
                textSize = 14f
                gravity = Gravity.CENTER
                setLineSpacing(0f, 1.2f)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10); leftMargin = dp(24); rightMargin = dp(24) }
        )
        wrap.addView(
            MaterialButton(this).apply {
                text = getString(R.string.ds_scan_btn)
                isAllCaps = false
                textSize = 16f
                setBackgroundResource(R.drawable.bg_button_primary)
                // Clearing the tint lets the drawable background show instead of Material's
                // default tint over it.
                backgroundTintList = null
                setTextColor(colorInt(R.color.st_white))
                setWidth(dp(240))
                setOnClickListener { startScan() }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52))
                .apply { topMargin = dp(26) }
        )
        content.addView(wrap, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        appendScannedList()
    }

    private fun renderResult() {
        // Each render rebuilds the whole content area, so calling it again never duplicates views.
        content.removeAllViews()

        sectionLabel(getString(R.string.ds_pages_scanned, pages.size))
        pages.forEach { uri ->
            val card = MaterialCardView(this).apply {
                setCardBackgroundColor(colorInt(R.color.st_surface))
                strokeColor = colorInt(R.color.st_border)
                strokeWidth = dp(1)
                radius = dp(14).toFloat()
                cardElevation = 0f
            }
            card.addView(
                ImageView(this).apply {
                    setImageURI(uri)
                    adjustViewBounds = true
                    // Together with adjustViewBounds, this caps tall pages at 360dp while keeping
                    // their aspect ratio.
                    maxHeight = dp(360)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            content.addView(
                card,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(12) }
            )
        }

        if (pdfUri != null) {
            addPrimaryButton(getString(R.string.ds_save_pdf)).apply {
                icon = ContextCompat.getDrawable(this@DocumentScannerActivity, R.drawable.ic_file_doc)
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                setOnClickListener { savePdf() }
            }
            secondaryButton(getString(R.string.ds_share_pdf)) { sharePdf() }
        }
        // Buttons are added in call order, so this always comes after the save and share buttons
        // when those are present.
        secondaryButton(getString(R.string.ds_scan_again)) { startScan() }
        appendScannedList()
    }

    /** Copy the ML Kit PDF into Downloads/ so it's a real, reusable PDF file. */
    private fun savePdf() {
        val src = pdfUri ?: return
        // Below Android 10, MediaStore.Downloads and RELATIVE_PATH are unavailable, so saving
        // falls back to the share sheet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            sharePdf(); return
        }
        // The millisecond timestamp keeps names distinct for saves made at different moments.
        val name = "Scan_${System.currentTimeMillis()}.pdf"
        val cv = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // The insert creates the Downloads entry before any bytes are written. A null URI means
        // the provider refused it.
        val out = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
        if (out == null) { toast(getString(R.string.ds_couldnt_save)); return }
        // Exceptions from opening either stream or from copying land in onFailure.
        runCatching {
            contentResolver.openOutputStream(out)?.use { dst ->
                contentResolver.openInputStream(src)?.use { it.copyTo(dst) }
            }
        }.onSuccess {
            addScannedPdf(out, name)
            Analytics.action(this, toolTitle, "doc_saved", "pages" to pages.size.toString())
            // The scan state is cleared before renderIdle, so the activity now counts as idle for
            // later rebuilds.
            pages = emptyList(); pdfUri = null
            toast(getString(R.string.ds_saved_downloads))
            renderIdle()
        }.onFailure {
            // Removes the partly written Downloads entry. It is wrapped so that a failed delete
            // cannot mask the error toast.
            runCatching { contentResolver.delete(out, null, null) }
            toast(getString(R.string.ds_couldnt_save))
        }
    }

    private fun sharePdf() {
        val uri = pdfUri ?: return
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The receiving app needs this grant to read the scanner's content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A chooser is built so the user picks a target app each time.
        startActivitySafely(Intent.createChooser(sendIntent, getString(R.string.ds_share_pdf)))
    }

    // ── Scanned PDF history (in-app viewer list, persists across launches) ──
    // Stores { uri, name } of PDFs saved into Downloads/, newest first, at most 15.

    private fun scannedPdfs(): List<Pair<Uri, String>> = runCatching {
        // A missing key reads as an empty array. Malformed JSON makes the whole history read as
        // empty through runCatching, and a bad entry is skipped.
        val arr = JSONArray(sp.getString("scanned", "[]"))
        (0 until arr.length()).mapNotNull { runCatching {
            // An entry missing "uri" or "name" throws here and becomes null, so mapNotNull drops
            // it.
            val o = arr.getJSONObject(it)
            Uri.parse(o.getString("uri")) to o.getString("name")
        }.getOrNull() }
    }.getOrDefault(emptyList())

    private fun addScannedPdf(uri: Uri, name: String) {
        // The list is deduplicated by URI, so saving an existing URI moves it to the front with
        // the new name. For example, [A, B, C] plus B gives [B, A, C].
        val list = scannedPdfs().filter { it.first != uri }.toMutableList()
        list.add(0, uri to name)
        // This keeps the 15 newest entries; adding a 16th drops the oldest.
        saveScanned(list.take(15))
    }

    private fun removeScanned(uri: Uri) {
        // Removing a URI that is not present rewrites the same list unchanged.
        saveScanned(scannedPdfs().filter { it.first != uri })
    }

    private fun saveScanned(list: List<Pair<Uri, String>>) {
        val arr = JSONArray()
        for ((uri, name) in list) arr.put(JSONObject().apply {
            put("uri", uri.toString()); put("name", name)
        })
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next scannedPdfs call sees the change.
        sp.edit().putString("scanned", arr.toString()).apply()
    }

    /** Appends the stacked list of saved PDFs (tap to open, ✕ to remove). */
    private fun appendScannedList() {
        // The history is re-read on every render, so removals and new saves show up without
        // separate state.
        val saved = scannedPdfs()
        if (saved.isEmpty()) return
        sectionLabel(getString(R.string.ds_scanned_pdfs))
        val card = addCard()
        saved.forEach { (uri, name) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setOnClickListener { openInViewer(uri) }
            }
            row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_tool_pdf_viewer)
                setColorFilter(colorInt(R.color.st_accent))
            }, LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(12) })
            row.addView(TextView(this).apply {
                text = name
                setTextColor(colorInt(R.color.st_text))
                textSize = 14f
                maxLines = 1
                // Middle ellipsis keeps both the start of the name and the ".pdf" ending visible.
                ellipsize = TextUtils.TruncateAt.MIDDLE
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_close)
                setColorFilter(colorInt(R.color.st_sub))
                setPadding(dp(6), dp(6), dp(6), dp(6))
                isClickable = true
                setOnClickListener {
                    removeScanned(uri)
                    // This redraws whichever screen is current, so the removed row disappears
                    // without losing an in-progress scan.
                    if (pages.isEmpty()) renderIdle() else renderResult()
                }
            }, LinearLayout.LayoutParams(dp(30), dp(30)))

            card.custom(row, 14, 10)
        }
    }

    private fun openInViewer(uri: Uri) {
        // The viewer receives the saved PDF's URI as the intent data.
        startActivity(Intent(this, PdfViewerActivity::class.java).setData(uri))
    }

    /**
     * Appends a full-width 50dp button to the end of content and wires the click to the given
     * action.
     */
    private fun secondaryButton(label: String, action: () -> Unit) {
        MaterialButton(this).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            setBackgroundResource(R.drawable.bg_field)
            backgroundTintList = null
            setTextColor(colorInt(R.color.st_accent))
            setOnClickListener { action() }
        }.also {
            content.addView(
                it,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
                    .apply { topMargin = dp(10) }
            )
        }
    }

    private fun startScan() {
        // The scanner accepts up to 15 pages, allows gallery import and returns both JPEG pages
        // and a PDF in full scanner mode.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(15)
            .setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                GmsDocumentScannerOptions.RESULT_FORMAT_PDF
            )
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()

        val client = GmsDocumentScanning.getClient(options)
        // Getting the intent is asynchronous, so the launch happens only in the success listener.
        // On failure, the error message is cut to 60 characters, or replaced with "error" when it
        // is null.
        client.getStartScanIntent(this)
            .addOnSuccessListener { sender ->
                scanLauncher.launch(IntentSenderRequest.Builder(sender).build())
            }
            .addOnFailureListener { e ->
                toast(getString(R.string.ds_scanner_unavailable, e.message?.take(60) ?: "error"))
            }
    }
}
