package com.norvolio.smarttools.dn

import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Pure formatting and parsing helpers. */
object DnFormat {

    private val MAC_RE = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    /** Byte count scaled by /1000 → "1.2 KB"; "48.0 GB"; "950 B". */
    fun bytes(b: Long, decimals: Int = 1): String {
        if (b < 1000) return "$b B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        // Unit index is the base-1000 exponent, clamped to KB..TB: 1_234_567 gives i=2, v≈1.23,
        // output "1.2 MB".
        val i = (ln(b.toDouble()) / ln(1000.0)).toInt().coerceIn(1, units.size)
        val v = b.toDouble() / 1000.0.pow(i)
        // Three-digit values drop decimals, so 123_456_789 reads "123 MB".
        val num = if (v >= 100 || decimals == 0) "${v.roundToLong()}"
        else "${(v * 10.0.pow(decimals)).roundToLong() / 10.0.pow(decimals)}"
        return "$num ${units[i - 1]}"
    }

    /** RAM total, always GB one decimal: 8.0 GB. */
    fun ramBytes(b: Long): String {
        // Divides by 1024³, unlike bytes(): 8_589_934_592 reads "8.0 GB".
        val gb = b / 1024.0 / 1024.0 / 1024.0
        val v = (gb * 10.0).roundToLong() / 10.0
        return "$v GB"
    }

    /** Wi‑Fi frequency band label. */
    fun bandLabel(mhz: Int): String = when {
        mhz < 2500 -> "2.4 GHz"
        mhz < 5925 -> "5 GHz"
        else -> "6 GHz"
    }

    /** Wi‑Fi frequency (MHz) → channel number, or -1 when outside the known bands. */
    fun frequencyToChannel(mhz: Int): Int = when {
        mhz == 2484 -> 14
        // Ranges are half-open: 2412 gives channel 1, 2472 gives 13, and 2484 (channel 14) is
        // handled above.
        mhz in 2412 until 2473 -> (mhz - 2407) / 5
        // 5180 gives channel 36.
        mhz in 5160 until 5886 -> (mhz - 5000) / 5
        // 6 GHz channels restart at 1: 5955 gives 1.
        mhz in 5955 until 7116 -> (mhz - 5950) / 5
        else -> -1
    }

    /** RSSI (dBm) → 0..4 quality bars. */
    fun rssiToLevel(dbm: Int): Int = when {
        // Same thresholds as rssiToQuality; change both together.
        dbm >= -55 -> 4
        dbm >= -66 -> 3
        dbm >= -77 -> 2
        dbm >= -88 -> 1
        else -> 0
    }

    /** RSSI (dBm) → quality word. */
    fun rssiToQuality(dbm: Int): String = when {
        dbm >= -55 -> "Excellent"
        dbm >= -66 -> "Good"
        dbm >= -77 -> "Fair"
        else -> "Weak"
    }

    /**
     * Map a speed in Mbps to a 0..100 gauge position on a logarithmic scale so
     * slow and fast links both read sensibly. [maxMbps] is the ceiling at 100%.
     */
    fun speedToGaugePct(mbps: Double, maxMbps: Double = 1000.0): Int {
        if (mbps <= 0.0) return 0
        // Adding 1 keeps tiny speeds non-negative; 100 of 1000 Mbps gives 67.
        val pct = (log10(mbps + 1.0) / log10(maxMbps + 1.0)) * 100.0
        return pct.roundToInt().coerceIn(0, 100)
    }

    /** Human grade for the download speed. */
    fun speedGrade(downMbps: Double): String = when {
        downMbps >= 100 -> "Excellent"
        downMbps >= 40 -> "Good"
        downMbps >= 10 -> "Fair"
        else -> "Slow"
    }

    /** What a measured download speed is good enough for, in plain language. */
    fun speedUseCase(downMbps: Double): String = when {
        downMbps >= 100 -> "Great for 4K streaming, large downloads, and video calls"
        downMbps >= 40 -> "Good for HD streaming and video calls"
        downMbps >= 10 -> "Fine for SD streaming and everyday browsing"
        downMbps >= 3 -> "OK for browsing and music; HD video may buffer"
        else -> "Basic browsing and messaging only"
    }

    /**
     * Parse ARP table text (Linux/Android format) into an IP→MAC map.
     * The header line is skipped, as are rows without a valid or with an all-zero MAC.
     */
    fun parseArp(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // drop(1) skips the header row; empty text gives an empty map.
        for (line in text.lineSequence().drop(1)) {
            val parts = line.trim().split(Regex("\\s+"))
            // IP_addr  HW_type  Flags  HW_address  Mask  Device
            if (parts.size >= 4) {
                val ip = parts[0]
                // Uppercasing lets lowercase hex pass the regex and the all-zero comparison.
                val mac = parts[3].uppercase()
                // A repeated IP keeps its last MAC; LinkedHashMap keeps first-seen order.
                if (MAC_RE.matches(mac) && mac != "00:00:00:00:00:00") out[ip] = mac
            }
        }
        return out
    }

    /** All 254 usable hosts in a /24 subnet given the gateway IP. */
    fun subnetHosts24(gatewayIp: String): List<String> {
        val subnet = gatewayIp.substringBeforeLast('.')
        // Skips .0 and .255; the gateway's own address is in the list.
        return (1..254).map { "$subnet.$it" }
    }

    /**
     * Battery health: current full-charge capacity as a percentage of the
     * design capacity, clamped to 0..100. 65% from 3000mAh/4620mAh.
     * Returns 0 when the design capacity is not positive.
     */
    fun healthPercent(currentFullMah: Int, designMah: Int): Int {
        if (designMah <= 0) return 0
        return ((currentFullMah.toDouble() / designMah) * 100.0).roundToInt().coerceIn(0, 100)
    }
}
