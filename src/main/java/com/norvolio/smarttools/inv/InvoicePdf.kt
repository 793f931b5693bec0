/*
 * Turns an Invoice and a BusinessProfile into either PDF bytes or a preview Bitmap by drawing on
 * an Android Canvas. Every section method takes the current baseline y, draws at that position and
 * returns the y where the next section starts. build threads that y through the header, bill-to,
 * table header, item rows, totals and notes, and opens a new A4 page between rows or before the
 * totals when space runs out. renderPreviewBitmap calls the same section methods on a bitmap
 * canvas that is scaled down from page points. The Template picks layout and colours, and the
 * CustomTemplateStyle fields are read only in branches gated on Template.CUSTOM.
 */
package com.norvolio.smarttools.inv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/** Renders an [Invoice] + [BusinessProfile] to an A4 PDF of one or more pages. Pure [android.graphics] — no external PDF lib. */
object InvoicePdf {

    /**
     * Every x and y in this object is in this point space. The preview scales it to pixels after
     * drawing.
     */
    private const val PAGE_W = 595 // A4 points
    private const val PAGE_H = 842
    /**
     * MARGIN is the left and right inset of every row and rule, which run from x 40 to 555. It is
     * also the starting y on every page after the first.
     */
    private const val MARGIN = 40f

    /**
     * Packed ARGB colours. Written in hex with the top byte set, these literals exceed Int range
     * and so are Long, and toInt() keeps the low 32 bits including the 0xFF alpha.
     */
    private const val INK = 0xFF1A1A1A.toInt()
    private const val SUB = 0xFF6B7280.toInt()
    private const val LINE = 0xFFD9DCE1.toInt()
    private const val ACCENT = 0xFF1565C0.toInt()
    private const val GOLD = 0xFFB8894A.toInt()
    private const val GOLD_DEEP = 0xFF8C6A34.toInt()
    // BOLD template: blue band.
    private const val BOLD_BLUE = 0xFF2957EB.toInt()
    private const val BOLD_BLUE_DEEP = 0xFF1E3FAE.toInt()
    private const val BOLD_TINT = 0xFFE8EEFC.toInt()

    /**
     * One formatter is shared by every header. Locale.US keeps the month abbreviation and the
     * AM/PM marker in English whatever the device locale.
     */
    private val dateFmt = SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.US)

    /**
     * Returns the finished PDF as bytes. A page must be finished before the next one is started,
     * which is why finishPage comes before every startPage. The y value only moves down a page and
     * is reset when a new page opens. IOException can come from writeTo.
     */
    @Throws(IOException::class)
    fun build(context: Context, invoice: Invoice, profile: BusinessProfile, currency: String): ByteArray {
        // Built-in templates get a default CustomTemplateStyle, so the stored custom style is
        // loaded only when the template is CUSTOM.
        val style = styleFor(context, invoice)
        val doc = PdfDocument()
        // Page numbers are 1-based and go into each PageInfo.
        var pageNum = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create())
        // The header and bill-to block are drawn only on page 1.
        var y = drawHeader(page.canvas, context, invoice, profile, style)
        y = drawBillTo(page.canvas, context, invoice, y, style)
        y = drawTableHeader(page.canvas, context, invoice.template, y, style)

        invoice.items.forEachIndexed { i, it ->
            if (y > PAGE_H - 130f) {
                doc.finishPage(page)
                pageNum++
                page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create())
                y = drawTableHeader(page.canvas, context, invoice.template, MARGIN, style)
            }
            // i counts across the whole item list, not per page, so BOLD and zebra striping keep
            // alternating across a page break.
            y = drawItemRow(page.canvas, context, it, currency, y, invoice.template, i, style)
        }

        // A closing rule sits 6pt under the last row's baseline. The totals start 20pt under that
        // baseline.
        page.canvas.drawLine(MARGIN, y + 6f, PAGE_W - MARGIN, y + 6f, rulePaint())
        y += 6f + 14f

        // The totals block needs more room than a row, hence the larger 180pt reserve. Past y =
        // 662 the totals go to a fresh page that starts at the top margin with no table heading.
        if (y > PAGE_H - 180f) {
            doc.finishPage(page)
            pageNum++
            page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNum).create())
            y = MARGIN
        }
        val afterTotals = drawTotals(page.canvas, context, invoice, currency, y, style)
        // Notes follow the totals on whichever page the totals landed on. drawNotes itself never
        // starts a page.
        if (invoice.notes.isNotBlank()) drawNotes(page.canvas, context, invoice.notes, afterTotals)

        doc.finishPage(page)
        // writeTo serialises every finished page into memory. close runs only after the bytes have
        // been captured.
        val bos = ByteArrayOutputStream()
        doc.writeTo(bos)
        doc.close()
        return bos.toByteArray()
    }

    /** Internal styling used by both [build] and [renderPreviewBitmap]. */
    private fun styleFor(context: Context, invoice: Invoice): CustomTemplateStyle =
        if (invoice.template == Template.CUSTOM) InvoiceStore.customStyle(context) else CustomTemplateStyle()

    /**
     * These are the right edges of the right-aligned quantity, price and amount columns, while
     * descriptions are left-aligned at MARGIN. COL_AMOUNT is 595 − 40 = 555.
     */
    private val COL_QTY = 345f
    private const val COL_PRICE = 415f
    private const val COL_AMOUNT = PAGE_W - MARGIN

    // ---- Sections ----------------------------------------------------------

    private fun drawHeader(
        c: Canvas, context: Context, inv: Invoice, profile: BusinessProfile, style: CustomTemplateStyle
    ): Float {
        // Returns the baseline for the bill-to section. MODERN draws a full-width band, and BOLD
        // is handed to drawBoldHeader. CUSTOM with BANDED layout gets its own band layout and
        // returns early. Every other case puts the title on the right, the business block on the
        // left and a template-specific rule below.
        val boldFont = typefaceFor(inv.template, bold = true, style, context)
        // For built-in templates this is 1, so only CUSTOM text grows or shrinks.
        val scale = sizeScale(inv.template, style)
        return when (inv.template) {
            Template.MODERN -> {
                // Solid accent band at the top.
                c.drawRect(RectF(0f, 0f, PAGE_W.toFloat(), 74f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT })
                // The accent band covers y 0–74. The white title and the meta baselines at 46, 34
                // and 52 all sit inside it, and MODERN text sizes are fixed rather than scaled.
                c.drawText(docTitle(context, inv), MARGIN, 46f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = 24f
                    typeface = boldFont
                })
                c.drawText(inv.number, PAGE_W - MARGIN, 34f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = 12f
                    typeface = typefaceFor(inv.template, bold = false, style, context)
                    textAlign = Paint.Align.RIGHT
                })
                c.drawText(dateFmt.format(inv.dateMillis), PAGE_W - MARGIN, 52f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = 12f
                    typeface = typefaceFor(inv.template, bold = false, style, context)
                    textAlign = Paint.Align.RIGHT
                })
                // The business block starts at baseline 98, just below the band. Its bottom + 24
                // becomes the bill-to baseline.
                val left = bizBlock(c, context, profile, MARGIN, 98f, 16f, scale, boldFont, INK, SUB, inv.template, style)
                c.drawLine(MARGIN, left + 10f, PAGE_W - MARGIN, left + 10f, rulePaint())
                left + 24f
            }
            Template.BOLD -> drawBoldHeader(c, context, inv, profile, boldFont, style)
            else -> {
                // This branch returns directly from drawHeader with ruleY + 14 and so skips the
                // rule variants below.
                if (inv.template == Template.CUSTOM && style.headerLayout == HeaderLayout.BANDED) {
                    // Full-width band in the custom background colour, business block below it.
                    c.drawRect(RectF(0f, 0f, PAGE_W.toFloat(), 74f), Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = style.backgroundColor
                    })
                    c.drawText(docTitle(context, inv), MARGIN, 46f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        textSize = 24f * scale
                        typeface = boldFont
                    })
                    val meta = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        textSize = 12f * scale
                        typeface = typefaceFor(inv.template, bold = false, style, context)
                        textAlign = Paint.Align.RIGHT
                    }
                    c.drawText(inv.number, PAGE_W - MARGIN, 34f, meta)
                    c.drawText(dateFmt.format(inv.dateMillis), PAGE_W - MARGIN, 52f, meta)

                    val bizName = profile.name.ifBlank { context.getString(R.string.inv_pdf_your_business) }
                    // A null logo means none is drawn. Only when there is a logo does the text
                    // move 52pt right to clear it.
                    val logo = BizLogo.load(context, 200)
                    val textX = MARGIN + if (logo != null) 52f else 0f
                    if (logo != null) {
                        // The logo is a radius-20 circle centred at (60, 112). Without a logo, a
                        // faint radius-15 circle in the background colour at alpha 30 takes its
                        // place.
                        drawCircularBitmap(c, logo, 60f, 112f, 20f)
                    } else {
                        c.drawCircle(55f, 107f, 15f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = style.backgroundColor
                            alpha = 30
                        })
                    }
                    c.drawText(bizName, textX, 98f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = INK; textSize = 16f * scale; typeface = boldFont
                    })
                    var yy = 114f
                    // Only the non-blank address, phone and email lines are drawn, each 14pt
                    // lower, so missing fields leave no gaps.
                    listOf(profile.address, profile.phone, profile.email).filter { it.isNotBlank() }.forEach { l ->
                        c.drawText(l, textX, yy, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = SUB; textSize = 11f * scale
                            typeface = typefaceFor(inv.template, bold = false, style, context)
                        })
                        yy += 14f
                    }
                    // The rule goes under whichever is lower, the text or the logo. With a logo it
                    // lands at y ≥ 146; for example, a name only gives yy = 114, so ruleY = 146
                    // and the method returns 160.
                    val ruleY = maxOf(yy, if (logo != null) 136f else yy) + 10f
                    c.drawLine(MARGIN, ruleY, PAGE_W - MARGIN, ruleY, rulePaint())
                    return ruleY + 14f
                }

                // ELEGANT slants its title with textSkewX −0.18 to fake italics.
                val gold = inv.template == Template.ELEGANT
                val titleColor = when (inv.template) {
                    Template.CUSTOM -> style.accentColor
                    else -> INK
                }
                // The title, number and date are right-aligned at x 555 on baselines 60, 78 and
                // 92. The business block at left starts at baseline 40, level with the page top
                // margin.
                c.drawText(docTitle(context, inv), PAGE_W - MARGIN, 60f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = titleColor
                    textSize = 22f * scale
                    typeface = boldFont
                    if (gold) textSkewX = -0.18f
                    textAlign = Paint.Align.RIGHT
                })
                c.drawText(inv.number, PAGE_W - MARGIN, 78f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = SUB; textSize = 11f * scale
                    typeface = typefaceFor(inv.template, bold = false, style, context)
                    textAlign = Paint.Align.RIGHT
                })
                c.drawText(dateFmt.format(inv.dateMillis), PAGE_W - MARGIN, 92f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = SUB; textSize = 11f * scale
                    typeface = typefaceFor(inv.template, bold = false, style, context)
                    textAlign = Paint.Align.RIGHT
                })

                val left = bizBlock(c, context, profile, MARGIN, 40f, 16f, scale, boldFont, INK, SUB, inv.template, style)
                // CLASSIC draws two rules 3pt apart and returns left + 26 to clear the second one.
                // ELEGANT and CUSTOM lay a 56pt coloured segment over the start of the grey rule.
                when (inv.template) {
                    Template.CLASSIC -> {
                        c.drawLine(MARGIN, left + 10f, PAGE_W - MARGIN, left + 10f, rulePaint())
                        c.drawLine(MARGIN, left + 13f, PAGE_W - MARGIN, left + 13f, rulePaint())
                        left + 26f
                    }
                    Template.ELEGANT -> {
                        c.drawLine(MARGIN, left + 10f, PAGE_W - MARGIN, left + 10f, rulePaint())
                        val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD; strokeWidth = 1.4f }
                        c.drawLine(MARGIN, left + 10f, MARGIN + 56f, left + 10f, accent)
                        left + 24f
                    }
                    Template.CUSTOM -> {
                        c.drawLine(MARGIN, left + 10f, PAGE_W - MARGIN, left + 10f, rulePaint())
                        val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor; strokeWidth = 1.4f }
                        c.drawLine(MARGIN, left + 10f, MARGIN + 56f, left + 10f, accent)
                        left + 24f
                    }
                    else -> {
                        c.drawLine(MARGIN, left + 10f, PAGE_W - MARGIN, left + 10f, rulePaint())
                        left + 24f
                    }
                }
            }
        }
    }

    /** Draws the business-identity block (+ optional logo) and returns the lower of its last line and the logo. */
    private fun bizBlock(
        c: Canvas, context: Context, profile: BusinessProfile,
        x: Float, top: Float, nameSize: Float, scale: Float,
        titleFont: Typeface, nameColor: Int, subColor: Int,
        template: Template, style: CustomTemplateStyle
    ): Float {
        // The logo is 40pt across, and its top edge is 6pt above the name baseline top. When a
        // logo is present, the text starts 52pt right of x.
        val logo = BizLogo.load(context, 200)
        val logoSize = 40f
        val textX = x + if (logo != null) logoSize + 12f else 0f
        if (logo != null) {
            drawCircularBitmap(c, logo, x + logoSize / 2f, top - 6f + logoSize / 2f, logoSize / 2f)
        }
        val name = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = nameColor; textSize = nameSize * scale; typeface = titleFont
        }
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = subColor; textSize = 11f * scale
            typeface = typefaceFor(template, bold = false, style, context)
        }
        var yy = top
        // A blank business name falls back to the string resource.
        c.drawText(profile.name.ifBlank { context.getString(R.string.inv_pdf_your_business) }, textX, yy, name)
        yy += 16f
        listOf(profile.address, profile.phone, profile.email).filter { it.isNotBlank() }.forEach { l ->
            c.drawText(l, textX, yy, line)
            yy += 14f
        }
        // Worked example with top 98 and a logo: logoBottom is 98 − 6 + 40 + 4 = 136. Name plus
        // three lines gives yy = 98 + 16 + 42 = 156, so 156 is returned, while a name alone gives
        // yy = 114 and 136 is returned.
        val logoBottom = if (logo != null) top - 6f + logoSize + 4f else yy
        return maxOf(yy, logoBottom)
    }

    /** Blue-banded BOLD header. */
    private fun drawBoldHeader(
        c: Canvas, context: Context, inv: Invoice, profile: BusinessProfile, font: Typeface,
        style: CustomTemplateStyle
    ): Float {
        // The method returns this fixed 96 whatever it draws. The BOLD bill-to card is placed
        // relative to that value.
        val bandH = 96f

        // Save canvas, clip to band, draw the band, then diagonal shape on top
        c.save()
        // The clip keeps the rotated square inside the band. Inner restore undoes the rotation and
        // outer restore removes the clip, and both happen before the text and the bill-to card,
        // which reaches below y 96.
        c.clipRect(0f, 0f, PAGE_W.toFloat(), bandH)
        c.drawRect(RectF(0f, 0f, PAGE_W.toFloat(), bandH), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BOLD_BLUE })
        c.save()
        // Rotating 45° about (565, 8) turns the 100×100 rect spanning x 505–605 and y −50–50 into
        // a diamond at the top-right corner, and the clip trims it to the band.
        c.rotate(45f, PAGE_W - 30f, 8f)
        val diagRect = RectF(PAGE_W - 90f, -50f, PAGE_W + 10f, 50f)
        c.drawRect(diagRect, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BOLD_BLUE_DEEP })
        c.restore()
        c.restore()

        val bizName = profile.name.ifBlank { context.getString(R.string.inv_pdf_your_business) }
        val logo = BizLogo.load(context, 200)

        if (logo == null) {
            // Initials circle
            c.drawCircle(MARGIN + 15f, 28f, 15f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x29FFFFFF })
            // Without a logo, a translucent white circle at (55, 28) shows up to two initials, and
            // the name moves to x = 80 to clear it.
            c.drawText(bizName.initialsOf(), MARGIN + 15f, 32f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 12f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            })
        }

        val textX = if (logo != null) MARGIN else MARGIN + 40f
        c.drawText(bizName, textX, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 12.5f; typeface = font
        })
        // Only the first non-blank of address and phone is shown here, and email is never shown in
        // this header.
        val addr = listOf(profile.address, profile.phone).firstOrNull { it.isNotBlank() }.orEmpty()
        if (addr.isNotEmpty()) {
            c.drawText(addr, textX, 37f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xB8FFFFFF.toInt(); textSize = 9f
            })
        }

        c.drawText(docTitle(context, inv), PAGE_W - MARGIN, 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 19f; typeface = font; textAlign = Paint.Align.RIGHT
        })
        c.drawText(inv.number, PAGE_W - MARGIN, 42f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCCFFFFFF.toInt(); textSize = 9f; textAlign = Paint.Align.RIGHT
        })

        if (logo != null) {
            // The logo goes on the right, centred at (540, 60) below the title and number, instead
            // of beside the name.
            drawCircularBitmap(c, logo, PAGE_W - MARGIN - 15f, 60f, 15f)
        }
        return bandH
    }

    /** Draws [bmp] centre-cropped into a circle of [radius] around ([cx], [cy]). */
    private fun drawCircularBitmap(c: Canvas, bmp: Bitmap, cx: Float, cy: Float, radius: Float) {
        val d = radius * 2f
        // The shorter side is scaled to the diameter and the overflow is centred. For a 200×100
        // bitmap with radius 20: s = 40/100 = 0.4, giving 80×40. x shifts by cx − 20 − 20 and y by
        // cy − 20, so the middle 40pt of the width fills the circle.
        val s = d / minOf(bmp.width, bmp.height)
        val matrix = Matrix().apply {
            setScale(s, s)
            postTranslate(cx - radius - (bmp.width * s - d) / 2f, cy - radius - (bmp.height * s - d) / 2f)
        }
        // The shader paints pixels only where drawCircle covers, which clips the square crop to a
        // disc.
        val shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(matrix) }
        c.drawCircle(cx, cy, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
    }

    private fun drawBillTo(
        c: Canvas, context: Context, inv: Invoice, y: Float, style: CustomTemplateStyle
    ): Float {
        if (inv.template == Template.BOLD) {
            // White card box with a thin border
            val cardTop = y - 24f
            // With y = 96 from the BOLD header, the card spans y 72–118, overlapping the band's
            // lower edge. The method returns 136 whether or not a phone line is present, since the
            // card height is fixed.
            val cardH = 46f
            val cardRect = RectF(MARGIN - 4f, cardTop, PAGE_W - MARGIN + 4f, cardTop + cardH)

            // The white fill hides the band under the card, and the stroke pass then draws the
            // border on top of it.
            c.drawRoundRect(cardRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            c.drawRoundRect(cardRect, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = LINE; this.style = Paint.Style.STROKE; strokeWidth = 1f
            })

            c.drawText(context.getString(R.string.inv_pdf_bill_to).uppercase(), MARGIN + 14f, y - 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = BOLD_BLUE_DEEP; textSize = 8.5f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            })

            val custName = inv.customerName.ifBlank { "—" }
            c.drawText(custName, MARGIN + 14f, y + 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = INK; textSize = 12.5f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            })

            if (inv.customerPhone.isNotBlank()) {
                c.drawText(inv.customerPhone, MARGIN + 14f, y + 19f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = SUB; textSize = 10f
                })
                return cardTop + cardH + 18f
            }
            return cardTop + cardH + 18f
        } else {
            // In this branch spacing scales with the style. At scale 1 the name sits at y + 15 and
            // the phone at y + 30, and the method returns y + 56 with a phone or y + 42 without.
            val scale = sizeScale(inv.template, style)
            val labelColor = when (inv.template) {
                Template.ELEGANT -> GOLD_DEEP
                Template.CUSTOM -> style.accentColor
                else -> SUB
            }
            c.drawText(
                context.getString(R.string.inv_pdf_bill_to).uppercase(), MARGIN, y,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = labelColor; textSize = 10f * scale
                    typeface = typefaceFor(inv.template, bold = true, style, context)
                }
            )
            var yy = y + 15f * scale
            c.drawText(
                inv.customerName.ifBlank { "—" }, MARGIN, yy,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = INK; textSize = 13f * scale
                    typeface = typefaceFor(inv.template, bold = true, style, context)
                }
            )
            yy += 15f * scale
            val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = SUB; textSize = 11f * scale
                typeface = typefaceFor(inv.template, bold = false, style, context)
            }
            if (inv.customerPhone.isNotBlank()) {
                c.drawText(inv.customerPhone, MARGIN, yy, small)
                yy += 14f * scale
            }
            return yy + 12f
        }
    }

    private fun drawTableHeader(
        c: Canvas, context: Context, template: Template, y: Float, style: CustomTemplateStyle
    ): Float {
        val scale = sizeScale(template, style)
        when (template) {
            // Header bands run from y − 12 to y + 6 around the text baseline. MODERN and BANDED
            // CUSTOM keep their colour's RGB and set alpha to 0x22 for a light wash.
            Template.MODERN -> c.drawRect(
                RectF(MARGIN, y - 12f, PAGE_W - MARGIN, y + 6f),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = (ACCENT and 0x00FFFFFF) or 0x22000000 })
            Template.CUSTOM -> if (style.headerLayout == HeaderLayout.BANDED) c.drawRect(
                RectF(MARGIN, y - 12f, PAGE_W - MARGIN, y + 6f),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = (style.backgroundColor and 0x00FFFFFF) or 0x22000000 })
            Template.BOLD -> c.drawRoundRect(
                RectF(MARGIN, y - 14f, PAGE_W - MARGIN, y + 6f), 6f, 6f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BOLD_BLUE })
            else -> {}
        }
        val head = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = when (template) {
                Template.BOLD -> Color.WHITE
                Template.CUSTOM -> style.accentColor
                else -> SUB
            }
            textSize = 10f * scale
            typeface = typefaceFor(template, bold = true, style, context)
        }
        c.drawText(context.getString(R.string.inv_pdf_col_desc).uppercase(), MARGIN, y, head)
        // Only the description heading is left-aligned. The other three headings end at their
        // column's right edge.
        head.textAlign = Paint.Align.RIGHT
        c.drawText(context.getString(R.string.inv_pdf_col_qty).uppercase(), COL_QTY, y, head)
        c.drawText(context.getString(R.string.inv_pdf_col_price).uppercase(), COL_PRICE, y, head)
        c.drawText(context.getString(R.string.inv_pdf_col_amount).uppercase(), COL_AMOUNT, y, head)
        if (template != Template.BOLD) c.drawLine(MARGIN, y + 8f, PAGE_W - MARGIN, y + 8f, rulePaint())
        // At scale 1 the first row's baseline lands 26pt under the heading baseline.
        return y + 8f + 18f * scale
    }

    private fun drawItemRow(
        c: Canvas, context: Context, item: LineItem, currency: String, y: Float,
        template: Template, rowIndex: Int, style: CustomTemplateStyle
    ): Float {
        val scale = sizeScale(template, style)
        // Alternating row background
        if (template == Template.BOLD && rowIndex % 2 == 1) {
            // Only odd indices are tinted, so the first row is always plain. The BOLD stripe has a
            // fixed height, while the CUSTOM stripe scales with the text.
            c.drawRect(RectF(MARGIN, y - 13f, PAGE_W - MARGIN, y + 6f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BOLD_TINT })
        }
        if (template == Template.CUSTOM && style.rowStyle == RowStyle.ZEBRA && rowIndex % 2 == 1) {
            // Soft tint of the background colour (0x1A alpha below).
            val bg = (style.backgroundColor and 0x00FFFFFF) or 0x1A000000
            c.drawRect(RectF(MARGIN, y - 13f * scale, PAGE_W - MARGIN, y + 6f * scale), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg })
        }

        // Item rows use the default typeface even for serif built-ins; only CUSTOM rows follow the
        // chosen font.
        val itemFont = if (template == Template.CUSTOM)
            typefaceFor(template, bold = false, style, context)
        else Typeface.DEFAULT

        val descPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 11f * scale; typeface = itemFont
        }
        // Ellipsize so a long description can't run into the quantity column.
        val desc = TextUtils.ellipsize(
            item.description, descPaint, COL_QTY - MARGIN - 20f, TextUtils.TruncateAt.END
        ).toString()
        // The 285pt limit (345 − 40 − 20) is measured with descPaint, so larger custom text is cut
        // off after fewer characters.
        c.drawText(desc, MARGIN, y, descPaint)
        val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 11f * scale; typeface = itemFont; textAlign = Paint.Align.RIGHT
        }
        // trimQty drops a zero fraction and otherwise formats two decimals with a dot: 2.0 → "2",
        // 1.5 → "1.50", 1.234 → "1.23".
        c.drawText(trimQty(item.qty), COL_QTY, y, num)
        // Row cells keep their cents, as the totals block does, so the rows add up to the subtotal.
        c.drawText(Money.format(item.unitPriceMinor, currency), COL_PRICE, y, num)
        c.drawText(Money.format(item.amountMinor, currency), COL_AMOUNT, y, num)
        // PLAIN custom rows get a grey rule 6pt × scale under each baseline.
        if (template == Template.CUSTOM && style.rowStyle == RowStyle.PLAIN) {
            c.drawLine(MARGIN, y + 6f * scale, PAGE_W - MARGIN, y + 6f * scale, rulePaint())
        }
        // Row pitch is 20pt × scale, which feeds the 712pt break check in build.
        return y + 20f * scale
    }

    /**
     * Labels are right-aligned at COL_PRICE (415) and values at COL_AMOUNT (555). The local row()
     * writes to the outer yy, so each call moves the shared baseline down 17pt × scale.
     */
    private fun drawTotals(
        c: Canvas, context: Context, inv: Invoice, currency: String, y: Float,
        style: CustomTemplateStyle
    ): Float {
        val scale = sizeScale(inv.template, style)
        var yy = y
        val rightX = COL_PRICE
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SUB; textSize = 11f * scale; textAlign = Paint.Align.RIGHT
        }
        val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 11f * scale; textAlign = Paint.Align.RIGHT
        }
        fun row(l: String, v: String) {
            c.drawText(l, rightX, yy, label)
            c.drawText(v, COL_AMOUNT, yy, value)
            yy += 17f * scale
        }
        row(context.getString(R.string.inv_pdf_subtotal), Money.format(inv.subtotalMinor, currency))
        // The discount row appears only for a positive percent. The minus sign is prefixed here,
        // and the percent fills the string resource's format argument; tax follows the same rule
        // without a sign.
        if (inv.discountPercent > 0) row(
            context.getString(R.string.inv_pdf_discount, inv.discountPercent),
            "-" + Money.format(inv.discountMinor, currency)
        )
        if (inv.taxPercent > 0) row(
            context.getString(R.string.inv_pdf_tax, inv.taxPercent),
            Money.format(inv.taxMinor, currency)
        )
        yy += 4f

        if (inv.template == Template.BOLD) {
            // Blue rounded pill for total
            val pillTop = yy + 4f
            // The BOLD pill spans x 315–555 and is 26pt tall with fixed text sizes. The label
            // starts 12pt inside it, the value ends 10pt inside, and the method returns pillTop +
            // 40.
            val pillH = 26f
            val pillW = 100f
            val pillRect = RectF(rightX - pillW, pillTop, PAGE_W - MARGIN, pillTop + pillH)

            c.drawRoundRect(pillRect, 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BOLD_BLUE })

            c.drawText(context.getString(R.string.inv_pdf_total), rightX - 88f, pillTop + 17f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 12f
                typeface = typefaceFor(inv.template, bold = true, style, context)
            })
            c.drawText(Money.format(inv.totalMinor, currency), PAGE_W - MARGIN - 10f, pillTop + 17f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 14f
                typeface = typefaceFor(inv.template, bold = true, style, context)
                textAlign = Paint.Align.RIGHT
            })
            return pillTop + pillH + 14f
        } else if (inv.template == Template.CUSTOM && style.rowStyle == RowStyle.ZEBRA) {
            // Accent-filled total bar.
            val barTop = yy + 4f
            // The zebra custom bar keeps the pill geometry, but its height and baselines scale
            // with the style.
            val barH = 26f * scale
            val barRect = RectF(rightX - 100f, barTop, PAGE_W - MARGIN, barTop + barH)
            c.drawRoundRect(barRect, 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.accentColor })
            c.drawText(context.getString(R.string.inv_pdf_total), rightX - 88f, barTop + 17f * scale, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 12f * scale
                typeface = typefaceFor(inv.template, bold = true, style, context)
            })
            c.drawText(Money.format(inv.totalMinor, currency), PAGE_W - MARGIN - 10f, barTop + 17f * scale, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textSize = 14f * scale
                typeface = typefaceFor(inv.template, bold = true, style, context)
                textAlign = Paint.Align.RIGHT
            })
            return barTop + barH + 14f
        } else {
            // Rule line
            val ruleColor = when (inv.template) {
                // ELEGANT and CUSTOM get a 1.2pt coloured rule, and other templates get the grey
                // 1pt rule. It runs from x 315 to 555, and the total's baseline sits 20pt × scale
                // below it.
                Template.ELEGANT -> GOLD
                Template.CUSTOM -> style.accentColor
                else -> LINE
            }
            val rulePt = if (inv.template == Template.ELEGANT || inv.template == Template.CUSTOM)
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ruleColor; strokeWidth = 1.2f } else rulePaint()
            c.drawLine(rightX - 100f, yy, PAGE_W - MARGIN, yy, rulePt)
            yy += 20f * scale

            // Total in template-specific colours
            val totalLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = INK; textSize = 14f * scale; textAlign = Paint.Align.RIGHT
                typeface = typefaceFor(inv.template, bold = true, style, context)
            }
            val totalValue = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = when (inv.template) {
                    Template.ELEGANT -> GOLD_DEEP
                    Template.CUSTOM -> style.accentColor
                    Template.MODERN -> ACCENT
                    else -> INK
                }
                textSize = 15f * scale; textAlign = Paint.Align.RIGHT
                typeface = typefaceFor(inv.template, bold = true, style, context)
            }
            c.drawText(context.getString(R.string.inv_pdf_total), rightX, yy, totalLabel)
            c.drawText(Money.format(inv.totalMinor, currency), COL_AMOUNT, yy, totalValue)
            // Returns the baseline 20pt × scale under the total, which is where drawNotes begins.
            return yy + 20f * scale
        }
    }

    private fun drawNotes(c: Canvas, context: Context, notes: String, y: Float) {
        // The NOTES heading goes 10pt below the totals, and the text starts 15pt below the
        // heading.
        var yy = y + 10f
        c.drawText(context.getString(R.string.inv_pdf_notes).uppercase(), MARGIN, yy, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SUB; textSize = 10f; typeface = Typeface.DEFAULT_BOLD
        })
        yy += 15f
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; textSize = 11f }
        val maxW = (PAGE_W - 2 * MARGIN)
        // The wrap is greedy on single spaces within 515pt (595 − 2 × 40). When adding the next
        // word would exceed that width, the current line is drawn, y moves 14pt and the word
        // starts a new line.
        val words = notes.split(" ")
        var line = ""
        for (w in words) {
            val test = if (line.isEmpty()) w else "$line $w"
            if (p.measureText(test) > maxW) {
                c.drawText(line, MARGIN, yy, p); yy += 14f; line = w
            } else line = test
        }
        // This flushes the last partial line, which the loop itself never draws.
        if (line.isNotEmpty()) c.drawText(line, MARGIN, yy, p)
    }

    // ---- Preview ------------------------------------------------------------

    /**
     * Renders a compact version of the invoice to a bitmap for the live preview:
     * header, bill-to, the first three items and, if they fit, the totals.
     */
    fun renderPreviewBitmap(
        context: Context, invoice: Invoice, profile: BusinessProfile,
        currency: String, width: Int, height: Int,
        styleOverride: CustomTemplateStyle? = null
    ): Bitmap {
        // Use the override if given, else the invoice's own style.
        val style = styleOverride ?: styleFor(context, invoice)
        // Everything is drawn in PDF points and scaled to pixels; a 1190px width gives a scale of
        // 2.0. The height only sizes the bitmap, so anything drawn below it is cut off.
        val scale = width / PAGE_W.toFloat()
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        c.save()
        c.scale(scale, scale)

        // --- Upper Section (matches PDF Header -> Total) ---
        var y = drawHeader(c, context, invoice, profile, style)
        // Every read of the style in this object is gated on Template.CUSTOM, so an override
        // changes the output only for that template.
        y = drawBillTo(c, context, invoice, y, style)
        y = drawTableHeader(c, context, invoice.template, y, style)

        // At most three items are shown. Rows whose baseline would start below 662 are skipped
        // rather than moved to another page.
        invoice.items.take(3).forEachIndexed { i, it ->
            if (y <= PAGE_H - 180f) {
                y = drawItemRow(c, context, it, currency, y, invoice.template, i, style)
            }
        }
        c.drawLine(MARGIN, y + 6f, PAGE_W - MARGIN, y + 6f, rulePaint())
        val totalBottom = y + 6f + 14f

        // Only draw the totals if they still fit on the page.
        if (totalBottom <= PAGE_H - 140f) {
            // The totals are drawn only if they start at or above 702. The preview never draws
            // notes or a second page.
            drawTotals(c, context, invoice, currency, totalBottom, style)
        }

        c.restore()
        return bmp
    }

    // ---- Helpers ----------------------------------------------------------

    private fun rulePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LINE; strokeWidth = 1f }

    /** Text-size multiplier: the custom style's size for [Template.CUSTOM]; the built-ins render at 1.0. */
    private fun sizeScale(t: Template, style: CustomTemplateStyle): Float =
        if (t == Template.CUSTOM) style.size.scale else 1f

    /** Typeface for [t]: the chosen font for CUSTOM, built-in faces otherwise. */
    private fun typefaceFor(
        t: Template,
        bold: Boolean,
        style: CustomTemplateStyle,
        context: Context
    ): Typeface {
        // The Montserrat weights come from font resources. If getFont yields null, the matching
        // system sans face is used instead.
        if (t == Template.CUSTOM && style.font == StyleFont.MONTSERRAT) {
            val res = if (bold) R.font.montserrat_semibold else R.font.montserrat_medium
            return ResourcesCompat.getFont(context, res)
                ?: Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        val family = when (t) {
            Template.ELEGANT, Template.CLASSIC -> Typeface.SERIF
            Template.CUSTOM -> when (style.font) {
                StyleFont.SANS -> Typeface.SANS_SERIF
                StyleFont.SERIF -> Typeface.SERIF
                StyleFont.MONOSPACE -> Typeface.MONOSPACE
                // This branch is never reached, since CUSTOM with MONTSERRAT returns above, but
                // the when expression must cover every StyleFont.
                StyleFont.MONTSERRAT -> Typeface.SANS_SERIF
            }
            else -> Typeface.SANS_SERIF
        }
        return Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Quotations get their own title, and every other DocType uses the invoice title.
     */
    private fun docTitle(context: Context, inv: Invoice): String =
        context.getString(if (inv.docType == DocType.QUOTATION) R.string.inv_pdf_title_quotation else R.string.inv_pdf_title)

    /** "1.00" -> "1"; keeps "1.50". */
    private fun trimQty(q: Double): String =
        if (q == q.toLong().toDouble()) q.toLong().toString() else String.format(Locale.US, "%.2f", q)

    /**
     * Only the first two words count: "acme trading co" gives "AT". Empty or whitespace-only input
     * gives an em dash.
     */
    private fun String.initialsOf(): String {
        // The split runs on whitespace runs, and the filter drops the empty piece a leading space
        // leaves behind. For example, "  acme" gives ["acme"] and so "A".
        val parts = split("\\s+".toRegex()).filter { it.isNotBlank() }
        return when {
            parts.isEmpty() -> "—"
            parts.size == 1 -> parts[0].take(1).uppercase()
            else -> (parts[0].take(1) + parts[1].take(1)).uppercase()
        }
    }
}
