package com.norvolio.smarttools.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fb.Crash

/**
 * Launch [intent] if a handler exists; otherwise report it via [Crash.nonFatal],
 * toast [message] (or a default "no app" text) and return `false`.
 *
 * ```
 * if (startActivitySafely(intent)) viewModel.resetOnLeave()
 * ```
 *
 * Only [ActivityNotFoundException] and [SecurityException] are caught; other
 * failures propagate to the caller.
 */
fun Context.startActivitySafely(intent: Intent, message: String? = null): Boolean = try {
    startActivity(intent)
    // True only means the system accepted the intent, not that the target did anything.
    true
} catch (e: ActivityNotFoundException) {
    // The label prefers the action, then the explicit component's class name, so an intent without
    // an action is still identifiable in the report.
    Crash.nonFatal(e, "startActivitySafely: ${intent.action ?: intent.component?.className ?: "?"}")
    Toast.makeText(this, message ?: getString(R.string.err_no_app), Toast.LENGTH_SHORT).show()
    false
} catch (e: SecurityException) {
    // A handler we aren't allowed to launch is treated as "no handler".
    Crash.nonFatal(e, "startActivitySafely denied: ${intent.action ?: "?"}")
    Toast.makeText(this, message ?: getString(R.string.err_no_app), Toast.LENGTH_SHORT).show()
    false
}
