/*
 * Lets the user pick one image from the system photo picker, shows it, and runs text recognition
 * on it, putting the result in an editable field that can be copied or shared. buildContent
 * creates the views, and the picker callback and scan assume they already exist. The busy flag is
 * set in scan and cleared in the PhotoOcr callback, blocking another pick while a read is in
 * progress.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.PhotoOcr
import com.norvolio.smarttools.util.dp

class ImageToTextActivity : BaseToolActivity() {
    override val toolTitle get() = getString(R.string.ocr_title)

    /**
     * While true, taps on the pick button are ignored, so only one scan runs at a time.
     */
    private var busy = false
    private lateinit var output: EditText
    private lateinit var preview: ImageView

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val pickPhoto: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@registerForActivityResult   // user cancelled
        preview.setImageURI(uri)
        preview.visibility = View.VISIBLE
        scan(uri)
    }

    private fun scan(uri: Uri) {
        busy = true
        // Clears old text so the hint can show the scanning message during the read.
        output.setText("")
        output.hint = getString(R.string.ocr_scanning)
        PhotoOcr.read(this, uri) { outcome ->
            busy = false
            // Every outcome resets the hint; only Text fills the field, while the other two also
            // show a toast.
            when (outcome) {
                is PhotoOcr.Outcome.Text -> {
                    output.setText(outcome.value)
                    output.hint = getString(R.string.ocr_empty_hint)
                }
                PhotoOcr.Outcome.NotReady -> {
                    output.hint = getString(R.string.ocr_not_ready)
                    toast(getString(R.string.ocr_not_ready))
                }
                PhotoOcr.Outcome.None -> {
                    output.hint = getString(R.string.ocr_none)
                    toast(getString(R.string.ocr_none))
                }
            }
        }
    }

    override fun buildContent() {
        addPrimaryButton(getString(R.string.ocr_pick)).setOnClickListener {
            if (busy) return@setOnClickListener
            pickPhoto.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }

        preview = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Hidden with GONE so it takes no space until an image is picked.
            visibility = View.GONE
        }
        content.addView(
            preview,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)).apply {
                topMargin = dp(14)
            },
        )

        sectionLabel(getString(R.string.ocr_result))
        output = addMultilineField(getString(R.string.ocr_result), getString(R.string.ocr_empty_hint), lines = 6)

        addSecondaryButton(getString(R.string.ocr_copy)) {
            // Trimming makes a whitespace-only result count as empty, so nothing is copied.
            val text = output.text.toString().trim()
            if (text.isEmpty()) toast(getString(R.string.ocr_nothing_to_copy))
            else copyToClipboard(getString(R.string.ocr_title), text)
        }
        addSecondaryButton(getString(R.string.ocr_share)) {
            // Uses the same empty check and message as copy.
            val text = output.text.toString().trim()
            if (text.isEmpty()) toast(getString(R.string.ocr_nothing_to_copy))
            else startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                getString(R.string.ocr_share),
            ))
        }
    }
}
