/*
 * Opens the category tools screen with a chip index in its intent and checks what its grid shows.
 * Index 0 is the all-categories card, whose sections stay short until See all is tapped. Index 1
 * shows the Calculators category in full, which the test proves by scrolling the grid to its last
 * item. The open helper idles the main looper after setup, so posted list updates have run before
 * any assertion.
 */
package com.norvolio.smarttools.ui

import android.content.Intent
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import androidx.recyclerview.widget.RecyclerView
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.tools.TipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tools of one Home category card. */
@RunWith(RobolectricTestRunner::class)
class CategoryToolsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open(chipIndex: Int): CategoryToolsActivity {
        val activity = Robolectric.buildActivity(
            CategoryToolsActivity::class.java,
            Intent(app, CategoryToolsActivity::class.java).putExtra(CategoryToolsActivity.EXTRA_CHIP_INDEX, chipIndex),
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun theAllCardShortensEachCategoryUntilSeeAllThenOpensATool() {
        val activity = open(0)
        val root = activity.window.decorView
        assertTrue(root.shows(app.getString(R.string.catx_all)))
        // The header is home_cat_title_count formatted with the category name and its tool count
        // of 14.
        assertTrue(root.shows(app.getString(R.string.home_cat_title_count, "Calculators", 14)))
        // Tip is the ninth calculator, past the first two rows.
        assertTrue(root.shows("Percentage Calculator"))
        assertFalse(root.shows("Tip Calculator"))

        root.tap(app.getString(R.string.home_see_all))
        assertTrue(root.shows("Tip Calculator"))
        root.tap("Tip Calculator")
        // nextStartedActivity pops the intent the tap fired, so the check sees exactly the launch
        // caused by tapping the tool.
        assertEquals(TipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCardOfOneCategoryShowsItWhole() {
        val activity = open(1)
        val root = activity.window.decorView
        assertTrue(root.shows("Calculators"))
        val grid = root.descendants().filterIsInstance<RecyclerView>().single()
        // Scrolling to itemCount - 1 brings the last item into view, and the idle lets the
        // RecyclerView bind and lay out the new rows before the text search.
        grid.scrollToPosition(grid.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.shows("Interest Calculator"))
        assertFalse(root.shows(app.getString(R.string.home_see_all)))
    }
}
