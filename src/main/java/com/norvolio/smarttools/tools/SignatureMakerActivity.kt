/*
 * Builds a white signature pad with chip rows for ink colour and stroke width, plus share, undo
 * and clear buttons. Each chip position is used as an index into the inks and widths lists.
 * Because of this, the pad is set by hand to match the chips that start selected. Sharing renders
 * the pad to a bitmap, writes it as a PNG under cache/shared and sends a content URI through a
 * chooser.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely
import com.norvolio.smarttools.view.SignatureView
import java.io.File
import java.io.FileOutputStream

/**
 * Sign with a finger and share the signature as a PNG.
 */
class SignatureMakerActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.sig_title)

    /**
     * Assigned in buildContent, and the chip listeners and share() read it, so none of them may
     * run before buildContent.
     */
    private lateinit var pad: SignatureView

    /**
     * Opaque ARGB colours, in the same order as the black, blue and red chip labels.
     */
    private val inks = listOf(0xFF14141E.toInt(), 0xFF1B3A8C.toInt(), 0xFF9C1F1F.toInt())
    /**
     * In the same order as the thin, medium and thick chips.
     */
    private val widths = listOf(4f, 7f, 11f)

    override fun buildContent() {
        pad = SignatureView(this).apply { setBackgroundColor(Color.WHITE) }
        content.addView(pad, LinearLayout.LayoutParams(MATCH_PARENT, dp(260)).apply { topMargin = dp(4) })

        sectionLabel(getString(R.string.sig_ink))
        addChipRow(listOf(getString(R.string.sig_ink_black), getString(R.string.sig_ink_blue), getString(R.string.sig_ink_red)))
            .onChange { pad.inkColor = inks[it] }
        // Matches the first ink chip, which starts selected.
        pad.inkColor = inks[0]

        sectionLabel(getString(R.string.sig_stroke))
        addChipRow(listOf(getString(R.string.sig_thin), getString(R.string.sig_medium), getString(R.string.sig_thick)), 1)
            .onChange { pad.inkWidth = widths[it] }
        // Matches the chip preselected by the argument 1 above (medium).
        pad.inkWidth = widths[1]

        addPrimaryButton(getString(R.string.sig_share)).setOnClickListener { share() }
        addSecondaryButton(getString(R.string.sig_undo)) { pad.undo() }
        addSecondaryButton(getString(R.string.sig_clear)) { pad.clear() }
    }

    private fun share() {
        // An empty pad stops here, so no file is written and logCalculated is not reached.
        if (pad.isEmpty()) {
            toast(getString(R.string.sig_empty))
            return
        }
        val bitmap = pad.render()
        // Write the PNG to the cache and hand it to a share chooser through the FileProvider.
        val result = runCatching {
            // mkdirs creates the folder on first use. The millisecond timestamp gives each share a
            // new file name.
            val file = File(cacheDir, "shared").apply { mkdirs() }
                .let { File(it, "signature_${System.currentTimeMillis()}.png") }
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

            // The authority must match a FileProvider declared for this package. Otherwise the
            // call throws, and runCatching turns that into the failure toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app that receives the intent read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivitySafely(Intent.createChooser(share, getString(R.string.sig_share)))
        }
        // A failure anywhere in writing the file, building the URI or launching the chooser ends
        // here with a single toast.
        if (result.isFailure) toast(getString(R.string.sig_failed))
        // Runs whether the share succeeded or failed, but only when the pad was not empty.
        logCalculated()
    }
}
