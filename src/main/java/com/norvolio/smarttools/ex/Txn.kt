package com.norvolio.smarttools.ex

import java.time.LocalDate

/** One money entry. For a transfer, [accountId] = source, [toAccountId] = dest. */
data class Txn(
    val id: String,
    val kind: TxnKind,
    val amountMinor: Long,      // minor units of [currency]
    val currency: String,
    val category: ExCategory,
    val accountId: String,      // for TRANSFER: source account
    val toAccountId: String? = null, // TRANSFER only: destination account
    val note: String = "",
    val date: Long,             // epoch day
    val timeMinutes: Int = 0,   // minutes past midnight
    val customCategory: String = "",
    val photoUri: String = ""   // blank = no receipt attached
) {
    /**
     * A photoUri of only whitespace also counts as no receipt.
     */
    val hasReceipt: Boolean get() = photoUri.isNotBlank()
    /**
     * The date is an epoch day with no zone, so timeMinutes never shifts it; 0 gives 1970-01-01.
     */
    val localDate: LocalDate get() = LocalDate.ofEpochDay(date)
}
