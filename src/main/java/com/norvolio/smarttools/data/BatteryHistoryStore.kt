package com.norvolio.smarttools.data

import android.content.Context

/**
 * Rolling battery-level history for the Battery tool's sparkline. Persists sparse samples
 * (one per 10-minute bucket, last 48h, capped) in SharedPreferences.
 *
 * A sample logged in the same bucket as the latest one replaces it, so frequent logging
 * doesn't grow the list.
 */
class BatteryHistoryStore private constructor(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("stp_battery", Context.MODE_PRIVATE)

    /**
     * Entries are stored as "time,level" joined by ';'. Malformed entries are dropped silently,
     * and a missing key gives an empty list.
     */
    fun read(): List<Pair<Long, Int>> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        return raw.split(";").mapNotNull {
            val parts = it.split(",")
            if (parts.size == 2) parts[0].toLongOrNull()?.let { t -> t to parts[1].toIntOrNull() } else null
        }.mapNotNull { (t, v) -> if (v != null) t to v else null }
    }

    fun log(level: Int, now: Long) {
        val merged = read().toMutableList()
        @Suppress("SpellCheckingInspection") // one sample per 10-minute bucket
        val bucketMs = 10L * 60_000L
        // Buckets are epoch milliseconds divided by 600,000, so now = 1,500,000 falls in bucket 2.
        // Only the latest sample is compared, so an older sample sharing the bucket is never
        // merged.
        val lastBucket = merged.lastOrNull()?.first?.let { it / bucketMs }
        val thisBucket = now / bucketMs
        @Suppress("SpellCheckingInspection") // overwrite-the-latest-reading branch header
        if (lastBucket != null && lastBucket == thisBucket) {
            merged[merged.size - 1] = now to level // a level can still change within the same bucket; track it, still only 1 sample/bucket
        } else {
            merged.add(now to level) // new sample
        }
        @Suppress("SpellCheckingInspection") // drop samples older than 48h, then cap total stored
        val keepMs = 48L * 3_600_000L
        @Suppress("SpellCheckingInspection")
        val cutoff = now - keepMs
        // The list is in append order, so takeLast keeps the newest samples. The cap of 300 leaves
        // a little room above the 288 expected in 48h.
        val trimmed = merged.filter { it.first >= cutoff }.takeLast(300) // 48h @ 6/hr = 288
        sp.edit().putString(KEY, trimmed.joinToString(";") { "${it.first},${it.second}" }).apply()
    }

    companion object {
        private const val KEY = "samples"

        @Volatile private var instance: BatteryHistoryStore? = null

        /**
         * This is a double-checked singleton, so later calls ignore their context argument.
         */
        fun get(context: Context): BatteryHistoryStore = instance ?: synchronized(this) {
            instance ?: BatteryHistoryStore(context).also { instance = it }
        }
    }
}
