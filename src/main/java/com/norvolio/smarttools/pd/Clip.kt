/*
 * One clipboard history entry, with its ClipType, pin flag and epochMillis.
 */
package com.norvolio.smarttools.pd

data class Clip(
    val id: Long,
    val content: String,
    val type: ClipType,
    val pinned: Boolean,
    val epochMillis: Long,
)
