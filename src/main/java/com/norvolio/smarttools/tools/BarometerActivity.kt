/*
 * Shows a barometer screen fed by the device pressure sensor, with two tabs: a live gauge with
 * station pressure, altitude and inHg readouts, and a 24-hour history with high/low tiles and an
 * area chart. Each sensor event smooths the raw reading into `pressure` and stores a sample in
 * shared preferences at most every two minutes. The first reading triggers a full render; later
 * readings only refresh the live views. The trend chip, delta text and outlook all go through
 * delta3h, which compares the current smoothed pressure with the stored sample nearest to three
 * hours ago.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.SemicircleGaugeView
import com.norvolio.smarttools.view.TrendAreaChartView
import com.norvolio.smarttools.we.BaroMath
import com.norvolio.smarttools.we.WxFormat
import kotlin.math.abs
import kotlin.math.roundToInt

/** Barometer — pressure gauge, station pressure, altitude, trend, inHg, 24h history. */
class BarometerActivity : BaseToolActivity(), SensorEventListener {

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val pressureSensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) }
    private val sp by lazy { getSharedPreferences("stp_barometer", MODE_PRIVATE) }

    private var hasReading = false
    private var pressure = Float.NaN
    private var tab = 0

    private var gauge: SemicircleGaugeView? = null
    private var stationVal: TextView? = null
    private var altVal: TextView? = null
    private var inHgVal: TextView? = null

    /**
     * Samples are stored as one comma-joined string of "millis:hPa" pairs. Malformed entries are
     * dropped, and a missing key yields an empty list.
     */
    private fun loadSamples(): List<Pair<Long, Float>> =
        sp.getString("samples", null)?.split(",")?.mapNotNull {
            val p = it.split(":")
            val t = p.getOrNull(0)?.toLongOrNull(); val v = p.getOrNull(1)?.toFloatOrNull()
            if (t != null && v != null) t to v else null
        } ?: emptyList()

    private fun logSample() {
        if (pressure.isNaN()) return
        val now = System.currentTimeMillis()
        val list = loadSamples().toMutableList()
        // A sample is added only if none exist or the newest is at least two minutes old. Only
        // then are entries older than 24 h pruned and the latest 200 kept; at one sample per two
        // minutes, 200 entries span about 6 h 40 min.
        if (list.isEmpty() || now - list.last().first >= 2 * 60_000L) {
            list += now to pressure
            sp.edit().putString("samples", list.filter { now - it.first <= 24 * 3600_000L }
                .takeLast(200).joinToString(",") { "${it.first}:${it.second}" }).apply()
        }
    }

    /** Pressure change versus ~3 hours ago (hPa), or null until enough history. */
    private fun delta3h(): Double? {
        val list = loadSamples()
        if (list.isEmpty()) return null
        val target = System.currentTimeMillis() - 3 * 3600_000L
        // The sample nearest the 3-hour mark counts only if it is within 90 minutes of it, so it
        // must be roughly 1.5 to 4.5 h old. With only an hour of history, the oldest sample is
        // about 2 h from the target, so the result is null.
        val closest = list.minByOrNull { abs(it.first - target) } ?: return null
        if (abs(closest.first - target) > 90 * 60_000L) return null
        // Uses the smoothed current value, not the stored sample. For example, 1012.4 now against
        // 1010.9 gives +1.5.
        return (pressure - closest.second).toDouble()
    }

    override fun onResume() {
        // Registers only when a pressure sensor exists. onPause unregisters regardless, which
        // covers both cases.
        super.onResume(); pressureSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }
    override fun onPause() { super.onPause(); sensorManager.unregisterListener(this) }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override val toolTitle: String get() = getString(R.string.baro_title)
    override fun buildContent() = render()

    override fun onSensorChanged(event: SensorEvent) {
        val raw = event.values[0]
        // Exponential smoothing: the first event is taken as-is, and each later event moves 15% of
        // the gap. For example, 1000.0 with a raw 1010.0 becomes 1001.5.
        pressure = if (pressure.isNaN()) raw else pressure + 0.15f * (raw - pressure)
        logSample()
        // The first reading needs a full render to replace the "reading" placeholder. After that,
        // only the live text and gauge are updated.
        if (!hasReading) { hasReading = true; render() } else updateLive()
    }

    private fun applyGauge() = gauge?.apply {
        // Maps 950–1050 hPa onto 0–1. For example, 1013 hPa gives 0.63.
        progress = ((pressure - 950f) / 100f)
        valueText = "${pressure.roundToInt()}"; unitText = "hPa"; caption = "950 – 1050 hPa"
        arcColor = colorInt(R.color.st_accent)
    }

    private fun render() {
        // Clearing the cached views first keeps updateLive from writing into views of the previous
        // layout.
        content.removeAllViews(); gauge = null; stationVal = null; altVal = null; inHgVal = null
        if (pressureSensor == null) { noSensor(); return }
        addSegmented(listOf(getString(R.string.baro_tab_pressure), getString(R.string.baro_tab_history)), tab, 0)
            .onChange {
                // Re-renders only when a different tab is picked.
                if (it != tab) { tab = it; render() }
            }
        // Until the first reading arrives, only the tab control and this message are shown.
        if (!hasReading) { collecting(getString(R.string.baro_reading)); return }
        if (tab == 0) renderPressure() else renderHistory()
    }

    private fun renderPressure() {
        gauge = SemicircleGaugeView(this).also { addCentered(it, 10) }; applyGauge()

        val (statusText, statusColor, statusIcon) = trend3h()
        addStatusChip(statusText, statusColor, statusIcon)

        val card = addCard()
        stationVal = card.row(getString(R.string.baro_station), "%.1f hPa".format(pressure))
        card.row(getString(R.string.baro_3h_trend), trendDeltaText())
        altVal = card.row(getString(R.string.baro_altitude), baroAltitude())
        inHgVal = card.row(getString(R.string.baro_pressure_inhg), "%.2f inHg".format(WxFormat.hpaToInHg(pressure.toDouble())))
    }

    private fun renderHistory() {
        val hist = loadSamples().map { it.second }
        // Adding the current pressure means max and min never see an empty list. High and low
        // therefore include the live value even with no stored history.
        val all = hist + pressure
        val hi = all.maxOrNull()!!; val lo = all.minOrNull()!!
        addStatTiles(listOf(
            StatTile(getString(R.string.wx_now), pressure.roundToInt().toString()),
            StatTile(getString(R.string.wx_24h_high), hi.roundToInt().toString(), Emphasis.GOOD),
            StatTile(getString(R.string.wx_24h_low), lo.roundToInt().toString(), Emphasis.WARN),
            StatTile(getString(R.string.baro_3h_delta), trendDeltaText()),
        ), 12)

        sectionLabel(getString(R.string.baro_section_24h))
        // The chart plots stored samples only, not the current pressure, and needs at least two of
        // them.
        if (hist.size >= 2) {
            val chart = TrendAreaChartView(this)
            addCard().custom(chart, 12, 12)
            chart.setData(hist.toFloatArray(), colorInt(R.color.st_accent))
        } else {
            addCard().row(getString(R.string.baro_collecting_history), getString(R.string.baro_keep_open))
        }

        val (_, trendColor, trendIcon) = trend3h()
        addInfoCard(trendIcon, outlookText(), trendColor)
    }

    private fun trend3h(): Triple<String, Int, Int> {
        // With no usable 3-hour sample, shows the "collecting" state.
        val delta = delta3h() ?: return Triple(getString(R.string.baro_collecting_trend), R.color.st_accent, R.drawable.ic_tool_barometer)
        return when {
            // Thresholds are strict, so a change of exactly ±1.0 hPa counts as steady. outlookText
            // uses the same bounds.
            delta > 1.0 -> Triple(getString(R.string.baro_rising), R.color.st_good, R.drawable.ic_arrow_up)
            delta < -1.0 -> Triple(getString(R.string.baro_falling), R.color.st_warn, R.drawable.ic_arrow_down)
            else -> Triple(getString(R.string.baro_steady), R.color.st_accent, R.drawable.ic_tool_barometer)
        }
    }

    private fun trendDeltaText(): String {
        val d = delta3h() ?: return "—"
        // Zero and positive values get an explicit "+", while negatives carry their own minus.
        // Note that -0.04 formats as "-0.0 hPa".
        val sign = if (d >= 0) "+" else ""
        return "$sign%.1f hPa".format(d)
    }

    /**
     * The rounded altitude from BaroMath for the smoothed pressure, marked with "~" as
     * approximate.
     */
    private fun baroAltitude(): String = "~" + BaroMath.altitude(pressure).roundToInt() + " m"

    private fun outlookText(): String {
        val d = delta3h() ?: return getString(R.string.baro_outlook_collecting)
        return getString(
            when {
                d > 1.0 -> R.string.baro_outlook_rising
                d < -1.0 -> R.string.baro_outlook_falling
                else -> R.string.baro_outlook_steady
            }
        )
    }

    private fun updateLive() {
        // Nothing refreshes on the history tab, which keeps the values from its last render. On
        // the pressure tab, the trend row and status chip also stay as rendered.
        if (tab == 0) { applyGauge(); stationVal?.text = "%.1f hPa".format(pressure); altVal?.text = baroAltitude(); inHgVal?.text = "%.2f inHg".format(WxFormat.hpaToInHg(pressure.toDouble())) }
    }

    private fun collecting(msg: String) {
        // Centered placeholder shown while waiting for the first sensor reading, added full width
        // below the tab control.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(60), dp(8), dp(8))
        }
        box.addView(TextView(this).apply {
            text = msg
            setTextColor(colorInt(R.color.st_sub))
            textSize = 14f
        })
        content.addView(box, LinearLayout.LayoutParams(-1, -2))
    }

    private fun noSensor() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(48), dp(8), dp(8))
        }
        // The icon sits centered in a 64 dp chip background, scaled to 32 dp.
        val chip = FrameLayout(this).apply { setBackgroundResource(R.drawable.bg_icon_chip) }
        val icon = ImageView(this).apply {
            setImageResource(R.drawable.ic_tool_barometer)
            setColorFilter(colorInt(R.color.st_accent))
        }
        chip.addView(icon, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
        box.addView(chip, LinearLayout.LayoutParams(dp(64), dp(64)))
        val title = TextView(this).apply {
            text = getString(R.string.baro_no_sensor_title)
            setTextColor(colorInt(R.color.st_text))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
        }
        box.addView(title, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16) })
        val message = TextView(this).apply {
            text = getString(R.string.baro_no_sensor_msg)
            setTextColor(colorInt(R.color.st_sub))
            textSize = 14f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.15f)
        }
        box.addView(message, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); leftMargin = dp(24); rightMargin = dp(24) })
        // This replaces all content, including the tab control, because render returns before
        // adding tabs when no sensor exists.
        content.addView(box, LinearLayout.LayoutParams(-1, -2))
    }
}
