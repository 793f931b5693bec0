/*
 * Runs on a 411 by 891 dp screen, stars tools from Home search results and then switches the
 * bottom navigation to Favorites. The star helper types the name into the search box and idles so
 * the filtered list is drawn. It then finds the shown label whose text equals the name, climbs two
 * parents to the card, clicks its fav view and empties the search again. One test opens a starred
 * tool from Favorites; the other stars tools from two categories and narrows the list with the
 * Time chip.
 */
package com.norvolio.smarttools.ui

import android.os.Looper
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.TipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starring tools on Home and finding them on the Favorites tab, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FavoritesFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Searches Home for [name] and taps the star on its card. */
    private fun star(main: com.norvolio.smarttools.MainActivity, name: String) {
        main.findViewById<EditText>(R.id.search).setText(name)
        shadowOf(Looper.getMainLooper()).idle()
        // The search EditText holds the same text after setText, so EditTexts are excluded to land
        // on the card's label.
        val label = main.window.decorView.descendants().filterIsInstance<android.widget.TextView>()
            .first { it.isShown && it !is EditText && it.text.toString() == name }
        val card = label.parent.parent as android.view.View
        card.findViewById<android.view.View>(R.id.fav).performClick()
        main.findViewById<EditText>(R.id.search).setText("")
    }

    @Test
    fun aStarredToolShowsUnderFavoritesAndOpensFromThere() {
        val main = openShell()
        star(main, "Tip Calculator")
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_favorites
        shadowOf(Looper.getMainLooper()).idle()
        val root = main.window.decorView
        // getQuantityString with a count of 1 gives the singular count line, so this checks that
        // exactly one tool is pinned.
        assertTrue(root.shows(app.resources.getQuantityString(R.plurals.pinned_tools, 1, 1)))

        root.tap("Tip Calculator")
        assertEquals(TipActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun favoritesOfTwoCategoriesCanBeNarrowedToOne() {
        val main = openShell()
        star(main, "Tip Calculator")
        star(main, "Stopwatch")
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_favorites
        shadowOf(Looper.getMainLooper()).idle()
        val root = main.window.decorView
        assertTrue(root.shows("Tip Calculator"))
        assertTrue(root.shows("Stopwatch"))

        // The chip, not the header of the same name.
        root.descendants().filterIsInstance<android.widget.TextView>()
            .first { it.text.toString() == "Time" && it.parent.parent is android.widget.HorizontalScrollView }
            .performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(root.shows("Tip Calculator"))
        assertTrue(root.shows("Stopwatch"))
    }
}
