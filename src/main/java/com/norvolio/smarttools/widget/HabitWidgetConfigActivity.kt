package com.norvolio.smarttools.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.HabitKind
import com.norvolio.smarttools.pd.HabitStore
import com.norvolio.smarttools.tools.HabitTrackerActivity
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * Habit widget setup: picks which habit a home-screen widget counts. Opened by the launcher when
 * the widget is placed, and by a tap on a widget that has no habit yet (extra EXTRA_APPWIDGET_ID).
 */
class HabitWidgetConfigActivity : BaseToolActivity() {

    private val widgetId: Int by lazy {
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    }

    override val toolTitle: String get() = getString(R.string.wg_cfg_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving without a choice tells the launcher not to place the widget.
        setResult(Activity.RESULT_CANCELED, result())
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish()
    }

    /** Rebuilt on return, so a habit created in the tracker shows up. */
    override fun onResume() {
        super.onResume()
        content.removeAllViews()
        buildContent()
    }

    override fun buildContent() {
        if (isFinishing) return
        content.removeAllViews()
        addInfoCard(R.drawable.ic_tool_habit_tracker, getString(R.string.wg_cfg_desc), R.color.st_accent, 0)
        val habits = HabitStore.all(this)
        if (habits.isEmpty()) {
            sectionLabel(getString(R.string.wg_cfg_empty))
        } else {
            sectionLabel(getString(R.string.wg_cfg_choose))
            habits.forEach { habit ->
                val kind = getString(if (habit.kind == HabitKind.BAD) R.string.wg_cfg_bad else R.string.wg_cfg_good)
                addSelectRow(kind, "${habit.emoji} ${habit.name}", 8).onClick { choose(habit.id) }
            }
        }
        addPrimaryButton(getString(R.string.wg_cfg_new)).setOnClickListener {
            startActivity(Intent(this, HabitTrackerActivity::class.java))
        }
    }

    /** Binds the widget to [habitId], draws it and hands it back to the launcher. */
    private fun choose(habitId: Long) {
        HabitStore.setWidgetHabit(this, widgetId, habitId)
        HabitWidgetProvider.render(this, AppWidgetManager.getInstance(this), widgetId)
        setResult(Activity.RESULT_OK, result())
        finish()
    }

    private fun result() = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
}
