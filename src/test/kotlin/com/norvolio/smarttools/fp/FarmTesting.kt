package com.norvolio.smarttools.fp

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import org.junit.Assert.assertNotNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/*
 * What the farm screen tests do as a person would: find by visible text, type under a label,
 * tap, and answer the pickers and dialogs that open.
 */

/** FarmStore keeps its SharedPreferences across Robolectric's per-test apps; each test starts empty. */
fun resetFarmStore() {
    FarmStore::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
}

/**
 * FileProvider keeps each authority's folders in a static map, so a later test's app would be
 * handed the cache folder of the first one to share; each sharing test starts without it.
 */
fun forgetFileProviderFolders() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

val app: Context get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val Activity.root: View get() = window.decorView

fun View.type(label: String, text: String) = field(label).setText(text)

/** Taps [text], or the row or card holding it when the text itself takes no taps. */
fun View.tap(text: String) {
    var view: View? = findText(text)
    assertNotNull("no \"$text\" on screen", view)
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    idle()
}

/** Taps the last view showing [text], for a label that also names a filter above it. */
fun View.tapLast(text: String) {
    descendants().filterIsInstance<TextView>().last { it.text.toString() == text }.performClick()
    idle()
}

fun latestDialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

/** Answers the open date picker with [year]-[month] (1-based)-[day]. */
fun answerDate(year: Int, month: Int, day: Int) {
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(year, month - 1, day)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** Answers the open time picker with [hour]:[minute]. */
fun answerTime(hour: Int, minute: Int) {
    val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
    dialog.updateTime(hour, minute)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** Presses the positive button of the open alert. */
fun confirmAlert() {
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    (dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
