package com.norvolio.smarttools.dn

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * [StorageProvider] over the platform: StatFs for the data partition, MediaStore for the sizes
 * of photos, videos and audio and for the largest files, and this app's own cache folders as
 * the junk (apps may not clear other apps' caches). What no category accounts for is Other.
 */
class AndroidStorageProvider(private val context: Context) : StorageProvider {

    override fun breakdown(): StorageBreakdown {
        val stat = StatFs(Environment.getDataDirectory().path)
        val total = stat.blockCountLong * stat.blockSizeLong
        val used = total - stat.availableBlocksLong * stat.blockSizeLong
        val media = mapOf(
            StorageCategory.PHOTOS to mediaBytes(MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            StorageCategory.VIDEOS to mediaBytes(MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
            StorageCategory.AUDIO to mediaBytes(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
        )
        val other = (used - media.values.sum()).coerceAtLeast(0L)
        return StorageBreakdown(total, used, media + (StorageCategory.OTHER to other), junkFolders().sumOf { sizeOf(it) })
    }

    override fun largestFiles(limit: Int, category: StorageCategory?): List<LargeFile> {
        val files = mutableListOf<LargeFile>()
        // A device without a media provider answers null; that is no files rather than an error.
        runCatching {
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE),
                null, null, "${MediaStore.MediaColumns.SIZE} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext() && files.size < limit) {
                    val found = categoryOf(cursor.getString(3))
                    if (category != null && found != category) continue
                    files += LargeFile(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty(), cursor.getLong(2), found)
                }
            }
        }
        return files
    }

    /** Empties this app's cache folders and returns the bytes freed. */
    override suspend fun cleanJunk(): Long = withContext(Dispatchers.IO) {
        junkFolders().sumOf { folder ->
            folder.listFiles().orEmpty().sumOf { child -> sizeOf(child).also { child.deleteRecursively() } }
        }
    }

    private fun junkFolders(): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun sizeOf(file: File): Long = file.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    private fun mediaBytes(uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)?.use { cursor ->
            var sum = 0L
            while (cursor.moveToNext()) sum += cursor.getLong(0)
            sum
        } ?: 0L
    }.getOrDefault(0L)

    private fun categoryOf(mime: String?): StorageCategory = when {
        mime == null -> StorageCategory.OTHER
        mime.startsWith("image/") -> StorageCategory.PHOTOS
        mime.startsWith("video/") -> StorageCategory.VIDEOS
        mime.startsWith("audio/") -> StorageCategory.AUDIO
        mime == "application/vnd.android.package-archive" -> StorageCategory.APPS
        else -> StorageCategory.OTHER
    }
}
