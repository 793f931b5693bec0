package com.norvolio.smarttools.xp

/**
 * What kind of thing an item is. [key] is what the store writes and what the localized name is
 * looked up by (xpc_<key>); [defaultLeadDays] are the days before expiry a reminder fires when
 * the item sets no ladder of its own (0 = on the day).
 *
 * Declaration order is the display order of pickers and lists.
 */
enum class XCategory(val key: String, val defaultLeadDays: List<Int>) {
    // Food turns within days, so its ladder is short.
    FOOD("FOOD", listOf(3, 1, 0)),
    MEDICINE("MEDICINE", listOf(30, 7, 0)),
    // Renewing a passport or licence takes weeks, so documents warn months ahead.
    DOCUMENT("DOCUMENT", listOf(90, 30, 7)),
    WARRANTY("WARRANTY", listOf(30, 7)),
    SUBSCRIPTION("SUBSCRIPTION", listOf(3, 1)),
    COSMETICS("COSMETICS", listOf(14, 3));

    companion object {
        /** The category stored under [key]; FOOD for unknown keys, as a restored item must land somewhere. */
        fun of(key: String?): XCategory = entries.firstOrNull { it.key == key } ?: FOOD
    }
}
