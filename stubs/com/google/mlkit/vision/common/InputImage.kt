// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): ML Kit can't be had here, so
// the image is kept as a file that the text-recognition stand-in hands to Debian's `tesseract`.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException

/** An image to read, held as the file [file]. */
class InputImage private constructor(val file: File) {

    companion object {
        /**
         * The image at [uri]: a file: Uri is used in place; any other is copied into the cache
         * folder. Throws IOException when it can't be opened or is no image, as the real call
         * does.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val file = if (uri.scheme == "file") {
                File(uri.path ?: throw IOException("No path in $uri"))
            } else {
                val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
                File.createTempFile("ocr", ".img", context.cacheDir).also { copy ->
                    input.use { source -> copy.outputStream().use { source.copyTo(it) } }
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0) throw IOException("No image in $uri")
            return InputImage(file)
        }
    }
}
