/*
 * One crop planting, with sowing and expected harvest times in milliseconds.
 */
package com.norvolio.smarttools.fp

data class Crop(
    val id: Long,
    val name: String,
    val season: String,
    val sowingMillis: Long,
    val field: String,
    val expectedHarvestMillis: Long
)
