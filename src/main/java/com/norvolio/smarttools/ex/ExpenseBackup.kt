package com.norvolio.smarttools.ex

import android.content.Context
import android.util.Base64
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import org.json.JSONObject

object ExpenseBackup {

    const val VERSION = 2

    private const val K_PHOTOS = "photos"

    private const val K_TXNS = "txns"

    /** Cap on the base64-encoded photos section. */
    private const val MAX_PHOTO_BASE64_BYTES = 12 * 1024 * 1024

    data class WriteResult(
        val txns: Int,
        val photos: Int,
        val photosSkipped: Int,
    )

    data class ReadResult(
        val txns: Int,
        val photos: Int,
    )

    /**
     * Writes the full backup JSON to [out], streaming it piece by piece.
     * Photos that can't be encoded or don't fit the remaining budget are
     * counted as skipped.
     */
    @Throws(IOException::class)
    fun write(c: Context, out: OutputStream): WriteResult {
        val txs = ExpenseStore.transactions(c)
        val writer = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8), 8192)

        writer.write("{")
        writer.write("\"version\":$VERSION,")
        writer.write("\"currency\":${JSONObject.quote(ExpenseStore.currency(c))},")
        writer.write("\"monthStartsOn\":${ExpenseStore.monthStartsOn(c)}")

        /**
         * Each value is written verbatim as the member value, so it must already be valid JSON
         * text. Only the key is quoted.
         */
        for ((key, value) in ExpenseStore.rawArrays(c)) {
            writer.write(",${JSONObject.quote(key)}:")
            writer.write(value)
        }

        writer.write(",\"photos\":{")
        var first = true
        /**
         * The budget counts base64 characters, which equal UTF-8 bytes because base64 is ASCII. 12
         * * 1024 * 1024 = 12,582,912.
         */
        var budget = MAX_PHOTO_BASE64_BYTES
        var written = 0
        var skipped = 0
        for (t in txs) {
            if (t.photoUri.isBlank()) continue
            val photoBytes = ExPhotos.encodeForBackup(t.photoUri)
            if (photoBytes == null) { skipped++; continue }
            val base64 = Base64.encodeToString(photoBytes, Base64.NO_WRAP)
            // An oversized photo is skipped without stopping the loop, so smaller photos later on
            // can still fit in what remains.
            if (base64.length > budget) { skipped++; continue }
            budget -= base64.length
            // The comma goes before every entry except the first, so the photos object stays valid
            // JSON.
            if (!first) writer.write(",")
            writer.write(JSONObject.quote(t.id))
            writer.write(":")
            writer.write(JSONObject.quote(base64))
            written++
            first = false
        }
        writer.write("}}")
        /**
         * The writer is flushed but not closed, so [out] stays open and the caller still owns it.
         */
        writer.flush()
        /**
         * txns counts every transaction, including those without a photo.
         */
        return WriteResult(txs.size, written, skipped)
    }

    /** Restores from a backup JSON string. Returns txns = -1 when the input isn't a readable backup. */
    fun read(c: Context, json: String): ReadResult {
        return try {
            val obj = JSONObject(json)
            // A JSON object without "txns" is rejected before the store is touched.
            if (!obj.has("txns")) return ReadResult(-1, 0)
            val photos = restoreWithPhotos(c, obj)

            // Rewire each transaction's photoUri to the restored file.
            ExpenseStore.repointPhotos(c, photos.second)
            ReadResult(photos.first, photos.second.size)
        } catch (e: Exception) {
            ReadResult(-1, 0)
        }
    }

    /**
     * Restores everything in the JSON, then walks the `photos` map and
     * writes each decoded photo through [ExPhotos].
     * Returns `(txnCount, restored photos as txnId → filePath)` so the
     * caller can stitch photoUri per transaction.
     */
    private fun restoreWithPhotos(
        context: Context,
        root: JSONObject,
    ): Pair<Int, Map<String, String>> {
        // Transactions are restored before any photo is written.
        val txnCount = ExpenseStore.restoreFrom(context, root)
        val photosObj = root.optJSONObject(K_PHOTOS)
        val out = mutableMapOf<String, String>()
        if (photosObj != null) {
            val keyIter = photosObj.keys()
            while (keyIter.hasNext()) {
                val txnId = keyIter.next()
                val b64 = photosObj.optString(txnId)
                // Blank, undecodable or unwritable entries are dropped and not counted.
                if (b64.isBlank()) continue
                val bytes = runCatching { Base64.decode(b64, Base64.NO_WRAP) }.getOrNull() ?: continue
                val path = ExPhotos.writeBytes(context, txnId, bytes) ?: continue
                out[txnId] = path
            }
        }
        return txnCount to out
    }
}
