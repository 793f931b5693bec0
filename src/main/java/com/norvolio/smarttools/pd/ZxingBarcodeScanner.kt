package com.norvolio.smarttools.pd

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Barcode / QR Scanner's engine: decodes the frames of [frames] with ZXing until one holds a
 * code, then stops and reports it on the main thread. Scans are kept, newest first, in "stp_tools"
 * (which the backup covers).
 */
class ZxingBarcodeScanner(
    context: Context,
    private val frames: FrameSource,
    private val now: () -> Long = System::currentTimeMillis,
) : BarcodeScanner {

    private val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    /** Set once a frame has given a code, so frames still on their way are ignored. */
    @Volatile private var found = false

    override fun scan(onResult: (ScanResult) -> Unit) {
        found = false
        frames.start { frame ->
            if (found) return@start
            val result = decode(frame, now()) ?: return@start
            found = true
            frames.stop()
            remember(result)
            main.post { onResult(result) }
        }
    }

    override fun stop() = frames.stop()

    override fun history(limit: Int): List<ScanResult> = load().take(limit)

    fun clearHistory() = sp.edit().remove(KEY).apply()

    private fun remember(result: ScanResult) {
        val list = (listOf(result) + load()).take(KEEP)
        val array = JSONArray()
        list.forEach {
            array.put(JSONObject().put("raw", it.raw).put("format", it.format.name).put("kind", it.kind.name).put("time", it.epochMillis))
        }
        sp.edit().putString(KEY, array.toString()).apply()
    }

    private fun load(): List<ScanResult> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        // An unreadable history counts as empty and an unreadable scan is skipped; the next scan
        // writes a fresh one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i -> runCatching {
                val o = array.getJSONObject(i)
                ScanResult(
                    o.getString("raw"),
                    CodeFormat.entries.firstOrNull { it.name == o.optString("format") } ?: CodeFormat.OTHER,
                    ContentKind.entries.firstOrNull { it.name == o.optString("kind") } ?: ContentKind.TEXT,
                    o.optLong("time"),
                )
            }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    companion object {
        private const val PREFS = "stp_tools"
        private const val KEY = "scans"
        private const val KEEP = 100

        private val HINTS = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.ITF, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC,
            ),
        )

        /** The code in [frame], or null when ZXing finds none. */
        fun decode(frame: Bitmap, epochMillis: Long): ScanResult? {
            val pixels = IntArray(frame.width * frame.height)
            frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
            val decoded = try {
                MultiFormatReader().decode(image, HINTS)
            } catch (_: ReaderException) {
                // No code, or one seen but not readable (checksum, format): the next frame may
                // read it.
                return null
            }
            val format = formatOf(decoded.barcodeFormat)
            val kind = if (decoded.barcodeFormat == BarcodeFormat.UPC_E) ContentKind.PRODUCT else kindOf(decoded.text, format)
            return ScanResult(decoded.text, format, kind, epochMillis)
        }

        fun formatOf(format: BarcodeFormat): CodeFormat = when (format) {
            BarcodeFormat.QR_CODE -> CodeFormat.QR
            BarcodeFormat.EAN_13 -> CodeFormat.EAN_13
            BarcodeFormat.EAN_8 -> CodeFormat.EAN_8
            BarcodeFormat.CODE_128 -> CodeFormat.CODE_128
            BarcodeFormat.UPC_A -> CodeFormat.UPC_A
            BarcodeFormat.DATA_MATRIX -> CodeFormat.DATA_MATRIX
            else -> CodeFormat.OTHER
        }

        /**
         * What a code holds: retail formats carry a product number; otherwise the text's own
         * scheme (WIFI:, vCard/MECARD, mailto:/MATMSG:, tel:, a web address) tells, else text.
         */
        fun kindOf(raw: String, format: CodeFormat): ContentKind {
            val t = raw.trim()
            return when {
                format == CodeFormat.EAN_13 || format == CodeFormat.EAN_8 || format == CodeFormat.UPC_A -> ContentKind.PRODUCT
                t.startsWith("WIFI:", ignoreCase = true) -> ContentKind.WIFI
                t.startsWith("BEGIN:VCARD", ignoreCase = true) || t.startsWith("MECARD:", ignoreCase = true) -> ContentKind.CONTACT
                t.startsWith("mailto:", ignoreCase = true) || t.startsWith("MATMSG:", ignoreCase = true) ||
                    Patterns.EMAIL_ADDRESS.matcher(t).matches() -> ContentKind.EMAIL
                t.startsWith("tel:", ignoreCase = true) -> ContentKind.PHONE
                t.startsWith("http://", ignoreCase = true) || t.startsWith("https://", ignoreCase = true) ||
                    t.startsWith("www.", ignoreCase = true) -> ContentKind.URL
                else -> ContentKind.TEXT
            }
        }
    }
}
