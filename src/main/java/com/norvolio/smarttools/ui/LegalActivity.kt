/*
 * Shows the privacy policy or terms page in a WebView. The page is chosen from an intent extra,
 * and the app's current language tag is appended as a query parameter. Edge-to-edge drawing is set
 * up before loading so the page stays clear of the system bars.
 */
package com.norvolio.smarttools.ui

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.norvolio.smarttools.R

class LegalActivity : AppCompatActivity() {

    /**
     * A locale set through AppCompat's per-app locales takes precedence; if none is set, it falls
     * back to the first system configuration locale, for example "de-DE".
     */
    private fun currentLanguageTag(): String {
        val appLocales = AppCompatDelegate.getApplicationLocales()
        val locale = if (!appLocales.isEmpty) appLocales[0]!! else resources.configuration.locales[0]
        return locale.toLanguageTag()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal)

        // Edge-to-edge: draw behind status + navigation bars and pad the WebView by the
        // system bar insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val webView = findViewById<WebView>(R.id.webView)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.legalRoot)) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            webView.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        val page = intent.getStringExtra(EXTRA_PAGE)
        // Any other extra value, including a missing extra, opens the privacy page.
        val base = when (page) {
            PAGE_TERMS   -> URL_TERMS
            else         -> URL_PRIVACY
        }
        // Pass the in-app language to the legal site.
        val lang = currentLanguageTag()
        // For the terms page in German, this gives URL_TERMS followed by "?lang=de-DE".
        val url = "$base?lang=$lang"

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()   // keep navigation inside the WebView
        webView.loadUrl(url)
    }

    companion object {
        /**
         * Callers put PAGE_PRIVACY or PAGE_TERMS under this key.
         */
        const val EXTRA_PAGE = "extra_page"
        const val PAGE_PRIVACY = "privacy"
        const val PAGE_TERMS   = "terms"

        const val URL_PRIVACY =
            "https://legal.docs.example/app/privacy-policy.html"
        const val URL_TERMS =
            "https://legal.docs.example/app/terms-of-service.html"
    }
}
