package com.norvolio.smarttools

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.DeflaterOutputStream

/**
 * Stand-in for android.graphics.pdf.PdfDocument, whose PDF writer is native code that Robolectric
 * lacks (its pages come back closed). Registered in robolectric.properties, so tests and the start
 * command get it alike.
 *
 * Each page's canvas records the text, lines, rectangles, circles and bitmaps drawn on it, and
 * [writeTo] writes them as a real PDF 1.4: text in Helvetica (bold where the paint's typeface is),
 * in the paint's colour and size, placed and aligned as drawn; bitmaps as RGB images (Flate). Canvas
 * transforms, clips and paths are not recorded, and characters outside Latin-1 print as "?".
 */
@Implements(PdfDocument::class)
open class ShadowPdfDocument {

    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, RecordingCanvas>>()
    private var current: PdfDocument.Page? = null

    /** Skips the native document and its close guard, which would report it left open. */
    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(RecordingCanvas(), info).also { current = it }
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        require(page === current) { "invalid page" }
        pages += page.info to page.canvas as RecordingCanvas
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun close() {
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(current == null) { "current page not finished!" }
        val pdf = PdfWriter()
        val catalog = pdf.reserve()
        val tree = pdf.reserve()
        val regular = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val bold = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        val kids = pages.map { (info, canvas) ->
            val stream = canvas.content(info.pageHeight.toFloat())
            val contents = pdf.add("<< /Length ${stream.size} >>\nstream\n", stream, "\nendstream")
            val images = canvas.images.mapIndexed { i, (head, data) -> "/Im$i ${pdf.add(head, data, "\nendstream")} 0 R" }
            pdf.add("<< /Type /Page /Parent $tree 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 $regular 0 R /F2 $bold 0 R >> /XObject << ${images.joinToString(" ")} >> >> " +
                "/Contents $contents 0 R >>")
        }
        pdf.set(tree, "<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>")
        pdf.set(catalog, "<< /Type /Catalog /Pages $tree 0 R >>")
        out.write(pdf.bytes(catalog))
    }

    /** Numbered objects, a cross-reference table of their offsets and the trailer. */
    private class PdfWriter {
        private val objects = mutableListOf<ByteArray?>()

        fun reserve(): Int { objects += null; return objects.size }

        fun set(number: Int, body: String) { objects[number - 1] = body.toByteArray(Charsets.ISO_8859_1) }

        fun add(head: String, stream: ByteArray = ByteArray(0), tail: String = ""): Int {
            objects += head.toByteArray(Charsets.ISO_8859_1) + stream + tail.toByteArray(Charsets.ISO_8859_1)
            return objects.size
        }

        fun bytes(root: Int): ByteArray {
            val out = ByteArrayOutputStream()
            fun write(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
            write("%PDF-1.4\n")
            val offsets = objects.mapIndexed { i, body ->
                out.size().also { write("${i + 1} 0 obj\n"); out.write(body!!); write("\nendobj\n") }
            }
            val xref = out.size()
            write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { write(String.format(Locale.US, "%010d 00000 n \n", it)) }
            write("trailer\n<< /Size ${objects.size + 1} /Root $root 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toByteArray()
        }
    }

    /** A page canvas that keeps what is drawn, in the order drawn, as PDF content operators. */
    class RecordingCanvas : Canvas() {
        private val ops = mutableListOf<(Float) -> String>()

        /** Each drawn bitmap's image object: its dictionary up to "stream", then its packed samples. */
        val images = mutableListOf<Pair<String, ByteArray>>()

        fun content(pageHeight: Float): ByteArray =
            ops.joinToString("\n") { it(pageHeight) }.toByteArray(Charsets.ISO_8859_1)

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val size = paint.textSize
            // Helvetica averages about half an em a character; close enough to align by.
            val width = text.length * size * 0.5f
            val left = when (paint.textAlign) {
                Paint.Align.RIGHT -> x - width
                Paint.Align.CENTER -> x - width / 2
                else -> x
            }
            val font = if (paint.typeface?.isBold == true || paint.typeface?.style == Typeface.BOLD) "F2" else "F1"
            val color = fill(paint.color)
            ops += { h -> "BT /$font ${n(size)} Tf $color ${n(left)} ${n(h - y)} Td (${escape(text)}) Tj ET" }
        }

        override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
            drawText(text.subSequence(start, end).toString(), x, y, paint)

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            val pen = "${stroke(paint.color)} ${n(paint.strokeWidth.coerceAtLeast(0.5f))} w"
            ops += { h -> "$pen ${n(startX)} ${n(h - startY)} m ${n(stopX)} ${n(h - stopY)} l S" }
        }

        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            val paintOp = paintOp(paint)
            val draw = fillOrStroke(paint)
            ops += { h -> "$paintOp ${n(left)} ${n(h - bottom)} ${n(right - left)} ${n(bottom - top)} re $draw" }
        }

        override fun drawRect(rect: RectF, paint: Paint) = drawRect(rect.left, rect.top, rect.right, rect.bottom, paint)

        /** Corners are drawn square; the page keeps the shape's place, size and colour. */
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = drawRect(rect, paint)

        override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
            drawRect(left, top, right, bottom, paint)

        /** The whole bitmap (both callers pass no [src]) as /Im<n>, scaled into [dst]; alpha is dropped. */
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
            val (w, h) = bitmap.width to bitmap.height
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val rgb = ByteArray(pixels.size * 3) { (pixels[it / 3] shr (16 - 8 * (it % 3))).toByte() }
            val packed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(rgb) } }.toByteArray()
            images += "<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                "/Filter /FlateDecode /Length ${packed.size} >>\nstream\n" to packed
            val (name, box) = "/Im${images.size - 1}" to RectF(dst)
            ops += { ph -> "q ${n(box.width())} 0 0 ${n(box.height())} ${n(box.left)} ${n(ph - box.bottom)} cm $name Do Q" }
        }

        override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            val paintOp = paintOp(paint)
            val draw = fillOrStroke(paint)
            // Four Bézier quarter arcs; 0.5523 places their control points on a circle's tangent.
            val k = radius * 0.5523f
            ops += { h ->
                val y = h - cy
                "$paintOp ${n(cx + radius)} ${n(y)} m " +
                    "${n(cx + radius)} ${n(y + k)} ${n(cx + k)} ${n(y + radius)} ${n(cx)} ${n(y + radius)} c " +
                    "${n(cx - k)} ${n(y + radius)} ${n(cx - radius)} ${n(y + k)} ${n(cx - radius)} ${n(y)} c " +
                    "${n(cx - radius)} ${n(y - k)} ${n(cx - k)} ${n(y - radius)} ${n(cx)} ${n(y - radius)} c " +
                    "${n(cx + k)} ${n(y - radius)} ${n(cx + radius)} ${n(y - k)} ${n(cx + radius)} ${n(y)} c $draw"
            }
        }

        private fun paintOp(paint: Paint) =
            if (paint.style == Paint.Style.STROKE) "${stroke(paint.color)} ${n(paint.strokeWidth.coerceAtLeast(0.5f))} w" else fill(paint.color)

        private fun fillOrStroke(paint: Paint) = if (paint.style == Paint.Style.STROKE) "S" else "f"

        private fun fill(color: Int) = "${rgb(color)} rg"

        private fun stroke(color: Int) = "${rgb(color)} RG"

        private fun rgb(color: Int) = listOf(Color.red(color), Color.green(color), Color.blue(color)).joinToString(" ") { n(it / 255f) }

        private fun n(value: Float) = String.format(Locale.US, "%.2f", value)

        private fun escape(text: String) = buildString {
            text.forEach { c ->
                when {
                    c == '(' || c == ')' || c == '\\' -> append('\\').append(c)
                    c.code > 255 -> append('?')
                    else -> append(c)
                }
            }
        }
    }
}
