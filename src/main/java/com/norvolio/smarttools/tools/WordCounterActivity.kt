package com.norvolio.smarttools.tools

import android.content.Intent
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.text.WordStats
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely

/**
 * Word Counter: counts words, characters, sentences and paragraphs live as text is typed or
 * pasted (Count tab), and shows the finer figures, reading and speaking time and the most used
 * words (Analysis tab), all from WordStats. The count that stands when the person leaves goes to
 * History.
 */
class WordCounterActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.wc_title)

    /** Count (0) or Analysis (1); a field, as render() rebuilds every view. */
    private var tab = 0

    /** The text being counted; kept here so it survives tab switches and rebuilds. */
    private var text = ""

    /**
     * Where the live tiles start in content. They are the last views of the Count tab, so a
     * keystroke replaces them alone and never rebuilds the editor being typed in.
     */
    private var liveFrom = 0

    override fun buildContent() = render()

    override fun commitHistory() {
        if (text.isBlank()) return
        val stats = WordStats.of(text)
        // The summary is the text's opening, on one line, so History tells the texts apart.
        val opening = text.trim().replace(Regex("\\s+"), " ")
        logHistoryOnce(if (opening.length > 40) opening.take(40) + "…" else opening,
            getString(R.string.wc_history_result, stats.words, stats.charsWithSpaces))
        logCalculated()
    }

    private fun render() {
        content.removeAllViews()
        addSegmented(listOf(getString(R.string.wc_tab_count), getString(R.string.wc_tab_analysis)), tab, 0)
            .onChange { i -> if (i != tab) { tab = i; render() } }
        if (tab == 0) renderCount() else renderAnalysis()
    }

    private fun renderCount() {
        val box = addTextEditorBox(getString(R.string.wc_paste_type),
            getString(R.string.tf_chars, text.length), text, editable = true, topMargin = 14)
        box.edit.hint = getString(R.string.wc_sample_text)
        box.edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                text = s?.toString().orEmpty()
                box.meta.text = getString(R.string.tf_chars, text.length)
                content.removeViews(liveFrom, content.childCount - liveFrom)
                addLiveTiles()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(actionButton(getString(R.string.tf_copy), R.drawable.ic_copy) { copyToClipboard("Text", text) },
                LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(actionButton(getString(R.string.tf_share), R.drawable.ic_share) {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                startActivitySafely(Intent.createChooser(send, getString(R.string.tf_share)))
            }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(8) })
            // Clearing rebuilds the tab, so the editor, its counter and the tiles start over.
            addView(actionButton(getString(R.string.tf_delete), R.drawable.ic_trash) { text = ""; render() },
                LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginStart = dp(8) })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })

        sectionLabel(getString(R.string.wc_live_count))
        liveFrom = content.childCount
        addLiveTiles()
    }

    private fun addLiveTiles() {
        val stats = WordStats.of(text)
        addStatTiles(listOf(
            StatTile(getString(R.string.wc_words), stats.words.toString(), Emphasis.ACCENT),
            StatTile(getString(R.string.wc_characters), stats.charsWithSpaces.toString()),
            StatTile(getString(R.string.wc_sentences), stats.sentences.toString()),
            StatTile(getString(R.string.wc_paragraphs), stats.paragraphs.toString()),
        ), topMarginDp = 6)
    }

    private fun renderAnalysis() {
        val stats = WordStats.of(text)
        addCard(14).apply {
            row(getString(R.string.wc_chars_with), stats.charsWithSpaces.toString())
            row(getString(R.string.wc_chars_no), stats.charsNoSpaces.toString())
            row(getString(R.string.wc_reading_time), duration(stats.readingSec), Emphasis.ACCENT)
            row(getString(R.string.wc_speaking_time), duration(stats.speakingSec))
        }

        sectionLabel(getString(R.string.wc_top_keywords))
        val keywords = WordStats.keywords(text)
        val card = addCard(6)
        if (keywords.isEmpty()) card.row(getString(R.string.wc_no_keywords), "")
        else keywords.forEach { (word, count) -> card.row(word, count.toString()) }
    }

    /** Seconds as "45 sec" under a minute, else "2 min 5 sec". */
    private fun duration(seconds: Int): String =
        if (seconds < 60) getString(R.string.wc_fmt_sec, seconds)
        else getString(R.string.wc_fmt_min_sec, seconds / 60, seconds % 60)

    /** A compact button on the field background, for the row of text actions. */
    private fun actionButton(label: String, icon: Int, onClick: () -> Unit) = MaterialButton(this).apply {
        text = label
        isAllCaps = false
        this.icon = ContextCompat.getDrawable(context, icon)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        iconSize = dp(18)
        iconPadding = dp(6)
        iconTint = ColorStateList.valueOf(colorInt(R.color.st_accent))
        setBackgroundResource(R.drawable.bg_field)
        // Clears the default tint so bg_field shows in its own colours.
        backgroundTintList = null
        setTextColor(colorInt(R.color.st_text))
        setOnClickListener { onClick() }
    }
}
