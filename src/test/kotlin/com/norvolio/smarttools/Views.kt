package com.norvolio.smarttools

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every view under this one, depth first. */
fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/** The first text view under this one that shows exactly [text]. */
fun View.findText(text: String): TextView? =
    descendants().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

/** Whether a text view that shows exactly [text] is on screen (it and every parent visible). */
fun View.shows(text: String): Boolean =
    descendants().filterIsInstance<TextView>().any { it.isShown && it.text.toString() == text }

/** The box of the field labelled [label]: the label, the input and the error line under it. */
fun View.fieldBox(label: String): ViewGroup = findText(label)!!.parent as ViewGroup

/** The input of the field labelled [label]. */
fun View.field(label: String): EditText = fieldBox(label).descendants().filterIsInstance<EditText>().single()

/** Taps the date card labelled [label] and sets [date] in the calendar that opens. */
fun View.pickDate(label: String, date: LocalDate) {
    (findText(label)!!.parent as View).performClick()
    val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
    picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
