/*
 * Shows a world clock screen with two tabs. The now tab has an analog clock, the digital time, a
 * day/night strip and sunrise and sunset times for the device's zone. The cities tab lists saved
 * zones with their time, offset and difference from home. Saved zones are stored in shared
 * preferences as a comma-joined list of zone ids; they are loaded once in buildContent and
 * rewritten after every add or remove. render rebuilds all content whenever the tab, sort or list
 * changes, and a one-second tick on the main looper refreshes the now-tab views while that tab is
 * shown.
 */
package com.norvolio.smarttools.tools

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.norvolio.smarttools.R
import com.norvolio.smarttools.tw.CityDisplay
import com.norvolio.smarttools.tw.CityZones
import com.norvolio.smarttools.tw.SolarMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.moduleIconChip
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleStatusHeader
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.AnalogClockView
import com.norvolio.smarttools.view.WorldDayNightStripView
import com.norvolio.smarttools.we.WeatherLocation

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs

class WorldClockActivity : BaseToolActivity() {

    /**
     * Preferences file whose only key here is "cities".
     */
    private val sp by lazy { getSharedPreferences("stp_worldclock", Context.MODE_PRIVATE) }
    /**
     * Kept in insertion order, which is also the saved order. The add path checks ids so the same
     * zone is not added twice.
     */
    private val cities = mutableListOf<ZoneId>()
    /**
     * Sort choice for the cities tab; it is not persisted.
     */
    private var sortAz = false
    /**
     * 0 is the now tab; any other value shows the cities tab.
     */
    private var tab = 0
    /**
     * lat and lng are set together from the location callback. They stay null until then, and
     * while they are null solarToday returns null.
     */
    private var lat: Double? = null
    private var lng: Double? = null

    override val toolTitle: String get() = getString(R.string.twc_title)

    override fun buildContent() {
        // Cities must be loaded before render reads them. tryLocation is asynchronous, so its
        // result arrives later through updateNow.
        loadCities()
        tryLocation()
        render()
    }

    private fun loadCities() {
        // Blank pieces are dropped, and runCatching skips any id ZoneId.of rejects, so one bad
        // stored id loses only that entry.
        sp.getString("cities", null)?.split(",")?.filter { it.isNotBlank() }?.forEach {
            runCatching { cities.add(ZoneId.of(it)) }
        }
        // Runs on first launch, or when the stored list was empty or unusable. It seeds the home
        // zone plus three cities, and the id check stops a duplicate when home is already one of
        // them. The seeded list is not saved until the next add or remove.
        if (cities.isEmpty()) {
            val home = homeZone
            cities.add(home)
            listOf("America/New_York", "Europe/London", "Asia/Tokyo").map { ZoneId.of(it) }.forEach {
                if (cities.none { c -> c.id == it.id }) cities.add(it)
            }
        }
    }

    private fun saveCities() {
        sp.edit().putString("cities", cities.joinToString(",") { it.id }).apply()
    }

    /**
     * These getters are read again on every call, so a changed system zone or 24-hour setting
     * shows up on the next tick or render.
     */
    private val homeZone: ZoneId get() = ZoneId.systemDefault()
    private val is24: Boolean get() = DateFormat.is24HourFormat(this)
    /**
     * The 12-hour pattern has no AM/PM marker; cityRow and clock add it separately.
     */
    private val timeFmt: DateTimeFormatter get() = DateTimeFormatter.ofPattern(if (is24) "HH:mm" else "h:mm")

    private fun tryLocation() {
        // Without permission no request is made, so the now tab keeps the enable-location text and
        // the default 06:00–18:00 strip.
        if (!WeatherLocation.hasPermission(this)) return
        WeatherLocation.requestOnce(this) { loc ->
            if (loc != null) {
                lat = loc.latitude; lng = loc.longitude
                // The sunrise and sunset entries in the hero block are built only in renderNow. A
                // late fix therefore updates only the strip and sun text until the next render.
                if (tab == 0) updateNow()
            }
        }
    }

    private fun render() {
        content.removeAllViews()
        // Clearing these lets updateNow's safe calls skip views that are no longer in the layout,
        // such as when the cities tab is showing.
        analog = null; strip = null; digitalTv = null; sunTv = null

        addSegmented(listOf(getString(R.string.twc_tab_now), getString(R.string.twc_tab_cities)), tab, 0)
            .onChange { t -> if (t != tab) { tab = t; render() } }

        if (tab == 0) renderNow() else renderCities()
        // Removing the tick before posting it keeps render from queueing a second copy.
        handler.removeCallbacks(tick)
        if (tab == 0) handler.post(tick)
    }

    // ── NOW ──
    private fun renderNow() {
        analog = AnalogClockView(this)
        addCentered(analog!!, 8)
        // The pair holds sunrise and sunset as minutes of the day, which clock formats.
        val pair = solarToday(); val now = ZonedDateTime.now(homeZone)
        moduleHeroNumber(
            cityName(homeZone),
            now.format(timeFmt),
            now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.getDefault())),
            listOfNotNull(
                getString(R.string.twc_offset) to gmtOffset(homeZone),
                pair?.let { getString(R.string.twc_sunrise) to clock(it.first) },
                pair?.let { getString(R.string.twc_sunset) to clock(it.second) },
            ),
        ).also { digitalTv = it }
        sectionLabel(getString(R.string.twc_daylight))
        val card = addCard()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(WorldDayNightStripView(context).also { strip = it },
                LinearLayout.LayoutParams(-1, dp(52)))
            addView(TextView(context).apply { setTextColor(colorInt(R.color.st_sub)); textSize = 12f }
                .also { sunTv = it },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }
        card.custom(layout)
        // Filling the views at once means the first second is not blank.
        updateNow()
    }

    // ── CITIES ──
    private fun promptAddCity() {
        val all = CityZones.list
        // names has the same index order as CityZones.list, so which maps straight back to its
        // zone id.
        val names = all.map { CityDisplay.cityWithCountry(it.first, it.second) }.toTypedArray()
        AlertDialog.Builder(this).setTitle(getString(R.string.tw_add_city))
            .setItems(names) { _, which ->
                val zone = ZoneId.of(CityZones.list[which].third)
                // If the zone is already listed, nothing is saved, but the screen still
                // re-renders.
                if (cities.none { it.id == zone.id }) { cities.add(zone); saveCities() }
                render()
            }.show()
    }

    private fun confirmRemove(zone: ZoneId) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.twc_remove_title, cityName(zone)))
            .setPositiveButton(getString(R.string.twc_remove)) { _, _ ->
                cities.remove(zone); saveCities(); render()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * If the zone is not in CityZones.list, the last segment of the id is used with underscores as
     * spaces, e.g. "America/New_York" gives "New York".
     */
    private fun cityName(zone: ZoneId): String =
        CityZones.list.find { it.third == zone.id }?.first
            ?: zone.id.substringAfterLast('/').replace('_', ' ')

    private fun gmtOffset(zone: ZoneId): String {
        val offset = zone.rules.getOffset(Instant.now()).totalSeconds
        // Division truncates toward zero. For -12600 s this gives h = -3 and m = abs(-1800)/60 =
        // 30, so the result is "GMT-3:30"; +19800 gives "GMT+5:30".
        val h = offset / 3600; val m = abs(offset % 3600) / 60
        val sign = if (offset >= 0) "+" else "-"
        return "GMT$sign${abs(h)}" + if (m != 0) String.format(":%02d", m) else ""
    }

    private fun diffFromHome(zone: ZoneId): String {
        val inst = Instant.now()
        // Both offsets are read at one instant. For home +1:00 and a zone at +5:30, diff =
        // (19800-3600)/60 = 270, which gives "4h 30m" with the ahead string.
        val diff = (zone.rules.getOffset(inst).totalSeconds - homeZone.rules.getOffset(inst).totalSeconds) / 60
        if (diff == 0) return getString(R.string.twc_same_time)
        val h = abs(diff) / 60; val m = abs(diff) % 60
        val txt = if (m == 0) "${h}h" else "${h}h ${m}m"
        return getString(if (diff > 0) R.string.twc_ahead else R.string.twc_behind, txt)
    }

    private fun dayLabel(cityNow: ZonedDateTime): String {
        // Compares the city's date with today's date in the home zone.
        val d = cityNow.toLocalDate(); val today = LocalDate.now(homeZone)
        return getString(when { d.isAfter(today) -> R.string.tw_tomorrow
            d.isBefore(today) -> R.string.tw_yesterday
            else -> R.string.tw_today })
    }

    private fun cityRow(zone: ZoneId): View {
        val cityNow = ZonedDateTime.now(zone)
        // Based on the city's clock hour, not on sunrise: 06:00 through 17:59 counts as day.
        val isDay = cityNow.hour in 6..17
        val accent = if (isDay) R.color.st_warn else R.color.st_accent
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isLongClickable = true
            // A long press on a row opens the remove dialog, as the info card at the end of the
            // list tells the user.
            setOnLongClickListener { confirmRemove(zone); true }

            addView(moduleIconChip(if (isDay) R.drawable.ic_sun else R.drawable.ic_moon, accent),
                LinearLayout.LayoutParams(dp(42), dp(42)).apply { marginEnd = dp(12) })

            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply {
                    text = cityName(zone); setTextColor(colorInt(R.color.st_text)); textSize = 15f
                    setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD), Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    text = "${diffFromHome(zone)} · ${dayLabel(cityNow)}"
                    setTextColor(colorInt(R.color.st_sub)); textSize = 11.5f
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) })
            }, LinearLayout.LayoutParams(0, -2, 1f))

            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL
                addView(TextView(context).apply {
                    // The localized AM/PM marker is appended only in 12-hour mode, because timeFmt
                    // leaves it out.
                    text = cityNow.format(timeFmt) + if (!is24)
                        " " + cityNow.format(DateTimeFormatter.ofPattern("a", Locale.getDefault())) else ""
                    setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
                    textSize = 20f; setTextColor(colorInt(R.color.st_text)); gravity = Gravity.END
                }, LinearLayout.LayoutParams(-2, -2))
                addView(modulePill(gmtOffset(zone), accent),
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(4); gravity = Gravity.END })
            })
        }
    }

    private fun renderCities() {
        // sortedBy returns a copy, so the saved order is never changed by the A–Z view.
        val list = if (sortAz) cities.sortedBy { cityName(it) } else cities.toList()
        moduleStatusHeader(R.drawable.ic_tool_world_clock, cityName(homeZone),
            "${ZonedDateTime.now(homeZone).format(timeFmt)} · ${gmtOffset(homeZone)}",
            R.color.st_accent)

        // This state appears only after every city has been removed in this session, since
        // loadCities seeds defaults again on the next start.
        if (list.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_world_clock, getString(R.string.twc_cities_none_title),
                getString(R.string.twc_cities_none_body))
            addPrimaryButton(getString(R.string.tw_add_city)).setOnClickListener { promptAddCity() }
            return
        }

        addChipRow(listOf(getString(R.string.twc_my_cities), getString(R.string.twc_az)),
            if (sortAz) 1 else 0).onChange { sortAz = it == 1; render() }

        val card = addCard()
        // Each row shows the time from the moment of render; the tick does not update it.
        list.forEach { card.custom(cityRow(it), 14, 12) }

        addPrimaryButton(getString(R.string.tw_add_city)).setOnClickListener { promptAddCity() }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.twc_tap_to_remove),
            R.color.st_sub)
    }

    // ── visuals / shared ──
    private var analog: AnalogClockView? = null
    private var strip: WorldDayNightStripView? = null
    private var digitalTv: TextView? = null
    private var sunTv: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        // The tick posts itself again every 1000 ms and stops only through removeCallbacks.
        override fun run() { updateNow(); handler.postDelayed(this, 1000) }
    }

    private fun solarToday(): Pair<Int, Int>? {
        // LocalDate.now() uses the system default zone, which is the same as homeZone.
        val latitude = lat ?: return null; val longitude = lng ?: return null
        return SolarMath.sunTimes(latitude, longitude, LocalDate.now(), homeZone)
    }

    private fun updateNow() {
        val now = ZonedDateTime.now(homeZone)
        analog?.setTime(now.hour, now.minute, now.second)
        digitalTv?.text = now.format(timeFmt)
        // Minute of the day, e.g. 14:35 gives 875.
        val cur = now.hour * 60 + now.minute
        val pair = solarToday()
        if (pair != null) {
            strip?.setDay(cur, pair.first, pair.second)
            sunTv?.text = getString(R.string.twc_sun, clock(pair.first), clock(pair.second))
        } else {
            // Without a location, the strip uses a fixed day from 360 to 1080, i.e. 06:00 to
            // 18:00.
            strip?.setDay(cur, 360, 1080)
            sunTv?.text = getString(R.string.twc_enable_loc)
        }
    }

    private fun clock(minute: Int): String {
        // Example: 1170 gives h = 19 and m = 30, so "19:30" in 24-hour mode, or "7:30" with the PM
        // string otherwise.
        val h = minute / 60; val m = minute % 60
        if (is24) return String.format("%02d:%02d", h, m)
        val ap = getString(if (h < 12) R.string.tw_am else R.string.tw_pm)
        // Both midnight (0) and noon (12) show as 12.
        var h12 = h % 12; if (h12 == 0) h12 = 12
        return String.format("$h12:%02d $ap", m)
    }

    /**
     * Ticking restarts on resume only when the now tab is active; onPause and onDestroy stop it.
     */
    override fun onResume() { super.onResume(); if (tab == 0) handler.post(tick) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(tick) }
}
