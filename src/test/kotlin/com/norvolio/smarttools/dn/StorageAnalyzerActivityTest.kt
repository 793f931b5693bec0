/*
 * Drives the storage analyzer screen under Robolectric with a faked data partition and one cache
 * file, then checks the usage donut, the per-category sizes, the cache size and the clean button.
 * The StatFs figures are registered before the activity is built, because the screen reads them
 * during setup. Cleaning finishes asynchronously, so the test polls the main looper for the toast
 * before it checks the file and the button.
 */
package com.norvolio.smarttools.dn

import android.os.Environment
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.StorageAnalyzerActivity
import com.norvolio.smarttools.view.DonutView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageAnalyzerActivityTest {

    @Test
    fun theScreenShowsUseAndCleansThisAppsCache() {
        // 1,000,000 blocks of 4096 bytes with a quarter free: 75 % used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 250_000, 250_000)
        // Gives the cache a known size of 2048 bytes, which both the screen and the toast after
        // cleaning must report.
        val junk = File(RuntimeEnvironment.getApplication().cacheDir, "thumbs/old.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        Robolectric.buildActivity(StorageAnalyzerActivity::class.java).setup().get().let { screen ->
            val root = screen.window.decorView
            // Exactly one DonutView must exist, or single() throws.
            assertEquals("75%", root.descendants().filterIsInstance<DonutView>().single().centerText)
            // 250,000 available blocks × 4096 = 1,024,000,000 bytes, which the screen shows as 1.0
            // GB.
            assertTrue(root.shows("1.0 GB"))
            // Without a media provider every byte used counts as Other, and no large file is listed.
            assertTrue(root.shows(StorageCategory.OTHER.label))
            // 750,000 used blocks × 4096 = 3,072,000,000 bytes, all counted as Other, which the
            // screen shows as 3.1 GB.
            assertTrue(root.shows("3.1 GB"))
            assertTrue(root.shows(screen.getString(R.string.sa_no_large_files)))
            assertTrue(root.shows(DnFormat.bytes(2048)))

            root.findText(screen.getString(R.string.sa_clean))!!.performClick()
            // The clean runs off the main thread, then reports back on it.
            repeat(100) { if (ShadowToast.getLatestToast() == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
            assertEquals(screen.getString(R.string.sa_cleaned, DnFormat.bytes(2048)), ShadowToast.getTextOfLatestToast())
            assertFalse(junk.exists())
            // Once the cache is emptied, the clean button is left disabled.
            assertFalse(root.findText(screen.getString(R.string.sa_clean))!!.isEnabled)
        }
    }
}
