package com.norvolio.smarttools.productivity

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File

/** A picture of [text] encoded as [format], with a white margin, as a camera would see it. */
fun codeImage(text: String, format: BarcodeFormat, width: Int = 400, height: Int = 400): Bitmap {
    val matrix = MultiFormatWriter().encode(text, format, width, height)
    val bitmap = Bitmap.createBitmap(matrix.width + 80, matrix.height + 80, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.WHITE)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix.get(x, y)) bitmap.setPixel(x + 40, y + 40, Color.BLACK)
    return bitmap
}

/** [bitmap] saved as a PNG file for the camera stand-in to see. */
fun pngFile(bitmap: Bitmap): File = File.createTempFile("scene", ".png").also { file ->
    file.deleteOnExit()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
