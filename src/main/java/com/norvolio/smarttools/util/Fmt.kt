package com.norvolio.smarttools.util

import android.content.Context
import com.norvolio.smarttools.data.Prefs
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Display formatting for the calculators: amounts in the app currency, plain numbers, percents. */
object Fmt {

    /** Amount in the app's currency (Prefs.currencyCode), e.g. "₹1,250" or "₹12.50". */
    fun money(c: Context, amount: Double): String = money(amount, Prefs.get(c).currencyCode)

    /** Whole-unit amounts, as the farm records keep them. */
    fun money(c: Context, amount: Long): String = money(c, amount.toDouble())

    /**
     * Amount in currency [code]. Whole amounts drop the decimals (1250 → "₹1,250"); any other
     * amount shows the currency's usual digits (12.5 → "₹12.50").
     */
    fun money(amount: Double, code: String): String {
        val digits = fractionDigits(code)
        val whole = amount == Math.rint(amount)
        return currencyFormat(code, if (whole) 0 else digits, digits).format(amount)
    }

    /** Always with the currency's decimals, for small parts such as tax on a discount. */
    fun money2(c: Context, amount: Double): String {
        val code = Prefs.get(c).currencyCode
        val digits = fractionDigits(code)
        return currencyFormat(code, digits, digits).format(amount)
    }

    /**
     * Up to [decimals] decimals, trailing zeros dropped, "," grouping and "." as the decimal mark
     * in every locale: the calculator parses its display back after removing the commas.
     */
    fun num(value: Double, decimals: Int = 2): String {
        val pattern = if (decimals > 0) "#,##0." + "#".repeat(decimals) else "#,##0"
        val text = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
            .apply { roundingMode = RoundingMode.HALF_UP }
            .format(value)
        // A tiny negative that rounds to nothing would otherwise show as "-0".
        return if (text.startsWith("-") && text.none { it in '1'..'9' }) text.substring(1) else text
    }

    /** Percent with up to 2 decimals, e.g. 12.5 → "12.5%". */
    fun pct(value: Double): String = num(value, 2) + "%"

    /** Whole number with grouping, e.g. 12345 → "12,345". */
    fun int(value: Long): String = num(value.toDouble(), 0)

    private fun fractionDigits(code: String): Int =
        runCatching { Currency.getInstance(code).defaultFractionDigits.coerceAtLeast(0) }.getOrDefault(2)

    private fun currencyFormat(code: String, minDigits: Int, maxDigits: Int): NumberFormat =
        NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
            // The symbol follows the code, not the locale; an unknown code keeps the locale's.
            runCatching { currency = Currency.getInstance(code) }
            minimumFractionDigits = minDigits
            maximumFractionDigits = maxDigits
        }
}
