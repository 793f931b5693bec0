/*
 * Runs a scientific calculator screen. buildContent lays out an expression line, a live preview
 * line and a keypad, and every key tap goes through onKey, which edits one expression string.
 * After each edit, refresh re-evaluates that string with SciEval so the preview follows the
 * typing. commit evaluates for real, passes the expression and result to the history log, and
 * turns the result into the new expression. The degrees flag is passed to every evaluation, so
 * toggling it changes both the preview and the committed results.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.SciEval
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import java.util.Locale
import kotlin.math.abs

class ScientificCalculatorActivity : BaseToolActivity() {

    private lateinit var exprView: TextView
    private lateinit var previewView: TextView
    /**
     * Assigned inside keypad when the DEG key is built, so it is only safe to touch after keypad
     * has run.
     */
    private lateinit var degKey: TextView

    /**
     * Holds the symbols exactly as labelled on the keys (×, ÷, −, π, √), and SciEval receives it
     * in that form.
     */
    private var expression = ""
    private var degrees = true
    /**
     * True only between a successful commit and the next key that edits the expression.
     */
    private var justEvaluated = false

    override val toolTitle: String get() = getString(R.string.sci_title)

    override fun buildContent() {
        // An empty view with zero height and weight 1 takes the leftover height, which pushes the
        // display and keypad towards the bottom.
        content.addView(
            View(this),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )

        exprView = TextView(this).apply {
            setTextColor(colorInt(R.color.st_text)); textSize = 34f
            gravity = Gravity.END; setTypeface(typeface, Typeface.BOLD); maxLines = 2
            // Truncating at the start keeps the end of a long expression visible, which is where
            // the user is typing.
            ellipsize = TextUtils.TruncateAt.START
        }
        content.addView(
            exprView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8) }
        )

        previewView = TextView(this).apply {
            setTextColor(colorInt(R.color.st_sub)); textSize = 22f
            gravity = Gravity.END; maxLines = 1
            ellipsize = TextUtils.TruncateAt.START
        }
        content.addView(
            previewView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(4); bottomMargin = dp(10) }
        )

        keypad()
        refresh()
    }

    private enum class KeyType { FN, SCI, OP, NUM, EQ }
    private data class KeyDef(val label: String, val type: KeyType)

    /** Renders the scientific keypad and wires each key to [onKey]. */
    private fun keypad() {
        val rows = listOf(
            listOf(KeyDef("AC", KeyType.FN), KeyDef("(", KeyType.FN), KeyDef(")", KeyType.FN), KeyDef("%", KeyType.FN), KeyDef("÷", KeyType.OP)),
            listOf(KeyDef("sin", KeyType.SCI), KeyDef("cos", KeyType.SCI), KeyDef("tan", KeyType.SCI), KeyDef("⌫", KeyType.FN), KeyDef("×", KeyType.OP)),
            listOf(KeyDef("asin", KeyType.SCI), KeyDef("acos", KeyType.SCI), KeyDef("atan", KeyType.SCI), KeyDef("^", KeyType.OP), KeyDef("−", KeyType.OP)),
            listOf(KeyDef("√", KeyType.SCI), KeyDef("7", KeyType.NUM), KeyDef("8", KeyType.NUM), KeyDef("9", KeyType.NUM), KeyDef("+", KeyType.OP)),
            listOf(KeyDef("ln", KeyType.SCI), KeyDef("4", KeyType.NUM), KeyDef("5", KeyType.NUM), KeyDef("6", KeyType.NUM), KeyDef("!", KeyType.OP)),
            listOf(KeyDef("log", KeyType.SCI), KeyDef("1", KeyType.NUM), KeyDef("2", KeyType.NUM), KeyDef("3", KeyType.NUM), KeyDef("π", KeyType.SCI)),
            listOf(KeyDef("DEG", KeyType.SCI), KeyDef("0", KeyType.NUM), KeyDef(".", KeyType.NUM), KeyDef("e", KeyType.SCI), KeyDef("=", KeyType.EQ))
        )
        rows.forEach { rowKeys ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            rowKeys.forEach { k ->
                val tv = TextView(this).apply {
                    text = k.label; gravity = Gravity.CENTER
                    // Digit keys and the equals key get the larger text size; every other key uses
                    // 16sp.
                    textSize = if (k.type == KeyType.NUM || k.type == KeyType.EQ) 21f else 16f
                    setTypeface(typeface, Typeface.BOLD); isClickable = true
                    when (k.type) {
                        KeyType.FN, KeyType.SCI -> {
                            setBackgroundResource(R.drawable.bg_key_fn)
                            setTextColor(colorInt(R.color.st_text))
                        }
                        KeyType.OP -> {
                            setBackgroundResource(R.drawable.bg_key_op)
                            setTextColor(colorInt(R.color.st_accent))
                        }
                        KeyType.NUM -> {
                            setBackgroundResource(R.drawable.bg_key_num)
                            setTextColor(colorInt(R.color.st_text))
                        }
                        KeyType.EQ -> {
                            setBackgroundResource(R.drawable.bg_key_eq)
                            setTextColor(colorInt(R.color.st_white))
                        }
                    }
                    setOnClickListener { onKey(k.label) }
                    // Returning true consumes the long press, so a click does not also fire and
                    // delete one more character.
                    if (k.label == "⌫") setOnLongClickListener { clearAll(); true }
                    if (k.label == "DEG") degKey = this
                }
                row.addView(
                    tv,
                    LinearLayout.LayoutParams(0, dp(52), 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) }
                )
            }
            content.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        content.addView(View(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10)))
    }

    private fun onKey(label: String) {
        when (label) {
            "=" -> { commit(); return }
            "AC" -> { clearAll(); return }
            "DEG", "RAD" -> {
                // Calls refresh after toggling, so the preview is recomputed in the new angle unit
                // straight away.
                degrees = !degrees
                degKey.text = if (degrees) "DEG" else "RAD"
                refresh()
                return
            }
            "⌫" -> {
                // Backspace removes a whole function token, opening bracket included, when the
                // expression ends with one. For example, "2×asin(" becomes "2×" rather than
                // "2×asin".
                val fn = FN_TAILS.firstOrNull { expression.endsWith(it) }
                expression = if (fn != null) expression.dropLast(fn.length) else expression.dropLast(1)
                justEvaluated = false
                refresh()
                return
            }
        }
        // After a result, a digit or a new operand starter replaces the result. An operator keeps
        // it instead: with "12" showing, pressing "+" gives "12+".
        if (justEvaluated && (label[0].isDigit() || label in NEW_STARTERS)) expression = ""
        justEvaluated = false
        // Function keys append their own opening bracket, so tapping "sin" adds "sin(".
        expression += if (label in FUNCTION_KEYS) "$label(" else label
        refresh()
    }

    private fun clearAll() {
        expression = ""; justEvaluated = false; refresh()
    }

    private fun commit() {
        val v = SciEval.evaluate(expression, degrees)
        // On failure the expression and justEvaluated stay as they are, so the user can edit the
        // expression and try again.
        if (v == null) {
            previewView.text = getString(R.string.sci_error)
            return
        }
        logHistory(expression, format(v))
        logCalculated()
        // The formatted result becomes the expression, so the next keys continue from it.
        expression = format(v).replace(",", "")
        justEvaluated = true
        refresh()
    }

    private fun refresh() {
        exprView.text = expression.ifEmpty { "0" }
        // Incomplete input such as "sin(" yields null from SciEval and leaves the preview blank.
        // The preview is also hidden after a commit, because exprView already shows the result.
        val v = if (expression.isEmpty()) null else SciEval.evaluate(expression, degrees)
        previewView.text = if (v != null && !justEvaluated) "= ${format(v)}" else ""
    }

    /**
     * Fixed-point output drops trailing zeros and then a bare trailing dot. For example,
     * 0.30000000000000004 gives "0.300000000" and then "0.3", and 5.0 gives "5.000000000", then
     * "5.", then "5".
     */
    private fun format(v: Double): String = when {
        // This check comes first, so rounding noise such as 1e-16 shows as "0" instead of taking
        // the exponent branch.
        abs(v) < 1e-12 -> "0"
        // Very large or very small values use exponent form, so 1.5e13 shows as "1.500000E+13",
        // which SciEval reads back when the result goes on into the next expression.
        abs(v) >= 1e12 || abs(v) < 1e-9 -> String.format(Locale.US, "%.6E", v)
        else -> String.format(Locale.US, "%.9f", v).trimEnd('0').trimEnd('.')
    }

    private companion object {
        val FUNCTION_KEYS = setOf("sin", "cos", "tan", "asin", "acos", "atan", "ln", "log")
        val NEW_STARTERS = setOf("π", "e", "(", "√") + FUNCTION_KEYS
        /**
         * "asin(", "acos(" and "atan(" are listed before "sin(", "cos(" and "tan(" because
         * firstOrNull takes the first match. If "sin(" came first, "asin(" would also end with it,
         * and backspace would leave a stray "a".
         */
        val FN_TAILS = listOf("asin(", "acos(", "atan(", "sin(", "cos(", "tan(", "log(", "ln(")
    }
}
