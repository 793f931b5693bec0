package com.norvolio.smarttools.ui

import android.app.Activity
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.CustomCat
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.util.dp

/*
 * Sheets for the user's own expense categories. They write ExpenseStore themselves, so every
 * screen offering a custom category keeps the same rules: no blank names and no name that a
 * built-in or another custom category already has.
 */

/**
 * Asks for a new category name and saves it to ExpenseStore's custom categories. [onCreated] gets
 * the trimmed name once it is saved; a blank or taken name keeps the sheet open with a toast.
 */
fun promptNewCategoryName(activity: Activity, onCreated: (String) -> Unit) {
    val field = activity.sheetField(activity.getString(R.string.ex_add_custom_category_eg),
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    activity.moduleSheet(activity.getString(R.string.ex_budgets_add_category)) { sheet, dialog ->
        sheet.addView(activity.sheetLabelled(activity.getString(R.string.ex_add_custom_category_q), field.row),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(6) })
        sheet.addView(activity.sheetAction(activity.getString(R.string.ex_add_save), primary = true) {
            val name = field.text()
            if (name.isEmpty()) { toast(activity, activity.getString(R.string.ex_cat_need_name)); return@sheetAction }
            // addCustomCategory refuses a name that is already taken, ignoring case.
            if (!ExpenseStore.addCustomCategory(activity, name)) {
                toast(activity, activity.getString(R.string.ex_cat_exists, name)); return@sheetAction
            }
            dialog.dismiss(); onCreated(name)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(20) })
    }.show()
}

/**
 * The long-press menu of custom category [category]: rename it (ExpenseStore relabels the entries
 * and budgets that use it, then [onRenamed] gets the new name) or remove it from the list (entries
 * keep their label, then [onRemoved] runs).
 */
fun customCategoryActions(
    activity: Activity,
    category: CustomCat,
    onRenamed: (String) -> Unit,
    onRemoved: () -> Unit,
) {
    activity.moduleSheet(category.name) { sheet, dialog ->
        sheet.addView(activity.sheetMenuRow(R.drawable.ic_note, activity.getString(R.string.ex_cat_rename)) {
            dialog.dismiss(); promptRename(activity, category, onRenamed)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(8) })
        sheet.addView(activity.sheetMenuRow(R.drawable.ic_trash, activity.getString(R.string.ex_cat_remove), true) {
            dialog.dismiss()
            ExpenseStore.removeCustomCategory(activity, category.name)
            onRemoved()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(8) })
    }.show()
}

/** The rename form of [customCategoryActions], prefilled with the current name. */
private fun promptRename(activity: Activity, category: CustomCat, onRenamed: (String) -> Unit) {
    val field = activity.sheetField(activity.getString(R.string.ex_add_custom_category_eg),
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, category.name)
    activity.moduleSheet(activity.getString(R.string.ex_cat_rename)) { sheet, dialog ->
        sheet.addView(activity.sheetLabelled(activity.getString(R.string.ex_add_custom_category_q), field.row),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(6) })
        sheet.addView(activity.sheetAction(activity.getString(R.string.ex_add_save), primary = true) {
            val name = field.text()
            if (name.isEmpty()) { toast(activity, activity.getString(R.string.ex_cat_need_name)); return@sheetAction }
            // False means the new name is taken: the old one is always in the list here.
            if (!ExpenseStore.renameCustomCategory(activity, category.name, name)) {
                toast(activity, activity.getString(R.string.ex_cat_exists, name)); return@sheetAction
            }
            dialog.dismiss(); onRenamed(name)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(20) })
    }.show()
}

private fun toast(activity: Activity, text: String) =
    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
