/*
 * Repeat intervals matched by exact key; a null or unknown key resolves to MONTHLY, not NONE.
 */
package com.norvolio.smarttools.ex

enum class Repeat(val key: String) {
    NONE("NONE"),
    WEEKLY("WEEKLY"),
    MONTHLY("MONTHLY"),
    YEARLY("YEARLY");

    companion object {
        fun of(key: String?): Repeat = entries.firstOrNull { it.key == key } ?: MONTHLY
    }
}
