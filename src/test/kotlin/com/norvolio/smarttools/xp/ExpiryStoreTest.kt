/*
 * Checks ExpiryStore and ExpiryBackup against a fixed date, 15 June 2030, so results do not shift
 * with the clock. The tests cover the quiet-hours window, which items make the day's digest,
 * renewing a recurring item, a backup round trip with photos, and relabelling a currency. Times
 * are minutes after midnight and dates are epoch days, as the store's setters take them. Each test
 * writes through the store's functions and reads the results back through them.
 */
package com.norvolio.smarttools.xp

import com.norvolio.smarttools.data.Prefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpiryStoreTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.of(2030, 6, 15)

    /**
     * The name doubles as the id, and days counts from the fixed today, negative for past dates.
     */
    private fun item(id: String, category: XCategory = XCategory.FOOD, days: Long = 0) =
        XItem(id, id, category, today.plusDays(days).toEpochDay())

    @Test
    fun quietHoursRunOverMidnightAndEqualEndsMeanNone() {
        ExpiryStore.setQuietHours(app, 22 * 60, 7 * 60)
        assertTrue(ExpiryStore.isQuiet(app, 23 * 60 + 30))
        assertTrue(ExpiryStore.isQuiet(app, 6 * 60 + 59))
        // The window includes its start and excludes its end: 06:59 is quiet and 07:00 is not,
        // while 23:30 counts because a start later than the end wraps past midnight.
        assertFalse(ExpiryStore.isQuiet(app, 7 * 60))
        assertFalse(ExpiryStore.isQuiet(app, 12 * 60))

        ExpiryStore.setQuietHours(app, 13 * 60, 14 * 60)
        assertTrue(ExpiryStore.isQuiet(app, 13 * 60))
        assertFalse(ExpiryStore.isQuiet(app, 14 * 60))

        ExpiryStore.setQuietHours(app, 0, 0)
        // Equal start and end mean no quiet time at all, not a whole quiet day.
        assertFalse(ExpiryStore.isQuiet(app, 0))
    }

    @Test
    fun dueTodayLeavesOutMutedCategoriesSnoozedAndOffLadderItems() {
        ExpiryStore.add(app, item("milk"))                                   // FOOD, lead day 0
        ExpiryStore.add(app, item("eggs", days = 2))                         // not on FOOD's 3 · 1 · 0
        ExpiryStore.add(app, item("pills", XCategory.MEDICINE, 7))           // on MEDICINE's 30 · 7 · 0
        ExpiryStore.add(app, item("ham", days = -1).copy(snoozeUntilDay = today.plusDays(1).toEpochDay()))
        ExpiryStore.add(app, item("tea", days = 5).copy(leadDays = listOf(5)))
        // Milk hits FOOD's lead day 0, pills sits on MEDICINE's day 7 and tea's own lead list of 5
        // replaces the category ladder; eggs at 2 days misses the ladder and ham is snoozed until
        // tomorrow. The result is ordered by expiry: 0, 5, then 7 days.
        assertEquals(listOf("milk", "tea", "pills"), ExpiryStore.dueToday(app, today).map { it.id })

        ExpiryStore.setCategoryAlerts(app, XCategory.FOOD, false)
        // Muting FOOD drops milk and tea alike, even though tea has its own lead days.
        assertEquals(listOf("pills"), ExpiryStore.dueToday(app, today).map { it.id })
        ExpiryStore.setCategoryAlerts(app, XCategory.FOOD, true)
        assertTrue(ExpiryStore.categoryAlertsOn(app, XCategory.FOOD))
    }

    @Test
    fun renewingArchivesThePeriodAndMovesTheItemPastToday() {
        // A monthly subscription that lapsed in April.
        val netflix = XItem("nf", "Netflix", XCategory.SUBSCRIPTION, LocalDate.of(2030, 4, 20).toEpochDay(), recurMonths = 1,
            snoozeUntilDay = today.plusDays(2).toEpochDay())
        ExpiryStore.add(app, netflix)
        val renewed = ExpiryStore.renew(app, "nf", today)!!
        // Renewing on 15 June moves the 20 April date forward a month at a time until it passes
        // today: 20 May is still behind, 20 June is not. The renewal also clears the snooze.
        assertEquals(LocalDate.of(2030, 6, 20), renewed.expiry)
        assertEquals(0L, renewed.snoozeUntilDay)
        val past = ExpiryStore.archived(app).single()
        assertEquals(XOutcome.RENEWED, past.outcome)
        // The archived period keeps the lapsed April date with a RENEWED outcome, while the live
        // item keeps its id.
        assertEquals(netflix.expiryDay, past.expiryDay)
        assertEquals(listOf("nf"), ExpiryStore.active(app).map { it.id })

        ExpiryStore.add(app, item("milk"))
        // Milk has no recurMonths, so renew gives null for it.
        assertEquals(null, ExpiryStore.renew(app, "milk", today))
    }

    @Test
    fun aRestoredBackupBringsItemsTimesAndPhotos() {
        val photo = XpPhotos.writeBytes(app, "jam", byteArrayOf(1, 2, 3))!!
        ExpiryStore.add(app, item("jam").copy(photoUri = photo))
        ExpiryStore.add(app, item("soup").copy(photoUri = "/gone/soup.jpg"))
        ExpiryStore.setDigestMinutes(app, 8 * 60)
        ExpiryStore.setQuietHours(app, 23 * 60, 6 * 60)
        val backup = ByteArrayOutputStream().also { ExpiryBackup.write(app, it) }.toString("UTF-8")

        ExpiryStore.delete(app, "jam")
        ExpiryStore.delete(app, "soup")
        ExpiryStore.setDigestMinutes(app, 18 * 60)
        ExpiryStore.setQuietHours(app, 0, 0)
        // Deleting the item also removed its photo file, so the restore has to bring the bytes
        // back from the backup.
        assertFalse(File(photo).exists())

        assertEquals(ExpiryBackup.ReadResult(2, 1), ExpiryBackup.read(app, backup))
        // The restore puts back the saved digest and quiet times over the values changed after the
        // backup.
        assertEquals(8 * 60, ExpiryStore.digestMinutes(app))
        assertEquals(23 * 60, ExpiryStore.quietFromMinutes(app))
        assertEquals(6 * 60, ExpiryStore.quietToMinutes(app))
        val jam = ExpiryStore.get(app, "jam")!!
        assertTrue(File(jam.photoUri).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // The soup's photo was never on this device, so the restored item no longer points at it.
        assertEquals("", ExpiryStore.get(app, "soup")!!.photoUri)

        // A backup holding only a version field gives ReadResult(-1, 0) and leaves the two
        // restored items in place.
        assertEquals(ExpiryBackup.ReadResult(-1, 0), ExpiryBackup.read(app, "{\"version\":2}"))
        assertEquals(2, ExpiryStore.all(app).size)
    }

    @Test
    fun currencyChangeCountsPricedItemsAndRelabelsAll() {
        Prefs.get(app).currencyCode = "EUR"
        ExpiryStore.add(app, item("tv", XCategory.WARRANTY, 300).copy(costMinor = 49_900, currency = "EUR"))
        ExpiryStore.add(app, item("milk").copy(currency = "EUR"))
        ExpiryStore.add(app, item("app", XCategory.SUBSCRIPTION, 10).copy(costMinor = 999, currency = "USD"))
        assertEquals("EUR", ExpiryStore.currency(app))
        // Only tv counts: milk carries EUR but has no price, and app is priced in USD.
        assertEquals(1, ExpiryStore.countInCurrency(app, "EUR"))

        // Relabelling moves every EUR item, priced or not, so it reports 2 where countInCurrency
        // gave 1; amounts are not converted, and tv keeps 49 900 minor units.
        assertEquals(2, ExpiryStore.relabelCurrency(app, "EUR", "GBP"))
        assertEquals(listOf("GBP", "GBP", "USD"), ExpiryStore.all(app).map { it.currency })
        assertEquals(49_900L, ExpiryStore.get(app, "tv")!!.costMinor)
    }
}
