package com.norvolio.smarttools.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.data.Backup
import com.norvolio.smarttools.data.CurrencyChange
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.rate.RateManager
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.widget.ExpenseWidgetProvider
import com.norvolio.smarttools.widget.HabitWidgetProvider
import com.norvolio.smarttools.widget.WaterWidgetProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bottom-nav "Settings": Pro status, theme and language, units and currency, push notifications,
 * backup and restore of all local data, feedback and rating, legal pages and the version. Built in
 * code; it is redrawn whenever it comes back into view, since a choice made elsewhere (units setup,
 * the paywall) may have changed what it shows.
 */
class SettingsFragment : Fragment() {

    private lateinit var column: LinearLayout
    private val prefs get() = Prefs.get(requireContext())

    /** The picked file receives [Backup.export]; a cancelled picker gives null and does nothing. */
    private val exportPicker = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { export(it) } }

    private val importPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { import(it) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(16), ctx.dp(16), ctx.dp(16), ctx.dp(24))
        }
        return ScrollView(ctx).apply {
            setBackgroundColor(ctx.colorOf(R.color.st_bg))
            addView(column)
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    // Tabs switched with show/hide don't get onResume.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) render()
    }

    private fun render() {
        val ctx = requireContext()
        column.removeAllViews()

        section(R.string.settings_pro)
        if (prefs.isPro) {
            card(row(R.drawable.ic_trophy, R.color.st_good, getString(R.string.settings_pro_active)))
        } else {
            card(
                row(R.drawable.ic_trophy, R.color.st_accent, getString(R.string.settings_upgrade),
                    getString(R.string.settings_pro_desc)) { open(PaywallActivity::class.java) },
                row(R.drawable.ic_refresh, R.color.st_sub, getString(R.string.settings_restore)) {
                    AlertDialog.Builder(ctx)
                        .setTitle(R.string.settings_restore_title)
                        .setMessage(R.string.settings_restore_msg)
                        .setPositiveButton(android.R.string.ok) { _, _ -> open(PaywallActivity::class.java) }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                },
            )
        }

        section(R.string.settings_appearance)
        val themes = listOf(R.string.settings_theme_system, R.string.settings_theme_light, R.string.settings_theme_dark)
        card(
            row(R.drawable.ic_moon, R.color.st_accent, getString(R.string.settings_theme),
                value = getString(themes[prefs.themeMode.coerceIn(0, 2)])) {
                choose(R.string.settings_theme, themes.map(::getString), prefs.themeMode) { setTheme(it) }
            },
            row(R.drawable.ic_apps, R.color.st_accent, getString(R.string.settings_language),
                value = LanguageActivity.currentLabel(ctx)) { open(LanguageActivity::class.java) },
        )

        section(R.string.settings_units)
        val systems = listOf("metric", "imperial")
        val systemLabels = listOf(getString(R.string.settings_metric), getString(R.string.settings_imperial))
        val currencies = (listOf(prefs.currencyCode) + Money.CURRENCIES).distinct()
        card(
            row(R.drawable.ic_tool_unit, R.color.st_accent, getString(R.string.settings_unit_system),
                value = systemLabels[systems.indexOf(prefs.unitSystem).coerceAtLeast(0)]) {
                choose(R.string.settings_unit_system, systemLabels, systems.indexOf(prefs.unitSystem)) {
                    AppUnits.applySystem(ctx, systems[it]); render()
                }
            },
            row(R.drawable.ic_tool_currency, R.color.st_accent, getString(R.string.settings_currency),
                value = prefs.currencyCode) {
                choose(R.string.settings_currency, currencies.map { "${Money.symbol(it)} $it" }, 0) {
                    CurrencyChange.apply(requireActivity(), currencies[it]) { render() }
                }
            },
            row(R.drawable.ic_nav_settings, R.color.st_sub, getString(R.string.settings_setup_open)) {
                startActivity(UnitsSetupActivity.fromSettings(ctx))
            },
        )

        section(R.string.settings_notifications)
        card(row(R.drawable.ic_stat_notify, R.color.st_accent, getString(R.string.settings_push),
            getString(R.string.settings_push_desc), trailing = SwitchCompat(ctx).apply {
                isChecked = prefs.pushEnabled
                setOnCheckedChangeListener { _, on -> prefs.pushEnabled = on }
            }))

        section(R.string.settings_backup)
        card(
            row(R.drawable.ic_arrow_up, R.color.st_accent, getString(R.string.settings_export),
                getString(R.string.settings_export_desc)) {
                val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
                exportPicker.launch("smarttools-backup-$day.json")
            },
            row(R.drawable.ic_arrow_down, R.color.st_accent, getString(R.string.settings_import),
                getString(R.string.settings_import_desc)) {
                importPicker.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            },
        )
        column.addView(TextView(ctx).apply {
            text = getString(R.string.settings_backup_warning)
            textSize = 12f
            setTextColor(ctx.colorOf(R.color.st_sub))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(8) })

        section(R.string.settings_feedback_section)
        card(
            row(R.drawable.ic_chat_send, R.color.st_accent, getString(R.string.settings_feedback),
                getString(R.string.settings_feedback_desc)) { RateManager.openFeedbackEmail(requireActivity()) },
            row(R.drawable.ic_star, R.color.st_accent, getString(R.string.settings_rate_us),
                getString(R.string.settings_rate_us_desc)) { RateManager.showRatingDialog(requireActivity()) },
        )

        section(R.string.settings_about)
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
        card(
            row(R.drawable.ic_privacy_shield, R.color.st_sub, getString(R.string.legal_privacy)) { legal(LegalActivity.PAGE_PRIVACY) },
            row(R.drawable.ic_file_doc, R.color.st_sub, getString(R.string.legal_terms)) { legal(LegalActivity.PAGE_TERMS) },
            row(R.drawable.ic_info_circle, R.color.st_sub, getString(R.string.settings_version), value = version),
        )
    }

    /** 0 follows the system, 1 light, 2 dark; the home-screen widgets are redrawn in the new tone. */
    private fun setTheme(mode: Int) {
        prefs.themeMode = mode
        val ctx = requireContext()
        val manager = AppWidgetManager.getInstance(ctx)
        listOf(WaterWidgetProvider::class.java, HabitWidgetProvider::class.java, ExpenseWidgetProvider::class.java)
            .forEach { provider ->
                val ids = manager.getAppWidgetIds(ComponentName(ctx, provider))
                if (ids.isNotEmpty()) ctx.sendBroadcast(Intent(ctx, provider)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        // A changed night mode recreates the screens, this tab among them, so it is drawn anew.
        AppCompatDelegate.setDefaultNightMode(MainActivity.nightMode(mode))
    }

    private fun export(uri: Uri) {
        val ctx = requireContext()
        val written = runCatching {
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(Backup.export(ctx).toByteArray()) }
        }.isSuccess
        toast(getString(if (written) R.string.settings_backup_saved else R.string.settings_export_fail))
    }

    private fun import(uri: Uri) {
        val ctx = requireContext()
        val text = runCatching {
            ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrElse { toast(getString(R.string.settings_import_read_fail)); return }
        if (text.isBlank()) { toast(getString(R.string.settings_import_empty)); return }
        val restored = Backup.import_(ctx, text)
        if (restored < 0) { toast(getString(R.string.settings_import_not_backup)); return }
        toast(getString(R.string.settings_import_restored, restored))
        // The restored settings (theme among them) take effect at once.
        AppCompatDelegate.setDefaultNightMode(MainActivity.nightMode(prefs.themeMode))
        render()
    }

    private fun choose(title: Int, labels: List<String>, selected: Int, onPick: (Int) -> Unit) {
        requireActivity().moduleSheet(getString(title)) { sheet, dialog ->
            labels.forEachIndexed { i, label ->
                sheet.addView(requireContext().sheetChoiceRow(label, i == selected) {
                    dialog.dismiss(); onPick(i)
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = requireContext().dp(8) })
            }
        }.show()
    }

    private fun legal(page: String) = startActivity(
        Intent(requireContext(), LegalActivity::class.java).putExtra(LegalActivity.EXTRA_PAGE, page))

    private fun open(screen: Class<*>) = startActivity(Intent(requireContext(), screen))

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()

    private fun section(label: Int) {
        val ctx = requireContext()
        column.addView(TextView(ctx).apply {
            text = getString(label)
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ctx.colorOf(R.color.st_sub))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ctx.dp(18); bottomMargin = ctx.dp(8) })
    }

    private fun row(
        icon: Int, color: Int, name: String, sub: String? = null, value: String? = null,
        trailing: View? = null, onClick: (() -> Unit)? = null,
    ): View = requireContext().moduleRow(icon, color, name = name, sub = sub, value = value,
        trailing = trailing, onClick = onClick)

    /** A surface card holding [rows], one under the other. */
    private fun card(vararg rows: View) {
        val ctx = requireContext()
        column.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dp(14), ctx.dp(6), ctx.dp(14), ctx.dp(6))
            background = GradientDrawable().apply {
                cornerRadius = ctx.dp(16).toFloat()
                setColor(ctx.colorOf(R.color.st_surface))
            }
            rows.forEach { addView(it, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ctx.dp(8); bottomMargin = ctx.dp(8)
            }) }
        })
    }
}
