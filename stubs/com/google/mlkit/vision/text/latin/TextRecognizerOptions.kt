// Stand-in for ML Kit's Latin-script recognizer options: the stand-in recognizer reads English
// through Debian's `tesseract`, so the options carry nothing.
package com.google.mlkit.vision.text.latin

/** Options for the Latin-script recognizer; only the default set exists. */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
