/*
 * Starts the legal page activity with or without a page extra and reads the URL its WebView last
 * loaded from Robolectric's shadow. The expected URL is the page's base address plus a lang
 * parameter built from the locale. Under hi-rIN the terms page gets hi-IN. With no extra and
 * Robolectric's default en-US locale, the privacy page loads.
 */
package com.norvolio.smarttools.ui

import android.content.Intent
import android.webkit.WebView
import com.norvolio.smarttools.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LegalActivityTest {

    private fun loadedUrl(page: String?): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), LegalActivity::class.java)
        if (page != null) intent.putExtra(LegalActivity.EXTRA_PAGE, page)
        val activity = Robolectric.buildActivity(LegalActivity::class.java, intent).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    @Config(qualifiers = "hi-rIN")
    fun termsPageCarriesTheLanguage() {
        assertEquals("${LegalActivity.URL_TERMS}?lang=hi-IN", loadedUrl(LegalActivity.PAGE_TERMS))
    }

    @Test
    fun missingPageFallsBackToPrivacy() {
        assertEquals("${LegalActivity.URL_PRIVACY}?lang=en-US", loadedUrl(null))
    }
}
