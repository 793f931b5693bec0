/*
 * Enumerates account kinds, each paired with its string key.
 */
package com.norvolio.smarttools.ex

enum class AccountKind(val key: String) {
    BANK("BANK"), CREDIT_CARD("CREDIT_CARD"), CASH("CASH"), WALLET("WALLET");
    /**
     * Any unmatched key falls back to BANK rather than returning null.
     */
    companion object { fun of(key: String) = entries.firstOrNull { it.key == key } ?: BANK }
}
