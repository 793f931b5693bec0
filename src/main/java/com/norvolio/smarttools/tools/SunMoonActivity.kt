/*
 * Shows a sun panel and a moon panel. The moon is computed once from the current time with
 * LunarMath when the screen is built. The sun waits for a location. buildContent builds both
 * panels, then either calls locate, when the coarse-location permission is held, or shows the
 * permission prompt. locate asks WeatherLocation for one fix and passes it to showSun, which fills
 * sunrise, sunset and day length from SolarMath, or reports a polar day. sunStatus sets the status
 * line and shows the allow button whenever the permission is missing.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.location.Location
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.norvolio.smarttools.R
import com.norvolio.smarttools.tw.LunarMath
import com.norvolio.smarttools.tw.SolarMath
import com.norvolio.smarttools.util.formatClock
import com.norvolio.smarttools.view.MoonPhaseView
import com.norvolio.smarttools.we.WeatherLocation
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt

/**
 * Sun and moon: today's sunrise, sunset and day length where the person is, and the moon's phase,
 * lit share, age and next full moon. The moon is the same everywhere, so it shows without a
 * location; the sun needs one.
 */
class SunMoonActivity : GpsInstrumentActivity() {

    /**
     * These stay null until buildSun runs, and every write uses ?., so writes made before then do
     * nothing.
     */
    private var sunriseTv: TextView? = null
    private var sunsetTv: TextView? = null
    private var dayLengthTv: TextView? = null
    private var sunStatusTv: TextView? = null
    private var allowButton: View? = null

    /** A grant looks for the place at once; a denial leaves the prompt up. */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) locate() }

    override val toolTitle: String get() = getString(R.string.sunmoon_title)

    override fun buildContent() {
        buildSun()
        buildMoon()
        // buildSun has to run first, because locate and sunStatus write into its views.
        if (WeatherLocation.hasPermission(this)) locate() else sunStatus(getString(R.string.sunmoon_permission_needed))
    }

    private fun buildSun() {
        val sun = panel()
        sun.addView(heading(getString(R.string.sunmoon_sun)))
        val riseBlock = telemetry(getString(R.string.sunmoon_sunrise), "—", gc(R.color.gps_cyan))
        val setBlock = telemetry(getString(R.string.sunmoon_sunset), "—", gc(R.color.gps_cyan), border = true)
        val lengthBlock = telemetry(getString(R.string.sunmoon_day_length), "—", gc(R.color.gps_text), border = true)
        // The value text is taken as the second child of each telemetry block, after its label.
        sunriseTv = riseBlock.getChildAt(1) as TextView
        sunsetTv = setBlock.getChildAt(1) as TextView
        dayLengthTv = lengthBlock.getChildAt(1) as TextView
        sun.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(riseBlock, setBlock, lengthBlock).forEach {
                addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }, lp(8))
        sunStatusTv = TextView(this).apply { setTextColor(gc(R.color.gps_sub)); textSize = 13f; typeface = condensed(false) }
        sun.addView(sunStatusTv, lp(8))
        allowButton = neonButton(getString(R.string.sunmoon_allow_location), primary = true).apply {
            visibility = View.GONE
            // Only coarse location is requested, which is the permission the prompt checks for.
            setOnClickListener { permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }
        }
        sun.addView(allowButton, lp(10))
        content.addView(sun, lp(12))
    }

    private fun buildMoon() {
        // All moon figures come from this one timestamp, so they agree with each other. They are
        // not updated while the screen stays open.
        val now = System.currentTimeMillis()
        val age = LunarMath.age(now)
        val illumination = LunarMath.illumination(age)
        val moon = panel().apply { gravity = Gravity.CENTER_HORIZONTAL }
        moon.addView(heading(getString(R.string.sunmoon_moon)), lp(0))
        moon.addView(MoonPhaseView(this).apply { setPhase(illumination.toFloat(), LunarMath.waxing(age)) },
            LinearLayout.LayoutParams(dp(120), dp(120)).apply { topMargin = dp(10) })
        moon.addView(TextView(this).apply {
            // The phase name from LunarMath is combined with the "sunmoon_p_" prefix to pick the
            // displayed text.
            text = localizedName("sunmoon_p_", LunarMath.phaseName(age))
            setTextColor(gc(R.color.gps_text)); textSize = 22f; typeface = condensed(true)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) })
        // The next full moon is turned into a date in the device's time zone.
        val nextFull = Instant.ofEpochMilli(LunarMath.nextFullMoon(now)).atZone(ZoneId.systemDefault()).toLocalDate()
        // For example, an illumination of 0.437 shows as "44%".
        val litBlock = telemetry(getString(R.string.sunmoon_illumination), "${(illumination * 100).roundToInt()}%", gc(R.color.gps_cyan))
        // The age shows one decimal place, so 12.34 days becomes "12.3".
        val ageBlock = telemetry(getString(R.string.sunmoon_age), getString(R.string.sunmoon_age_days, "%.1f".format(age)), gc(R.color.gps_text), border = true)
        val fullBlock = telemetry(getString(R.string.sunmoon_next_full), nextFull.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)), gc(R.color.gps_text), border = true)
        moon.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(litBlock, ageBlock, fullBlock).forEach {
                addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }, lp(10))
        content.addView(moon, lp(12))
    }

    private fun heading(text: String) = TextView(this).apply {
        this.text = text; setTextColor(gc(R.color.gps_sub)); textSize = 11f; letterSpacing = 0.08f; typeface = condensed(true)
    }

    private fun sunStatus(text: String?) {
        sunStatusTv?.text = text.orEmpty()
        // A null text hides the status line. The allow button depends only on the permission, not
        // on the text.
        sunStatusTv?.visibility = if (text == null) View.GONE else View.VISIBLE
        allowButton?.visibility = if (WeatherLocation.hasPermission(this)) View.GONE else View.VISIBLE
    }

    private fun locate() {
        sunStatus(getString(R.string.sunmoon_locating))
        WeatherLocation.requestOnce(this) { location ->
            if (isFinishing || isDestroyed) return@requestOnce
            if (location == null) sunStatus(getString(R.string.sunmoon_no_fix)) else showSun(location)
        }
    }

    private fun showSun(location: Location) {
        // Uses today's date and the device's time zone, so the times are on the device clock
        // rather than at the place's own zone. A null result means the sun neither rises nor sets
        // today.
        val times = SolarMath.sunTimes(location.latitude, location.longitude, LocalDate.now(), ZoneId.systemDefault())
        if (times == null) {
            // Midnight sun or polar night: the sun crosses neither way today.
            sunriseTv?.text = "—"; sunsetTv?.text = "—"; dayLengthTv?.text = "—"
            sunStatus(getString(R.string.sunmoon_polar))
            return
        }
        val (rise, set) = times
        // rise and set are minutes of the day, the same unit formatClock takes elsewhere in these
        // files.
        sunriseTv?.text = formatClock(rise)
        sunsetTv?.text = formatClock(set)
        // Wrapping covers places whose local sunset falls after midnight on the clock.
        val length = Math.floorMod(set - rise, 24 * 60)
        // For example, a rise at 300 (5:00) and a set at 30 (0:30) gives -270, which wraps to
        // 1170, so the day length shows as 19 h 30 min.
        dayLengthTv?.text = getString(R.string.sunmoon_hours_minutes, length / 60, length % 60)
        sunStatus(null)
    }
}
