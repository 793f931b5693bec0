package com.norvolio.smarttools.ui

import android.view.View
import android.view.View.MeasureSpec
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.util.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * moneyCompact puts the translated unit letter right after the scaled digits. Only the Western
 * units can be checked here: the JVM's DecimalFormat has no secondary grouping, so Money never
 * sees Indian grouping (K/L/Cr) outside Android.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleUiTest {

    @Test
    @Config(qualifiers = "en-rUS")
    fun largeAmountShortensWithUnitLetter() {
        // 2,500,000 dollars, in cents.
        assertEquals("$2.5M", moneyCompact(RuntimeEnvironment.getApplication(), 250_000_000L, "USD"))
    }

    /** Lays the row out as on a 360 dp phone: 300 dp inside a settings card. */
    private fun View.laidOut(): View = apply {
        measure(MeasureSpec.makeMeasureSpec(context.dp(300), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
    }

    /** Whether [text] shows whole: its lines within the view's line limit, nothing ellipsized. */
    private fun View.showsWhole(text: String): Boolean = findText(text)!!.let { view ->
        view.lineCount <= view.maxLines && (0 until view.lineCount).all { view.layout.getEllipsisCount(it) == 0 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rowValuesShowWholeAndTheNameKeepsItsRoom() {
        val app = RuntimeEnvironment.getApplication()
        // A bill's amount over its shorter repeat line keeps to one line.
        val bill = app.moduleRow(R.drawable.ic_apps, R.color.st_accent, name = "Rent", value = "₹15,000.00", valueSub = "Monthly")
        assertEquals(1, bill.laidOut().findText("₹15,000.00")!!.lineCount)
        val language = app.moduleRow(R.drawable.ic_apps, R.color.st_accent, name = "Language", value = "Automatic (device language)")
        assertTrue(language.laidOut().showsWhole("Automatic (device language)"))
        assertTrue(language.showsWhole("Language"))
    }
}
