/*
 * Builds the storage screen from one provider snapshot. render clears the content and draws, in
 * order, a donut with the free-space row, a per-category list, a junk card with a clean button,
 * and the largest-files card. The clean button runs the provider's cleanJunk in the lifecycle
 * scope, shows the freed amount, then calls render again so every card is rebuilt from a fresh
 * breakdown. A category that has no entry in the breakdown map is left out of both the donut and
 * the list.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

import com.norvolio.smarttools.R
import com.norvolio.smarttools.dn.AndroidStorageProvider
import com.norvolio.smarttools.dn.DnFormat
import com.norvolio.smarttools.dn.StorageCategory
import com.norvolio.smarttools.dn.StorageProvider
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.DonutView

/**
 * Storage analyzer: used against total as a donut split by category, the junk this app may
 * clean (its own caches), and the largest files the media store knows of.
 */
class StorageAnalyzerActivity : BaseToolActivity() {

    override val toolTitle get() = getString(R.string.sa_title)

    /**
     * Lazy, so the provider is created on first use, which is the first render.
     */
    private val provider: StorageProvider by lazy { AndroidStorageProvider(this) }

    override fun buildContent() = render()

    private fun render() {
        // render runs again after every clean, so the old cards must be removed before new ones
        // are added.
        content.removeAllViews()
        val storage = provider.breakdown()
        addCard(0).apply {
            custom(DonutView(this@StorageAnalyzerActivity).apply {
                // Segments follow enum order, the same order as the category list below, so the
                // donut colours and list colours line up; mapNotNull drops categories with no
                // entry.
                setSegments(StorageCategory.values().mapNotNull { category ->
                    storage.byCategory[category]?.let { DonutView.Segment(it.toDouble(), categoryColor(category)) }
                })
                centerText = "${storage.usedPct}%"
                subText = getString(R.string.sa_used_of, DnFormat.bytes(storage.usedBytes), DnFormat.bytes(storage.totalBytes))
                // The donut gets a fixed 200 dp height across the full width.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200.dp(this@StorageAnalyzerActivity))
            })
            row(getString(R.string.sa_free), DnFormat.bytes(storage.freeBytes), Emphasis.GOOD)
        }

        sectionLabel(getString(R.string.sa_by_category))
        addCard(0).apply {
            StorageCategory.values().forEach { category ->
                storage.byCategory[category]?.let { row(category.label, DnFormat.bytes(it)).setTextColor(categoryColor(category)) }
            }
        }

        sectionLabel(getString(R.string.sa_junk))
        addCard(0).row(getString(R.string.sa_junk_found), DnFormat.bytes(storage.junkBytes), Emphasis.WARN)
        addPrimaryButton(getString(R.string.sa_clean)).apply {
            // With zero junk there is nothing to clean, so the button starts disabled.
            isEnabled = storage.junkBytes > 0
            setOnClickListener { clean(this) }
        }

        sectionLabel(getString(R.string.sa_large_files))
        addCard(0).apply {
            val files = provider.largestFiles(10)
            // An empty result still gets one row so the card is not left blank.
            if (files.isEmpty()) row(getString(R.string.sa_no_large_files), "")
            files.forEach { row(it.name, DnFormat.bytes(it.sizeBytes)) }
        }
    }

    private fun clean(button: MaterialButton) {
        // One clean at a time; the redraw after it brings a fresh button.
        button.isEnabled = false
        // lifecycleScope runs on the main dispatcher, so the toast and the redraw touch views on
        // the UI thread, and the job is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            val freed = provider.cleanJunk()
            toast(getString(R.string.sa_cleaned, DnFormat.bytes(freed)))
            // Rebuilding calls breakdown again, so the used, free and junk figures reflect the
            // clean.
            render()
        }
    }

    /** The category's colour, named by its token in the resources. */
    private fun categoryColor(category: StorageCategory): Int =
        colorInt(resources.getIdentifier(category.colorToken, "color", packageName))
}
