package com.norvolio.smarttools.xp

/** Zone where the item is stored. Looked up by key; OTHER for unknown keys. */
enum class XZone(val key: String) {
    FRIDGE("FRIDGE"), FREEZER("FREEZER"), PANTRY("PANTRY"), OTHER("OTHER");

    companion object {
        /**
         * Exact, case-sensitive match; null or unrecognised keys yield OTHER.
         */
        fun of(key: String?): XZone = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
