/*
 * Builds a password generator screen where switches choose the character sets and a stepper sets
 * the length. Tapping generate joins the enabled sets into one pool, draws each character from it
 * with SecureRandom, shows the result in a monospace card, and rates it by estimated entropy in
 * the hero view. The rating and a summary of the chosen sets are logged to history. generate reads
 * the lateinit views, so buildContent must assign them first.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.ui.BaseToolActivity
import java.security.SecureRandom
import kotlin.math.ln

class PasswordGeneratorActivity : BaseToolActivity() {
    private lateinit var length: Stepper
    private lateinit var upper: SwitchRow
    private lateinit var lower: SwitchRow
    private lateinit var digits: SwitchRow
    private lateinit var symbols: SwitchRow
    private lateinit var output: TextView
    private lateinit var hero: Hero

    override val toolTitle: String get() = getString(R.string.pd_pw_title)

    override fun buildContent() {
        length = addStepper(getString(R.string.pd_pw_length), 16, 4, 0)
        upper = addSwitchRow(getString(R.string.pd_pw_upper), true)
        lower = addSwitchRow(getString(R.string.pd_pw_lower), true)
        digits = addSwitchRow(getString(R.string.pd_pw_digits), true)
        symbols = addSwitchRow(getString(R.string.pd_pw_symbols), true)
        hero = addHero()
        addCard().apply {
            output = TextView(this@PasswordGeneratorActivity).apply {
                setTextColor(colorInt(R.color.st_text))
                textSize = 18f
                typeface = Typeface.MONOSPACE
                text = getString(R.string.pd_pw_tap_generate)
                setTextColor(colorInt(R.color.st_sub))
            }
            custom(output)
        }
        addPrimaryButton(getString(R.string.pd_pw_generate)).setOnClickListener { generate() }
        addPrimaryButton(getString(R.string.pd_pw_copy), 10).setOnClickListener {
            val s = output.text.toString()
            // Copying is skipped while the card still shows the placeholder prompt or holds fewer
            // than four characters.
            if (s.length >= 4 && s != getString(R.string.pd_pw_tap_generate)) copyToClipboard("Password", s)
        }
    }

    private fun generate() {
        // Look-alike characters (I, O, l, o, 0, 1) are left out of the pools.
        val pool = buildString {
            if (upper.switch.isChecked) append("ABCDEFGHJKLMNPQRSTUVWXYZ")
            if (lower.switch.isChecked) append("abcdefghijkmnpqrstuvwxyz")
            if (digits.switch.isChecked) append("23456789")
            if (symbols.switch.isChecked) append("!@#\$%^&*?-_=+")
        }
        // With every switch off the pool is empty, and nextInt(0) would throw, so a toast is shown
        // instead.
        if (pool.isEmpty()) { toast(getString(R.string.pd_pw_pick_set)); return }
        val random = SecureRandom()
        // Each character is drawn independently and uniformly from the whole pool, so larger sets
        // supply proportionally more characters.
        val pw = (1..length.value).map { pool[random.nextInt(pool.length)] }.joinToString("")
        output.text = pw
        output.setTextColor(colorInt(R.color.st_text))
        // With all switches on, the pool holds 24 + 24 + 8 + 13 = 69 characters.
        val strength = strength(length.value, pool.length)
        hero.set(getString(R.string.pd_pw_strength), localizedName("pd_w_", strength), null, getString(R.string.pd_pw_chars, length.value))
        Analytics.action(this, toolTitle, "password_generated", "length" to length.value.toString())
        val modes = buildList {
            if (upper.switch.isChecked) add("A–Z")
            if (lower.switch.isChecked) add("a–z")
            if (digits.switch.isChecked) add("0–9")
            if (symbols.switch.isChecked) add("!@#")
        }
        // With only upper case and digits on, a length of 16 gives the entry "16 chars · A–Z 0–9".
        logHistory("${length.value} chars · ${modes.joinToString(" ")}", strength)
    }

    private fun strength(len: Int, poolSize: Int): String {
        // Bits are the length times log2 of the pool size. For example, 16 characters from the
        // 69-character pool give about 16 × 6.11 ≈ 97.7 bits, rated "Very strong", while 16 digits
        // alone give 16 × 3 = 48 bits, rated "Fair".
        val entropy = len * (ln(poolSize.toDouble()) / ln(2.0))
        return when {
            entropy < 40 -> "Weak"; entropy < 60 -> "Fair"
            entropy < 80 -> "Strong"; else -> "Very strong"
        }
    }
}
