/*
 * Provides a two-tab screen that converts text between letter cases. The input tab edits the
 * shared `text` field and shows a grid of case buttons. Tapping a button stores its index in
 * `selected`, sets `tab` to 1 and rebuilds the screen through render. The result tab converts
 * `text` with the chosen TextCase function and shows it read-only with copy and share buttons,
 * plus a WordStats card. Each tab switch or case choice clears `content` and redraws everything
 * from these three fields.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.text.TextCase
import com.norvolio.smarttools.text.WordStats
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely

class TextCaseActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.tc_title)

    /**
     * A value of 0 shows the input tab; any other value shows the result tab.
     */
    private var tab = 0
    private var text = ""
    /**
     * Index shared by names and the branches of convert. Both use the same order, so adding a case
     * means updating both lists in step.
     */
    private var selected = 0

    /**
     * When accent is true the button gets the primary background with white text and icon;
     * otherwise it gets the field background with regular text colour. backgroundTintList is
     * cleared after setting the background so the Material tint does not paint over the drawable.
     */
    private fun actionBtn(label: String, icon: Int, accent: Boolean, onClick: () -> Unit): MaterialButton =
        MaterialButton(this).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            gravity = Gravity.CENTER
            setIcon(ContextCompat.getDrawable(context, icon))
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            iconPadding = dp(8)
            if (accent) {
                setBackgroundResource(R.drawable.bg_button_primary)
                backgroundTintList = null
                setTextColor(colorInt(R.color.st_white))
                iconTint = ColorStateList.valueOf(colorInt(R.color.st_white))
            } else {
                setBackgroundResource(R.drawable.bg_field)
                backgroundTintList = null
                setTextColor(colorInt(R.color.st_text))
                iconTint = ColorStateList.valueOf(colorInt(R.color.st_text))
            }
            setOnClickListener { onClick() }
        }

    /**
     * The rounded background is built in code. The selected case gets an accent fill with white
     * text; the others get a surface fill with a 1dp border.
     */
    private fun caseButton(label: String, sel: Boolean, onClick: () -> Unit): View =
        TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(dp(8), dp(14), dp(8), dp(14))
            isClickable = true
            setOnClickListener { onClick() }
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                if (sel) {
                    setColor(colorInt(R.color.st_accent))
                } else {
                    setColor(colorInt(R.color.st_surface))
                    setStroke(dp(1), colorInt(R.color.st_border))
                }
            }
            setTextColor(colorInt(if (sel) R.color.st_white else R.color.st_text))
        }

    /**
     * Any value outside 0..4 falls through to the else branch, so index 5, and any other
     * out-of-range index, gives inverse.
     */
    private fun convert(s: String): String = when (selected) {
        0 -> TextCase.upper(s)
        1 -> TextCase.lower(s)
        2 -> TextCase.title(s)
        3 -> TextCase.sentence(s)
        4 -> TextCase.alternating(s)
        else -> TextCase.inverse(s)
    }

    /**
     * Rebuilt from string resources on every access. Its order matches the indices in convert, and
     * renderResult uses it to title the result box.
     */
    private val names get() = listOf(
        getString(R.string.tc_case_upper), getString(R.string.tc_case_lower),
        getString(R.string.tc_case_title), getString(R.string.tc_case_sentence),
        getString(R.string.tc_case_alternating), getString(R.string.tc_case_inverse),
    )

    override fun buildContent() = render()

    /**
     * Clearing content first means each call starts from an empty layout. The onChange guard skips
     * a redraw when the current tab is tapped again.
     */
    private fun render() {
        content.removeAllViews()
        addSegmented(listOf(getString(R.string.tc_tab_input), getString(R.string.tc_tab_result)), tab, 0)
            .onChange { idx -> if (idx != tab) { tab = idx; render() } }
        if (tab == 0) renderInput() else renderResult()
    }

    private fun renderInput() {
        val box = addTextEditorBox(getString(R.string.tc_your_text),
            getString(R.string.tf_chars, text.length), text, editable = true, topMargin = 14)
        (box.edit as TextView).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                text = s?.toString().orEmpty()
                box.meta.text = getString(R.string.tf_chars, text.length)
            }
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        })
        box.edit.hint = getString(R.string.tc_hint)

        sectionLabel(getString(R.string.tc_convert_to))
        val items = names
        var i = 0
        // Two case buttons per row; an empty spacer fills the last row when the count is odd.
        while (i < items.size) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // With six names the rows hold indices 0-1, 2-3 and 4-5. With five names, the
                // third row holds index 4 plus the spacer. The inner 5dp margins on each side add
                // up to a 10dp gap between the two columns.
                for (c in 0 until 2) {
                    val index = i + c
                    if (index < items.size) {
                        val v = caseButton(items[index], index == selected) {
                            // Picking a case jumps straight to the result tab, where the full
                            // screen is redrawn with the new choice.
                            selected = index; tab = 1; render()
                        }
                        addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = if (c == 0) 0 else context.dp(5)
                            marginEnd = if (c == 1) 0 else context.dp(5)
                        })
                    } else {
                        addView(View(context), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = context.dp(5)
                        })
                    }
                }
            }
            content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
            i += 2
        }
    }

    private fun renderResult() {
        // Conversion runs once per render, and the copy action, the share action and the stats
        // card all reuse this same out string.
        val out = convert(text)
        addTextEditorBox(names[selected], getString(R.string.tc_result_meta), out,
            editable = false, topMargin = 14)

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(actionBtn(getString(R.string.tf_copy), R.drawable.ic_copy, true) {
                copyToClipboard("Text", out); toast(getString(R.string.tf_copied))
            }, LinearLayout.LayoutParams(0, context.dp(52), 1f).apply { marginEnd = context.dp(6) })
            addView(actionBtn(getString(R.string.tf_share), R.drawable.ic_share, false) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, out)
                }
                // A chooser is shown instead of the plain intent, so the user picks the receiving
                // app each time.
                startActivitySafely(Intent.createChooser(intent, getString(R.string.tf_share)))
            }, LinearLayout.LayoutParams(0, context.dp(52), 1f).apply { marginStart = context.dp(6) })
        }
        content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        // The counts describe the converted output rather than the input, although most case
        // changes keep the lengths the same.
        val stats = WordStats.of(out)
        addCard().apply {
            row(getString(R.string.tc_characters), stats.charsWithSpaces.toString())
            row(getString(R.string.tc_words), stats.words.toString())
            row(getString(R.string.tc_lines), stats.lines.toString())
        }
    }
}
