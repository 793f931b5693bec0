/*
 * Drives the QR generator screen through Robolectric as a person would, and checks what it builds,
 * shows and shares. Each test builds and sets up a fresh activity, then uses the tap and type
 * helpers on its decor view. The tap helper runs the main looper after each click, so the screen
 * has updated before the next check. The first test decodes the shown bitmap with ZXing, compares
 * it with QrSpec.wifi, and then follows the share button to the chooser intent. The second checks
 * the toasts shown when the first field is empty.
 */
package com.norvolio.smarttools.productivity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.pd.QrSpec
import com.norvolio.smarttools.tools.QrGeneratorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrGeneratorActivityTest {

    /**
     * FileProvider keeps each authority's folders in a static cache, which outlives a test's app
     * and its data folder; the next test that shares would be checked against the old folder.
     */
    @Before
    fun forgetSharedFolders() {
        // The field is private, so reflection opens it. get(null) reads it as a static, and
        // clear() empties the same map object that FileProvider keeps using.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Decodes a rendered code back to its text. getPixels copies ARGB ints row by row, with a
     * stride equal to the width. RGBLuminanceSource turns them into greyscale, HybridBinarizer
     * thresholds that into black and white, and QRCodeReader returns the text or throws if it
     * finds no code.
     */
    private fun read(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun aWifiCodeIsBuiltThatReadsBackAndIsSharedAsAPng() {
        val activity = Robolectric.buildActivity(QrGeneratorActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_qr_wifi))
        root.type(activity.getString(R.string.pd_qr_network), "Home")
        root.type(activity.getString(R.string.pd_qr_password), "s3cret")
        root.tap(activity.getString(R.string.pd_qr_generate))
        // The code image is the only bitmap-backed ImageView at least 200 pixels wide, which
        // excludes any smaller bitmap drawables on screen. single fails the test when none or more
        // than one match.
        val image = root.descendants().filterIsInstance<ImageView>().mapNotNull { it.drawable as? BitmapDrawable }.single { it.bitmap.width >= 200 }
        assertEquals(QrSpec.wifi("Home", "s3cret"), read(image.bitmap))

        root.tap(activity.getString(R.string.pd_qr_share))
        // nextStartedActivity removes and returns the earliest started intent, so the share must
        // be the first activity started since setup.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT, and !! fails the test if it is
        // missing.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("image/png", send.type)
        // The stream is a content URI under this authority, so receivers read the PNG through the
        // provider rather than through a file path.
        assertEquals("com.norvolio.smarttools.fileprovider", uri.authority)
    }

    @Test
    fun nothingIsBuiltOrSharedWithoutItsFirstField() {
        val activity = Robolectric.buildActivity(QrGeneratorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Generate with every field left empty is refused with the fill-details toast.
        root.tap(activity.getString(R.string.pd_qr_generate))
        assertEquals(activity.getString(R.string.pd_qr_fill_details), ShadowToast.getTextOfLatestToast())
        // Saving a PNG before any code exists gets its own toast, and no activity may have been
        // started.
        root.tap(activity.getString(R.string.pd_qr_save_png))
        assertEquals(activity.getString(R.string.pd_qr_gen_first), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
