package com.norvolio.smarttools.ex

/** Where a source of income comes from, identified by [key]. */
enum class SourceType(val key: String) {
    SALARY("SALARY"),
    FREELANCE("FREELANCE"),
    BUSINESS("BUSINESS"),
    INVESTMENT("INVESTMENT"),
    RENTAL("RENTAL"),
    OTHER("OTHER");

    companion object {
        /**
         * Unknown or null keys map to OTHER instead of failing.
         */
        fun of(key: String?): SourceType = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
