package com.norvolio.smarttools.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.data.ConsentPrefs
import com.norvolio.smarttools.data.Prefs
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.descendants
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A person who has accepted the terms and chosen units, and allowed notifications. */
fun returningPerson(): Application {
    val app = RuntimeEnvironment.getApplication()
    ConsentPrefs.saveAccepted(app, 1L)
    Prefs.get(app).unitsChosen = true
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return app
}

/** MainActivity past the splash, as UnitsSetup opens it, with the Home tab laid out. */
fun openShell(): MainActivity {
    returningPerson()
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SKIP_SPLASH, true),
    ).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Taps what shows [text] as a person would: the nearest clickable view around it. */
fun View.tap(text: String) {
    var view: View? = descendants().filterIsInstance<TextView>()
        .firstOrNull { it.isShown && it !is EditText && it.text.toString() == text }
        ?: error("\"$text\" is not on screen")
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
