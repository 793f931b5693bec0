package com.norvolio.smarttools.cm

/** One scanned page with its image path and filter. */
data class ScannedPage(val id: Long, val imagePath: String, val filter: ScanFilter)
