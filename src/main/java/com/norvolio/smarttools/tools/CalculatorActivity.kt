/*
 * Runs a keypad calculator inside BaseToolActivity: buildContent builds an expression line, a
 * large display and a grid of keys, and every key press goes through onKey to a handler that edits
 * shared state and then calls refresh. display holds the shown text, operand and pendingOp hold
 * the left value and the operator waiting for its right value, and overwrite decides whether the
 * next digit starts a new number. Operators fold left to right with no precedence, and "="
 * finishes one operation and logs it to history. Division by zero switches to the error text and
 * clears all pending state.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp

/**
 * Basic four-function calculator: expression line, main display and a keypad.
 * Operators are chained left to right as they are typed; each completed "=" is logged to history.
 */
class CalculatorActivity : BaseToolActivity() {

    override val calcId = Calculators.CalcId.CALCULATOR

    // Both views are created in buildContent before any key can be pressed.
    private lateinit var displayView: TextView
    private lateinit var exprView: TextView
    private var display = "0"
    private var expression = ""
    /**
     * Set together with operand in onOperator and cleared together with it elsewhere, so a
     * non-null pendingOp means operand is non-null too.
     */
    private var pendingOp: Char? = null
    private var operand: Double? = null
    private var overwrite = true          // next digit replaces display

    override fun buildContent() {
        // A weighted zero-height spacer takes the free height above the display, pushing the
        // display and keypad to the bottom.
        content.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))

        // Expression line
        exprView = TextView(this).apply {
            setTextColor(color(R.color.st_sub)); textSize = 18f
            gravity = Gravity.END; maxLines = 1; ellipsize = TextUtils.TruncateAt.START
        }
        content.addView(exprView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        displayView = TextView(this).apply {
            setTextColor(color(R.color.st_text)); textSize = 58f
            gravity = Gravity.END; setTypeface(typeface, Typeface.BOLD)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.START
        }
        content.addView(displayView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4); bottomMargin = dp(12) })

        keypad()
        refresh()
    }

    /**
     * span is used as the button's layout weight, so "0" is twice as wide as the other keys in its
     * row.
     */
    private data class K(val label: String, val type: KType, val span: Int = 1)
    /**
     * The type only chooses the key's background and text color; onKey dispatches on the label.
     */
    private enum class KType { FN, OP, NUM, EQ }

    private fun keypad() {
        val rows = listOf(
            listOf(K("AC", KType.FN), K("±", KType.FN), K("%", KType.FN), K("÷", KType.OP)),
            listOf(K("7", KType.NUM), K("8", KType.NUM), K("9", KType.NUM), K("×", KType.OP)),
            listOf(K("4", KType.NUM), K("5", KType.NUM), K("6", KType.NUM), K("−", KType.OP)),
            listOf(K("1", KType.NUM), K("2", KType.NUM), K("3", KType.NUM), K("+", KType.OP)),
            listOf(K("0", KType.NUM, 2), K(".", KType.NUM), K("=", KType.EQ))
        )
        for (row in rows) {
            val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            for (k in row) {
                val btn = TextView(this).apply {
                    text = k.label; gravity = Gravity.CENTER; textSize = 23f
                    setTypeface(typeface, Typeface.BOLD); isClickable = true
                    when (k.type) {
                        KType.NUM -> { setBackgroundResource(R.drawable.bg_key_num); setTextColor(color(R.color.st_text)) }
                        KType.OP -> { setBackgroundResource(R.drawable.bg_key_op); setTextColor(color(R.color.st_accent)) }
                        KType.FN -> { setBackgroundResource(R.drawable.bg_key_fn); setTextColor(color(R.color.st_text)) }
                        KType.EQ -> { setBackgroundResource(R.drawable.bg_key_eq); setTextColor(color(R.color.st_white)) }
                    }
                }
                btn.setOnClickListener { onKey(k.label) }
                // Zero width plus a weight makes the keys share the row width in proportion to
                // their spans.
                r.addView(btn, LinearLayout.LayoutParams(0, dp(62), k.span.toFloat()).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })
            }
            content.addView(r, LinearLayout.LayoutParams(-1, -2))
        }
        content.addView(View(this), LinearLayout.LayoutParams(-1, dp(10)))
    }

    /**
     * Commas are stripped before parsing, and any text that doesn't parse, such as the error text,
     * reads as 0.0.
     */
    private fun current(): Double = display.replace(",", "").toDoubleOrNull() ?: 0.0

    private fun refresh() {
        displayView.text = display
        exprView.text = expression
    }

    private fun clearAll() {
        display = "0"; expression = ""; operand = null; pendingOp = null; overwrite = true
        refresh()
    }

    /**
     * Works like clearAll but shows the error text, and overwrite makes the next digit replace it.
     */
    private fun error() {
        display = getString(R.string.calc_calc_error); expression = ""; operand = null; pendingOp = null; overwrite = true
        refresh()
    }

    private fun color(res: Int) = ContextCompat.getColor(this, res)

    /**
     * NaN or infinite results, such as an overflowing product, are shown as the error text instead
     * of a number.
     */
    private fun format(v: Double): String =
        if (v.isNaN() || v.isInfinite()) getString(R.string.calc_calc_error) else Fmt.num(v, 8)

    private fun onDigit(d: String) {
        // A lone "0" is replaced rather than extended, so leading zeros are not kept, while "0."
        // is extended.
        display = if (overwrite || display == "0") d else display + d
        overwrite = false; refresh()
    }

    private fun onEquals() {
        // "=" does nothing unless an operator is pending.
        val p = pendingOp ?: return
        val b = current(); val a = operand ?: 0.0
        val result = apply(a, b, p)
        if (result == null) { error(); return }
        // operand is non-null here because pendingOp was non-null; the expression takes the form
        // "a op b =", and history gets it without the trailing " =".
        expression = "${format(operand!!)} $p ${format(b)} ="; display = format(result)
        operand = null; pendingOp = null; overwrite = true
        logHistory(expression.removeSuffix(" ="), display); logCalculated(); refresh()
    }

    /**
     * Returns null only for division by zero; for example apply(6.0, 0.0, '÷') is null while
     * apply(6.0, 3.0, '−') is 3.0.
     */
    private fun apply(a: Double, b: Double, op: Char): Double? = when (op) {
        '+' -> a + b; '−' -> a - b; '×' -> a * b
        '÷' -> if (b == 0.0) null else a / b; else -> b
    }

    private fun onKey(label: String) {
        when (label) {
            "AC" -> clearAll()
            "±" -> { display = format(-current()); refresh() }
            "%" -> { display = format(current() / 100); overwrite = true; refresh() }
            "=" -> onEquals()
            "." -> { if (overwrite) { display = "0."; overwrite = false }
                else if (!display.contains(".")) display += "."
                refresh() }
            "+", "−", "×", "÷" -> onOperator(label[0])
            else -> onDigit(label)
        }
    }

    private fun onOperator(op: Char) {
        val b = current()
        // chain: 8 + 2 × ... — compute the pending left-to-right as typed
        if (pendingOp != null && !overwrite) {
            val r = apply(operand ?: 0.0, b, pendingOp!!)
            if (r == null) { error(); return }
            operand = r
        } else operand = b
        pendingOp = op; overwrite = true
        display = format(operand!!); expression = "${format(operand!!)} $op"
        refresh()
    }

}
