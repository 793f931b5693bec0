/*
 * Triggers the shared preview refresh once each time a text change completes, ignoring the edited
 * content itself.
 */
package com.norvolio.smarttools.tools

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class HabitTrackerNamePreviewListener : TextWatcher {
    val updatePreview: Ref.ObjectRef<() -> Unit>

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    constructor(updatePreview: Ref.ObjectRef<() -> Unit>) {
        this.updatePreview = updatePreview
    }

    override fun afterTextChanged(s: Editable?) {
        // Because element is read at call time, the owner can replace the callback in the holder
        // later without reattaching this watcher.
        this.updatePreview.element.invoke()
    }
}
