package com.norvolio.smarttools.calc

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A small, dependency-free scientific-calculator expression evaluator.
 *
 * Supports: + - × ÷, parentheses, ^ (power), postfix ! and % ,
 * functions sin, cos, tan, asin, acos, atan, ln, log, √, and the constants
 * π and e, and numbers in exponent form (`1.5E+13`). Implicit multiplication is handled
 * (e.g. `2π`, `3(4+1)`).
 *
 * Angle mode: when [degrees] is true, sin/cos/tan interpret their argument —
 * and asin/acos/atan return — degrees; otherwise radians.
 */
object SciEval {

    /** @return the result, or `null` for any malformed / unsupported expression. */
    fun evaluate(expression: String, degrees: Boolean): Double? {
        val tokens = tokenize(expression) ?: return null
        if (tokens.isEmpty()) return null
        val parser = Parser(tokens, degrees)
        val result = parser.expr()
        // Any token left over means the input had a trailing part no rule accepts, such as the
        // stray ')' in "2)". It is rejected rather than ignored.
        if (result == null || parser.pos != tokens.size) return null
        // Overflow or NaN also count as failure. For example, 10^400 gives Infinity and becomes
        // null.
        return if (result.isFinite()) result else null
    }

    // --------------------------------------------------------------------
    // Tokens
    // --------------------------------------------------------------------

    private sealed interface Tok
    private data class Num(val v: Double) : Tok
    private data class Op(val c: Char) : Tok            // + - × ÷ ^ ! %
    private data class Fn(val name: String) : Tok
    private data object LeftParen : Tok
    private data object RightParen : Tok

    private val FUNCTIONS = listOf("asin", "acos", "atan", "sin", "cos", "tan", "ln", "log")

    /** Lex the raw text into tokens, inserting implicit multiplication. Null on bad input. */
    private fun tokenize(s: String): List<Tok>? {
        val out = ArrayList<Tok>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == ' ' -> { i++; continue }
                // A run such as "1.2.3" or a lone "." does not parse as a Double, and the whole
                // input is rejected.
                c.isDigit() || c == '.' -> {
                    var j = i
                    while (j < s.length && (s[j].isDigit() || s[j] == '.')) j++
                    // "1.5E+13", the form large and small results are shown in, is read back as
                    // 1.5×10¹³; only a capital E does this, as the e key stands for Euler's number.
                    if (s.startsWith("E", j)) { j++; if (j < s.length && s[j] in "+-") j++; while (j < s.length && s[j].isDigit()) j++ }
                    val number = s.substring(i, j).toDoubleOrNull() ?: return null
                    // Called before the number is added, so the × goes between the previous
                    // operand and this one. For example, ")2" gives ")×2" and "π3" gives "π×3".
                    implicitTimes(out)
                    out.add(Num(number)); i = j; continue
                }
                c == 'π' -> { implicitTimes(out); out.add(Num(Math.PI)); i++; continue }
                c == 'e' -> { implicitTimes(out); out.add(Num(Math.E)); i++; continue }
                c == '√' -> { implicitTimes(out); out.add(Fn("√")); i++; continue }
                c == '(' -> { implicitTimes(out); out.add(LeftParen); i++; continue }
                // No implicit × here, because ')' ends an operand rather than starting one.
                c == ')' -> { out.add(RightParen); i++; continue }
                // Operators never trigger implicit ×. ! and % are postfix and only end an operand.
                c in "+-×÷^!%" -> { out.add(Op(c)); i++; continue }
                c == '−' -> { out.add(Op('-')); i++; continue } // Unicode minus
                else -> {
                    // Try a named function; the inverse functions are listed before their shorter forms.
                    val fn = FUNCTIONS.firstOrNull { s.startsWith(it, i) } ?: return null
                    implicitTimes(out); out.add(Fn(fn)); i += fn.length; continue
                }
            }
        }
        return out
    }

    /** Insert an implicit multiplication if the next token starts a new operand group. */
    private fun implicitTimes(out: MutableList<Tok>) {
        if (out.isEmpty()) return
        val prev = out.last()
        // A postfix ! or % closes an operand like a number or ')'. So "5!2" becomes 5!×2 and
        // "50%(2)" becomes 50%×(2).
        val prevEndsOperand = prev is Num || prev is RightParen || (prev is Op && (prev.c == '!' || prev.c == '%'))
        if (prevEndsOperand) out.add(Op('×'))
    }

    // --------------------------------------------------------------------
    // Recursive-descent parser / evaluator
    // --------------------------------------------------------------------

    private class Parser(val tokens: List<Tok>, val degrees: Boolean) {
        /**
         * evaluate() reads pos after parsing to confirm that every token was consumed.
         */
        var pos = 0

        private fun peek(): Tok? = tokens.getOrNull(pos)

        fun expr(): Double? {
            // Precedence from loosest to tightest is + -, then × ÷, then unary sign, then ^, then
            // postfix ! %. So -2^2 = -(2^2) = -4.
            var acc = term() ?: return null
            while (true) {
                val t = peek()
                if (t is Op && (t.c == '+' || t.c == '-')) {
                    pos++
                    val rhs = term() ?: return null
                    acc = if (t.c == '+') acc + rhs else acc - rhs
                } else break
            }
            return acc
        }

        private fun term(): Double? {
            var acc = unary() ?: return null
            while (true) {
                val t = peek()
                if (t is Op && (t.c == '×' || t.c == '÷')) {
                    pos++
                    val rhs = unary() ?: return null
                    // Division by exactly zero returns null instead of producing Infinity.
                    if (t.c == '÷') { if (rhs == 0.0) return null; acc /= rhs } else acc *= rhs
                } else break
            }
            return acc
        }

        private fun unary(): Double? {
            val t = peek()
            if (t is Op && (t.c == '-' || t.c == '+')) {
                pos++
                val v = unary() ?: return null
                return if (t.c == '-') -v else v
            }
            return power()
        }

        /** Right-associative: base ^ (unary-exponent). */
        private fun power(): Double? {
            val base = postfix() ?: return null
            val t = peek()
            if (t is Op && t.c == '^') {
                pos++
                val exp = unary() ?: return null
                return base.pow(exp)
            }
            return base
        }

        /** A primary with any postfix ! or % applied. */
        private fun postfix(): Double? {
            // Postfix binds tighter than ^ and may repeat. 2^3! = 2^6 = 64, 3!! = 6! = 720, and
            // 200×10% = 200×0.1 = 20.
            var v = atom() ?: return null
            while (true) {
                val t = peek()
                if (t is Op && t.c == '!') {
                    pos++
                    v = factorial(v) ?: return null
                } else if (t is Op && t.c == '%') {
                    pos++
                    v /= 100.0
                } else break
            }
            return v
        }

        private fun atom(): Double? {
            return when (val t = peek()) {
                is Num -> { pos++; t.v }
                is Fn -> { pos++; applyFunction(t.name) }
                LeftParen -> {
                    pos++
                    val inner = expr() ?: return null
                    // An unclosed '(' makes the whole expression invalid.
                    if (peek() != RightParen) return null
                    pos++
                    inner
                }
                else -> null
            }
        }

        /** Apply a function to the next operand (a parenthesised group or atom). */
        private fun applyFunction(name: String): Double? {
            // The argument can be a parenthesised expression or a single atom.
            val arg = if (peek() == LeftParen) atom() ?: return null
                      else postfix() ?: return null
            // A parenthesised argument is a bare atom, so a following ! or % applies to the
            // function result: √(4)! = 2! = 2. A bare argument takes its postfix first: √4! = √24.
            // Only sin/cos/tan convert their input. The inverse functions take a plain ratio.
            val a = if (degrees && name in TRIG) Math.toRadians(arg) else arg
            // Domain errors (√ of a negative, asin/acos outside [-1, 1], ln/log of zero or less)
            // return null rather than NaN.
            return when (name) {
                "√" -> if (arg >= 0) sqrt(arg) else null
                "sin" -> sin(a)
                "cos" -> cos(a)
                "tan" -> tan(a)
                "asin" -> if (arg in -1.0..1.0) asin(arg) else null
                "acos" -> if (arg in -1.0..1.0) acos(arg) else null
                "atan" -> atan(arg)
                "ln" -> if (arg > 0) ln(arg) else null
                "log" -> if (arg > 0) log10(arg) else null
                else -> null
            }.let { r ->
                // Inverse trig results are in radians; convert to degrees in degree mode.
                if (degrees && name in setOf("asin", "acos", "atan") && r != null) Math.toDegrees(r) else r
            }
        }

        private fun factorial(v: Double): Double? {
            // 170 is the largest n whose factorial fits in a Double, since 171! overflows.
            // Fractions and negatives are rejected. 0! and 1! leave the loop unrun and give 1.
            if (v < 0 || v > 170 || v != floor(v)) return null
            var r = 1.0
            var i = 2
            // The toInt() call is exact because v is a whole number no greater than 170.
            while (i <= v.toInt()) { r *= i; i++ }
            return r
        }

        companion object {
            private val TRIG = setOf("sin", "cos", "tan")
        }
    }
}
