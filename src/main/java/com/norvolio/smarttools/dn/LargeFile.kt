package com.norvolio.smarttools.dn

/** A single large file with its size and storage category. */
data class LargeFile(val name: String, val path: String, val sizeBytes: Long, val category: StorageCategory)
