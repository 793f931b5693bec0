/*
 * Checks the discount screen. A discount and then a tax on the discounted price give the final
 * price, the saving, and the two intermediate amounts, and the history entry is written on pause.
 * A discount above 100% shows a range error and removes the saving line. The second test checks
 * that the "you save" label itself disappears, not only its amount.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscountActivityTest {

    @Test
    fun discountThenTaxGiveTheFinalPriceAndADiscountOver100IsRefused() {
        val controller = Robolectric.buildActivity(DiscountActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val discount = activity.getString(R.string.calc_disc_discount)

        // 25% off 2000 saves 500, leaving 1500; 10% tax on that adds 150.
        root.field(activity.getString(R.string.calc_disc_original_price)).setText("2000")
        root.field(discount).setText("25")
        root.field(activity.getString(R.string.calc_disc_extra_tax)).setText("10")
        // 1,500 + 150 = 1,650 is the final price: the tax applies after the discount.
        assertTrue(root.shows(Fmt.money(activity, 1650.0)))
        assertTrue(root.shows(activity.getString(R.string.calc_disc_you_save_sub, Fmt.money(activity, 500.0))))
        // The subtotal and the tax are formatted with money2, a different formatter from the
        // headline figures.
        assertTrue(root.shows(Fmt.money2(activity, 1500.0)))
        assertTrue(root.shows(Fmt.money2(activity, 150.0)))
        controller.pause()
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("Discount Calculator", entry.toolId)
        // The summary pairs the original price with the discount percent; the tax is not part of
        // it.
        assertEquals("${Fmt.money(activity, 2000.0)} · 25% off", entry.summary)
        assertEquals(Fmt.money(activity, 1650.0), entry.result)

        // 120% lies outside the allowed percent range.
        root.field(discount).setText("120")
        assertTrue(root.fieldBox(discount).shows(activity.getString(R.string.err_range_percent)))
        // The earlier "you save 500" line must not stay next to the range error.
        assertFalse(root.shows(activity.getString(R.string.calc_disc_you_save_sub, Fmt.money(activity, 500.0))))
    }

    @Test
    fun aDiscountOver100EmptiesTheResultCard() {
        val activity = Robolectric.buildActivity(DiscountActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.field(activity.getString(R.string.calc_disc_original_price)).setText("2000")
        root.field(activity.getString(R.string.calc_disc_discount)).setText("25")
        // With a valid price and discount, the saving label is on screen before the bad value is
        // entered.
        assertTrue(root.shows(activity.getString(R.string.calc_disc_you_save)))

        root.field(activity.getString(R.string.calc_disc_discount)).setText("120")
        assertFalse(root.shows(activity.getString(R.string.calc_disc_you_save)))
    }
}
