package com.norvolio.smarttools.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.budgetLine
import com.norvolio.smarttools.tools.AddExpenseActivity
import com.norvolio.smarttools.tools.ExpensesHomeActivity
import com.norvolio.smarttools.ui.PaywallActivity
import java.time.LocalDate

/**
 * The current budget period on the home screen: what it has cost so far, how much of the budget
 * that is, and + to add an entry. ExpenseStore calls [refresh] after every write, so the widget
 * follows the ledger; the hourly update moves it on when a new period begins. Widgets are a Pro
 * feature: without Pro (or the widgets reward) it shows a note that opens the paywall instead.
 */
class ExpenseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { render(context, mgr, it) }
    }

    companion object {

        /** Redraws every placed expense widget; nothing happens when none is placed. */
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            mgr.getAppWidgetIds(ComponentName(context, ExpenseWidgetProvider::class.java))
                .forEach { render(context, mgr, it) }
        }

        fun render(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_expense)
            WidgetTheme.applyExpense(context, views)

            if (!Pro.canUseWidgets(context)) {
                views.setTextViewText(R.id.ex_period, context.getString(R.string.ex_widget_title))
                views.setTextViewText(R.id.ex_amount, context.getString(R.string.ex_widget_locked))
                views.setTextViewText(R.id.ex_sub, context.getString(R.string.ex_widget_locked_sub))
                views.setViewVisibility(R.id.ex_add, View.GONE)
                WidgetTheme.applyProgress(context, views, R.id.ex_progress, R.id.ex_progress_dark, 0)
                views.setOnClickPendingIntent(R.id.ex_root, activity(context, PaywallActivity::class.java))
                mgr.updateAppWidget(appWidgetId, views)
                return
            }

            val cur = ExpenseStore.currency(context)
            val period = ExpenseMath.periodFor(LocalDate.now(), ExpenseStore.monthStartsOn(context))
            val spent = ExpenseStore.spendInPeriod(context, period)
            val budget = ExpenseStore.totalBudget(context)
            views.setTextViewText(R.id.ex_period, context.getString(R.string.ex_ov_title, period.label))
            views.setTextViewText(R.id.ex_amount, Money.format(spent, cur))
            views.setTextViewText(R.id.ex_sub, budgetLine(context, spent, budget, cur))
            // The bar stops at full once the budget is spent; the line above says by how much.
            WidgetTheme.applyProgress(context, views, R.id.ex_progress, R.id.ex_progress_dark,
                ExpenseMath.usedPct(spent, budget).coerceIn(0, 100))
            views.setViewVisibility(R.id.ex_add, View.VISIBLE)
            views.setOnClickPendingIntent(R.id.ex_add, activity(context, AddExpenseActivity::class.java))
            views.setOnClickPendingIntent(R.id.ex_root, activity(context, ExpensesHomeActivity::class.java))
            mgr.updateAppWidget(appWidgetId, views)
        }

        /** Opens [screen]; the intents differ by screen, so one request code serves every tap. */
        private fun activity(context: Context, screen: Class<*>): PendingIntent =
            PendingIntent.getActivity(
                context, 0,
                Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
