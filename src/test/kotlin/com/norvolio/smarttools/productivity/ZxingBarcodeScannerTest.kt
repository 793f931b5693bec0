/*
 * Checks that ZxingBarcodeScanner decodes a rendered barcode into a ScanResult, and sorts decoded
 * text into a ContentKind. Each decode test builds its bitmap with codeImage from content, format,
 * width and height. decode takes that bitmap and a number that comes back as the ScanResult's last
 * field.
 */
package com.norvolio.smarttools.productivity

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.norvolio.smarttools.pd.CodeFormat
import com.norvolio.smarttools.pd.ContentKind
import com.norvolio.smarttools.pd.ScanResult
import com.norvolio.smarttools.pd.ZxingBarcodeScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZxingBarcodeScannerTest {

    @Test
    fun aRetailBarcodeReadsAsAProductCode() {
        // EAN-13 decodes to its digits with the PRODUCT kind, and 5L is passed through unchanged.
        val scan = ZxingBarcodeScanner.decode(codeImage("4006381333931", BarcodeFormat.EAN_13, 400, 160), 5L)
        assertEquals(ScanResult("4006381333931", CodeFormat.EAN_13, ContentKind.PRODUCT, 5L), scan)
    }

    @Test
    fun aUpcEBarcodeReadsAsAProductCode() {
        // UPC-E is also classed as PRODUCT.
        val scan = ZxingBarcodeScanner.decode(codeImage("01234565", BarcodeFormat.UPC_E, 400, 160), 5L)
        assertEquals(ContentKind.PRODUCT, scan!!.kind)
    }

    @Test
    fun aFrameWithoutACodeGivesNothing() {
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A plain white frame holds no code, and decode returns null rather than throwing.
        assertNull(ZxingBarcodeScanner.decode(blank, 0L))
    }

    @Test
    fun whatACodeHoldsIsToldByItsScheme() {
        val kinds = listOf(
            "WIFI:T:WPA;S:Home;P:pw;;" to ContentKind.WIFI,
            "BEGIN:VCARD\nFN:Ana\nEND:VCARD" to ContentKind.CONTACT,
            "MATMSG:TO:a@b.co;;" to ContentKind.EMAIL,
            "a@b.co" to ContentKind.EMAIL,
            "tel:+15551234" to ContentKind.PHONE,
            "www.example.com" to ContentKind.URL,
            "Table 4" to ContentKind.TEXT,
        )
        // Pairs each input with its computed kind and compares whole lists, so a failure shows
        // every kind side by side. A bare address counts as EMAIL, a host with no scheme as URL,
        // and anything else falls back to TEXT.
        assertEquals(kinds, kinds.map { it.first to ZxingBarcodeScanner.kindOf(it.first, CodeFormat.QR) })
    }
}
