package com.norvolio.smarttools.ui

/**
 * One category card of the Home grid: the chip's emoji, its shown label and how many tools the
 * categories behind it hold together.
 */
data class CategoryChipItem(val emoji: String, val label: String, val toolCount: Int)
