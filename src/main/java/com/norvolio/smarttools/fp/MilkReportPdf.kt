/*
 * Renders a list of milk entries into an A4 PDF and returns it as a byte array. build owns the
 * PdfDocument and tracks the current page and its number, which the local newPage function shares.
 * Each draw helper takes a top y, draws on the given canvas, and returns the y where the next
 * block starts. Entry rows are drawn in date order, and a new page begins with a repeated table
 * header whenever y passes the break threshold. Every page must be finished before the document is
 * written out.
 */
package com.norvolio.smarttools.fp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.norvolio.smarttools.util.Fmt
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generates a milk-book report as PDF bytes using the native [PdfDocument] API.
 * A4 portrait; entry rows continue on further pages when a page fills up, and the
 * totals block moves to a new page when it does not fit. Amounts are formatted via [Fmt.money].
 */
object MilkReportPdf {

    // A4 at 72 dpi: 595 x 842 points.
    private const val PAGE_W = 595
    /**
     * Page height also sets the break thresholds in build: 842 − 164 for entry rows and 842 − 134
     * for the totals block.
     */
    private const val PAGE_H = 842
    /**
     * Used as the left x, as the inset from the right edge, and as the starting y on each
     * continuation page.
     */
    private const val MARGIN = 44f
    /**
     * Vertical advance after each entry row.
     */
    private const val ROW_H = 22f

    // Report colours.
    private const val ACCENT = 0xFF0891B2L.toInt()
    /**
     * Each colour is written as a Long and narrowed with toInt because an opaque ARGB literal
     * exceeds Int.MAX_VALUE; narrowing keeps the same bit pattern.
     */
    private const val INK = 0xFF1A1A1AL.toInt()
    private const val SUB = 0xFF6B7280L.toInt()
    private const val LINE = 0xFFD9DCE1L.toInt()

    // Right-aligned numeric column anchors (x = right edge of each number column).
    private val colLitres = PAGE_W - MARGIN - 260f
    /**
     * With these constants the right edges fall at 291 (litres), 376 (rate), 461 (feed) and 551
     * (profit), while the date column starts at x = 44.
     */
    private val colRate = PAGE_W - MARGIN - 175f
    private val colFeed = PAGE_W - MARGIN - 90f
    private val colProfit = PAGE_W - MARGIN

    /**
     * Both formatters take the device's default locale when the object is first initialised.
     */
    private val dateFmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
    private val generatedFmt = SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault())

    /**
     * An IOException can come from writing the document to the output stream.
     */
    @Throws(IOException::class)
    fun build(context: Context, farmName: String, periodLabel: String, entries: List<MilkEntry>): ByteArray {
        val doc = PdfDocument()
        // Starts at 0 and is incremented by newPage before a PageInfo is built, so the first page
        // is numbered 1.
        var pageNumber = 0
        var page: PdfDocument.Page? = null

        // Finishes the open page before starting the next one, because PdfDocument needs the
        // current page finished first.
        fun newPage() {
            pageNumber++
            page?.let { doc.finishPage(it) }
            val info = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNumber).create()
            page = doc.startPage(info)
        }

        newPage()
        // page is non-null after newPage, so the !! holds here.
        var c = page!!.canvas
        var y = drawHeader(c, farmName, periodLabel, MARGIN)
        y = drawTableHeader(c, y)

        // Rows are sorted by dateMillis ascending into a new list; the totals later sum the
        // unsorted list, which gives the same result.
        for (m in entries.sortedBy { it.dateMillis }) {
            // A row is only drawn at y ≤ 678. A row at 670 goes on this page and moves y to 692,
            // so the next row breaks to a new page, whose first row sits at 44 + 28 = 72.
            if (y > PAGE_H - 164f) {
                newPage(); c = page!!.canvas
                y = drawTableHeader(c, MARGIN)
            }
            y = drawEntryRow(context, c, m, y)
        }

        // Totals block
        y += 8f
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rulePaint())
        y += 26f
        // The totals block needs about 134 points below y, so it moves to a fresh page when y
        // exceeds 708.
        if (y > PAGE_H - 134f) {
            newPage(); c = page!!.canvas
            y = MARGIN
        }
        drawTotals(context, c, entries, y)

        // Finishes the last open page, which may be the one the totals were drawn on.
        page?.let { doc.finishPage(it) }
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    private fun drawHeader(c: Canvas, farmName: String, periodLabel: String, top: Float): Float {
        var y = top
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 20f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // A blank farm name is replaced with a fixed fallback title.
        c.drawText(farmName.ifBlank { "Farm" }, MARGIN, y + 18f, title)

        val kicker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT; textSize = 11f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT; letterSpacing = 0.05f
        }
        c.drawText("MILK BOOK REPORT", PAGE_W - MARGIN, y + 8f, kicker)
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SUB; textSize = 11f; textAlign = Paint.Align.RIGHT }
        c.drawText(periodLabel, PAGE_W - MARGIN, y + 24f, sub)
        // The timestamp is the time when build runs.
        c.drawText("Generated ${generatedFmt.format(Date())}", PAGE_W - MARGIN, y + 40f, sub)

        y += 56f
        // Draws a short 46 × 3 accent bar under the title block.
        c.drawRect(RectF(MARGIN, y, MARGIN + 46f, y + 3f), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT })
        y += 24f
        c.drawLine(MARGIN, y, PAGE_W - MARGIN, y, rulePaint())
        // Starting at MARGIN, this returns 44 + 56 + 24 + 22 = 146, which is the baseline for the
        // table header.
        return y + 22f
    }

    private fun drawTableHeader(c: Canvas, top: Float): Float {
        val y = top
        val h = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = SUB; textSize = 9.5f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); letterSpacing = 0.04f
        }
        c.drawText("DATE", MARGIN, y, h)
        // Alignment switches after DATE so each numeric heading right-aligns on its column anchor.
        h.textAlign = Paint.Align.RIGHT
        c.drawText("LITRES", colLitres, y, h)
        c.drawText("RATE", colRate, y, h)
        c.drawText("FEED", colFeed, y, h)
        c.drawText("PROFIT", colProfit, y, h)
        // The rule sits 8 below the heading baseline; the returned y puts the first row 28 below
        // the heading.
        c.drawLine(MARGIN, y + 8f, PAGE_W - MARGIN, y + 8f, rulePaint())
        return y + 28f
    }

    private fun drawEntryRow(context: Context, c: Canvas, m: MilkEntry, top: Float): Float {
        val y = top
        val cell = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; textSize = 11f }
        cell.textAlign = Paint.Align.LEFT
        c.drawText(dateFmt.format(Date(m.dateMillis)), MARGIN, y, cell)
        cell.textAlign = Paint.Align.RIGHT
        // Litres are printed with plain string conversion, not with Fmt.money.
        c.drawText("${m.litres}", colLitres, y, cell)
        c.drawText(Fmt.money(context, m.rate), colRate, y, cell)
        c.drawText(Fmt.money(context, m.feedCost), colFeed, y, cell)
        c.drawText(Fmt.money(context, m.profit), colProfit, y, cell)
        return y + ROW_H
    }

    /**
     * The returned y is not used by build.
     */
    private fun drawTotals(context: Context, c: Canvas, entries: List<MilkEntry>, top: Float): Float {
        var y = top
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SUB; textSize = 12f }
        val value = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 12f; textAlign = Paint.Align.RIGHT
        }

        // Sums cover every entry; an empty list yields zero totals.
        val rows = listOf(
            "Total litres" to "${entries.sumOf { it.litres }}",
            "Total income" to Fmt.money(context, entries.sumOf { it.income }),
            "Total feed cost" to Fmt.money(context, entries.sumOf { it.feedCost }),
        )
        rows.forEach { (l, v) ->
            c.drawText(l, MARGIN, y, label)
            c.drawText(v, PAGE_W - MARGIN, y, value)
            y += 22f
        }

        c.drawLine(MARGIN, y + 4f, PAGE_W - MARGIN, y + 4f, rulePaint())
        y += 32f

        val head = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = INK; textSize = 15f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT; textSize = 22f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }
        c.drawText("Net profit", MARGIN, y, head)
        // Net profit is the sum of each entry's profit field, not a subtraction done here.
        c.drawText(Fmt.money(context, entries.sumOf { it.profit }), PAGE_W - MARGIN, y, big)
        return y + 20f
    }

    /**
     * Creates a new Paint on every call.
     */
    private fun rulePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = LINE; strokeWidth = 1f }
}
