package com.norvolio.smarttools.util

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

/**
 * On-device text recognition for a photo via Google ML Kit.
 */
object PhotoOcr {
    sealed interface Outcome {
        data class Text(val value: String) : Outcome
        /** No text found, or the image couldn't be loaded. */
        data object None : Outcome
        /** The recognizer is unavailable or failed. */
        data object NotReady : Outcome
    }

    /**
     * Recognize text from [uri] and report the result through [onResult].
     */
    fun read(c: Context, uri: Uri, onResult: (Outcome) -> Unit) {
        // An unreadable image is reported as None, not NotReady, so callers can tell a bad photo
        // from an unusable recognizer.
        val image = runCatching { InputImage.fromFilePath(c, uri) }.getOrNull()
        if (image == null) {
            onResult(Outcome.None)
            return
        }
        // This return leaves read itself, so onResult fires exactly once on every path.
        val recognizer = runCatching { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
            .getOrElse {
                onResult(Outcome.NotReady)
                return
            }
        // Success and failure listeners are exclusive; the complete listener then closes the
        // recognizer either way, ignoring close errors.
        recognizer.process(image)
            .addOnSuccessListener { result ->
                val text = result.text.takeIf(String::isNotBlank)
                onResult(if (text != null) Outcome.Text(text) else Outcome.None)
            }
            .addOnFailureListener { onResult(Outcome.NotReady) }
            .addOnCompleteListener { runCatching { recognizer.close() } }
    }

    fun read(c: Context, path: String, onResult: (Outcome) -> Unit) {
        val file = File(path)
        if (path.isBlank() || !file.exists()) {
            onResult(Outcome.None)
            return
        }
        read(c, android.net.Uri.fromFile(file), onResult)
    }
}
