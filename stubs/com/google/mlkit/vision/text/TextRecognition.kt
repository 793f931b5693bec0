// Stand-in for ML Kit's TextRecognition entry point: ML Kit can't be had here, so the recognizer
// it hands out runs Debian's `tesseract` command (packages tesseract-ocr, tesseract-ocr-eng).
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** Hands out text recognizers. */
object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
