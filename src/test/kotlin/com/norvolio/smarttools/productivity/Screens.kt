package com.norvolio.smarttools.productivity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/* What a person does on a tool screen, for the productivity tests. */

/** Types [text] into the field labelled [label]. */
fun View.type(label: String, text: String) = field(label).setText(text)

/**
 * Taps the view that shows [text], as a finger would: the click lands on it or on the nearest
 * clickable row around it. Fails when there is no such text.
 */
fun View.tap(text: String) {
    var view: View? = findText(text)
    assertNotNull("no \"$text\" on screen", view)
    while (view != null && !view.isClickable && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    idle()
}

/** Taps the view described as [description] (icon buttons). */
fun View.tapDescribed(description: String, index: Int = 0) {
    descendants().filter { it.contentDescription?.toString() == description }[index].performClick()
    idle()
}

/** Taps the [sign] ("+" or "−") of the stepper labelled [label]. */
fun View.tapStep(label: String, sign: String) {
    val row = findText(label)!!.parent as ViewGroup
    row.descendants().filterIsInstance<android.widget.TextView>().first { it.text == sign }.performClick()
}

/** Every text on screen, joined, for messages and substring checks. */
fun View.allText(): String = descendants().filterIsInstance<android.widget.TextView>().joinToString(" | ") { it.text.toString() }

/** Runs what is due on the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets [millis] of clock time pass on the main thread. */
fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
