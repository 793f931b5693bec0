/*
 * Lets the user pick a display currency and a metric or imperial system, and rebuilds the whole
 * screen after each change so the selections and sample values match the saved prefs. buildContent
 * seeds region defaults, then registers the back handler in first-run mode only, then renders.
 * Both Continue/Done and a confirmed skip finish through finishSetup, which marks the choice as
 * made and then either closes or opens MainActivity.
 */
package com.norvolio.smarttools.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.activity.addCallback
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.data.CurrencyChange
import com.norvolio.smarttools.data.RegionDefaults
import com.norvolio.smarttools.ex.Money

/** Screen letting the user pick their display currency and measurement
 * system. On first run, going back asks whether to skip and keep the
 * region defaults seeded on entry. */
class UnitsSetupActivity : BaseToolActivity() {

    /** Set when launched from settings: no Skip prompt on back, and
     * finishing just closes the screen instead of opening the main screen. */
    private val fromSettings by lazy {
        // When the extra is missing, the screen runs in first-run mode.
        intent.getBooleanExtra(EXTRA_FROM_SETTINGS, false)
    }

    override val toolTitle: String get() = getString(R.string.setup_title)

    override fun buildContent() {
        // Seeding runs before render because render reads prefs.currencyCode and prefs.unitSystem
        // to pick the initial selections.
        RegionDefaults.seedIfUnset(this)
        if (!fromSettings) {
            // This callback takes over back, so in first-run mode back only shows the dialog and
            // the screen closes only through finishSetup.
            onBackPressedDispatcher.addCallback(this) {
                confirmSkip()
            }
        }
        render()
    }

    /**
     * The region currency comes first, and distinct drops its later duplicate if Money.CURRENCIES
     * already holds it. Because the value is lazy, the list is built once per activity.
     */
    private val currencies by lazy {
        (listOf(RegionDefaults.currency(this)) + Money.CURRENCIES).distinct()
    }

    private fun render() {
        // Each change calls render again, so clearing first keeps sections from stacking.
        content.removeAllViews()
        moduleStatusHeader(
            R.drawable.ic_info_circle,
            getString(R.string.setup_header_title),
            getString(R.string.setup_header_sub),
            R.color.st_accent,
        )

        sectionLabel(getString(R.string.setup_currency))
        // If the saved code is not in the list, indexOf gives -1, which becomes 0, so the region
        // currency chip shows as selected.
        val currencyIdx = currencies.indexOf(prefs.currencyCode).coerceAtLeast(0)
        addChipRow(currencies.map { "${Money.symbol(it)} $it" }, currencyIdx, 0).onChange { i ->
            CurrencyChange.apply(this, currencies[i]) { render() }
        }
        addInfoCard(R.drawable.ic_info_circle,
            getString(R.string.setup_currency_note), R.color.st_sub)

        sectionLabel(getString(R.string.setup_measures))
        val systems = listOf("metric", "imperial")
        // Any stored value other than these two strings selects metric.
        val sysIdx = systems.indexOf(prefs.unitSystem).coerceAtLeast(0)
        addSegmented(listOf(getString(R.string.settings_metric),
            getString(R.string.settings_imperial)), sysIdx, 0).onChange { i ->
            AppUnits.applySystem(this, systems[i]); render()
        }
        addCard().apply {
            // Fixed sample values are passed through AppUnits so the user sees how the chosen
            // system formats them.
            row(getString(R.string.setup_example_weight),
                AppUnits.formatKg(this@UnitsSetupActivity, 72.0))
            row(getString(R.string.setup_example_height),
                AppUnits.formatHeightCm(this@UnitsSetupActivity, 170.0))
            row(getString(R.string.setup_example_temp),
                AppUnits.formatTempC(this@UnitsSetupActivity, 28.0))
            row(getString(R.string.setup_example_speed),
                AppUnits.formatSpeedMs(this@UnitsSetupActivity, 16.6))
        }

        addPrimaryButton(getString(
            if (fromSettings) R.string.setup_done else R.string.setup_continue)
        ).setOnClickListener { finishSetup() }
        if (!fromSettings) {
            addInfoCard(R.drawable.ic_info_circle,
                getString(R.string.setup_change_later), R.color.st_sub)
        }
    }

    private fun finishSetup() {
        // This is set before either branch, so a skip also counts as a completed choice.
        prefs.unitsChosen = true
        if (fromSettings) { finish(); return }
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra("skip_splash", true))
        finish()
    }

    private fun confirmSkip() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.setup_skip_title))
            .setMessage(getString(R.string.setup_skip_msg, prefs.currencyCode))
            .setPositiveButton(getString(R.string.setup_skip_confirm)) { _, _ -> finishSetup() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        const val EXTRA_FROM_SETTINGS = "from_settings"

        /**
         * Builds the intent that opens this screen in settings mode.
         */
        fun fromSettings(ctx: Context) = Intent(ctx, UnitsSetupActivity::class.java)
            .putExtra(EXTRA_FROM_SETTINGS, true)
    }
}
