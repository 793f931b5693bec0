/*
 * Walks each category screen through Robolectric, then tests the pure helpers behind them:
 * document masking, the food freshness score and its bands. The add helper seeds ExpiryStore with
 * items dated as offsets from today and leaves purchaseDay at 0 when no purchase age is given.
 * Screens are built after seeding and driven with tap and shows, with dialogs read from
 * ShadowDialog and toasts from ShadowToast. The last test follows the add button from an empty
 * category into AddExpiryItemActivity by way of the started intent. It then checks that the saved
 * item took that category.
 */
package com.norvolio.smarttools.xp

import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AddExpiryItemActivity
import com.norvolio.smarttools.tools.DocumentsIdsActivity
import com.norvolio.smarttools.tools.ExpiryCategoriesActivity
import com.norvolio.smarttools.tools.FoodPantryActivity
import com.norvolio.smarttools.tools.MedicineCabinetActivity
import com.norvolio.smarttools.tools.SubscriptionRenewalsActivity
import com.norvolio.smarttools.tools.WarrantyTrackerActivity
import com.norvolio.smarttools.view.LinearProgressView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The category screens (X5–X10): each through its screen, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class XpCategoryScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()

    private fun add(id: String, name: String, category: XCategory, days: Long, purchasedDaysAgo: Long = 0,
                    batch: String = "", costMinor: Long = 0, currency: String = "INR", recurMonths: Int = 0, zone: XZone = XZone.OTHER) =
        ExpiryStore.add(app, XItem(id, name, category, today.plusDays(days).toEpochDay(),
            purchaseDay = if (purchasedDaysAgo > 0) today.minusDays(purchasedDaysAgo).toEpochDay() else 0,
            batch = batch, costMinor = costMinor, currency = currency, recurMonths = recurMonths, zone = zone))

    @Test
    fun categoriesGroupItemsAndOpenCosmeticsDetail() {
        add("cream", "Night cream", XCategory.COSMETICS, 10)
        add("milk", "Milk", XCategory.FOOD, 2)
        val activity = Robolectric.buildActivity(ExpiryCategoriesActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(XpUi.categoryLabel(activity, XCategory.COSMETICS)))
        // With only cosmetics and food seeded, the empty-group label comes from the categories
        // left without items.
        assertTrue(root.shows(activity.getString(R.string.xp_cats_group_empty)))
        root.tap("Night cream")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // Tapping the item opens a detail sheet as a dialog, read from the latest ShadowDialog; 10
        // is the days the cream was given.
        assertTrue(sheet.shows(activity.getString(R.string.xp_detail_expires_in, 10)))
    }

    @Test
    fun documentNumbersStayMaskedUntilRevealed() {
        add("pass", "Passport", XCategory.DOCUMENT, 200, batch = "P1234567")
        val activity = Robolectric.buildActivity(DocumentsIdsActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Only the last four characters show: P1234567 becomes ••••4567.
        val masked = activity.getString(R.string.xp_dc_number_label, "••••4567")
        // startsWith lets the row carry more text after the number label.
        assertTrue(root.descendants().any { it is android.widget.TextView && it.text.startsWith(masked) })
        root.tap(activity.getString(R.string.xp_dc_reveal))
        val full = activity.getString(R.string.xp_dc_number_label, "P1234567")
        assertTrue(root.descendants().any { it is android.widget.TextView && it.text.startsWith(full) })
        assertTrue(root.shows(activity.getString(R.string.xp_dc_hide)))
    }

    @Test
    fun shortDocumentNumbersAreNotMasked() {
        assertEquals("1234", DocumentsIdsActivity.mask("1234"))
        // Four characters or fewer stay as they are; five characters give one bullet and the last
        // four.
        assertEquals("•2345", DocumentsIdsActivity.mask("12345"))
    }

    @Test
    fun warrantyCoverageShowsEachCostInItsCurrencyAndItsTimeline() {
        add("tv", "TV", XCategory.WARRANTY, 75, purchasedDaysAgo = 25, costMinor = 50_000, currency = "USD")
        val activity = Robolectric.buildActivity(WarrantyTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xp_warranty_coverage))
        val usd = Money.format(50_000, "USD")
        assertTrue(root.descendants().any { it is android.widget.TextView && it.text.startsWith(usd) })
        val bar = root.descendants().filterIsInstance<LinearProgressView>().single()
        // Bought 25 days ago and covered for 75 more, the warranty is 25 of 100 days in, hence
        // 0.25 and 25%.
        assertEquals(0.25f, bar.progress, 0.001f)
        assertTrue(root.shows(activity.getString(R.string.xp_wt_pct_done, 25)))
    }

    @Test
    fun subscriptionTotalsAddUpOnlyTheTrackerCurrency() {
        val currency = ExpiryStore.currency(app)
        // other is chosen to differ from the tracker currency whatever that currency is set to.
        val other = if (currency == "USD") "EUR" else "USD"
        add("music", "Music", XCategory.SUBSCRIPTION, 5, costMinor = 20_000, currency = currency, recurMonths = 1)
        add("cloud", "Cloud", XCategory.SUBSCRIPTION, 9, costMinor = 99_900, currency = other, recurMonths = 1)
        val activity = Robolectric.buildActivity(SubscriptionRenewalsActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xp_subs_cost))
        assertTrue(root.shows(Money.formatShort(20_000, currency)))
        // Only the tracker-currency item is summed: 20 000 minor units, not 20 000 + 99 900 = 119
        // 900.
        assertFalse(root.shows(Money.formatShort(119_900, currency)))
        // The item in another currency is counted apart, not added in.
        assertTrue(root.shows(activity.resources.getQuantityString(R.plurals.xp_subs_unpriced, 1, 1)))
    }

    @Test
    fun expiredMedicineIsDisposedFromTheDisposalTab() {
        add("syrup", "Cough syrup", XCategory.MEDICINE, -4)
        add("aspirin", "Aspirin", XCategory.MEDICINE, 100)
        val activity = Robolectric.buildActivity(MedicineCabinetActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xp_med_disposal))
        // The disposal tab lists only expired medicine, so aspirin, 100 days out, is absent.
        assertFalse(root.shows("Aspirin"))
        // Tapping the row found by its four-days-ago label marks the syrup DISPOSED; it then
        // leaves the list and the none-expired message shows.
        root.tap(activity.getString(R.string.xp_med_expired_ago, 4))
        assertEquals(XOutcome.DISPOSED, ExpiryStore.get(app, "syrup")!!.outcome)
        assertEquals(activity.getString(R.string.xp_med_marked_disposed, "Cough syrup"), ShadowToast.getTextOfLatestToast())
        assertTrue(root.shows(activity.getString(R.string.xp_med_none_expired)))
    }

    @Test
    fun pantryUseFirstIsMarkedUsedWithOneTapAndZonesGroupFood() {
        add("bread", "Bread", XCategory.FOOD, 1, zone = XZone.PANTRY)
        add("peas", "Peas", XCategory.FOOD, 60, zone = XZone.FREEZER)
        val activity = Robolectric.buildActivity(FoodPantryActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Bread, due tomorrow, is a use-first item, and one tap on it archives it as USED.
        root.tap("Bread")
        assertEquals(XOutcome.USED, ExpiryStore.get(app, "bread")!!.outcome)
        assertTrue(root.shows(activity.getString(R.string.xp_pantry_nothing_urgent)))
        root.tap(activity.getString(R.string.xp_pantry_zones))
        assertTrue(root.shows(XpUi.zoneLabel(activity, XZone.FREEZER)))
        // The zones view lists only zones that still hold live food; the pantry emptied once the
        // bread was used.
        assertFalse(root.shows(XpUi.zoneLabel(activity, XZone.PANTRY)))
    }

    @Test
    fun freshnessIsTheMeanShelfLifeLeftAndNamesItsBand() {
        fun food(days: Long, boughtAgo: Long) = XItem("f$days", "f", XCategory.FOOD, today.plusDays(days).toEpochDay(),
            purchaseDay = if (boughtAgo > 0) today.minusDays(boughtAgo).toEpochDay() else 0)
        // Half its life left (50), and one with no purchase date still good (100): mean 75.
        assertEquals(75, FoodPantryActivity.freshnessScore(listOf(food(5, 5), food(3, 0)), today))
        // Without a purchase date, past its date counts as spent.
        assertEquals(0, FoodPantryActivity.freshnessScore(listOf(food(-1, 0)), today))
        // 75 falls in the good band, 80 already in great and 19 in the risk band.
        assertEquals(R.string.xp_fp_band_good, FoodPantryActivity.bandRes(75))
        assertEquals(R.string.xp_fp_band_great, FoodPantryActivity.bandRes(80))
        assertEquals(R.string.xp_fp_band_risk, FoodPantryActivity.bandRes(19))
    }

    @Test
    fun anEmptyCategoryAddsAnItemOfItsOwnCategory() {
        val activity = Robolectric.buildActivity(MedicineCabinetActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.xp_med_empty_title)))
        root.tap(activity.getString(R.string.xp_cat_add_to, XpUi.categoryLabel(activity, XCategory.MEDICINE)))
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(AddExpiryItemActivity::class.java.name, started.component?.className)
        val add = Robolectric.buildActivity(AddExpiryItemActivity::class.java, started).setup().get().window.decorView
        add.field(activity.getString(R.string.xp_add_name)).setText("Aspirin")
        // The quick-date chip adds seven days; its label is a plus sign before the short-days
        // string.
        add.tap("+" + activity.getString(R.string.xp_days_short, 7))
        add.tap(activity.getString(R.string.xp_add_save))
        // No category was picked on the add screen, so MEDICINE must have come with the launch
        // intent.
        assertEquals(XCategory.MEDICINE, ExpiryStore.active(app).first { it.name == "Aspirin" }.category)
    }
}
