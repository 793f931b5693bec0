package com.norvolio.smarttools.ex

/** Kind of payment — a BILL or a RECURRING payment. */
enum class BillKind(val key: String) {
    BILL("BILL"),
    RECURRING("RECURRING");

    /**
     * An unknown or stale key falls back to BILL instead of failing.
     */
    companion object { fun of(key: String) = entries.firstOrNull { it.key == key } ?: BILL }
}
