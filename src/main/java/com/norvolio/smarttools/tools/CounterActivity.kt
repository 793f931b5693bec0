/*
 * Shows one tally counter at a time from a list kept in the store, with buttons that step it, a
 * line about its target, and settings fields that write each change straight back to the store.
 * Every action changes the store first and then reads it back through current(), so the screen
 * always shows stored values rather than its own copies. render() rebuilds the whole screen, while
 * showValue() only refreshes the value and target texts. render() must run before showValue(),
 * because it creates the views that showValue() writes into. selectedId picks the counter on show
 * and falls back to the first one when it matches nothing.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.Counter
import com.norvolio.smarttools.pd.CounterStore
import com.norvolio.smarttools.pd.LocalCounterStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/**
 * Counter: tally counters through [CounterStore]. Each counter counts up and down by its own step
 * toward an optional target, can be reset, and gives a tap of haptic feedback when asked to.
 */
class CounterActivity : BaseToolActivity() {

    /**
     * Created on first use, which is the emptiness check in buildContent, rather than when the
     * activity object is constructed.
     */
    private val store: CounterStore by lazy { LocalCounterStore(this) }
    private var selectedId = 0L
    /**
     * Both views are replaced on each render(); showValue() writes into whichever pair the latest
     * render created.
     */
    private lateinit var valueView: TextView
    private lateinit var targetView: TextView

    override val toolTitle: String get() = getString(R.string.pd_cnt_title)

    override fun buildContent() {
        // The first visit gets one counter, so there is something to tap at once.
        if (store.counters().isEmpty()) store.upsert(newCounter(1))
        render()
    }

    /**
     * The number only fills the default name; the New button passes the counter count plus one, so
     * with two counters the new one is numbered 3.
     */
    private fun newCounter(number: Int) = Counter(0, getString(R.string.pd_cnt_default_name, number), 0, 1, null, true)

    private fun current(): Counter {
        val all = store.counters()
        // Reads the store on every call, so it reflects a change made a moment ago; needs at least
        // one stored counter, since first() throws on an empty list.
        return all.firstOrNull { it.id == selectedId } ?: all.first().also { selectedId = it.id }
    }

    private fun render() {
        content.removeAllViews()
        val all = store.counters()
        val counter = current()
        // The chips appear only when there is a choice to make; their onChange index points into
        // this render's snapshot of all counters.
        if (all.size > 1) {
            addChipRow(all.map { it.name }, all.indexOfFirst { it.id == counter.id }, 0)
                .onChange { selectedId = all[it].id; render() }
        }
        valueView = TextView(this).apply {
            textSize = 64f; gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorInt(R.color.st_accent))
        }
        targetView = TextView(this).apply { textSize = 14f; gravity = Gravity.CENTER }
        // The 12 dp top margin leaves room below the chips, and drops to 0 when there are none.
        addCard(if (all.size > 1) 12 else 0).apply {
            custom(TextView(this@CounterActivity).apply {
                text = counter.name; textSize = 15f; gravity = Gravity.CENTER; setTextColor(colorInt(R.color.st_sub))
            }, topDp = 14, bottomDp = 0)
            custom(valueView, topDp = 4, bottomDp = 0)
            custom(targetView, topDp = 0, bottomDp = 14)
        }
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The minus button has weight 1 and the plus button weight 2, so plus takes two thirds
            // of the row less the 12 dp gap.
            addView(bigButton("−", R.string.pd_cnt_decrease) { tap(it) { store.decrement(counter.id) } },
                LinearLayout.LayoutParams(0, dp(72), 1f).apply { marginEnd = dp(12) })
            addView(bigButton("+", R.string.pd_cnt_increase) { tap(it) { store.increment(counter.id) } },
                LinearLayout.LayoutParams(0, dp(72), 2f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        // Reset bypasses tap(), so it gives no haptic feedback and no target message.
        addSecondaryButton(getString(R.string.pd_cnt_reset)) { store.reset(counter.id); showValue() }
        showValue()

        sectionLabel(getString(R.string.pd_cnt_settings))
        addField(getString(R.string.pd_cnt_name), getString(R.string.pd_cnt_name_hint), numeric = false, marginTop = 6).apply {
            set(counter.name)
            // An emptied name is ignored and the stored one kept; current() is read fresh so other
            // settings saved since render are not overwritten by the captured counter.
            onChange { text().takeIf { it.isNotEmpty() }?.let { name -> store.upsert(current().copy(name = name)) } }
        }
        addStepper(getString(R.string.pd_cnt_step), counter.step, 1).apply {
            // showValue follows because, without a target, the line under the value shows the
            // step.
            onChange { store.upsert(current().copy(step = value)); showValue() }
        }
        addField(getString(R.string.pd_cnt_target), getString(R.string.pd_cnt_target_hint), decimals = 0).apply {
            counter.target?.let { set(it.toString()) }
            // A blank or non-positive target means none.
            onChange { store.upsert(current().copy(target = value()?.toLong()?.takeIf { it > 0 })); showValue() }
        }
        addSwitchRow(getString(R.string.pd_cnt_haptics), counter.haptics).switch.setOnCheckedChangeListener { _, on ->
            store.upsert(current().copy(haptics = on))
        }
        addSecondaryButton(getString(R.string.pd_cnt_new)) {
            // The id returned by upsert becomes the selection, so the re-render shows the new
            // counter.
            selectedId = store.upsert(newCounter(store.counters().size + 1))
            render()
        }
        // Delete is offered only when more than one counter exists, which keeps current() from
        // meeting an empty list.
        if (all.size > 1) addSecondaryButton(getString(R.string.pd_cnt_delete)) {
            store.delete(counter.id)
            // No counter matches 0, so current() falls back to the first remaining counter.
            selectedId = 0
            render()
        }
    }

    private fun bigButton(sign: String, description: Int, onClick: (View) -> Unit) = TextView(this).apply {
        text = sign; textSize = 34f; gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(colorInt(R.color.st_on_accent))
        setBackgroundResource(R.drawable.bg_button_primary)
        contentDescription = getString(description)
        setOnClickListener(onClick)
    }

    /** Applies [change]; a step that reaches the target says so, with a longer buzz. */
    private fun tap(view: View, change: () -> Unit) {
        val before = current()
        change()
        val after = current()
        // Only crossing counts: with target 10, stepping 9→10 reaches it, but 10→11, or 11→10 on
        // the way down, does not.
        val reached = after.target != null && before.value < after.target && after.value >= after.target
        if (after.haptics) {
            view.performHapticFeedback(if (reached) HapticFeedbackConstants.LONG_PRESS else HapticFeedbackConstants.VIRTUAL_KEY)
        }
        if (reached) toast(getString(R.string.pd_cnt_target_reached, after.name))
        showValue()
    }

    private fun showValue() {
        val counter = current()
        valueView.text = counter.value.toString()
        val target = counter.target
        targetView.text = when {
            target == null -> getString(R.string.pd_cnt_step_line, counter.step)
            // With target 50, value 38 shows the to-go line with 12 and 50; from 50 upward it
            // shows the done line in the good colour.
            counter.value >= target -> getString(R.string.pd_cnt_target_done, target)
            else -> getString(R.string.pd_cnt_to_go, target - counter.value, target)
        }
        targetView.setTextColor(colorInt(if (target != null && counter.value >= target) R.color.st_good else R.color.st_sub))
    }
}
