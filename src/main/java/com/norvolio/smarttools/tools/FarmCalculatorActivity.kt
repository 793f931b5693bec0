/*
 * Builds a screen with three numeric fields and a calculate button. On each tap it reads the
 * fields, treats missing values as 0.0, and stops with a toast if any value is not above zero.
 * Otherwise it passes the three values to the subclass's calculate and shows the result under
 * resultLabel.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

/** Shared base for the simple offline three-input calculators. */
abstract class FarmCalculatorActivity : BaseToolActivity() {

    /** Labels for the three inputs, in order. */
    abstract val labels: Triple<Int, Int, Int>

    /** Label for the result card. */
    abstract val resultLabel: Int

    /**
     * Receives the inputs in the same order as labels. Each one has already been checked to be
     * greater than zero.
     */
    abstract fun calculate(a: Double, b: Double, c: Double): Double

    override fun buildContent() {
        addInfoCard(R.drawable.ic_tool_fuel_cost_calculator,
            "Works fully offline. Enter the three values and get a simple estimate.",
            R.color.st_accent, 0)
        val l1 = getString(labels.first)
        val l2 = getString(labels.second)
        val l3 = getString(labels.third)
        val f1 = addField(l1, "0")
        val f2 = addField(l2, "0")
        val f3 = addField(l3, "0")
        addPrimaryButton(getString(R.string.tractor_calculate)).setOnClickListener {
            // A null from value() becomes 0.0, so an empty field is then rejected by the
            // positivity check below rather than being calculated.
            val a = f1.value() ?: 0.0
            val b = f2.value() ?: 0.0
            val c = f3.value() ?: 0.0
            if (a <= 0 || b <= 0 || c <= 0) {
                toast(getString(R.string.err_positive))
                return@setOnClickListener
            }
            val r = calculate(a, b, c)
            addBigResult(Fmt.num(r, 2), "", getString(resultLabel), 16)
        }
    }
}
