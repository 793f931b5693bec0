/*
 * Text watcher that reruns a shared preview callback after each completed edit, reading the
 * callback from its Ref box at that moment so a later reassignment takes effect.
 */
package com.norvolio.smarttools.tools

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class HabitTrackerGoalPreviewListener : TextWatcher {
    val updatePreview: Ref.ObjectRef<() -> Unit>

    /**
     * Left empty, so only the finished edit refreshes the preview.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    constructor(updatePreview: Ref.ObjectRef<() -> Unit>) {
        this.updatePreview = updatePreview
    }

    override fun afterTextChanged(s: Editable?) {
        // s is unused, and the preview is called with no arguments.
        this.updatePreview.element.invoke()
    }
}
