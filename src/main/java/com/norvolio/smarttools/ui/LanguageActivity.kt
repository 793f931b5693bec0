package com.norvolio.smarttools.ui

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.norvolio.smarttools.R

/**
 * The app's language: "automatic" (the device language) or one of [LanguageCatalog]'s global and
 * Indian languages, found by typing part of either name. The pick becomes the app's own locale
 * through AppCompat, which also stores it and lays the screens out right-to-left for RTL scripts.
 */
class LanguageActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.settings_language)

    private var query = ""
    private var group = 0
    private lateinit var list: Card

    override fun buildContent() {
        val search = addField(getString(R.string.settings_language), getString(R.string.lang_search_hint), numeric = false)
        search.onChange { query = search.text(); render() }
        addChipRow(listOf(getString(R.string.lang_global), getString(R.string.lang_indian)), 0).onChange {
            group = it; render()
        }
        list = addCard()
        render()
    }

    private fun render() {
        list.clear()
        val current = currentTag()
        if (query.isEmpty()) {
            list.custom(moduleRow(R.drawable.ic_apps, R.color.st_accent, name = getString(R.string.lang_auto),
                trailing = check(current.isEmpty())) { pick(null) })
        }
        val langs = (if (group == 0) LanguageCatalog.global else LanguageCatalog.indian).filter {
            query.isEmpty() || it.native.contains(query, true) || it.english.contains(query, true)
        }
        sectionCount(langs.size)
        langs.forEach { lang ->
            list.custom(moduleRow(0, R.color.st_accent, glyph = lang.glyph, name = lang.native, sub = lang.english,
                trailing = check(lang.matches(current))) { pick(lang) })
        }
    }

    private fun sectionCount(count: Int) {
        list.custom(TextView(this).apply {
            text = resources.getQuantityString(R.plurals.lang_count, count, count)
            textSize = 12f
            setTextColor(colorInt(R.color.st_sub))
        })
    }

    private fun check(on: Boolean) = ImageView(this).apply {
        setImageResource(if (on) R.drawable.ic_check_circle else 0)
        setColorFilter(colorInt(R.color.st_accent))
    }

    /** Null is "automatic": an empty locale list hands the choice back to the device. */
    private fun pick(lang: LanguageCatalog.Lang?) {
        AppCompatDelegate.setApplicationLocales(
            if (lang == null) LocaleListCompat.getEmptyLocaleList()
            else LocaleListCompat.forLanguageTags(lang.localeTag))
        finish()
    }

    companion object {
        /**
         * The stored tag may come back in the modern form (Hebrew "he" for the catalog's "iw",
         * Indonesian "id" for "in"), which is the entry's code.
         */
        private fun LanguageCatalog.Lang.matches(tag: String) = tag == localeTag || tag == code

        private fun currentTag(): String = AppCompatDelegate.getApplicationLocales().toLanguageTags()

        /** The chosen language's label for the Settings row, or "automatic". */
        fun currentLabel(context: Context): String {
            val tag = currentTag()
            return LanguageCatalog.all.firstOrNull { it.matches(tag) }?.prefLabel
                ?: context.getString(R.string.lang_auto)
        }
    }
}
