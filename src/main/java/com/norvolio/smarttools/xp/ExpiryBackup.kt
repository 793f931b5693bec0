package com.norvolio.smarttools.xp

import android.content.Context
import android.util.Base64
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import org.json.JSONObject

/**
 * Full backup / restore for Smart Expiry — items, settings, and the photos,
 * in one self-contained JSON document.
 *
 * The JSON is written streaming, with a byte budget for the base64-encoded photos.
 */
object ExpiryBackup {

    /** Format version written into the backup document. */
    const val VERSION = 2

    private const val K_PHOTOS = "photos"
    private const val K_ITEMS = "items"

    /**
     * Total photo bytes base64-encoded into one backup. Beyond that the photos
     * are skipped (the count is reported).
     */
    private const val MAX_PHOTO_BASE64_BYTES = 12 * 1024 * 1024

    data class WriteResult(val items: Int, val photos: Int, val photosSkipped: Int)
    data class ReadResult(val items: Int, val photos: Int)

    /** Streams the backup JSON to [out]. */
    @Throws(IOException::class)
    fun write(c: Context, out: OutputStream): WriteResult {
        val all = ExpiryStore.all(c)
        /**
         * Only flushed, never closed, so the caller still owns [out] and must close it.
         */
        val w = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8), 8192)
        w.write("{")
        w.write("\"version\":$VERSION,")
        w.write("\"digestMin\":${ExpiryStore.digestMinutes(c)},")
        w.write("\"quietFrom\":${ExpiryStore.quietFromMinutes(c)},")
        w.write("\"quietTo\":${ExpiryStore.quietToMinutes(c)},")
        // items — the store's own wire format.
        w.write("\"items\":")
        /**
         * Written verbatim with no escaping, so it must already be a valid JSON value.
         */
        w.write(ExpiryStore.rawItemsJson(c))
        w.write(",\"photos\":{")
        var first = true
        /**
         * Counted in base64 characters. At 4 characters per 3 raw bytes, 12 MiB holds about 9 MiB
         * of photo data.
         */
        var budget = MAX_PHOTO_BASE64_BYTES
        var written = 0
        var skipped = 0
        for (it in all) {
            if (it.photoUri.isBlank()) continue
            val bytes = XpPhotos.encodeForBackup(it.photoUri)
            val b64 = bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            // A photo that fails to encode or doesn't fit counts as skipped, but later smaller
            // photos may still fit.
            if (b64 == null || b64.length > budget) { skipped++; continue }
            budget -= b64.length
            if (!first) w.write(",")
            // Keyed by item id, so restore can re-point each photo to its item.
            w.write(JSONObject.quote(it.id)); w.write(":"); w.write(JSONObject.quote(b64))
            written++; first = false
        }
        w.write("}}")
        w.flush()
        /**
         * The item count covers all items, including those without photos.
         */
        return WriteResult(all.size, written, skipped)
    }

    /**
     * Parses a backup and applies it: items and settings restored, photos
     * materialised to local files and their items re-pointed. Any failure
     * yields ReadResult(-1, 0).
     */
    fun read(c: Context, json: String): ReadResult {
        return try {
            val root = JSONObject(json)
            // A document without items is rejected before anything is applied.
            if (!root.has(K_ITEMS)) return ReadResult(-1, 0)

            // Items and settings are applied here, so a later exception still returns -1 after
            // they have already changed.
            val items = ExpiryStore.restoreItemsAndSettings(c, root)

            // Photos → local files. photoId → new photoUri.
            val photosObj = root.optJSONObject(K_PHOTOS)
            val repoint = mutableMapOf<String, String>()
            var photos = 0
            if (photosObj != null) {
                for (key in photosObj.keys()) {
                    val b64 = photosObj.optString(key)
                    if (b64.isNullOrBlank()) continue
                    // A bad base64 value skips only that photo, not the whole restore.
                    val bytes = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: continue
                    val uri = XpPhotos.writeBytes(c, key, bytes) ?: continue
                    repoint[key] = uri; photos++
                }
            }
            ExpiryStore.repointPhotos(c, repoint)
            ReadResult(items, photos)
        } catch (e: Exception) {
            ReadResult(-1, 0)
        }
    }
}
