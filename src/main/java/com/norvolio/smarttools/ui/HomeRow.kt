/*
 * Models each row of the mixed home list as one of five sealed data-class variants, so a `when`
 * over HomeRow must handle every kind of row.
 */
package com.norvolio.smarttools.ui

import com.norvolio.smarttools.data.HomeCategory
import com.norvolio.smarttools.data.HomeTool

/** Sealed row model for the mixed-type home list. */
sealed interface HomeRow {
    data class Header(val category: HomeCategory, val hidden: Int = 0) : HomeRow
    data class Tool(val tool: HomeTool) : HomeRow
    data class CategoryGrid(val items: List<CategoryChipItem>) : HomeRow
    data class Recent(val tools: List<HomeTool>) : HomeRow
    data class NativeAdSlot(val poolIndex: Int) : HomeRow
}
