package com.norvolio.smarttools.ex

import android.content.Context
import android.view.View
import com.norvolio.smarttools.findText
import java.time.LocalDate

/**
 * ExpenseStore keeps its SharedPreferences for the whole process, while Robolectric gives every
 * test a new application: the store is pointed back at the new one before each test.
 */
fun freshLedger() {
    ExpenseStore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ExpenseStore, null)
}

/** Records an entry of [minor] in the ledger; today and in rupees unless told otherwise. */
fun record(
    c: Context,
    minor: Long,
    kind: TxnKind = TxnKind.EXPENSE,
    category: ExCategory = ExCategory.GROCERIES,
    note: String = "",
    date: LocalDate = LocalDate.now(),
    currency: String = "INR",
    photo: String = "",
): Txn = Txn(ExpenseStore.newId(), kind, minor, currency, category, "cash", note = note,
    date = date.toEpochDay(), timeMinutes = 600, photoUri = photo).also { ExpenseStore.addTxn(c, it) }

/**
 * Taps the text [text] as a finger would: the click goes to the nearest clickable view holding
 * it (a list row or a tile), as the module rows put their listener on the whole row.
 */
fun View.tap(text: String) {
    var view: View = findText(text) ?: throw AssertionError("\"$text\" is not on screen")
    while (!view.isClickable) view = view.parent as? View ?: throw AssertionError("\"$text\" is not tappable")
    view.performClick()
}
