/*
 * Drives the password generator screen by its labels. It shortens the length, turns off every set
 * except digits, generates a password, and checks it against [2-9]{12}, then checks the weak
 * rating and the copied clip. The second test switches every SwitchCompat off, then checks that
 * generating asks for a set and that copying leaves the clipboard empty.
 */
package com.norvolio.smarttools.productivity

import android.content.ClipboardManager
import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.PasswordGeneratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordGeneratorActivityTest {

    @Test
    fun generatesAPasswordOfTheChosenSetsRatesItAndCopiesIt() {
        val activity = Robolectric.buildActivity(PasswordGeneratorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Digits only, 12 long: 12 × log2(8) = 36 bits, "Weak".
        repeat(4) { root.tapStep(activity.getString(R.string.pd_pw_length), "−") }
        root.tap(activity.getString(R.string.pd_pw_upper))
        root.tap(activity.getString(R.string.pd_pw_lower))
        root.tap(activity.getString(R.string.pd_pw_symbols))
        root.tap(activity.getString(R.string.pd_pw_generate))
        // The first TextView set in MONOSPACE holds the password.
        val password = root.descendants().filterIsInstance<TextView>().first { it.typeface == Typeface.MONOSPACE }.text.toString()
        // The password is passed as the message, so a failed match shows what was generated.
        assertTrue(password, Regex("[2-9]{12}").matches(password))
        assertTrue(root.shows(activity.getString(R.string.pd_w_weak)))

        root.tap(activity.getString(R.string.pd_pw_copy))
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(password, clip.getItemAt(0).text.toString())
    }

    @Test
    fun withEverySetOffItAsksForOne() {
        val activity = Robolectric.buildActivity(PasswordGeneratorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Setting isChecked directly clears every set at once, without a tap on each switch.
        root.descendants().filterIsInstance<SwitchCompat>().forEach { it.isChecked = false }
        root.tap(activity.getString(R.string.pd_pw_generate))
        assertEquals(activity.getString(R.string.pd_pw_pick_set), ShadowToast.getTextOfLatestToast())
        // The placeholder is never copied.
        root.tap(activity.getString(R.string.pd_pw_copy))
        assertEquals(null, activity.getSystemService(ClipboardManager::class.java).primaryClip)
    }
}
