/*
 * Calls the preview-update lambda kept in a shared reference whenever the watched text has
 * changed; nothing happens before or during the change.
 */
package com.norvolio.smarttools.tools

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class HabitTrackerPricePreviewListener : TextWatcher {
    /**
     * Same holder object the constructor received, so this watcher and its creator see one
     * callback slot.
     */
    val updatePreview: Ref.ObjectRef<() -> Unit>

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    constructor(updatePreview: Ref.ObjectRef<() -> Unit>) {
        this.updatePreview = updatePreview
    }

    override fun afterTextChanged(editable: Editable?) {
        this.updatePreview.element.invoke()
    }
}
