/*
 * Shows relative humidity, taking live readings from the device's humidity and temperature sensors
 * when they report values and otherwise using the forecast's current values. Listeners are
 * registered in onResume and removed in onPause, and onSensorChanged caches the latest values in
 * two nullable fields. renderTab picks the humidity and temperature sources independently, so
 * sensor temperature can be paired with forecast humidity. The Reading tab shows a ring, a comfort
 * chip and a detail card, and the Trend tab shows stat tiles and a chart of humidity24.
 */
package com.norvolio.smarttools.tools

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.view.RingGaugeView
import com.norvolio.smarttools.view.TrendAreaChartView
import com.norvolio.smarttools.we.HygroMath
import com.norvolio.smarttools.we.WeBands
import com.norvolio.smarttools.we.WxForecast
import com.norvolio.smarttools.we.WxTone

import kotlin.math.roundToInt

/**
 * Humidity — relative humidity from the phone's relative-humidity (and paired temperature)
 * sensors when present, otherwise the forecast's current reading. Tabs: Reading (ring,
 * dew point, comfort) and the 24-hour curve.
 */
class HumidityActivity : WeatherDataActivity(), SensorEventListener {

    override val toolTitle get() = getString(R.string.hum_title)
    override val toolIconRes = R.drawable.ic_tool_humidity_meter
    override val tabTitles get() = listOf(getString(R.string.hum_tab_reading), getString(R.string.hum_tab_trend))
    override val rationale get() = getString(R.string.hum_rationale)

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    /**
     * getDefaultSensor returns null on devices without the sensor, and onResume then skips
     * registration for it.
     */
    private val rhSensor: Sensor? by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) }
    private val tempSensor: Sensor? by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) }
    /**
     * These stay null until the first event arrives, and null means the forecast value is used;
     * onPause does not clear them, so the last reading carries over.
     */
    private var sensorRh: Float? = null
    private var sensorTemp: Float? = null

    /**
     * One call removes this listener from both sensors.
     */
    override fun onPause() { super.onPause(); sensorManager.unregisterListener(this) }
    override fun onResume() {
        super.onResume()
        rhSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        tempSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // values[0] holds percent relative humidity for the humidity sensor and degrees
            // Celsius for the ambient temperature sensor.
            Sensor.TYPE_RELATIVE_HUMIDITY -> sensorRh = event.values[0]
            Sensor.TYPE_AMBIENT_TEMPERATURE -> sensorTemp = event.values[0]
        }
        // Only the Reading tab re-renders on sensor events, and only once a forecast exists,
        // because render needs one.
        if (tab == 0 && forecast != null) render()
    }

    private fun toneColorRes(t: WxTone) = when (t) {
        WxTone.GOOD -> R.color.st_good; WxTone.WARN -> R.color.st_warn; WxTone.DANGER -> R.color.st_danger
    }

    override fun renderTab(f: WxForecast) {
        // The sensor value is rounded to a whole percent, so 47.6 becomes 48.
        val rh = sensorRh?.roundToInt() ?: f.current.humidity
        val temp = sensorTemp?.toDouble() ?: f.current.tempC
        // The estimate flag depends only on the humidity source, even when temperature comes from
        // the sensor.
        val estimate = sensorRh == null
        if (tab == 0) renderReading(f, rh, temp, estimate) else renderTrend(f, rh, temp)
    }

    private fun renderReading(f: WxForecast, rh: Int, tempC: Double, estimate: Boolean) {
        val (tone, toneKey) = WeBands.humidityComfort(rh)
        val toneLabel = localizedName("wx_t_", toneKey)
        addCentered(RingGaugeView(this).apply {
            // A reading of 48 gives 0.48, and values outside 0–100 are clamped so the arc never
            // overflows.
            progress = (rh / 100f).coerceIn(0f, 1f)
            centerText = "$rh%"
            subText = getString(R.string.hum_ring_sub)
            arcColor = colorInt(toneColorRes(tone))
        }, 10)
        addStatusChip(toneLabel, toneColorRes(tone), R.drawable.ic_drop)

        // Uses the same temperature and humidity chosen in renderTab, whichever sources they came
        // from.
        val dew = HygroMath.dewPointC(tempC, rh.toDouble())
        val abs = HygroMath.absoluteHumidity(tempC, rh.toDouble())
        addCard().apply {
            row(getString(R.string.hum_dew_point), AppUnits.formatTempC(this@HumidityActivity, dew))
            row(getString(R.string.hum_air_temp), AppUnits.formatTempC(this@HumidityActivity, tempC) +
                if (estimate) getString(R.string.hum_est_suffix) else "")
            // Formats with one decimal in the default locale, so 9.36 shows as "9.4 g/m³".
            row(getString(R.string.hum_abs), "%.1f g/m³".format(abs))
            row(getString(R.string.hum_comfort), toneLabel)
        }
        if (estimate) addInfoCard(
            R.drawable.ic_drop,
            getString(R.string.hum_no_sensor_info),
            R.color.st_accent,
        )
    }

    private fun renderTrend(f: WxForecast, rh: Int, tempC: Double) {
        val series = f.humidity24
        // Including the current reading lets it set the high or low, so a series of 40–70 with a
        // reading of 75 gives a high of 75; it also keeps the list non-empty for max and min.
        val hi = (series + rh).max()
        val lo = (series + rh).min()
        val dew = HygroMath.dewPointC(tempC, rh.toDouble())
        addStatTiles(
            listOf(
                StatTile(getString(R.string.wx_now), "$rh%"),
                StatTile(getString(R.string.wx_24h_high), "$hi%", Emphasis.WARN),
                StatTile(getString(R.string.wx_24h_low), "$lo%", Emphasis.GOOD),
                StatTile(getString(R.string.hum_dew_point), "${AppUnits.temp(this@HumidityActivity)
                    .fromC(dew).roundToInt()}°"),
            ), topMarginDp = 12,
        )
        sectionLabel(getString(R.string.hum_section_24h))
        // A curve needs at least two points, so shorter series show a "no trend" row instead.
        if (series.size >= 2) {
            val chart = TrendAreaChartView(this)
            addCard().custom(chart, topDp = 12, bottomDp = 12)
            chart.setData(series.map { it.toFloat() }.toFloatArray(), colorInt(R.color.st_accent))
        } else addCard().row(getString(R.string.wx_no_trend), "")
    }
}
