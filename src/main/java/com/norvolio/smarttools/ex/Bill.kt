package com.norvolio.smarttools.ex

import java.time.LocalDate

/** An outgoing payment that falls due on [dueDay], optionally repeating per [repeat];
 *  [lastPaidDay] records when it was last paid. */
data class Bill(val id: String, val name: String, val amountMinor: Long,
                val dueDay: Int, val autopay: Boolean, val category: ExCategory,
                val customLabel: String = "", val lastPaidDay: Long = 0L,
                val kind: BillKind = BillKind.BILL,
                val repeat: Repeat = Repeat.MONTHLY,
                val anchorDay: Long = 0L,        // epoch-day of first occurrence; 0 = derive from dueDay
                val repeatUntilDay: Long = 0L,   // epoch-day to stop repeating
                val reminderDays: Int = -1,      // per-item reminder override (days ahead)
                val accountId: String = "",
                val variableAmount: Boolean = false,
                val note: String = "",
                val photoUri: String = "") {     // optional image of the bill/receipt; "" = none
    /** The first occurrence's calendar date. Rows without an anchorDay derive it from
     *  [dueDay] (clamped to 1..28) in the month of [today]. */
    fun anchorDate(today: LocalDate = LocalDate.now()): LocalDate =
        if (anchorDay > 0L) LocalDate.ofEpochDay(anchorDay)
        else today.withDayOfMonth(dueDay.coerceIn(1, 28))

    /**
     * Rebuilt on every read, pairing category with customLabel for pickers and matching.
     */
    val choice: CatChoice get() = CatChoice(category, customLabel)
    /**
     * Whitespace-only URIs count as no photo, not just the empty string.
     */
    val hasPhoto: Boolean get() = photoUri.isNotBlank()
    /**
     * Depends only on kind, not repeat: a BILL with MONTHLY repeat still reports false.
     */
    val isRecurring get() = kind == BillKind.RECURRING
}
