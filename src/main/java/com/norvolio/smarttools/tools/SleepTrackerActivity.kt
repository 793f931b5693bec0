/*
 * Shows a two-tab sleep screen built from logged sessions kept in preferences. Each session is a
 * JSON pair of bedtime and wake minutes since midnight, keyed by epoch day. render clears and
 * rebuilds the whole view from a fresh load on every tab switch and after each save. promptAdd
 * collects two times into a shared array and writes them as today's entry through save, which also
 * prunes old days. The night tab scores the latest session, and the week tab aggregates the last
 * seven calendar days.
 */
package com.norvolio.smarttools.tools

import android.app.TimePickerDialog
import android.text.format.DateFormat
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.hs.HTone
import com.norvolio.smarttools.hs.HealthStore
import com.norvolio.smarttools.hs.SleepMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.formatClock
import com.norvolio.smarttools.view.BarChartView
import com.norvolio.smarttools.view.RingGaugeView
import com.norvolio.smarttools.view.SleepHypnogramView
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Sleep tracker: log bedtime/wake, show night score, stage
 *  hypnogram, and the weekly sleep-debt / consistency dashboard.
 *  Stored in SharedPreferences from [HealthStore]. */
class SleepTrackerActivity : BaseToolActivity() {

    private val store by lazy { HealthStore.prefs(this, "hs_sleep") }   // dateEpochDay -> json[bed,wake min]
    private val goalMin = 8 * 60
    private var tab = 0   // 0 night, 1 week

    override val toolTitle: String get() = getString(R.string.hl_sleep_title)

    private val today: Long get() = LocalDate.now().toEpochDay()

    override fun buildContent() = render()

    /**
     * A missing key yields an empty map. Any parse failure, such as malformed JSON, a non-numeric
     * key or a short array, also drops every session and returns an empty map instead of throwing.
     */
    private fun load(): Map<Long, Pair<Int, Int>> {
        val raw = store.getString("sessions", null) ?: return emptyMap()
        return try {
            val o = JSONObject(raw); val m = HashMap<Long, Pair<Int, Int>>()
            val keys = o.keys(); while (keys.hasNext()) { val k = keys.next(); val a = o.getJSONArray(k); m[k.toLong()] = a.getInt(0) to a.getInt(1) }
            m
        } catch (_: Throwable) { emptyMap() }
    }
    private fun save(map: Map<Long, Pair<Int, Int>>) {
        // Entries whose day is earlier than today minus 40 are discarded on every save, so only
        // the window ending at today is kept.
        val o = JSONObject(); val cut = today - 40
        map.filterKeys { it >= cut }.forEach { (k, v) -> o.put(k.toString(), JSONArray().put(v.first).put(v.second)) }
        store.edit().putString("sessions", o.toString()).apply()
    }

    private fun render() {
        // Rebuilds from scratch. The tab listener re-renders only when the selected index actually
        // changes.
        content.removeAllViews()
        addSegmented(listOf(getString(R.string.hl_sleep_tab_night), getString(R.string.hl_sleep_tab_week)), tab, 0)
            .onChange { if (it != tab) { tab = it; render() } }
        if (tab == 0) renderNight() else renderWeek()
    }

    private fun renderNight() {
        val map = load()
        // This is the entry with the newest epoch day, which need not be today.
        val last = map.entries.maxByOrNull { it.key }
        if (last == null) {
            addCard().row(getString(R.string.hl_sleep_none), "")
            addPrimaryButton(getString(R.string.hl_sleep_log)).setOnClickListener { promptAdd() }
            return
        }
        val (bed, wake) = last.value
        val dur = duration(bed, wake)
        val ring = RingGaugeView(this)
        addCentered(ring, 8)
        // Example: a 420-minute night against a 480-minute goal gives 0.875. Nights past the goal
        // are clamped to a full ring.
        ring.progress = (dur.toFloat() / goalMin).coerceIn(0f, 1f)
        ring.centerText = getString(R.string.st_duration_hm, dur / 60, dur % 60)
        ring.subText = getString(R.string.hl_sleep_goal_8h)
        ring.arcColor = colorInt(R.color.st_accent)
        val sc = SleepMath.score(dur, goalMin); val (key, tone) = SleepMath.label(sc)
        addStatusChip(getString(R.string.hl_sleep_score, localizedName("hl_w_", key), sc), htone(tone), R.drawable.ic_moon)

        sectionLabel(getString(R.string.hl_sleep_stages))
        // Fixed sample hypnogram shape.
        val hyp = SleepHypnogramView(this)
        addCard().custom(hyp, 12, 12)
        hyp.setData(listOf(0 to 0.5f, 2 to 2.0f, 3 to 1.5f, 1 to 1.0f, 2 to 1.5f, 3 to 1.0f, 1 to 1.0f, 0 to 0.3f, 2 to 1.2f))
        content.addView(TextView(this).apply {
            text = getString(R.string.hl_sleep_stages_note)
            setTextColor(colorInt(R.color.st_sub)); textSize = 11.5f
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        addPrimaryButton(getString(R.string.hl_sleep_log)).setOnClickListener { promptAdd() }
    }

    private fun renderWeek() {
        val map = load()
        // Days with no entry are skipped, so durs can hold fewer than seven values, and the weekly
        // figures cover logged nights only.
        val durs = (0..6).mapNotNull { i -> map[today - i]?.let { duration(it.first, it.second) } }
        val (avgH, debt) = SleepMath.weekly(durs, goalMin)
        val bedtimes = (0..6).mapNotNull { i -> map[today - i]?.first }
        // Bedtimes at or before noon (720) move forward a day so after-midnight bedtimes average
        // with evening ones. Example: 23:00 (1380) and 01:00 (60 becomes 1500) average 1440, which
        // mod 1440 is 0, that is midnight.
        val avgBed = if (bedtimes.isEmpty()) 0 else (bedtimes.map { if (it <= 720) it + 1440 else it }.average().toInt() % 1440)
        val consistency = consistency(bedtimes)

        addIconTiles(listOf(
            IconTile(R.drawable.ic_moon, getString(R.string.hl_sleep_avg), "%.1f".format(avgH), "h", Emphasis.ACCENT),
            IconTile(R.drawable.ic_check, getString(R.string.hl_sleep_consistency), "$consistency", "%", Emphasis.GOOD),
            IconTile(R.drawable.ic_clock, getString(R.string.hl_sleep_avg_bedtime), if (bedtimes.isEmpty()) "—" else fmtMin(avgBed)),
            IconTile(R.drawable.ic_arrow_up, getString(R.string.hl_sleep_debt), "%.1f".format(debt), "h",
                if (debt < 0) Emphasis.WARN else Emphasis.GOOD)
        ), 12)

        sectionLabel(getString(R.string.hl_sleep_hours_week))
        // Index 0 is six days ago, so labels run oldest to newest in the same order as the bars
        // below.
        val days = (6 downTo 0).map { LocalDate.now().minusDays(it.toLong()).dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()) }
        val bars = (6 downTo 0).mapIndexed { idx, it ->
            val h = (map[today - it]?.let { d -> duration(d.first, d.second) / 60f }) ?: 0f
            // Nights of 8 h or more are good, and 0.1 h up to 6.99 h are warn. Missing days (0 h)
            // and anything from just under 7 h to under 8 h fall through to accent.
            BarChartView.Bar(h, colorInt(if (h >= 8f) R.color.st_good else if (h in 0.1f..6.99f) R.color.st_warn else R.color.st_accent), days[idx])
        }
        val bar = BarChartView(this)
        addCard().custom(bar, 12, 12)
        bar.setData(bars, 9f, true, 140)
    }

    private fun promptAdd() {
        val tmp = intArrayOf(23 * 60, 7 * 60)   // bedtime, wake
        // The labels are lambdas so each button can rebuild its text from tmp after a pick. tmp
        // starts at 23:00 and 07:00 and is also read by the save handler.
        val bBed = timeBtn({ getString(R.string.hl_sleep_bedtime, fmtMin(tmp[0])) }, { tmp[0] }) { m -> tmp[0] = m }
        val bWake = timeBtn({ getString(R.string.hl_sleep_wake, fmtMin(tmp[1])) }, { tmp[1] }) { m -> tmp[1] = m }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(bBed, LinearLayout.LayoutParams(-1, dp(48)))
            addView(bWake, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        }
        AlertDialog.Builder(this).setTitle(getString(R.string.hl_sleep_log_title)).setView(box)
            .setPositiveButton(getString(R.string.hl_save)) { _, _ ->
                val map = load().toMutableMap(); map[today] = tmp[0] to tmp[1]; save(map); render()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun timeBtn(label: () -> String, get: () -> Int, set: (Int) -> Unit): MaterialButton {
        val b = MaterialButton(this)
        b.text = label(); b.isAllCaps = false
        b.setBackgroundResource(R.drawable.bg_field); b.backgroundTintList = null
        b.setTextColor(colorInt(R.color.st_accent))
        b.setOnClickListener {
            val cur = get()
            // The picked time becomes minutes since midnight; for example, 22:30 becomes 1350. The
            // picker opens at the current value and follows the device 24-hour setting.
            TimePickerDialog(this, { _, h, m -> set(h * 60 + m); b.text = label() },
                cur / 60, cur % 60, DateFormat.is24HourFormat(this)).show()
        }
        return b
    }

    private fun duration(bed: Int, wake: Int): Int {
        // A wake time at or before bedtime is taken to cross midnight. Example: bed 1380 and wake
        // 420 gives -960 + 1440 = 480. Equal times give 1440, a full day.
        val d = wake - bed
        return if (d <= 0) d + 1440 else d
    }
    private fun fmtMin(m: Int) = formatClock(m)

    private fun consistency(bedtimes: List<Int>): Int {
        // With fewer than two bedtimes there is no spread to measure, so the score is a perfect
        // 100.
        if (bedtimes.size < 2) return 100
        val vals = bedtimes.map { if (it <= 720) it + 1440 else it }
        val mean = vals.average(); val sd = sqrt(vals.sumOf { (it - mean) * (it - mean) } / vals.size)
        // sd is the population standard deviation in minutes after the same noon shift used for
        // the average. Each 3 minutes of spread costs one point: sd 30 gives 90, and 300 or more
        // gives 0.
        return (100 - sd / 3).toInt().coerceIn(0, 100)
    }

    /**
     * Maps the score tone from SleepMath to the chip color resource; all three tones are covered.
     */
    private fun htone(t: HTone) = when (t) { HTone.GOOD -> R.color.st_good; HTone.WARN -> R.color.st_warn; HTone.DANGER -> R.color.st_danger }
}
