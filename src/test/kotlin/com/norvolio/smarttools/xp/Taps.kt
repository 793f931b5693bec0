package com.norvolio.smarttools.xp

import android.view.View
import com.norvolio.smarttools.findText

/** Taps the view showing [text], or the row, tile or chip it sits in when only that listens. */
internal fun View.tap(text: String) {
    var view: View = findText(text) ?: error("no \"$text\" on screen")
    while (!view.hasOnClickListeners()) view = view.parent as? View ?: error("nothing listens around \"$text\"")
    view.performClick()
}
