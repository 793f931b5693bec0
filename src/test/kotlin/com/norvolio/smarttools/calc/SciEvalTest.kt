/*
 * Pins the grammar of SciEval.evaluate, which reads a keypad expression into a Double and gives
 * null when it can't be parsed or has no defined result. The eval helper defaults to degrees, so
 * only the radian checks pass degrees = false.
 */
package com.norvolio.smarttools.calc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SciEvalTest {

    private fun eval(expression: String, degrees: Boolean = true) = SciEval.evaluate(expression, degrees)

    @Test
    fun timesAndDivideBindTighterThanPlusAndMinus() {
        // The keypad's minus is the Unicode "−": 2 + 12 − 3.
        assertEquals(11.0, eval("2+3×4−6÷2")!!, 0.0)
    }

    @Test
    fun powerIsRightAssociativeAndTighterThanTheSign() {
        // 2^3^2 groups as 2^(3^2) = 2^9 = 512; left to right it would be 8^2 = 64.
        assertEquals(512.0, eval("2^3^2")!!, 0.0)
        assertEquals(-4.0, eval("-2^2")!!, 0.0)
        assertEquals(0.25, eval("2^-2")!!, 0.0)
    }

    @Test
    fun postfixFactorialAndPercentBindTighterThanPower() {
        // 2^3! is 2^6 = 64, and 3!! is (3!)! = 6! = 720.
        assertEquals(64.0, eval("2^3!")!!, 0.0)
        assertEquals(720.0, eval("3!!")!!, 0.0)
        // 10% is 0.1, which a double can't hold exactly, hence the small tolerance.
        assertEquals(20.0, eval("200×10%")!!, 1e-12)
    }

    @Test
    fun adjacentOperandsMultiply() {
        assertEquals(15.0, eval("3(4+1)")!!, 0.0)
        assertEquals(2 * Math.PI, eval("2π")!!, 0.0)
        assertEquals(12.0, eval("(1+1)(2+4)")!!, 0.0)
        assertEquals(12.0, eval("3!2")!!, 0.0)
    }

    @Test
    fun trigonometryFollowsTheAngleMode() {
        assertEquals(0.5, eval("sin(30)")!!, 1e-12)
        assertEquals(30.0, eval("asin(0.5)")!!, 1e-12)
        assertEquals(-1.0, eval("cos(π)", degrees = false)!!, 1e-12)
        assertEquals(Math.PI / 4, eval("atan(1)", degrees = false)!!, 1e-12)
    }

    @Test
    fun rootsAndLogarithms() {
        assertEquals(4.0, eval("√16")!!, 0.0)
        assertEquals(3.0, eval("log(1000)")!!, 1e-12)
        assertEquals(1.0, eval("ln(e)")!!, 1e-12)
        // A bare argument takes its own postfix, a bracketed one leaves it to the result.
        assertEquals(Math.sqrt(24.0), eval("√4!")!!, 1e-12)
        assertEquals(2.0, eval("√(4)!")!!, 0.0)
    }

    @Test
    fun exponentFormIsAPowerOfTenWhileALoneEIsEuler() {
        // With digits before it, E+13 makes 1.5×10^13, while 2e+3 is 2·e + 3, not 2000.
        assertEquals(1.5e13, eval("1.500000E+13")!!, 0.0)
        assertEquals(3.0e13, eval("1.500000E+13×2")!!, 0.0)
        assertEquals(0.005, eval("2.5E-3×2")!!, 1e-15)
        assertEquals(2 * Math.E + 3, eval("2e+3")!!, 1e-12)
    }

    @Test
    fun malformedOrUndefinedExpressionsGiveNull() {
        assertNull(eval(""))
        assertNull(eval("5÷0"))
        assertNull(eval("(2+3"))
        assertNull(eval("2)"))
        assertNull(eval("1.2.3"))
        assertNull(eval("2+"))
        assertNull(eval("x"))
        assertNull(eval("√(0−4)"))
        assertNull(eval("asin(2)"))
        assertNull(eval("ln(0)"))
        assertNull(eval("3.5!"))
        // 171! and 10^400 both pass the largest double, about 1.8e308, so overflow also gives
        // null.
        assertNull(eval("171!"))
        assertNull(eval("10^400"))
    }
}
