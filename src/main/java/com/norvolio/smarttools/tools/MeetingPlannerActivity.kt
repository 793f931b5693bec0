package com.norvolio.smarttools.tools

import android.content.Context
import android.text.format.DateFormat
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.norvolio.smarttools.R
import com.norvolio.smarttools.tw.CityDisplay
import com.norvolio.smarttools.tw.CityZones
import com.norvolio.smarttools.tw.MeetingMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Meeting Planner: the person here and the cities of the people they meet, and the hours (in
 * this device's time zone) that suit everyone: the longest run inside everyone's working hours,
 * then the best-scoring hours from MeetingMath with each participant's local time. The
 * participants are kept in the "stp_meeting" preferences, which Backup saves and restores.
 */
class MeetingPlannerActivity : BaseToolActivity() {

    private val sp by lazy { getSharedPreferences("stp_meeting", Context.MODE_PRIVATE) }

    /** The added cities' CityZones entries (city, English country, zone id), in the order added. */
    private val cities = mutableListOf<Triple<String, String, String>>()

    override val toolTitle: String get() = getString(R.string.mp_title)

    override fun buildContent() {
        loadCities()
        render()
    }

    private fun loadCities() {
        // Cities are stored by name, comma-joined: zone ids repeat (Beijing and Shanghai share
        // one), names do not. A name no longer in CityZones is skipped.
        sp.getString("cities", null)?.split(",")?.forEach { name ->
            CityZones.list.firstOrNull { it.first == name }?.let { cities.add(it) }
        }
    }

    private fun saveCities() {
        sp.edit().putString("cities", cities.joinToString(",") { it.first }).apply()
    }

    private val homeZone: ZoneId get() = ZoneId.systemDefault()
    private val is24: Boolean get() = DateFormat.is24HourFormat(this)

    /** Everyone the meeting is for: the person here first, then the added cities. */
    private fun participants(): List<Pair<String, ZoneId>> =
        listOf(getString(R.string.mp_you) to homeZone) + cities.map { it.first to ZoneId.of(it.third) }

    private fun render() {
        content.removeAllViews()
        if (cities.isEmpty()) {
            moduleEmptyState(R.drawable.ic_clock, getString(R.string.mp_empty_title), getString(R.string.mp_empty_body))
            addPrimaryButton(getString(R.string.tw_add_city)).setOnClickListener { promptAddCity() }
            return
        }
        val people = participants()
        val window = MeetingMath.bestWindow(people.map { it.second })
        val suggestions = MeetingMath.suggestions(people)

        if (window != null) {
            // A window that wraps midnight ends below its start, e.g. 22..1, which is 4 hours.
            val hours = (window.endInclusive - window.start + 24) % 24 + 1
            addHero(4).set(getString(R.string.mp_best_window), span(window),
                sub = getString(R.string.mp_window_sub, hours))
        } else {
            addInfoCard(R.drawable.ic_alert_triangle, getString(R.string.mp_no_window), R.color.st_warn, 4)
        }

        sectionLabel(getString(R.string.mp_suggestions))
        val times = addCard(6)
        suggestions.forEach { slot ->
            val tone = toneColor(slot.tone)
            // Each added city's local time at this slot, to the minute, as zones such as Kolkata
            // are half an hour off; the person here reads the slot itself.
            val local = people.drop(1).joinToString(" · ") { (name, zone) ->
                val there = LocalDate.now().atTime(slot.hour, 0).atZone(homeZone).withZoneSameInstant(zone)
                "$name ${time(there.hour, there.minute)}"
            }
            times.custom(moduleRow(R.drawable.ic_clock, tone, name = hourLabel(slot.hour), sub = local,
                trailing = modulePill(getString(toneLabel(slot.tone)), tone)), 12, 10)
            if (slot.offCities.isNotEmpty()) times.custom(TextView(this).apply {
                text = getString(R.string.mp_off_hours_for, slot.offCities.joinToString(", "))
                textSize = 12f
                setTextColor(colorInt(R.color.st_danger))
            }, 0, 10)
        }

        sectionLabel(getString(R.string.mp_participants))
        val list = addCard(6)
        list.custom(participantRow(getString(R.string.mp_you), homeZone.id, homeZone, null), 12, 10)
        cities.forEach { city ->
            list.custom(participantRow(CityDisplay.cityWithCountry(city.first, city.second), null,
                ZoneId.of(city.third)) { confirmRemove(city) }, 12, 10)
        }
        addPrimaryButton(getString(R.string.tw_add_city)).setOnClickListener { promptAddCity() }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.mp_tap_to_remove), R.color.st_sub)

        addSaveToHistory {
            val best = window?.let { span(it) } ?: hourLabel(suggestions.first().hour)
            cities.joinToString(", ") { it.first } to best
        }
    }

    /** One participant with their local time now, a sun by day (06:00–17:59) and a moon by night. */
    private fun participantRow(name: String, sub: String?, zone: ZoneId, onClick: (() -> Unit)?) =
        ZonedDateTime.now(zone).let { now ->
            val day = now.hour in 6..17
            moduleRow(if (day) R.drawable.ic_sun else R.drawable.ic_moon, if (day) R.color.st_warn else R.color.st_accent,
                name = name, sub = sub, value = time(now.hour, now.minute), onClick = onClick)
        }

    private fun promptAddCity() {
        val names = CityZones.list.map { CityDisplay.cityWithCountry(it.first, it.second) }.toTypedArray()
        AlertDialog.Builder(this).setTitle(getString(R.string.tw_add_city))
            .setItems(names) { _, which ->
                val city = CityZones.list[which]
                // A city already in the list is not added twice.
                if (cities.none { it.first == city.first }) { cities.add(city); saveCities() }
                render()
            }.show()
    }

    private fun confirmRemove(city: Triple<String, String, String>) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.mp_remove_title, city.first))
            .setPositiveButton(getString(R.string.mp_remove)) { _, _ -> cities.remove(city); saveCities(); render() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** From the window's first hour to the end of its last, e.g. 9..12 as "09:00 – 13:00". */
    private fun span(window: IntRange): String =
        "${hourLabel(window.start)} – ${hourLabel((window.endInclusive + 1) % 24)}"

    private fun hourLabel(hour: Int): String = time(hour, 0)

    /** "14:05" in 24-hour mode, else "2:05 PM"; hour 0 reads "12:00 AM". */
    private fun time(hour: Int, minute: Int): String {
        if (is24) return String.format("%02d:%02d", hour, minute)
        val half = getString(if (hour < 12) R.string.tw_am else R.string.tw_pm)
        val hour12 = (hour % 12).let { if (it == 0) 12 else it }
        return String.format("%d:%02d %s", hour12, minute, half)
    }

    private fun toneColor(tone: MeetingMath.SlotTone): Int = when (tone) {
        MeetingMath.SlotTone.GOOD -> R.color.st_good
        MeetingMath.SlotTone.FRINGE -> R.color.st_warn
        MeetingMath.SlotTone.OFF -> R.color.st_danger
    }

    private fun toneLabel(tone: MeetingMath.SlotTone): Int = when (tone) {
        MeetingMath.SlotTone.GOOD -> R.string.mp_tone_good
        MeetingMath.SlotTone.FRINGE -> R.string.mp_tone_fringe
        MeetingMath.SlotTone.OFF -> R.string.mp_tone_off
    }
}
