/*
 * Builds a screen that reads typed text aloud with Android's TextToSpeech engine, showing a live
 * preview and offering an adjustable speaking rate. buildContent lays out the views and creates
 * the engine. The engine later reports through onInit, which sets the ready flag that speak
 * checks. The slider writes the shared rate field, which speak applies just before each utterance.
 * onDestroy stops the engine and shuts it down.
 */
package com.norvolio.smarttools.tools

import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import java.util.Locale

class TextToSpeechReaderActivity : BaseToolActivity(), TextToSpeech.OnInitListener {
    override val toolTitle: String get() = getString(R.string.tool_text_to_speech)
    private lateinit var text: EditText
    private lateinit var preview: TextView
    private lateinit var rateLabel: TextView
    private var tts: TextToSpeech? = null
    /**
     * Stays false until onInit receives SUCCESS, so taps made before the engine finishes starting
     * only show a toast.
     */
    private var ready = false
    /**
     * Matches the slider's starting position: 0.5 + 50 / 100 = 1.0.
     */
    private var rate = 1.0f

    override fun buildContent() {
        addInfoCard(R.drawable.ic_tool_text_case_converter, getString(R.string.tts_intro), R.color.st_accent, 0)
        text = addMultilineField(getString(R.string.label_text_to_read), getString(R.string.hint_text_to_read), 7, 16)
        sectionLabel(getString(R.string.section_reading_preview))
        preview = TextView(this).apply {
            text = getString(R.string.tts_preview_empty); setTextColor(colorInt(R.color.st_sub)); setTextSize(15f)
            setPadding(dp(16), dp(16), dp(16), dp(16)); setBackgroundResource(R.drawable.bg_field)
        }
        content.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Show the first 300 characters, or the placeholder when there is nothing to read
                val value = s?.toString()?.take(300).orEmpty()
                // A value made only of spaces also counts as blank and brings back the
                // placeholder.
                preview.text = value.ifBlank { getString(R.string.tts_preview_empty) }
                updateButtons()
            }
        })
        sectionLabel(getString(R.string.section_speaking_rate))
        rateLabel = TextView(this).apply { text = getString(R.string.tts_normal_rate); setTextColor(colorInt(R.color.st_sub)); setTextSize(14f) }
        content.addView(rateLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        content.addView(SeekBar(this).apply {
            // Progress is set before the listener is attached, so the label keeps its normal-rate
            // text until the user moves the slider.
            max = 100; progress = 50
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Maps 0..100 to a speech rate of 0.5..1.5
                    rate = 0.5f + progress / 100f
                    // For example, progress 25 gives a rate of 0.75, and that value is passed as
                    // the format argument.
                    rateLabel.text = getString(R.string.tts_speed, rate)
                }
                override fun onStartTrackingTouch(bar: SeekBar?) {}
                override fun onStopTrackingTouch(bar: SeekBar?) {}
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        addPrimaryButton(getString(R.string.action_read_aloud)).setOnClickListener { speak() }
        addSecondaryButton(getString(R.string.action_stop_reading)) { tts?.stop() }
        // Passing this activity as the listener routes the engine's start-up result to onInit.
        tts = TextToSpeech(this, this)
        updateButtons()
    }

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        // The language is set to the device default only after a successful start-up.
        if (ready) tts?.language = Locale.getDefault()
    }

    private fun speak() {
        val input = text.text.toString().trim()
        if (input.isBlank()) { toast(getString(R.string.error_paste_text)); return }
        // The blank-input check runs before the readiness check, so an empty field reports missing
        // text even while the engine is still starting.
        if (!ready) { toast(getString(R.string.tts_preparing)); return }
        tts?.setSpeechRate(rate)
        // QUEUE_FLUSH drops any speech in progress, so each tap restarts reading from the
        // beginning.
        tts?.speak(input, TextToSpeech.QUEUE_FLUSH, null, "smart-tools-reader")
    }

    private fun updateButtons() = Unit
    /**
     * stop and shutdown run before super.onDestroy to release the engine along with the activity.
     */
    override fun onDestroy() { tts?.stop(); tts?.shutdown(); super.onDestroy() }
}
