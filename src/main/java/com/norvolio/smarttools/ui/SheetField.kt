package com.norvolio.smarttools.ui

import android.widget.EditText
import android.widget.LinearLayout

/**
 * Pairs a form row with its input field so both travel together.
 */
class SheetField(val row: LinearLayout, val edit: EditText) {

    // Current input with surrounding whitespace removed
    fun text(): String = edit.text.toString().trim()
}
