package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.content.Intent
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.ui.sheetLabel
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryReminders
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XOutcome
import com.norvolio.smarttools.xp.XZone
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Days an item's reminders can be held for, from its detail sheet. */
internal val EXPIRY_SNOOZE_DAYS = listOf(1, 3, 7)

/**
 * An item's detail sheet: where it is filed, how long it has left, its dates and notes, and what
 * can be done with it — mark it used or disposed (both archive it), renew a recurring item,
 * snooze its reminders, edit or delete it. [onChanged] runs after any of these changed the store,
 * so the screen underneath redraws.
 */
fun BaseToolActivity.showExpiryItemDetail(item: XItem, onChanged: () -> Unit) {
    val today = LocalDate.now()
    val dfmt = DateTimeFormatter.ofPattern("d MMM yyyy")
    val left = ExpiryMath.daysLeft(item, today)
    moduleSheet(item.name, scrollable = true) { sheet, dialog ->
        fun line(text: String) = sheet.addView(sheetLabel(text), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        // The zone is named only where one was chosen.
        val filed = XpUi.categoryLabel(this, item.category) +
            (if (item.zone != XZone.OTHER) " · " + XpUi.zoneLabel(this, item.zone) else "")
        line(getString(R.string.xp_detail_filed_as, filed))
        line(detailStatus(item, left))
        line(getString(XpUi.expiryLabelRes(item.category)) + ": " + item.expiry.format(dfmt))
        if (item.purchaseDay > 0) line(getString(XpUi.acquiredLabelRes(item.category)) + ": " + LocalDate.ofEpochDay(item.purchaseDay).format(dfmt))
        ExpiryMath.shelfLifeElapsed(item, today)?.let { line(getString(R.string.xp_detail_shelf_used, (it * 100).toInt())) }
        if (item.batch.isNotBlank()) line(getString(XpUi.identifierLabelRes(item.category) ?: R.string.xp_add_batch) + ": " + item.batch)
        if (item.costMinor > 0) line(getString(R.string.xp_add_cost) + ": " + Money.format(item.costMinor, item.currency))
        if (item.note.isNotBlank()) line(item.note)
        if (item.snoozeUntilDay > today.toEpochDay()) {
            line(getString(R.string.xp_detail_snoozed, LocalDate.ofEpochDay(item.snoozeUntilDay).format(dfmt)))
        }

        sheet.addView(sheetLabel(getString(R.string.xp_detail_actions)), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        fun action(icon: Int, label: String, danger: Boolean = false, run: () -> Unit) =
            sheet.addView(sheetMenuRow(icon, label, danger) { run() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        action(R.drawable.ic_check_circle, getString(XpUi.actionUsedRes(item.category))) {
            ExpiryStore.archive(this, item.id, XOutcome.USED, today)
            dialog.dismiss(); onChanged()
        }
        action(R.drawable.ic_close, getString(XpUi.actionDisposedRes(item.category))) {
            ExpiryStore.archive(this, item.id, XOutcome.DISPOSED, today)
            dialog.dismiss(); onChanged()
        }
        if (item.recurMonths > 0) action(R.drawable.ic_refresh, getString(R.string.xp_detail_renew)) {
            ExpiryStore.renew(this, item.id, today)?.let { toast(getString(R.string.xp_detail_renewed, it.expiry.format(dfmt))) }
            dialog.dismiss(); onChanged()
        }
        action(R.drawable.ic_moon, getString(R.string.xp_detail_snooze)) {
            dialog.dismiss()
            pickSnooze(item, today, onChanged)
        }
        action(R.drawable.ic_note, getString(R.string.xp_detail_edit)) {
            dialog.dismiss()
            startActivity(Intent(this, AddExpiryItemActivity::class.java).putExtra(AddExpiryItemActivity.EXTRA_ITEM_ID, item.id))
        }
        action(R.drawable.ic_trash, getString(R.string.xp_detail_delete), danger = true) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.xp_detail_delete_title))
                .setMessage(getString(R.string.xp_detail_delete_msg, item.name))
                .setPositiveButton(getString(R.string.xp_detail_delete)) { _, _ ->
                    ExpiryStore.delete(this, item.id)
                    dialog.dismiss(); onChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }.show()
}

/** How long [item] has left, in its category's words (cover for warranties, renewal for subscriptions). */
private fun BaseToolActivity.detailStatus(item: XItem, left: Long): String = when (item.category) {
    XCategory.WARRANTY ->
        if (left >= 0) getString(R.string.xp_detail_cover_ends_in, left) else getString(R.string.xp_detail_cover_ended, -left)
    XCategory.SUBSCRIPTION ->
        if (left >= 0) getString(R.string.xp_detail_renews_in, left) else getString(R.string.xp_detail_renewal_overdue, -left)
    else ->
        if (left >= 0) getString(R.string.xp_detail_expires_in, left) else getString(R.string.xp_detail_overdue_by, -left)
}

/** Holds [item]'s reminders for one of [EXPIRY_SNOOZE_DAYS]; the digest leaves it out until then. */
private fun BaseToolActivity.pickSnooze(item: XItem, today: LocalDate, onChanged: () -> Unit) {
    moduleSheet(getString(R.string.xp_detail_snooze)) { sheet, dialog: BottomSheetDialog ->
        EXPIRY_SNOOZE_DAYS.forEach { days ->
            val label = if (days == 1) getString(R.string.xp_ai_snooze_one) else getString(R.string.xp_ai_snooze_days, days)
            sheet.addView(sheetChoiceRow(label, false) {
                ExpiryStore.snooze(this, item.id, today.toEpochDay() + days)
                ExpiryReminders.sync(this)
                dialog.dismiss(); onChanged()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }.show()
}
