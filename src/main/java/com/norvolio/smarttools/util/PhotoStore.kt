package com.norvolio.smarttools.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File

/**
 * Photos attached to records, kept as JPEG files named by record id in the app's private folder
 * [dirName] (one folder per module). Paths handed out are absolute file paths.
 */
open class PhotoStore(private val dirName: String) {

    private fun dir(c: Context): File = File(c.filesDir, dirName)

    private fun fileFor(c: Context, id: String): File = File(dir(c), "$id.jpg")

    /** Photos currently stored; all modules together make up Pro's free-photo quota. */
    fun count(c: Context): Int = dir(c).listFiles()?.count { it.isFile } ?: 0

    /**
     * Copies the picked image at [uri] for record [id], scaled down to at most [MAX_SIDE_PX] on
     * its long side and turned upright. Returns the file path, or null if it could not be read.
     */
    fun save(c: Context, uri: Uri, id: String): String? = runCatching {
        val file = fileFor(c, id)
        val resolver = c.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_SIDE_PX)
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return null
        // Camera photos are often stored sideways with an EXIF orientation; the copy carries no
        // EXIF, so the rotation is applied to the pixels, together with the final scaling.
        val degrees = resolver.openInputStream(uri)?.use { rotationDegrees(ExifInterface(it)) } ?: 0
        val scale = minOf(1f, MAX_SIDE_PX.toFloat() / maxOf(decoded.width, decoded.height))
        val upright = if (degrees == 0 && scale == 1f) decoded else
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height,
                Matrix().apply { postScale(scale, scale); postRotate(degrees.toFloat()) }, true)
        file.parentFile?.mkdirs()
        file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        file.absolutePath
    }.getOrNull()

    /** Decodes [path] for display, subsampled so neither side is much above [maxPx]. */
    fun load(path: String, maxPx: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0) return null
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPx)
        })
    }.getOrNull()

    /** Removes one photo file; a blank or missing path is ignored. */
    fun delete(path: String) {
        if (path.isNotBlank()) runCatching { File(path).delete() }
    }

    /** The stored JPEG bytes for a backup, or null when the file is gone or unreadable. */
    fun encodeForBackup(path: String): ByteArray? =
        runCatching { File(path).takeIf { it.isFile }?.readBytes() }.getOrNull()

    /** Writes restored backup bytes as record [id]'s photo; returns its path or null. */
    fun writeBytes(c: Context, id: String, bytes: ByteArray): String? = runCatching {
        val file = fileFor(c, id)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        file.absolutePath
    }.getOrNull()

    /** Deletes every photo whose record id is not in [keepIds] (files are named by id). */
    fun pruneExcept(c: Context, keepIds: Set<String>) {
        dir(c).listFiles()?.forEach { if (it.nameWithoutExtension !in keepIds) it.delete() }
    }

    private fun rotationDegrees(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

    companion object {
        private const val MAX_SIDE_PX = 1600
        private const val JPEG_QUALITY = 85

        /** Largest power of two that keeps the long side at or above [maxPx]. */
        fun sampleSize(width: Int, height: Int, maxPx: Int): Int {
            var sample = 1
            while (maxOf(width, height) / (sample * 2) >= maxPx) sample *= 2
            return sample
        }
    }
}
