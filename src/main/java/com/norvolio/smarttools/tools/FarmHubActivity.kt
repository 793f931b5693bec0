/*
 * Builds a farm dashboard screen: summary stat tiles, a two-column grid of cards that open the
 * farm mini tools, a short list of upcoming reminders, and a button that opens a bottom sheet of
 * quick-add actions. render clears `content` and rebuilds every section from fresh FarmMath and
 * FarmStore queries, and it runs from both buildContent and onResume. Apart from the date
 * formatter, the screen keeps no state of its own between renders. Each quick-add choice starts
 * its target activity with EXTRA_QUICK_ADD set to one of the mode strings in the companion object.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.norvolio.smarttools.R
import com.norvolio.smarttools.fp.FarmMath
import com.norvolio.smarttools.fp.FarmStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp

/**
 * Farm hub. Big tappable cards open the mini tools;
 * quick-add lets you log an expense/work/sale/tractor job/milk/reminder; reminders shown inline.
 */
class FarmHubActivity : BaseToolActivity() {

    /**
     * Formats reminder due dates as day plus short month in the device locale, for example "5
     * Mar". One instance is reused for every reminder row.
     */
    private val dateFmt = java.text.SimpleDateFormat("d MMM", java.util.Locale.getDefault())

    private fun render() {
        // render runs on every onResume as well as at build time, so without clearing first each
        // return to this screen would append a second copy of every section.
        content.removeAllViews()

        // The reminder tile counts the same upcomingReminders(this, 3) query that renderReminders
        // lists, so the two agree, except that the list stops at six rows.
        addStatTiles(
            listOf(
                StatTile(getString(R.string.fp_stat_today_work), FarmMath.todaysWork(this).size.toString()),
                StatTile(getString(R.string.fp_stat_crop_expenses), Fmt.money(this, FarmMath.totalCropExpenses(this))),
                StatTile(getString(R.string.fp_stat_upcoming_reminders), FarmMath.upcomingReminders(this, 3).size.toString()),
                StatTile(getString(R.string.fp_stat_harvest_income), Fmt.money(this, FarmMath.harvestIncome(this))),
                StatTile(getString(R.string.fp_stat_milk_income), Fmt.money(this, FarmMath.milkIncome(this))),
                StatTile(getString(R.string.fp_stat_pending_tractor), Fmt.money(this, FarmMath.pendingTractorAmount(this))),
            ),
            0
        )

        sectionLabel(getString(R.string.fp_section_manage))
        // The crops and today's-work subtitles format a live count into their string resource at
        // render time. Each card's lambda starts its tool without the quick-add extra.
        addBigCardsGrid(
            listOf(
                BigCard(R.drawable.ic_farm_crop, R.color.st_rec_6, getString(R.string.fp_card_crops),
                    getString(R.string.fp_card_crops_sub, FarmStore.crops(this).size)) {
                    startActivity(Intent(this, MyCropsActivity::class.java))
                },
                BigCard(R.drawable.ic_farm_money, R.color.st_rec_7, getString(R.string.fp_card_money),
                    getString(R.string.fp_card_money_sub)) {
                    startActivity(Intent(this, MoneyExpensesActivity::class.java))
                },
                BigCard(R.drawable.ic_farm_checklist, R.color.st_rec_3, getString(R.string.fp_card_today_work),
                    getString(R.string.fp_card_today_work_sub, FarmMath.todaysWork(this).size)) {
                    startActivity(Intent(this, TodaysWorkActivity::class.java))
                },
                BigCard(R.drawable.ic_tool_farm_manager, R.color.st_rec_8, getString(R.string.fp_card_tractor),
                    getString(R.string.fp_card_tractor_sub)) {
                    startActivity(Intent(this, TractorMilkActivity::class.java))
                },
                BigCard(R.drawable.ic_farm_dairy, R.color.st_rec_1, getString(R.string.fp_card_milk),
                    getString(R.string.fp_card_milk_sub)) {
                    startActivity(Intent(this, MilkBookActivity::class.java))
                },
            )
        )

        // ---- Reminders summary ----
        renderReminders()

        addPrimaryButton(getString(R.string.fp_add)).setOnClickListener { showQuickAdd() }
    }

    /** Tall touch card shown in the two-column grid (icon-first). */
    private data class BigCard(val iconRes: Int, val colorRes: Int, val title: String, val subtitle: String, val onClick: () -> Unit)

    /**
     * Splits the cards into pairs and builds one horizontal row per pair. For example, five cards
     * give rows of 2, 2 and 1, and the last row is padded with a spacer. Every child has width 0
     * and weight 1, so the two halves of a row always share the width equally.
     */
    private fun addBigCardsGrid(cards: List<BigCard>) {
        var first = true
        cards.chunked(2).forEach { pair ->
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
            }
            pair.forEachIndexed { idx, card ->
                val v = bigCard(card)
                val lp = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // The left card gets a 5dp end margin and the right card a 5dp start margin, which
                // leaves a 10dp gutter between them.
                if (idx == 0) lp.marginEnd = dp(5) else lp.marginStart = dp(5)
                row.addView(v, lp)
            }
            if (pair.size == 1) {
                // Keep a single last card at half width for tidy alignment.
                val spacer = View(this)
                // The spacer copies the weight and margin of a right-hand card, so the lone card
                // ends up exactly as wide as the cards in the rows above it.
                val lp = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                lp.marginStart = dp(5)
                row.addView(spacer, lp)
            }
            val rowLp = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            // The first row gets no top margin so it sits directly under the section label. Later
            // rows get 10dp, which matches the horizontal gutter.
            rowLp.topMargin = if (first) 0 else dp(10)
            content.addView(row, rowLp)
            first = false
        }
    }

    /**
     * Builds a flat outlined card (elevation 0, 1dp border, 18dp corners) whose click runs the
     * card's onClick. Inside, a vertical column stacks a 46dp coloured chip holding a 22dp icon, a
     * bold title, and a subtitle.
     */
    private fun bigCard(c: BigCard): com.google.android.material.card.MaterialCardView {
        val card = com.google.android.material.card.MaterialCardView(this).apply {
            setCardBackgroundColor(colorInt(R.color.st_surface))
            strokeColor = colorInt(R.color.st_border)
            strokeWidth = dp(1)
            radius = dp(18).toFloat()
            cardElevation = 0f
            isClickable = true
            isFocusable = true
            setOnClickListener { c.onClick() }
        }
        val inner = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(16))
        }
        // Colored chip with a 22dp icon.
        val chip = android.widget.FrameLayout(this).apply {
            // The chip takes its colour from the card's colorRes. The icon below is tinted white
            // so any drawable stays readable on that colour.
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(colorInt(c.colorRes))
            }
        }
        val icon = android.widget.ImageView(this).apply {
            setImageResource(c.iconRes)
            setColorFilter(colorInt(R.color.st_white))
        }
        chip.addView(
            icon,
            android.widget.FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER)
        )
        inner.addView(chip, android.widget.LinearLayout.LayoutParams(dp(46), dp(46)))
        inner.addView(TextView(this).apply {
            text = c.title; setTextColor(colorInt(R.color.st_text)); setTextSize(15f); setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        inner.addView(TextView(this).apply {
            text = c.subtitle; setTextColor(colorInt(R.color.st_sub)); setTextSize(12f)
            // With at most two lines, a long subtitle can only make its card so tall. Row height
            // is WRAP_CONTENT, so the taller card of a pair sets the height of the row.
            maxLines = 2; setLineSpacing(0f, 1.1f)
        }, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
        card.addView(inner)
        return card
    }

    /**
     * With no upcoming reminders, an info card is shown instead of an empty card. Otherwise one
     * card holds a row for each reminder shown.
     */
    private fun renderReminders() {
        sectionLabel(getString(R.string.fp_section_reminders))
        val upcoming = FarmMath.upcomingReminders(this, 3)
        if (upcoming.isEmpty()) {
            addInfoCard(R.drawable.ic_tool_task_reminder, getString(R.string.fp_reminders_empty), R.color.st_sub)
        } else {
            val card = addCard()
            // The rows are capped at six, while the stat tile shows the full count. For example,
            // nine reminders give a tile of 9 and six rows, taken in the order FarmMath returns
            // them.
            upcoming.take(6).forEach { rem ->
                card.custom(reminderRow(rem))
            }
        }
    }

    /**
     * The whole row is clickable and opens TodaysWorkActivity without a quick-add mode. The title
     * sits above the due date in a weighted column.
     */
    private fun reminderRow(r: com.norvolio.smarttools.fp.FarmReminder): View {
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            setOnClickListener { startActivity(Intent(this@FarmHubActivity, TodaysWorkActivity::class.java)) }
        }
        val col = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
        col.addView(TextView(this).apply {
            text = r.title; setTextColor(colorInt(R.color.st_text)); setTextSize(14f); setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        // Overdue is measured against the clock at render time, down to the millisecond. A
        // reminder due at 09:00 and viewed at 10:00 the same day already shows in the danger
        // colour. The colour changes only on the next render, not while the screen stays open.
        val overdue = r.dueMillis < System.currentTimeMillis()
        val due = dateFmt.format(java.util.Date(r.dueMillis))
        col.addView(TextView(this).apply {
            text = due; setTextColor(colorInt(if (overdue) R.color.st_danger else R.color.st_sub)); setTextSize(12f)
        }, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
        // Width 0 with weight 1 lets the text column fill the row.
        row.addView(col, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    /** Quick-add chooser — launches the right mini tool with instant-add mode. */
    private fun showQuickAdd() {
        // A new bottom sheet is built on each tap. Its six actions are laid out as three rows of
        // two.
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this)
        val wrap = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(24))
        }
        wrap.addView(TextView(this).apply {
            text = getString(R.string.fp_add); setTextColor(colorInt(R.color.st_text))
            setTextSize(17f); setTypeface(typeface, android.graphics.Typeface.BOLD)
        }, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(16) })

        // 2-column grid of icon cards for the farm actions.
        val actions = listOf(
            Triple(R.drawable.ic_farm_money, getString(R.string.fp_add_expense)) { launchQuickAdd(MoneyExpensesActivity::class.java, QUICK_ADD_EXPENSE) },
            Triple(R.drawable.ic_farm_checklist, getString(R.string.fp_add_work)) { launchQuickAdd(TodaysWorkActivity::class.java, QUICK_ADD_WORK) },
            Triple(R.drawable.ic_farm_crop, getString(R.string.fp_add_sale)) { launchQuickAdd(MoneyExpensesActivity::class.java, QUICK_ADD_SALE) },
            Triple(R.drawable.ic_tool_farm_manager, getString(R.string.fp_add_tractor_job)) { launchQuickAdd(TractorMilkActivity::class.java, QUICK_ADD_TRACTOR) },
            Triple(R.drawable.ic_farm_dairy, getString(R.string.fp_add_milk)) { launchQuickAdd(MilkBookActivity::class.java, QUICK_ADD_MILK) },
            Triple(R.drawable.ic_tool_task_reminder, getString(R.string.fp_add_reminder)) { launchQuickAdd(TodaysWorkActivity::class.java, QUICK_ADD_REMINDER) },
        )

        val grid = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        // Unlike the main grid, only the right-hand tile carries the 10dp gutter, as a start
        // margin. Rows after the first get a 10dp top margin.
        actions.chunked(2).forEachIndexed { rowIndex, rowItems ->
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
            }
            // Each Triple is unpacked into the icon, the label and the launch lambda for that
            // tile.
            rowItems.forEachIndexed { columnIndex, (icon, label, launch) ->
                val item = quickAddChoice(icon, label) {
                    // The sheet is dismissed before launching, so it is not still showing when the
                    // user comes back to this screen.
                    dialog.dismiss()
                    launch()
                }
                row.addView(
                    item,
                    android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        if (columnIndex == 1) marginStart = dp(10)
                    },
                )
            }
            grid.addView(
                row,
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    if (rowIndex > 0) topMargin = dp(10)
                },
            )
        }
        wrap.addView(grid)
        dialog.setContentView(wrap)
        dialog.show()
    }

    /**
     * The mode string is the only thing that tells two actions sharing a screen apart. Expense and
     * sale both open MoneyExpensesActivity, and work and reminder both open TodaysWorkActivity.
     */
    private fun launchQuickAdd(activity: Class<*>, mode: String) {
        startActivity(Intent(this, activity).putExtra(EXTRA_QUICK_ADD, mode))
    }

    /**
     * Builds one quick-add tile: a rounded field-coloured background, a 40dp chip with a 20dp
     * accent-tinted icon, and a centred label. Inside the nested apply blocks `this` is the view
     * being built, so the activity is named explicitly wherever a Context or dp is needed.
     */
    private fun quickAddChoice(iconRes: Int, label: String, onClick: () -> Unit): View =
        android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            setPadding(dp(8), dp(14), dp(8), dp(14))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(colorInt(R.color.st_field))
            }
            setOnClickListener { onClick() }
            addView(android.widget.FrameLayout(this@FarmHubActivity).apply {
                setBackgroundResource(R.drawable.bg_icon_chip)
                addView(
                    android.widget.ImageView(this@FarmHubActivity).apply {
                        setImageResource(iconRes)
                        setColorFilter(colorInt(R.color.st_accent))
                    },
                    android.widget.FrameLayout.LayoutParams(this@FarmHubActivity.dp(20), this@FarmHubActivity.dp(20), Gravity.CENTER),
                )
            }, android.widget.LinearLayout.LayoutParams(this@FarmHubActivity.dp(40), this@FarmHubActivity.dp(40)))
            addView(TextView(this@FarmHubActivity).apply {
                text = label
                setTextColor(colorInt(R.color.st_text))
                setTextSize(12.5f)
                gravity = Gravity.CENTER
                // Each label is held to one line, so a longer translation cannot make one tile
                // taller than its neighbour.
                maxLines = 1
            }, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = this@FarmHubActivity.dp(8)
            })
        }

    /**
     * EXTRA_QUICK_ADD is the intent extra key, and the QUICK_ADD_* values are the plain-string
     * modes sent under it. They are public constants, so other classes can compare against the
     * same values.
     */
    companion object {
        const val EXTRA_QUICK_ADD = "fp_quick_add"
        const val QUICK_ADD_REMINDER = "reminder"
        const val QUICK_ADD_EXPENSE = "expense"
        const val QUICK_ADD_WORK = "work"
        const val QUICK_ADD_SALE = "sale"
        const val QUICK_ADD_MILK = "milk"
        const val QUICK_ADD_TRACTOR = "tractor"
    }
    override fun buildContent() { render() }
    /**
     * Rebuilding on every resume lets the totals, counts and reminders pick up entries added in
     * the tools launched from here.
     */
    override fun onResume() { super.onResume(); render() }
    override val toolTitle: String get() = getString(R.string.fp_hub_title)
}
