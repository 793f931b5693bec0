package com.norvolio.smarttools.data

import android.app.AlertDialog
import android.content.Context
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.xp.ExpiryStore

/**
 * The one place that changes the app's default currency. When records exist in the
 * old currency it asks whether to relabel them to the new one or keep them as they
 * are — amounts are never rewritten.
 */
object CurrencyChange {

    fun apply(ctx: Context, to: String, onDone: () -> Unit = {}) {
        val prefs = Prefs.get(ctx)
        val from = prefs.currencyCode
        // Same currency is a no-op, but onDone still runs so callers always get a completion.
        if (from == to) { onDone(); return }

        val eCount = ExpenseStore.countInCurrency(ctx, from)
        val xCount = ExpiryStore.countInCurrency(ctx, from)
        // With no records in the old currency there is nothing to relabel, so the switch happens
        // without a dialog.
        if (eCount == 0 && xCount == 0) {
            prefs.currencyCode = to
            onDone(); return
        }

        // Relabel and Keep both switch the default. Relabel also moves existing records to the new
        // code. Cancel leaves the default unchanged. onDone runs in every case.
        AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.cur_change_title, to))
            .setMessage(ctx.getString(R.string.cur_change_msg, eCount + xCount, from, to))
            .setPositiveButton(ctx.getString(R.string.cur_change_relabel, to)) { _, _ ->
                prefs.currencyCode = to
                ExpenseStore.relabelCurrency(ctx, from, to)
                ExpiryStore.relabelCurrency(ctx, from, to)
                onDone()
            }
            .setNeutralButton(ctx.getString(R.string.cur_change_keep, from)) { _, _ ->
                prefs.currencyCode = to
                onDone()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }
}
