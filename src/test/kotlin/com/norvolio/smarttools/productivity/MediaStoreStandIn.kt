package com.norvolio.smarttools.productivity

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

/**
 * The device's media store for tests, which Robolectric lacks: each inserted row is a file in a
 * temporary folder, written and read back through the content resolver as on a device.
 */
class MediaStoreStandIn : ContentProvider() {
    private val folder: File = Files.createTempDirectory("media").toFile().also { it.deleteOnExit() }
    private var rows = 0

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += 1
        File(folder, rows.toString()).createNewFile()
        return Uri.withAppendedPath(uri, rows.toString())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    /** The bytes saved under [uri]. */
    fun bytes(uri: Uri): ByteArray = File(folder, uri.lastPathSegment!!).readBytes()

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
