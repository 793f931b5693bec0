/*
 * Holds a fixed, ordered list of tool entries, each pairing a CalcId with a string resource, an
 * English title, an icon, a short subtitle, a ToolCategory and the Activity class that opens the
 * tool. All three lookups scan that single list from the start: byId expects a match and throws
 * when there is none, byName compares against the enum constant's name and returns null on a miss,
 * and inCategory filters while keeping list order. Because lookups stop at the first match, an id
 * listed twice would only ever resolve to its earlier entry. The list is built once, when the
 * object is first used.
 */
package com.norvolio.smarttools.calc

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators.CalcId
import com.norvolio.smarttools.tools.AgeActivity
import com.norvolio.smarttools.tools.BmiActivity
import com.norvolio.smarttools.tools.CalculatorActivity
import com.norvolio.smarttools.tools.CalorieActivity
import com.norvolio.smarttools.tools.CurrencyActivity
import com.norvolio.smarttools.tools.DiscountActivity
import com.norvolio.smarttools.tools.EmiActivity
import com.norvolio.smarttools.tools.FuelActivity
import com.norvolio.smarttools.tools.GstActivity
import com.norvolio.smarttools.tools.InterestActivity
import com.norvolio.smarttools.tools.LoanActivity
import com.norvolio.smarttools.tools.PercentageActivity
import com.norvolio.smarttools.tools.SipActivity
import com.norvolio.smarttools.tools.TipActivity
import com.norvolio.smarttools.tools.UnitActivity

/**
 * The registry of every tool available in the app.
 */
object ToolCatalog {

    /**
     * The order here is the catalogue order that inCategory keeps. For example, inCategory(HEALTH)
     * gives Age, BMI and Calorie in that order, because those three entries appear in that
     * sequence and carry the HEALTH category. Any CalcId left out of this list makes byId throw
     * NoSuchElementException and makes byName return null for that id's name. A new tool therefore
     * needs an entry here before it can be found by id, by name or by category.
     */
    val all: List<ToolMeta> = listOf(
        ToolMeta(CalcId.AGE, R.string.tool_age, "Age Calculator", R.drawable.ic_tool_age,
            "Years, months & days", ToolCategory.HEALTH, AgeActivity::class.java),
        ToolMeta(CalcId.BMI, R.string.tool_bmi, "BMI Calculator", R.drawable.ic_tool_bmi,
            "Body mass index & range", ToolCategory.HEALTH, BmiActivity::class.java),
        ToolMeta(CalcId.CALCULATOR, R.string.tool_calculator, "Calculator", R.drawable.ic_tool_calculator,
            "Everyday arithmetic", ToolCategory.EVERYDAY, CalculatorActivity::class.java),
        ToolMeta(CalcId.EMI, R.string.tool_emi, "EMI Calculator", R.drawable.ic_tool_emi,
            "Monthly loan instalment", ToolCategory.FINANCE, EmiActivity::class.java),
        ToolMeta(CalcId.GST, R.string.tool_gst, "GST Calculator", R.drawable.ic_tool_gst,
            "Add or remove GST", ToolCategory.FINANCE, GstActivity::class.java),
        ToolMeta(CalcId.CURRENCY, R.string.tool_currency, "Currency Converter", R.drawable.ic_tool_currency,
            "Live exchange rates", ToolCategory.FINANCE, CurrencyActivity::class.java),
        ToolMeta(CalcId.UNIT, R.string.tool_unit, "Unit Converter", R.drawable.ic_tool_unit,
            "Length, weight, temp…", ToolCategory.EVERYDAY, UnitActivity::class.java),
        ToolMeta(CalcId.DISCOUNT, R.string.tool_discount, "Discount Calculator", R.drawable.ic_tool_discount,
            "Sale price & savings", ToolCategory.EVERYDAY, DiscountActivity::class.java),
        ToolMeta(CalcId.PERCENTAGE, R.string.tool_percentage, "Percentage Calculator", R.drawable.ic_tool_percentage,
            "Percent of, change…", ToolCategory.EVERYDAY, PercentageActivity::class.java),
        ToolMeta(CalcId.TIP, R.string.tool_tip, "Tip Calculator", R.drawable.ic_tool_tip,
            "Tip & split the bill", ToolCategory.EVERYDAY, TipActivity::class.java),
        ToolMeta(CalcId.LOAN, R.string.tool_loan, "Loan Calculator", R.drawable.ic_tool_loan,
            "Payment & interest", ToolCategory.FINANCE, LoanActivity::class.java),
        ToolMeta(CalcId.SIP, R.string.tool_sip, "SIP Calculator", R.drawable.ic_tool_sip,
            "Investment maturity", ToolCategory.FINANCE, SipActivity::class.java),
        ToolMeta(CalcId.FUEL, R.string.tool_fuel, "Fuel Cost Calculator", R.drawable.ic_tool_fuel,
            "Trip fuel cost", ToolCategory.EVERYDAY, FuelActivity::class.java),
        ToolMeta(CalcId.CALORIE, R.string.tool_calorie, "Calorie Calculator", R.drawable.ic_tool_calorie,
            "Daily calorie needs", ToolCategory.HEALTH, CalorieActivity::class.java),
        ToolMeta(CalcId.INTEREST, R.string.tool_interest, "Interest Calculator", R.drawable.ic_tool_interest,
            "Rupees per 100 per month", ToolCategory.FINANCE, InterestActivity::class.java)
    )

    /** Look up a tool by id; throws [NoSuchElementException] if none matches. */
    fun byId(id: CalcId): ToolMeta = all.first { it.id == id }

    /** Reverse-lookup by the id's enum name. Returns null for unknown names. */
    fun byName(name: String): ToolMeta? = all.firstOrNull { it.id.name == name }

    /** All tools belonging to [cat], in catalogue order. */
    fun inCategory(cat: ToolCategory): List<ToolMeta> = all.filter { it.category == cat }
}
