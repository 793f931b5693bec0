/*
 * Renders one TractorJob as a single-page PDF and returns the encoded bytes. build opens one
 * PdfDocument page and threads a running y coordinate through header, accent rule, customer,
 * detail rows and total in a fixed order; each stage takes the previous y and returns where the
 * next stage should start, so reordering or resizing one shifts everything below it. The footer
 * ignores y and is pinned near the page bottom. The ReceiptTemplate supplies the phone and footer
 * text and, in time mode only, which detail rows appear; every Paint is built fresh by tf or
 * rulePaint.
 */
package com.norvolio.smarttools.fp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.formatClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lays out a tractor job receipt as a single-page PDF using android.graphics.
 * Uses the shared [ReceiptTemplate] for the phone, footer note and which
 * detail rows appear.
 */
object TractorReceiptPdf {
    /**
     * Page size in PDF points (1/72 inch); the footer's position is derived from PAGE_H, and
     * right-aligned text and rules end at PAGE_W minus MARGIN.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 520
    private const val MARGIN = 44f

    private const val INK = 0xFF1A1A1A.toInt()
    private const val ACCENT = 0xFF16A34A.toInt()
    private const val SUB = 0xFF6B7280.toInt()
    private const val LINE = 0xFFD9DCE1.toInt()
    private const val PAID_BG = 0xFF16A34A.toInt()
    private const val UNPAID_BG = 0xFFEA580C.toInt()

    /**
     * Formats as day, full month name and four-digit year in the device's default locale.
     */
    private val dateFmt = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())

    @Throws(IOException::class)
    fun build(
        context: Context,
        farmName: String,
        job: TractorJob,
        template: ReceiptTemplate,
    ): ByteArray {
        val doc = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, 1).create()
        val page = doc.startPage(pageInfo)
        val c = page.canvas

        // Every stage advances the y cursor and returns the new baseline.
        var y = MARGIN
        y = drawHeader(c, farmName, job, template, y)
        y = drawAccentRule(c, y)
        y = drawCustomerLine(context, c, job, y)
        y = drawDetailRows(context, c, job, template, y)
        y = drawTotal(context, c, job, y)
        drawFooter(c, template)

        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        // Closing after writeTo is safe for the result because the bytes already sit in the
        // in-memory buffer.
        doc.close()
        return out.toByteArray()
    }

    /** Farm name and phone on the left; receipt title, number and date on the right. */
    private fun drawHeader(
        c: Canvas, farmName: String, job: TractorJob, t: ReceiptTemplate, yIn: Float,
    ): Float {
        var y = yIn
        c.drawText(farmName.ifBlank { "Farm" }, MARGIN, y + 18f,
            tf(INK, 20f, bold = true))
        if (t.farmPhone.isNotBlank()) {
            c.drawText(t.farmPhone, MARGIN, y + 34f, tf(SUB, 10.5f))
        }

        val machine = job.machineType.ifBlank { "Tractor" }
        val prefix = machine.uppercase()
        val right = tf(ACCENT, 11f, bold = true, align = Paint.Align.RIGHT)
        right.letterSpacing = 0.05f
        c.drawText("$prefix JOB RECEIPT", PAGE_W - MARGIN, y + 8f, right)
        val rightSub = tf(SUB, 11f, align = Paint.Align.RIGHT)
        // With machineType "Harvester" and id 42 this yields "Receipt #HJ-42"; a blank machine
        // type falls back to "Tractor", giving "TJ".
        val initial = machine.take(1).uppercase().ifBlank { "T" }
        c.drawText("Receipt #${initial}J-${job.id}", PAGE_W - MARGIN, y + 24f, rightSub)
        c.drawText(dateFmt.format(Date(job.dateMillis)), PAGE_W - MARGIN, y + 40f, rightSub)

        return y + 56f
    }

    private fun drawAccentRule(c: Canvas, yIn: Float): Float {
        // Draws a 46-wide, 3-tall accent bar, then a full-width divider 24 below it, and hands the
        // next stage a y 40 below the bar.
        val y = yIn + 6f
        c.drawRect(RectF(MARGIN, y, MARGIN + 46f, y + 3f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT })
        c.drawLine(MARGIN, y + 24f, PAGE_W - MARGIN, y + 24f, rulePaint())
        return y + 40f
    }

    private fun drawCustomerLine(context: Context, c: Canvas, job: TractorJob, yIn: Float): Float {
        var y = yIn
        c.drawText("BILLED TO", MARGIN, y, tf(SUB, 9.5f, bold = true).apply { letterSpacing = 0.05f })
        y += 20f
        c.drawText(job.customer.ifBlank { context.getString(R.string.fp_customer) },
            MARGIN, y, tf(INK, 16f, bold = true))
        y += 30f
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rulePaint())
        return y + 30f
    }

    private fun drawDetailRows(
        context: Context, c: Canvas, job: TractorJob, t: ReceiptTemplate, yIn: Float,
    ): Float {
        var y = yIn
        val rows = mutableListOf<Pair<String, String>>()
        if (job.billingMode == TractorBillingMode.AREA) {
            // Acres use Double's default text form, so 2.5 prints "2.5 ac" and 3 prints "3.0 ac".
            rows += "Area worked" to "${job.acres} ac"
            rows += "Rate per acre" to Fmt.money(context, job.ratePerAcre)
        } else {
            if (t.showTimes) {
                rows += "Start time" to formatClock(context, job.startMinute)
                rows += "End time" to formatClock(context, job.endMinute)
            }
            if (t.showDuration) rows += "Duration" to formatDuration(job.durationMinutes)
            if (t.showRate) rows += "Rate per hour" to Fmt.money(context, job.ratePerHour)
        }
        // Area mode always yields two rows, but in time mode with all three template flags off
        // nothing, not even the divider, is drawn and y is returned unchanged.
        if (rows.isEmpty()) return y

        val labelP = tf(SUB, 12f)
        val valueP = tf(INK, 12f, align = Paint.Align.RIGHT)
        rows.forEach { (label, value) ->
            c.drawText(label, MARGIN, y, labelP)
            c.drawText(value, PAGE_W - MARGIN, y, valueP)
            y += 24f
        }
        c.drawLine(MARGIN, y + 6f, PAGE_W - MARGIN, y + 6f, rulePaint())
        // Starting at y = 200 with two rows, text sits at 200 and 224, y reaches 248, the divider
        // is at 254 and the next stage begins at 294.
        return y + 6f + 40f
    }

    private fun drawTotal(context: Context, c: Canvas, job: TractorJob, yIn: Float): Float {
        var y = yIn
        val amtLabel = tf(SUB, 13f, bold = true)
        c.drawText("AMOUNT DUE", MARGIN, y + 24f, amtLabel)
        val amtValue = tf(INK, 30f, bold = true, align = Paint.Align.RIGHT)
        // The amount is right-aligned at x = 455 so it ends before the status badge, which spans x
        // = 465 to 551 (595 − 44 − 86 to 595 − 44).
        c.drawText(Fmt.money(context, job.charge), PAGE_W - 140f, y + 26f, amtValue)

        val badgeW = 86f
        val badge = RectF(PAGE_W - MARGIN - badgeW, y - 4f, PAGE_W - MARGIN, y + 26f)
        val badgeFill = if (job.paid) PAID_BG else UNPAID_BG
        c.drawRoundRect(badge, 6f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = badgeFill })
        val badgeText = tf(0xFFFFFFFF.toInt(), 12f, bold = true, align = Paint.Align.CENTER)
        // The +4 offset lowers the 12-size baseline so the label looks vertically centred in the
        // 30-tall badge.
        c.drawText(if (job.paid) "PAID" else "UNPAID",
            badge.centerX(), badge.centerY() + 4f, badgeText)

        return y + 44f + 26f
    }

    private fun drawFooter(c: Canvas, t: ReceiptTemplate) {
        c.drawText(
            t.footerNote.ifBlank { "Thank you for your business." },
            (PAGE_W / 2).toFloat(), PAGE_H - 44f,
            tf(SUB, 10f, align = Paint.Align.CENTER),
        )
    }

    /**
     * Minutes split into days, hours and minutes, with days shown only when nonzero: 135 gives "2h
     * 15m" and 1500 gives "1d 1h 0m". durationMinutes is below 1440 by construction, so job
     * durations never show days, and equal start and end give "0h 0m".
     */
    private fun formatDuration(minutes: Int): String {
        val d = minutes / 1440
        val h = (minutes % 1440) / 60
        val m = minutes % 60
        return buildString {
            if (d > 0) append("${d}d ")
            append("${h}h ")
            append("${m}m")
        }
    }

    private fun rulePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LINE
        strokeWidth = 1f
    }

    /**
     * Makes a new anti-aliased text Paint per call; bold switches to bold sans-serif, otherwise
     * the default typeface stays.
     */
    private fun tf(
        color: Int,
        size: Float,
        bold: Boolean = false,
        align: Paint.Align = Paint.Align.LEFT,
    ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        textAlign = align
        if (bold) typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
}
