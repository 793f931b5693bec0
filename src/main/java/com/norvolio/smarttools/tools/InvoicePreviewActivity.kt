/*
 * Builds a PDF of a stored invoice, writes it to a cache subfolder and shows each page as a bitmap
 * inside a card in the activity's content. buildContent finds the invoice by its id extra,
 * generates and writes the file and keeps its content Uri in pdfUri. renderPages then adds the
 * page cards, followed by an optional WhatsApp button and a Close/Share row. Both send actions
 * read pdfUri, so they do nothing when the PDF step failed. Generation failures show a warning
 * card, while rendering failures are silently dropped.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.inv.InvoicePdf
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely

import java.io.File

/** Renders an invoice PDF to pages (PdfRenderer) with Share + WhatsApp. */
class InvoicePreviewActivity : BaseToolActivity() {

    /**
     * Key for the invoice id string that buildContent looks up among the stored invoices.
     */
    companion object { const val EXTRA_ID = "id" }

    /**
     * Set only after the PDF is written and its Uri obtained; it stays null if any earlier step
     * throws, which makes sharePdf and sendViaWhatsApp return without acting.
     */
    private var pdfUri: Uri? = null

    override val toolTitle: String get() = getString(R.string.inv_preview_title)

    /** A button with the shared field chrome (primary = filled). */
    private fun fieldButton(text: String, primary: Boolean, onClick: () -> Unit) =
        MaterialButton(this, null, com.google.android.material.R.attr.materialButtonStyle).apply {
        this.text = text
        isAllCaps = false
        textSize = 15.5f
        gravity = Gravity.CENTER
        backgroundTintList = null
        if (primary) {
            setBackgroundResource(R.drawable.bg_button_primary)
            setTextColor(colorInt(R.color.st_white))
        } else {
            setBackgroundResource(R.drawable.bg_field)
            setTextColor(colorInt(R.color.st_accent))
        }
        setOnClickListener { onClick() }
    }

    override fun buildContent() {
        // A missing extra and an id that matches no stored invoice both finish the activity and
        // return before any view is added.
        val invoice = intent.getStringExtra(EXTRA_ID)?.let { id ->
            InvoiceStore.invoices(this).find { it.id == id }
        } ?: run { finish(); return }

        val profile = InvoiceStore.profile(this)
        val currency = InvoiceStore.currency(this)

        runCatching {
            val bytes = InvoicePdf.build(this, invoice, profile, currency)
            val dir = File(cacheDir, "shared").apply { mkdirs() }
            // The file is named by the invoice number, so previewing the same invoice again
            // overwrites the earlier file in the same folder.
            val file = File(dir, "${invoice.number}.pdf").apply { writeBytes(bytes) }
            // getUriForFile throws when this authority or the cache path is not configured for a
            // FileProvider, and that failure lands in onFailure like a generation error.
            pdfUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // Called only after pdfUri is set; renderPages catches its own errors, so a rendering
            // failure neither shows the warning card nor clears the Uri.
            renderPages(file)
        }.onFailure {
            addInfoCard(R.drawable.ic_tool_invoice_generator,
                getString(R.string.inv_pdf_failed), R.color.st_warn)
        }

        // WhatsApp (only when the customer has a phone)
        if (invoice.customerPhone.isNotBlank()) {
            content.addView(
                whatsAppButton(invoice.customerPhone),
                LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(16) },
            )
        }

        // Bottom row: Close + Share, equal width.
        content.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Zero width with weight 1 on both buttons splits the row evenly, and the two 8dp
                // margins leave a 16dp gap between them.
                addView(
                    fieldButton(getString(R.string.inv_preview_close), primary = false) { finish() },
                    LinearLayout.LayoutParams(0, this@InvoicePreviewActivity.dp(52), 1f).apply { marginEnd = this@InvoicePreviewActivity.dp(8) },
                )
                addView(
                    fieldButton(getString(R.string.inv_preview_share), primary = true) { sharePdf() },
                    LinearLayout.LayoutParams(0, this@InvoicePreviewActivity.dp(52), 1f).apply { marginStart = this@InvoicePreviewActivity.dp(8) },
                )
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) },
        )
        // Runs after the runCatching whatever its outcome, so the toast also appears when PDF
        // generation failed.
        toast(getString(R.string.inv_saved))
    }

    /** Renders each PDF page to a bitmap in a clean card; rendering failures are ignored. */
    private fun renderPages(file: File) {
        runCatching {
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(pfd)
            // The bitmap width follows the screen but is clamped, e.g. a 1080 px screen renders at
            // 1080 and a 2560 px screen at 1400.
            val width = resources.displayMetrics.widthPixels.coerceIn(720, 1400)
            for (i in 0 until renderer.pageCount) {
                val page = renderer.openPage(i)
                // Keeps the page's aspect ratio, e.g. a 595 x 842 page at width 1080 gives 1080 /
                // 595 * 842 ≈ 1528 px; the minimum of 1 keeps createBitmap from receiving a zero
                // height.
                val h = (width.toFloat() / page.width * page.height).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                // PdfRenderer draws onto the bitmap as it is, so the white fill stops transparent
                // areas from showing through.
                bmp.eraseColor(Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, so each page must be closed
                // before the next openPage call.
                page.close()

                val card = MaterialCardView(this).apply {
                    setCardBackgroundColor(Color.WHITE)
                    radius = dp(8).toFloat(); cardElevation = 0f
                    strokeColor = colorInt(R.color.st_border); strokeWidth = dp(1)
                    addView(ImageView(this@InvoicePreviewActivity).apply {
                        setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER
                    }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
                content.addView(
                    card,
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        // Only the first card sits flush at the top; later pages get a 12dp gap.
                        topMargin = dp(if (i == 0) 0 else 12)
                    },
                )
            }
            renderer.close()
            pfd.close()
        }
    }

    private fun whatsAppButton(phone: String) =
        MaterialButton(this, null, com.google.android.material.R.attr.materialButtonStyle).apply {
            text = getString(R.string.inv_send_whatsapp)
            isAllCaps = false
            textSize = 15.5f
            gravity = Gravity.CENTER
            backgroundTintList = null
            setBackgroundResource(R.drawable.bg_button_whatsapp)
            setTextColor(colorInt(R.color.st_white))
            icon = ContextCompat.getDrawable(this@InvoicePreviewActivity, R.drawable.ic_chat_send)
            iconTint = ColorStateList.valueOf(colorInt(R.color.st_white))
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            iconPadding = dp(8)
            setOnClickListener { sendViaWhatsApp(phone) }
        }

    /** Opens WhatsApp directly on the customer's chat with the PDF attached. */
    private fun sendViaWhatsApp(phone: String) {
        val uri = pdfUri ?: return
        // Keeps only the digits, e.g. "+1 (555) 010-2030" becomes "15550102030"; input with no
        // digits at all sends nothing.
        val digits = phone.filter { it.isDigit() }
        if (digits.isBlank()) return
        startActivitySafely(
            Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The chat target is the digits followed by the WhatsApp user suffix, and
                // setPackage limits the intent to that one app.
                putExtra("jid", "$digits@s.whatsapp.net")
                // Lets the receiving app read the FileProvider Uri, which it otherwise could not
                // open.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setPackage("com.whatsapp")
            },
            getString(R.string.inv_whatsapp_not_installed),
        )
    }

    private fun sharePdf() {
        val uri = pdfUri ?: return
        // Unlike the WhatsApp path, the chooser lets the user pick any app that accepts a PDF.
        startActivitySafely(Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            getString(R.string.inv_share_pdf),
        ))
    }
}
