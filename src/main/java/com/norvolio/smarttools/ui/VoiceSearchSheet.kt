package com.norvolio.smarttools.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * Voice search for the Home tab: a bottom sheet that listens through the device's speech
 * recognizer and hands the first thing heard to the caller. The caller has already been granted
 * RECORD_AUDIO.
 */
object VoiceSearchSheet {

    /**
     * Opens the sheet and starts listening; [onResult] gets the recognised text once, after the
     * sheet has closed. Errors stay on the sheet until the person cancels.
     */
    fun show(context: Context, onResult: (String) -> Unit) {
        val dialog = BottomSheetDialog(context)
        val status = TextView(context).apply {
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.st_text))
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(context.dp(24), context.dp(24), context.dp(24), context.dp(24))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_mic)
                setColorFilter(ContextCompat.getColor(context, R.color.st_accent))
            }, LinearLayout.LayoutParams(context.dp(48), context.dp(48)))
            addView(status, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = context.dp(16) })
            addView(MaterialButton(context).apply {
                text = context.getString(R.string.voice_search_cancel)
                setOnClickListener { dialog.dismiss() }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = context.dp(16) })
        }
        dialog.setContentView(column)

        // Devices without a recognition service (no Google app, some custom ROMs) can't listen.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            status.text = context.getString(R.string.voice_search_unavailable)
            dialog.show()
            return
        }

        val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                status.text = context.getString(R.string.voice_search_listening)
            }
            override fun onEndOfSpeech() {
                status.text = context.getString(R.string.voice_search_processing)
            }
            override fun onError(error: Int) {
                status.text = context.getString(R.string.voice_search_error)
            }
            override fun onResults(results: Bundle?) {
                val spoken = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.trim()
                if (spoken.isNullOrEmpty()) {
                    status.text = context.getString(R.string.voice_search_error)
                    return
                }
                dialog.dismiss()
                onResult(spoken)
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Closing the sheet in any way (cancel, swipe, result) frees the microphone.
        dialog.setOnDismissListener { recognizer.destroy() }
        status.text = context.getString(R.string.voice_search_listening)
        dialog.show()
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1),
        )
    }
}
