/*
 * Re-runs the preview callback after every edit to the watched text, passing it nothing about the
 * change.
 */
package com.norvolio.smarttools.tools

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class HabitTrackerUnitPreviewListener : TextWatcher {
    val updatePreview: Ref.ObjectRef<() -> Unit>

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    constructor(updatePreview: Ref.ObjectRef<() -> Unit>) {
        this.updatePreview = updatePreview
    }

    override fun afterTextChanged(editable: Editable?) {
        // The edited text is not passed on, so the callback must read its own inputs; whichever
        // lambda the holder holds at this moment is the one run.
        this.updatePreview.element.invoke()
    }
}
