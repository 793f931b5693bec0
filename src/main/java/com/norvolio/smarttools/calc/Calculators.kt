/*
 * Pure calculators for fuel, calories, interest, age, tips, GST, loans, SIP, percentages,
 * discounts and BMI live in one stateless object, so calls never affect each other. Each function
 * takes raw inputs, checks some of them with require (which throws IllegalArgumentException),
 * computes in full Double precision, and rounds only when it builds its small result data class
 * through r0, r1 or r2. loan is the only function that calls another public one, passing through
 * to amortize.
 */
package com.norvolio.smarttools.calc

import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

object Calculators {

    enum class CalcId { AGE, BMI, CALCULATOR, EMI, GST, CURRENCY, UNIT, DISCOUNT, PERCENTAGE, TIP, LOAN, SIP, FUEL, CALORIE, INTEREST }

    // ---------- Fuel ----------
    data class FuelResult(val litres: Double, val cost: Double, val costPerKm: Double, val distance: Double)
    fun fuel(distanceKm: Double, mileageKmPerL: Double, pricePerL: Double, roundTrip: Boolean): FuelResult {
        require(mileageKmPerL > 0)
        /**
         * A round trip doubles the distance before anything else: 100 km at 20 km/L and 100 per
         * litre gives d = 200, 10 litres, cost 1000 and 5 per km.
         */
        val d = if (roundTrip) distanceKm * 2 else distanceKm
        val litres = d / mileageKmPerL
        val cost = litres * pricePerL
        /**
         * A zero distance would make cost / d NaN, which roundToLong rejects, so cost per km is 0 then.
         */
        return FuelResult(r2(litres), r2(cost), r2(if (d == 0.0) 0.0 else cost / d), r2(d))
    }

    // ---------- Calorie (Mifflin-St Jeor BMR) ----------
    enum class Sex { MALE, FEMALE }
    enum class Activity(val factor: Double, val label: String) {
        SEDENTARY(1.2, "Sedentary"),
        LIGHT(1.375, "Lightly active"),
        MODERATE(1.55, "Moderately active"),
        ACTIVE(1.725, "Very active"),
        EXTRA(1.9, "Extra active")
    }
    data class CalorieResult(
        val bmr: Double, val maintain: Double, val mildLoss: Double,
        val loss: Double, val gain: Double, val proteinG: Int, val carbsG: Int, val fatG: Int
    )
    fun calorie(sex: Sex, age: Int, heightCm: Double, weightKg: Double, activity: Activity): CalorieResult {
        /**
         * Male, 30 years, 180 cm, 80 kg gives 800 + 1125 - 150 + 5 = 1780 kcal before the activity
         * factor.
         */
        val bmr = 10 * weightKg + 6.25 * heightCm - 5 * age + (if (sex == Sex.MALE) 5 else -161)
        val m = bmr * activity.factor
        return CalorieResult(
            bmr = r0(bmr), maintain = r0(m), mildLoss = r0(m - 250),
            loss = r0(m - 500), gain = r0(m + 500),
            proteinG = (m * 0.25 / 4).roundToLong().toInt(),
            carbsG = (m * 0.45 / 4).roundToLong().toInt(),
            fatG = (m * 0.30 / 9).roundToLong().toInt()
        )
    }

    // ---------- Interest (rupee) ----------
    data class InterestResult(
        val years: Int, val months: Int, val days: Int,
        val totalDays: Long, val monthsExact: Double,
        val monthlyRatePct: Double, val annualRatePct: Double,
        val interestPerMonth: Double, val interestPerDay: Double,
        val totalInterest: Double, val totalAmount: Double
    )
    fun interestRupee(
        principal: Double, rupeesPerHundred: Double,
        start: LocalDate, end: LocalDate, compound: Boolean = false
    ): InterestResult {
        require(!end.isBefore(start)) { "End date must be on or after the start date" }
        require(principal >= 0) { "Principal cannot be negative" }
        require(rupeesPerHundred >= 0) { "Rate cannot be negative" }
        val p = Period.between(start, end)
        val totalDays = ChronoUnit.DAYS.between(start, end)
        /**
         * Leftover days count as fractions of a 30-day month, so 1 year, 2 months and 15 days
         * gives 14.5 months; r is the monthly rate, e.g. 2 per hundred gives 0.02.
         */
        val monthsExact = p.years * 12.0 + p.months + p.days / 30.0
        val r = rupeesPerHundred / 100.0
        /**
         * Compound interest compounds monthly and allows a fractional exponent; simple interest on
         * 10000 at 2 per hundred for 14.5 months is 10000 * 0.02 * 14.5 = 2900.
         */
        val total = if (compound) principal * (Math.pow(1 + r, monthsExact) - 1) else principal * r * monthsExact
        /**
         * The annual rate is the monthly rate times 12, and the per-day figure assumes a 30-day
         * month; unlike the other calculators, none of these values is rounded.
         */
        return InterestResult(
            p.years, p.months, p.days, totalDays, monthsExact,
            rupeesPerHundred, rupeesPerHundred * 12, principal * r, principal * r / 30, total, principal + total
        )
    }

    // ---------- Age ----------
    data class AgeResult(val years: Int, val months: Int, val days: Int, val totalMonths: Long, val totalWeeks: Long, val totalDays: Long, val totalHours: Long, val nextBirthday: LocalDate, val daysToNextBirthday: Long, val nextBirthdayWeekday: String)
    fun age(dob: LocalDate, at: LocalDate = LocalDate.now()): AgeResult {
        require(!dob.isAfter(at)) { "DOB must be on or before the end date" }
        val p = Period.between(dob, at)
        val days = ChronoUnit.DAYS.between(dob, at)
        var nb = dob.withYear(at.year)
        /**
         * The birthday moves into the current year and, if that date is today or already past,
         * into the next year. A birthday today therefore reports 365 or 366 days, not 0, and
         * withYear moves a 29 February birth date to the 28th in non-leap years.
         */
        if (!nb.isAfter(at)) nb = dob.withYear(at.year + 1)
        return AgeResult(p.years, p.months, p.days, ChronoUnit.MONTHS.between(dob, at), days / 7, days, days * 24, nb, ChronoUnit.DAYS.between(at, nb), nb.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() })
    }

    // ---------- Tip ----------
    data class TipResult(val tip: Double, val total: Double, val perPerson: Double)
    fun tip(bill: Double, tipPct: Double, people: Int): TipResult {
        require(people >= 1)
        val tip = bill * tipPct / 100
        val total = bill + tip
        /**
         * A bill of 1000 with a 10% tip split 3 ways gives a tip of 100, a total of 1100 and
         * 366.67 each.
         */
        return TipResult(r2(tip), r2(total), r2(total / people))
    }

    // ---------- GST ----------
    data class GstResult(val base: Double, val cgst: Double, val sgst: Double, val totalGst: Double, val grandTotal: Double)
    fun gstAdd(amount: Double, ratePct: Double): GstResult {
        val gst = amount * ratePct / 100
        /**
         * GST is split equally into CGST and SGST: 1000 at 18% gives 90 + 90 = 180 and a total of
         * 1180.
         */
        return GstResult(r2(amount), r2(gst / 2), r2(gst / 2), r2(gst), r2(amount + gst))
    }
    fun gstRemove(amountInclusive: Double, ratePct: Double): GstResult {
        // Dividing by 1 + rate reverses gstAdd: 1180 at 18% gives a base of 1000, and the grand
        // total is the input as given.
        val base = amountInclusive / (1 + ratePct / 100)
        val gst = amountInclusive - base
        return GstResult(r2(base), r2(gst / 2), r2(gst / 2), r2(gst), r2(amountInclusive))
    }

    // ---------- EMI / Loan ----------
    data class AmortResult(val monthly: Double, val principal: Double, val totalInterest: Double, val totalPayable: Double)
    fun amortize(principal: Double, annualRatePct: Double, months: Int): AmortResult {
        require(principal > 0 && months > 0)
        val m = annualRatePct / 12 / 100
        /**
         * At a monthly rate m = 0.01 (12% a year) over 12 months, 100000 gives pow ≈ 1.126825, an
         * EMI ≈ 8884.88 and interest of about 6618.5; a zero rate divides the principal evenly.
         */
        val emi = if (m == 0.0) principal / months
        else {
            val pow = Math.pow(1 + m, months.toDouble())
            // pow overflows to Infinity for very long terms; the EMI then tends to principal * rate.
            if (pow.isInfinite()) principal * m else principal * m * pow / (pow - 1)
        }
        val total = emi * months
        return AmortResult(r2(emi), r2(principal), r2(total - principal), r2(total))
    }
    fun loan(amount: Double, annualRatePct: Double, years: Int) = amortize(amount, annualRatePct, years * 12)

    // ---------- SIP ----------
    data class SipResult(val invested: Double, val returns: Double, val maturity: Double)
    fun sip(monthly: Double, annualReturnPct: Double, years: Int): SipResult {
        val r = annualReturnPct / 12 / 100
        val n = years * 12
        // The extra (1 + r) treats each payment as made at the start of its month: 1000 a month at
        // 12% for 1 year gives 12.6825 * 1.01 * 1000 ≈ 12809.33, of which 809.33 is returns.
        val maturity = if (r == 0.0) monthly * n else monthly * ((Math.pow(1 + r, n.toDouble()) - 1) / r) * (1 + r)
        val invested = monthly * n
        return SipResult(r2(invested), r2(maturity - invested), r2(maturity))
    }

    // ---------- Percentage ----------
    fun percentOf(x: Double, y: Double) = x / 100 * y
    fun percentIsWhatOf(part: Double, whole: Double) = part / whole * 100
    fun percentChange(oldValue: Double, newValue: Double) = (newValue - oldValue) / oldValue * 100

    // ---------- Discount ----------
    data class DiscountResult(val original: Double, val saved: Double, val finalPrice: Double)
    fun discount(price: Double, discountPct: Double, extraTaxPct: Double = 0.0): DiscountResult {
        val after = (1 - discountPct / 100) * price
        /**
         * Tax applies to the discounted price, and saved leaves it out: 1000 with 20% off and 18%
         * tax gives 800, saved 200 and a final price of 944.
         */
        val final = after * (1 + extraTaxPct / 100)
        return DiscountResult(r2(price), r2(price - after), r2(final))
    }

    // ---------- BMI ----------
    enum class BmiCategory(val label: String) { UNDERWEIGHT("Underweight"), NORMAL("Normal"), OVERWEIGHT("Overweight"), OBESE("Obese") }
    data class BmiResult(val bmi: Double, val category: BmiCategory, val healthyMinKg: Double, val healthyMaxKg: Double)
    fun bmi(heightCm: Double, weightKg: Double): BmiResult {
        require(heightCm > 0 && weightKg > 0)
        val h = heightCm / 100
        /**
         * 70 kg at 175 cm gives 70 / 3.0625 ≈ 22.86, shown as 22.9 and NORMAL; the healthy range
         * for that height is 56.7 to 76.3 kg.
         */
        val b = weightKg / (h * h)
        val cat = when {
            b < 18.5 -> BmiCategory.UNDERWEIGHT
            b < 25 -> BmiCategory.NORMAL
            b < 30 -> BmiCategory.OVERWEIGHT
            else -> BmiCategory.OBESE
        }
        return BmiResult(r1(b), cat, r1(18.5 * h * h), r1(24.9 * h * h))
    }

    private fun r0(v: Double) = v.roundToLong().toDouble()
    private fun r1(v: Double) = (v * 10).roundToLong() / 10.0
    /**
     * roundToLong rounds ties toward positive infinity and throws on NaN, so r2(366.666) = 36667 /
     * 100.0 = 366.67.
     */
    private fun r2(v: Double) = (v * 100).roundToLong() / 100.0
}
