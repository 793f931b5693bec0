/*
 * Runs a shared preview-refresh callback after each edit of the watched text; the before-change
 * and during-change hooks stay empty, so the callback runs once per edit.
 */
package com.norvolio.smarttools.tools

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class HabitTrackerCurrencyPreviewListener : TextWatcher {
    val updatePreview: Ref.ObjectRef<() -> Unit>

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    constructor(updatePreview: Ref.ObjectRef<() -> Unit>) {
        this.updatePreview = updatePreview
    }

    override fun afterTextChanged(editable: Editable?) {
        // The lambda is read from the holder on every call, so a callback stored there after this
        // watcher was attached still runs.
        this.updatePreview.element.invoke()
    }
}
