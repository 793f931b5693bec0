package com.norvolio.smarttools.tools

import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.LocalRandomEngine
import com.norvolio.smarttools.pd.RandomEngine
import com.norvolio.smarttools.pd.RandomResult
import com.norvolio.smarttools.pd.RandomSpec
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.DiceFaceView
import com.norvolio.smarttools.view.LotteryBallView

/**
 * Random Generator: roll dice, pick from a list, draw a number in a range, flip a coin or draw
 * lottery numbers, through [RandomEngine]; the latest results are listed under the draw.
 */
class RandomGeneratorActivity : BaseToolActivity() {

    private val engine: RandomEngine by lazy { LocalRandomEngine(this) }

    /** 0 dice, 1 list, 2 number, 3 coin, 4 lottery; kept across redraws of the form. */
    private var mode = 0
    private var diceCount: Stepper? = null
    private var diceSides: Stepper? = null
    private var items: NumField? = null
    private var low: NumField? = null
    private var high: NumField? = null
    private var lotteryPick: Stepper? = null
    private var lotteryPool: Stepper? = null
    private lateinit var stage: LinearLayout
    private lateinit var hero: Hero
    private lateinit var recent: Card

    override val toolTitle: String get() = getString(R.string.pd_rnd_title)

    override fun buildContent() = render()

    private fun modeNames() = listOf(
        getString(R.string.pd_rnd_dice), getString(R.string.pd_rnd_list), getString(R.string.pd_rnd_number),
        getString(R.string.pd_rnd_coin), getString(R.string.pd_rnd_lottery),
    )

    private fun render() {
        content.removeAllViews()
        diceCount = null; diceSides = null; items = null; low = null; high = null; lotteryPick = null; lotteryPool = null
        addChipRow(modeNames(), mode, 0).onChange { mode = it; render() }
        when (mode) {
            0 -> {
                diceCount = addStepper(getString(R.string.pd_rnd_dice_count), 2, 1)
                diceSides = addStepper(getString(R.string.pd_rnd_sides), 6, 2, 8)
            }
            1 -> items = addField(getString(R.string.pd_rnd_items), getString(R.string.pd_rnd_items_hint), numeric = false, lines = 4)
            2 -> {
                low = addField(getString(R.string.pd_rnd_min), "1", decimals = 0).also { it.set("1") }
                high = addField(getString(R.string.pd_rnd_max), "100", decimals = 0).also { it.set("100") }
            }
            4 -> {
                lotteryPick = addStepper(getString(R.string.pd_rnd_pick), 6, 1)
                lotteryPool = addStepper(getString(R.string.pd_rnd_pool), 49, 2, 8)
            }
        }
        stage = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL }
        addCentered(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(stage) }, 16)
        hero = addHero()
        addPrimaryButton(getString(if (mode == 3) R.string.pd_rnd_flip else R.string.pd_rnd_generate)).setOnClickListener { draw() }
        sectionLabel(getString(R.string.pd_rnd_recent))
        recent = addCard(6)
        addSecondaryButton(getString(R.string.pd_rnd_clear_recent)) {
            (engine as? LocalRandomEngine)?.clearRecent()
            renderRecent()
        }
        renderRecent()
    }

    /** The spec the form describes, or null after telling the person what is missing. */
    private fun spec(): RandomSpec? = when (mode) {
        0 -> RandomSpec.Dice(diceCount!!.value, diceSides!!.value)
        1 -> {
            val list = items!!.text().lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (list.size < 2) { items!!.setError(getString(R.string.pd_rnd_need_items)); null }
            else { items!!.setError(null); RandomSpec.ListPick(list) }
        }
        2 -> {
            val from = low!!.value()?.toInt()
            val to = high!!.value()?.toInt()
            if (from == null || to == null) { toast(getString(R.string.pd_rnd_need_range)); null } else RandomSpec.Number(from, to)
        }
        3 -> RandomSpec.Coin
        else -> {
            val pick = lotteryPick!!.value
            val pool = lotteryPool!!.value
            if (pick > pool) { toast(getString(R.string.pd_rnd_pick_too_many, pool)); null } else RandomSpec.Lottery(pick, pool)
        }
    }

    private fun draw() {
        val spec = spec() ?: return
        val result = engine.generate(spec)
        show(result)
        logHistory(modeNames()[mode], result.display)
        renderRecent()
    }

    /** Dice and lottery balls tumble before they settle; the headline shows the result at once. */
    private fun show(result: RandomResult) {
        stage.removeAllViews()
        when (val spec = result.spec) {
            is RandomSpec.Dice -> result.values.forEach { value ->
                stage.addView(DiceFaceView(this).also { it.roll(value, spec.sides, 550) {} }, piece(64))
            }
            is RandomSpec.Lottery -> result.values.forEachIndexed { i, value ->
                stage.addView(LotteryBallView(this).also { it.setColorSeed(i); it.roll(value, spec.poolMax, 700L + i * 120) {} }, piece(46))
            }
            else -> {}
        }
        stage.visibility = if (stage.childCount == 0) View.GONE else View.VISIBLE
        val sub = (result.spec as? RandomSpec.Dice)?.takeIf { it.count > 1 }?.let { getString(R.string.pd_rnd_total, result.values.sum()) }
        hero.set(modeNames()[mode], result.display, null, sub)
    }

    private fun piece(sizeDp: Int) = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { marginStart = dp(5); marginEnd = dp(5) }

    private fun renderRecent() {
        recent.clear()
        val list = engine.recent(8)
        if (list.isEmpty()) {
            recent.row(getString(R.string.pd_rnd_no_recent), "")
            return
        }
        list.forEach { recent.row(kindName(it.spec), it.display) }
    }

    private fun kindName(spec: RandomSpec): String = modeNames()[when (spec) {
        is RandomSpec.Dice -> 0
        is RandomSpec.ListPick -> 1
        is RandomSpec.Number -> 2
        RandomSpec.Coin -> 3
        is RandomSpec.Lottery -> 4
    }]
}
