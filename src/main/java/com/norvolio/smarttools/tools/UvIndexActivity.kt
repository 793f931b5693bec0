/*
 * Shows a forecast's UV data on two tabs and lets the user switch the two UV alarms on and off.
 * renderTab first re-arms the peak alarm through UvReminders, then draws either the index tab or
 * the hourly tab. Each colour, label, SPF text and advice line comes from the WxTone that
 * WeBands.uv gives for the index. The switches store their state and set or cancel alarms through
 * UvReminders, asking for notification permission first when turned on.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.view.BarChartView
import com.norvolio.smarttools.view.RingGaugeView
import com.norvolio.smarttools.we.WeBands
import com.norvolio.smarttools.we.WxForecast
import com.norvolio.smarttools.we.WxTone
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * UV Index. Index tab: ring gauge with the current index, protection level, safe
 * exposure, peak UV, SPF and sunset time. Hourly tab: UV bars, advice and
 * reminders (a sunscreen reminder and an alarm fired at the UV peak).
 */
class UvIndexActivity : WeatherDataActivity() {
    override val toolTitle: String get() = getString(R.string.uv_title)
    override val toolIconRes = R.drawable.ic_tool_uv_index
    override val tabTitles: List<String> get() = listOf(getString(R.string.uv_tab_index), getString(R.string.uv_tab_hourly))
    override val rationale: String get() = getString(R.string.uv_rationale)

    /**
     * Limits the permission prompt to at most once per activity instance, even after a denial or
     * when both switches are turned on.
     */
    private var askedNotif = false
    /**
     * The result is ignored, so the alarm is stored and armed whether or not permission is
     * granted.
     */
    private val notifLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun ensureNotif() {
        // Only API 33 and later need the runtime POST_NOTIFICATIONS grant, and a non-zero check
        // result means it is not granted.
        if (!askedNotif && Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != 0) {
            askedNotif = true
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun renderTab(f: WxForecast) {
        // Runs on every render, whichever tab is showing, so an enabled peak alarm follows the
        // newest forecast.
        UvReminders.refreshPeak(this, f)
        when (tab) {
            0 -> renderIndex(f)
            else -> renderHourly(f)
        }
    }

    private fun renderIndex(f: WxForecast) {
        val uv = f.current.uv
        val tone = WeBands.uv(uv)
        val gauge = RingGaugeView(this)
        addCentered(gauge, 10)
        gauge.apply {
            // The gauge is full at 11. For example, UV 5.5 fills half the ring, and values outside
            // 0 to 11 are clamped.
            progress = (uv / 11.0).toFloat().coerceIn(0f, 1f)
            centerText = uv.roundToInt().toString(); subText = getString(R.string.uv_ring_sub); arcColor = colorInt(toneColorRes(tone))
        }
        addStatusChip(protectionLabel(tone), toneColorRes(tone), R.drawable.ic_tool_uv_index)
        addCard().apply {
            row(getString(R.string.uv_safe_exposure), getString(R.string.uv_min, safeMinutes(uv)))
            row(getString(R.string.uv_peak_today), f.days.firstOrNull()?.uvMax?.roundToInt()?.toString() ?: "—")
            row(getString(R.string.uv_spf), spf(tone))
            // Takes characters 11 to 15, the HH:mm part of an ISO local date-time. Shorter strings
            // are shown unchanged.
            row(getString(R.string.uv_sunset), f.sunset?.let { if (it.length >= 16) it.substring(11, 16) else it } ?: "—")
        }
    }

    private fun renderHourly(f: WxForecast) {
        sectionLabel(getString(R.string.uv_hourly_section))
        val hrs = f.uvHours
        if (hrs.isEmpty()) { addCard().row(getString(R.string.uv_no_hourly), ""); return }
        val bars = hrs.map { (h, u) -> BarChartView.Bar(u.toFloat(), colorInt(toneColorRes(WeBands.uv(u))), h) }
        val chart = BarChartView(this)
        addCard().custom(chart, 12, 12)
        // The scale top is at least 11, so low-UV days keep a fixed scale while higher bars
        // stretch it.
        chart.setData(bars, maxOf(11f, bars.maxOf { it.value }), true, 150)
        val tone = WeBands.uv(f.current.uv)
        addInfoCard(R.drawable.ic_tool_uv_index, advice(tone), toneColorRes(tone))

        // Reminders
        sectionLabel(getString(R.string.uv_reminders))
        // setSunscreen runs for both switch states, and only switching on triggers the permission
        // prompt.
        addSwitchRow(getString(R.string.uv_sunscreen_reminder), UvReminders.sunscreenEnabled(this)).switch.setOnCheckedChangeListener { _, b ->
            if (b) ensureNotif(); UvReminders.setSunscreen(this, b)
        }
        addSwitchRow(getString(R.string.uv_peak_alert), UvReminders.peakEnabled(this)).switch.setOnCheckedChangeListener { _, b ->
            if (b) ensureNotif(); UvReminders.setPeak(this, b, forecast)
        }
    }

    /**
     * Divides 200 by three times the index, with the index floored at 0.5 and the result held to
     * 5–240 minutes. UV 6 gives 200/18 ≈ 11, UV 0 gives 133, and UV 20 gives 3, which is raised to
     * 5.
     */
    private fun safeMinutes(uv: Double): Int = (200.0 / (max(uv, 0.5) * 3.0)).roundToInt().coerceIn(5, 240)
    private fun spf(t: WxTone) = when (t) { WxTone.GOOD -> "SPF 15"; WxTone.WARN -> "SPF 30"; WxTone.DANGER -> "SPF 50+" }
    private fun protectionLabel(t: WxTone) = getString(when (t) {
        WxTone.DANGER -> R.string.uv_prot_high
        WxTone.WARN -> R.string.uv_prot_mod
        WxTone.GOOD -> R.string.uv_prot_low
    })
    private fun advice(t: WxTone) = getString(when (t) {
        WxTone.DANGER -> R.string.uv_advice_high
        WxTone.WARN -> R.string.uv_advice_mod
        WxTone.GOOD -> R.string.uv_advice_low
    })
    private fun toneColorRes(t: WxTone) = when (t) { WxTone.DANGER -> R.color.st_danger; WxTone.WARN -> R.color.st_warn; WxTone.GOOD -> R.color.st_good }
}
