/*
 * Checks that the expense home-screen widget mirrors the ledger for a Pro user, and that without
 * Pro it shows a locked state leading to the paywall. Widgets are created through the shadow
 * AppWidgetManager, and their rendered views are read back by view id.
 */
package com.norvolio.smarttools.ex

import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.ui.PaywallActivity
import com.norvolio.smarttools.widget.ExpenseWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpenseWidgetProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This shadow of the manager creates widget instances and returns the view each one currently
     * shows.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Before fun ledger() = freshLedger()

    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test
    fun widgetFollowsTheLedger() {
        // A completed purchase, as the paywall records it.
        Prefs.get(app).isPro = true
        // record defaults to GROCERIES, so the entries recorded later count against this 100_000
        // budget.
        ExpenseStore.setBudget(app, CatChoice(ExCategory.GROCERIES), 100_000)
        val id = widgets.createWidget(ExpenseWidgetProvider::class.java, R.layout.widget_expense)
        assertEquals(Money.format(0, "INR"), text(id, R.id.ex_amount))

        // No widget update is requested between this line and the reads. The test expects adding
        // the entry alone to refresh the widget from 0 to 40_000 spent, leaving 100_000 - 40_000 =
        // 60_000.
        record(app, 40_000)
        assertEquals(Money.format(40_000, "INR"), text(id, R.id.ex_amount))
        assertEquals(app.getString(R.string.ex_ov_left, Money.format(60_000, "INR"), Money.format(100_000, "INR")),
            text(id, R.id.ex_sub))
    }

    @Test
    fun withoutProTheWidgetOpensThePaywall() {
        record(app, 40_000)
        val id = widgets.createWidget(ExpenseWidgetProvider::class.java, R.layout.widget_expense)
        assertEquals(app.getString(R.string.ex_widget_locked), text(id, R.id.ex_amount))
        // The click goes to the widget's root view. The paywall start is looked for on the
        // application, not on an activity.
        widgets.getViewFor(id).performClick()
        assertEquals(PaywallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
