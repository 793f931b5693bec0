package com.norvolio.smarttools.tools

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.inv.CustomTemplateStyle
import com.norvolio.smarttools.inv.DocType
import com.norvolio.smarttools.inv.HeaderLayout
import com.norvolio.smarttools.inv.Invoice
import com.norvolio.smarttools.inv.InvoicePdf
import com.norvolio.smarttools.inv.InvoiceStore
import com.norvolio.smarttools.inv.LineItem
import com.norvolio.smarttools.inv.RowStyle
import com.norvolio.smarttools.inv.StyleFont
import com.norvolio.smarttools.inv.StyleSize
import com.norvolio.smarttools.inv.Template
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/**
 * Edit Template (Pro): the font, text size, background and accent colours, row style and header
 * layout of the Custom invoice template, with a live preview of the newest invoice (or a sample)
 * drawn in the style being edited. Saving stores the style; invoices using Custom print with it.
 */
class EditTemplateActivity : BaseToolActivity() {

    private var style = CustomTemplateStyle()
    private lateinit var preview: ImageView
    private lateinit var backgroundSwatches: LinearLayout
    private lateinit var accentSwatches: LinearLayout

    override val toolTitle: String get() = getString(R.string.inv_edit_template)

    override fun buildContent() {
        // The hub checks Pro before opening this screen; the catalog route reaches it directly,
        // so the check is made here too and the screen closes with the upgrade sheet.
        if (!Pro.isActive(this)) {
            Pro.gate(this, getString(R.string.inv_gate_edit_template)) { finish() }
            return
        }
        style = InvoiceStore.customStyle(this)

        preview = ImageView(this).apply {
            adjustViewBounds = true
            contentDescription = getString(R.string.inv_tpl_preview)
            background = GradientDrawable().apply {
                setColor(colorInt(R.color.st_white))
                setStroke(dp(1), colorInt(R.color.st_border))
            }
        }
        content.addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        sectionLabel(getString(R.string.inv_tpl_font))
        addChipRow(StyleFont.entries.map { localizedName("inv_tpl_font_", it.name) }, style.font.ordinal)
            .onChange { style = style.copy(font = StyleFont.entries[it]); redraw() }
        sectionLabel(getString(R.string.inv_tpl_size))
        addSegmented(StyleSize.entries.map { localizedName("inv_tpl_size_", it.name) }, style.size.ordinal)
            .onChange { style = style.copy(size = StyleSize.entries[it]); redraw() }
        sectionLabel(getString(R.string.inv_tpl_background))
        backgroundSwatches = swatchRow()
        sectionLabel(getString(R.string.inv_tpl_accent))
        accentSwatches = swatchRow()
        sectionLabel(getString(R.string.inv_tpl_rows))
        addSegmented(RowStyle.entries.map { localizedName("inv_tpl_row_", it.name) }, style.rowStyle.ordinal)
            .onChange { style = style.copy(rowStyle = RowStyle.entries[it]); redraw() }
        sectionLabel(getString(R.string.inv_tpl_header))
        addSegmented(HeaderLayout.entries.map { localizedName("inv_tpl_header_", it.name) }, style.headerLayout.ordinal)
            .onChange { style = style.copy(headerLayout = HeaderLayout.entries[it]); redraw() }

        addPrimaryButton(getString(R.string.inv_tpl_save)).setOnClickListener {
            InvoiceStore.saveCustomStyle(this, style)
            toast(getString(R.string.inv_tpl_saved))
        }
        redraw()
    }

    /** A scrolling row for the palette's swatches; [paintSwatches] fills it. */
    private fun swatchRow(): LinearLayout {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        content.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        return row
    }

    private fun paintSwatches(row: LinearLayout, selected: Int, pick: (Int) -> Unit) {
        row.removeAllViews()
        CustomTemplateStyle.PALETTE.forEachIndexed { i, color ->
            row.addView(TextView(this).apply {
                text = if (color == selected) "✓" else ""
                gravity = Gravity.CENTER
                textSize = 15f
                setTextColor(colorInt(R.color.st_white))
                contentDescription = getString(R.string.inv_tpl_swatch, i + 1)
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
                setOnClickListener { pick(color) }
            }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { if (i > 0) marginStart = dp(10) })
        }
    }

    /** Repaints the swatches and draws the preview in the style as edited so far. */
    private fun redraw() {
        paintSwatches(backgroundSwatches, style.backgroundColor) { style = style.copy(backgroundColor = it); redraw() }
        paintSwatches(accentSwatches, style.accentColor) { style = style.copy(accentColor = it); redraw() }
        val currency = InvoiceStore.currency(this)
        preview.setImageBitmap(InvoicePdf.renderPreviewBitmap(this, sampleInvoice(), InvoiceStore.profile(this), currency,
            PREVIEW_WIDTH, PREVIEW_HEIGHT, styleOverride = style))
    }

    /** The newest saved invoice shown in the Custom template, or a two-line sample when none is saved. */
    private fun sampleInvoice(): Invoice =
        InvoiceStore.invoices(this).firstOrNull()?.copy(template = Template.CUSTOM) ?: Invoice(
            id = "sample",
            number = InvoiceStore.nextInvoiceNumber(this),
            dateMillis = System.currentTimeMillis(),
            customerName = getString(R.string.inv_tpl_sample_customer),
            customerPhone = "",
            items = listOf(
                LineItem("1", getString(R.string.inv_tpl_sample_item_1), 2.0, 150_00),
                LineItem("2", getString(R.string.inv_tpl_sample_item_2), 1.0, 450_00),
            ),
            taxPercent = 18.0,
            discountPercent = 0.0,
            notes = "",
            template = Template.CUSTOM,
            createdAt = System.currentTimeMillis(),
            docType = DocType.INVOICE,
        )

    private companion object {
        // A4's proportions (595 × 842 points) at 1.2 pixels a point, sharp enough on a phone.
        const val PREVIEW_WIDTH = 714
        const val PREVIEW_HEIGHT = 1010
    }
}
