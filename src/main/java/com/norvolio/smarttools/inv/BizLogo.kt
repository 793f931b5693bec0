/*
 * Stores one business logo as a JPEG in the app's private files directory and reads it back
 * downsampled. Every method resolves the same fixed path, so saving overwrites any earlier logo
 * and delete removes it.
 */
package com.norvolio.smarttools.inv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object BizLogo {
    private fun file(c: Context) = File(c.filesDir, "biz_logo.jpg")

    fun saveBitmap(c: Context, square: Bitmap): String? = try {
        FileOutputStream(file(c)).use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file(c).absolutePath
    } catch (e: Throwable) { null }

    fun load(c: Context, edge: Int): Bitmap? = try {
        val f = file(c)
        if (!f.exists()) null else {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, o)
            val w = o.outWidth
            if (w <= 0) null else {
                var s = 1
                // Doubles the sample size while half the current width still reaches edge; e.g.
                // width 2000 and edge 400 give s=4, which decodes to about 500 wide.
                while (w / s / 2 >= edge) s *= 2
                BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = s })
            }
        }
    } catch (e: Throwable) { null }

    fun path(c: Context): String? { val f = file(c); return if (f.exists()) f.absolutePath else null }

    fun delete(c: Context) { try { file(c).delete() } catch (_: Throwable) {} }
}
