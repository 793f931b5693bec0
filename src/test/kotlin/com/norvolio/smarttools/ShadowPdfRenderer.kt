package com.norvolio.smarttools

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.io.FileInputStream
import java.io.IOException

/**
 * Stand-in for android.graphics.pdf.PdfRenderer, whose PDF reader (pdfium) is native code that
 * Robolectric lacks. Registered in robolectric.properties, so tests and the start command get it.
 *
 * It reads the file's page objects and their sizes (`/Type /Page … /MediaBox [0 0 w h]`, as the
 * PDFs written by [ShadowPdfDocument] and most uncompressed PDFs have them; a page without its own
 * box is US Letter), and fails on a file that isn't a PDF, as the real one does. Pages render as
 * blank white paper.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    /** Each page's width and height in points. */
    lateinit var pages: List<Pair<Int, Int>>

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val bytes = FileInputStream(input.fileDescriptor).use { stream ->
            stream.channel.position(0)
            stream.readBytes()
        }
        val text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pages = pageObject.findAll(text).map { page ->
            val box = mediaBox.find(page.value)
            if (box == null) 612 to 792
            else box.groupValues[3].toFloat().toInt() - box.groupValues[1].toFloat().toInt() to
                box.groupValues[4].toFloat().toInt() - box.groupValues[2].toFloat().toInt()
        }.toList()
    }

    @Implementation
    protected fun getPageCount(): Int = pages.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in pages.indices) { "Invalid page index" }
        val constructor = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        constructor.isAccessible = true
        return constructor.newInstance(realRenderer, index)
    }

    @Implementation
    protected fun close() {}

    /** The renderer this shadow belongs to; Robolectric sets it. */
    @RealObject
    private lateinit var realRenderer: PdfRenderer

    private companion object {
        /** A page object's dictionary: "/Type /Page" not followed by "s", up to its closing ">>". */
        val pageObject = Regex("""/Type\s*/Page(?![a-zA-Z])[^>]*>>""")
        val mediaBox = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
    }
}

/** A page of [ShadowPdfRenderer]: its size, and blank white paper when rendered. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var width = 0
    private var height = 0
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        val size = Shadow.extract<ShadowPdfRenderer>(renderer).pages[index]
        width = size.first
        height = size.second
        this.index = index
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    @Implementation
    protected fun render(destination: Bitmap, destClip: android.graphics.Rect?, transform: android.graphics.Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    protected fun close() {}
}
