package com.norvolio.smarttools.widget

import android.content.Context
import android.content.res.Configuration
import android.widget.RemoteViews
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs

/**
 * Widget dark mode. Resolves dark-vs-light against the app's own theme
 * pref and then picks light or dark *drawable* resources explicitly for
 * backgrounds, with text colors read from a forced-mode configuration
 * context.
 */
object WidgetTheme {

    /**
     * Any themeMode other than 1 or 2 follows the system setting.
     */
    fun isDark(context: Context): Boolean = when (Prefs.get(context).themeMode) {
        1 -> false  // MODE_NIGHT_NO  — force light
        2 -> true   // MODE_NIGHT_YES — force dark
        else -> systemDark(context)
    }

    /** The system night-mode bit, read directly off the Context's configuration. */
    private fun systemDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** Context whose `getColor(R.color.x)` returns the light- or
     *  dark-palette color regardless of the system's own night mode.
     *  Used for colors (text, icon tint); backgrounds use the
     *  explicit-drawable approach below. */
    fun colors(context: Context): Context {
        val dark = isDark(context)
        val conf = Configuration(context.resources.configuration)
        // Only the night bits are cleared before the forced one is set, so the UI mode type bits
        // stay intact.
        conf.uiMode = (conf.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            if (dark) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        // Resources from this context resolve night-qualified colors for the forced mode, not the
        // device's.
        return context.createConfigurationContext(conf)
    }

    fun bg(dark: Boolean) = if (dark) R.drawable.widget_bg_dark else R.drawable.widget_bg_light
    fun sinceBg(dark: Boolean) = if (dark) R.drawable.widget_since_bg_dark else R.drawable.widget_since_bg_light
    fun btnSub(dark: Boolean) = if (dark) R.drawable.widget_btn_sub_dark else R.drawable.widget_btn_sub_light
    fun btnAdd(dark: Boolean) = if (dark) R.drawable.widget_btn_add_dark else R.drawable.widget_btn_add_light

    fun applyHabit(context: Context, views: RemoteViews) {
        val dark = isDark(context)
        val themed = colors(context)
        // Background drawable ids are chosen here from the pref rather than left to
        // night-qualified resource lookup.
        views.setInt(R.id.widget_root, "setBackgroundResource", bg(dark))
        views.setInt(R.id.widget_since, "setBackgroundResource", sinceBg(dark))
        views.setInt(R.id.widget_sub_btn, "setBackgroundResource", btnSub(dark))
        views.setInt(R.id.widget_add, "setBackgroundResource", btnAdd(dark))
        // Colors are resolved to ints now, in the forced context, so the result no longer depends
        // on any later configuration.
        views.setTextColor(R.id.widget_name, themed.getColor(R.color.st_text))
        views.setTextColor(R.id.widget_sub, themed.getColor(R.color.st_sub))
        views.setTextColor(R.id.widget_sub_btn, themed.getColor(R.color.st_sub))
        views.setTextColor(R.id.widget_add, themed.getColor(R.color.st_on_accent))
    }

    fun applyExpense(context: Context, views: RemoteViews) {
        val dark = isDark(context)
        val themed = colors(context)
        views.setInt(R.id.ex_root, "setBackgroundResource", bg(dark))
        views.setInt(R.id.ex_add, "setBackgroundResource", btnAdd(dark))
        views.setTextColor(R.id.ex_period, themed.getColor(R.color.st_sub))
        views.setTextColor(R.id.ex_amount, themed.getColor(R.color.st_text))
        views.setTextColor(R.id.ex_sub, themed.getColor(R.color.st_sub))
        views.setTextColor(R.id.ex_add, themed.getColor(R.color.st_on_accent))
        views.setInt(R.id.ex_icon, "setColorFilter", themed.getColor(R.color.st_accent))
    }

    fun applyWater(context: Context, views: RemoteViews) {
        val dark = isDark(context)
        val themed = colors(context)
        views.setInt(R.id.water_root, "setBackgroundResource", bg(dark))
        views.setInt(R.id.water_sub_btn, "setBackgroundResource", btnSub(dark))
        views.setInt(R.id.water_add, "setBackgroundResource", btnAdd(dark))
        views.setTextColor(R.id.water_name, themed.getColor(R.color.st_text))
        views.setTextColor(R.id.water_sub, themed.getColor(R.color.st_text))
        views.setTextColor(R.id.water_sub_btn, themed.getColor(R.color.st_sub))
        views.setTextColor(R.id.water_add, themed.getColor(R.color.st_on_accent))
        views.setInt(R.id.water_icon, "setColorFilter", themed.getColor(R.color.st_accent))
    }

    /**
     * Widget progress bars are a light/dark *pair*. Shows exactly one
     * bar, sets its progress, and returns which id ended up visible.
     */
    fun applyProgress(context: Context, views: RemoteViews, lightId: Int, darkId: Int, progress: Int): Int {
        val showId = if (isDark(context)) darkId else lightId
        // Both visibilities are set every time. This leaves exactly one bar shown whatever the
        // layout's default, and switches correctly after a theme change.
        val hideId = if (showId == darkId) lightId else darkId
        views.setViewVisibility(showId, android.view.View.VISIBLE)
        views.setViewVisibility(hideId, android.view.View.GONE)
        // Max is fixed at 100, so callers pass a percent in 0–100. The bar is never indeterminate.
        views.setProgressBar(showId, 100, progress, false)
        return showId
    }
}
